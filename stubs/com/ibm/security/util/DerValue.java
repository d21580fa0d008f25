/*
 * Wraps one JDK DER value and forwards each call to it; getData builds its stream once and keeps
 * it, so every caller's reads advance one shared position.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Stand-in for the platform's DerValue, which this JDK lacks: it holds the
 * JDK's own sun.security.util.DerValue; integers come back as BigInteger.
 */
public class DerValue {
    public static final byte tag_Integer = sun.security.util.DerValue.tag_Integer;
    public static final byte tag_OctetString = sun.security.util.DerValue.tag_OctetString;
    public static final byte tag_Sequence = sun.security.util.DerValue.tag_Sequence;

    private final sun.security.util.DerValue value;
    private DerInputStream data;

    public DerValue(byte tag, byte[] value) {
        this(new sun.security.util.DerValue(tag, value));
    }

    public DerValue(byte[] encoding) throws IOException {
        this(new sun.security.util.DerValue(encoding));
    }

    public DerValue(sun.security.util.DerValue value) {
        this.value = value;
    }

    public sun.security.util.DerValue toSun() {
        return value;
    }

    public static byte createTag(byte tagClass, boolean constructed, byte number) {
        return sun.security.util.DerValue.createTag(tagClass, constructed, number);
    }

    public byte getTag() {
        return value.getTag();
    }

    /** The contents as a stream: the same stream, with its position, at every call. */
    public DerInputStream getData() {
        if (data == null) {
            data = new DerInputStream(value.getData());
        }
        return data;
    }

    public BigInteger getInteger() throws IOException {
        return value.getBigInteger();
    }

    public byte[] getOctetString() throws IOException {
        return value.getOctetString();
    }

    public ObjectIdentifier getOID() throws IOException {
        return ObjectIdentifier.fromSun(value.getOID());
    }

    public boolean isContextSpecific(byte number) {
        return value.isContextSpecific(number);
    }

    public byte[] toByteArray() throws IOException {
        return value.toByteArray();
    }
}
