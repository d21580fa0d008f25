package com.ibm.security.util;

import java.io.IOException;

/**
 * Stand-in for the platform's DerOutputStream, which this JDK lacks: the
 * JDK's own sun.security.util.DerOutputStream, taking this package's values.
 */
public class DerOutputStream extends sun.security.util.DerOutputStream {
    public void putDerValue(DerValue value) throws IOException {
        putDerValue(value.toSun());
    }

    public void putOID(ObjectIdentifier oid) throws IOException {
        putOID(oid.toSun());
    }

    public void putSequence(DerValue[] values) throws IOException {
        sun.security.util.DerValue[] sunValues = new sun.security.util.DerValue[values.length];
        for (int i = 0; i < values.length; i++) {
            sunValues[i] = values[i].toSun();
        }
        putSequence(sunValues);
    }
}
