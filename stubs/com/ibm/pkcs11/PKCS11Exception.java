package com.ibm.pkcs11;

/** Stand-in for the PKCS#11 provider's exception, which is not here. */
public class PKCS11Exception extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PKCS11Exception(String message) {
        super(message);
    }
}
