package com.ibm.crypto.hdwrCCA.provider;

/**
 * The two key tokens of one key generated as a pair: the operational token
 * and its paired token, exported under a key-encrypting key. The arrays are
 * handed out as they are, so that the caller can clear them.
 */
final class KeyMaterial {
    private final byte[] keyToken;
    private final byte[] pairedKeyToken;

    KeyMaterial(byte[] keyToken, byte[] pairedKeyToken) {
        this.keyToken = keyToken;
        this.pairedKeyToken = pairedKeyToken;
    }

    byte[] getKeyToken() {
        return keyToken;
    }

    byte[] getPairedKeyToken() {
        return pairedKeyToken;
    }
}
