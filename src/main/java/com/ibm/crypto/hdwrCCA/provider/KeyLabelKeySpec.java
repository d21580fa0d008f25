package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.KeySpec;

/** Names a key of the key data set by its label. */
public class KeyLabelKeySpec implements KeySpec {
    private final String label;

    public KeyLabelKeySpec(String label) {
        this.label = label;
    }

    public String getLabelString() {
        return label;
    }

    /** The label in the device's charset. */
    public byte[] getLabelBytes() {
        return label.getBytes(ByteUtils.namedCharset);
    }
}
