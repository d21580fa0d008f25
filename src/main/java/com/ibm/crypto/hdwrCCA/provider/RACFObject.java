package com.ibm.crypto.hdwrCCA.provider;

/**
 * One record of a key ring: a certificate, its owner, its usage (2: a
 * trusted certificate, 8: a certificate with its private key), and the
 * private key's type and bytes.
 */
class RACFObject {
    private final byte[] cert;
    private final String certOwner;
    private final int usage;
    private final int keyType;
    private final byte[] key;

    RACFObject(byte[] cert, String certOwner, int usage, int keyType, byte[] key) {
        this.cert = cert;
        this.certOwner = certOwner;
        this.usage = usage;
        this.keyType = keyType;
        this.key = key;
    }

    byte[] getCert() {
        return cert;
    }

    String getCertOwner() {
        return certOwner;
    }

    int getUsage() {
        return usage;
    }

    int getKeyType() {
        return keyType;
    }

    byte[] getKey() {
        return key;
    }

    /** The private key's length in bytes, 0 when the record holds none. */
    int getKeyLength() {
        return key == null ? 0 : key.length;
    }
}
