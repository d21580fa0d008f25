package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidParameterException;

/**
 * Hardware Attributes for RSAPSS keys specific to CCA Provider.
 */
public class RSAPSSKeyHWAttributes extends RSAKeyHWAttributes {
    static final long serialVersionUID = 7990213832833113250L;
    /**
     * Generate a CCA Provider specific Hardware Attributes from parameters passed to
     *      the constructor.
     * 
     * @param keyType passed on to {@link RSAKeyHWAttributes}
     * @param keyUsage passed on to {@link RSAKeyHWAttributes}
     * @throws InvalidParameterException if any of the arguments are not
     *         valid
     */
    public RSAPSSKeyHWAttributes(byte keyType, byte keyUsage) throws InvalidParameterException {
        super(keyType, keyUsage);
    }
}
