package com.ibm.misc;

import java.io.IOException;
import java.util.Base64;

/** Stand-in for the platform's BASE64Decoder: the JDK's MIME Base64 decoder. */
public class BASE64Decoder {
    public byte[] decodeBuffer(String text) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException("not Base64 text", e);
        }
    }
}
