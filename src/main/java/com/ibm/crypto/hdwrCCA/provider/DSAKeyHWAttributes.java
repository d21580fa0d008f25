package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;

/**
 * Hardware attributes of a DSA key: its key type (0: a key in the key data
 * set, named by its label; 1: an internal key token; 2: a clear external key
 * token, imported into an internal one for use) and its usage (3: signatures).
 */
public class DSAKeyHWAttributes implements Serializable {
    static final long serialVersionUID = 1L;

    private final byte keyType;
    private final byte keyUsage;

    public DSAKeyHWAttributes(byte keyType, byte keyUsage) {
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
