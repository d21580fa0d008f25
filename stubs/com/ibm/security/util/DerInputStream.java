/*
 * Each read goes to the wrapped JDK stream and wraps what it returns; getInteger and getBigInteger
 * both give a BigInteger and read the same way.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Stand-in for the platform's DerInputStream, which this JDK lacks: it holds
 * the JDK's own sun.security.util.DerInputStream; integers come back as
 * BigInteger.
 */
public class DerInputStream {
    private final sun.security.util.DerInputStream in;

    public DerInputStream(byte[] data) throws IOException {
        this(new sun.security.util.DerInputStream(data));
    }

    DerInputStream(sun.security.util.DerInputStream in) {
        this.in = in;
    }

    public DerValue getDerValue() throws IOException {
        return new DerValue(in.getDerValue());
    }

    public BigInteger getInteger() throws IOException {
        return in.getBigInteger();
    }

    public BigInteger getBigInteger() throws IOException {
        return in.getBigInteger();
    }

    public byte[] getBitString() throws IOException {
        return in.getBitString();
    }

    public byte[] getOctetString() throws IOException {
        return in.getOctetString();
    }

    public ObjectIdentifier getOID() throws IOException {
        return ObjectIdentifier.fromSun(in.getOID());
    }

    public DerValue[] getSequence(int startLength) throws IOException {
        sun.security.util.DerValue[] values = in.getSequence(startLength);
        DerValue[] result = new DerValue[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = new DerValue(values[i]);
        }
        return result;
    }

    public int available() {
        return in.available();
    }

    public void reset() {
        in.reset();
    }
}
