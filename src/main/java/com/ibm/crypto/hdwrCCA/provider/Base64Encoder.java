package com.ibm.crypto.hdwrCCA.provider;

import java.util.Base64;

/** Renders byte arrays as Base64 text for the trace. */
public class Base64Encoder {
    public String encodeBuffer(byte[] buffer) {
        return Base64.getMimeEncoder().encodeToString(buffer);
    }
}
