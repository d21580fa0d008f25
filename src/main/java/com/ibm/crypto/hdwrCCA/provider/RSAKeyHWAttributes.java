package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.InvalidParameterException;

/**
 * Hardware attributes of an RSA key: its key type (0: a key in the key data
 * set, named by its label; 1: an internal key token; 2: a clear external key
 * token, imported into an internal one for use) and its usage (3: signatures
 * only; 4: key management and signatures).
 */
public class RSAKeyHWAttributes implements Serializable {
    static final long serialVersionUID = 1L;

    private final byte keyType;
    private final byte keyUsage;

    /**
     * @param keyType 0, 1 or 2
     * @param keyUsage 3 or 4
     * @throws InvalidParameterException if either is out of range
     */
    public RSAKeyHWAttributes(byte keyType, byte keyUsage) throws InvalidParameterException {
        if (keyType < 0 || keyType > 2) {
            throw new InvalidParameterException("RSA key type must be 0, 1 or 2: " + keyType);
        }
        if (keyUsage != 3 && keyUsage != 4) {
            throw new InvalidParameterException("RSA key usage must be 3 or 4: " + keyUsage);
        }
        this.keyType = keyType;
        this.keyUsage = keyUsage;
    }

    public byte getKeyType() {
        return keyType;
    }

    public byte getKeyUsage() {
        return keyUsage;
    }
}
