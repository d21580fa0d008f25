package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;

/**
 * Hardware attributes of an EC key: its key type (0: a key in the key data
 * set, named by its label; 2: a clear external key token, imported into an
 * internal one for use) and its usage (3: signatures; 4: key agreement).
 */
public class ECHWKeyAttributes implements Serializable {
    static final long serialVersionUID = 1L;

    /** The usage of a key for which none is given: signatures. */
    public static final byte DEFAULT_USAGE = 3;

    private final byte keyType;
    private final byte keyUsage;

    public ECHWKeyAttributes(byte keyType, byte keyUsage) {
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
