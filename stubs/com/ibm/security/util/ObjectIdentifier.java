/*
 * Wraps a JDK object identifier; the array constructor joins the components with dots, so {1, 2,
 * 840} becomes 1.2.840, and fromSun keeps null as null.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.io.Serializable;

/**
 * Stand-in for the platform's ObjectIdentifier, which this JDK lacks: it
 * holds the JDK's own sun.security.util.ObjectIdentifier.
 */
public final class ObjectIdentifier implements Serializable {
    private static final long serialVersionUID = 1L;

    private final sun.security.util.ObjectIdentifier oid;

    public ObjectIdentifier(int[] components) throws IOException {
        StringBuilder dotted = new StringBuilder();
        for (int component : components) {
            dotted.append(dotted.length() == 0 ? "" : ".").append(component);
        }
        this.oid = sun.security.util.ObjectIdentifier.of(dotted.toString());
    }

    private ObjectIdentifier(sun.security.util.ObjectIdentifier oid) {
        this.oid = oid;
    }

    public static ObjectIdentifier fromSun(sun.security.util.ObjectIdentifier oid) {
        return oid == null ? null : new ObjectIdentifier(oid);
    }

    public sun.security.util.ObjectIdentifier toSun() {
        return oid;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ObjectIdentifier && oid.equals(((ObjectIdentifier) other).oid);
    }

    @Override
    public int hashCode() {
        return oid.hashCode();
    }

    @Override
    public String toString() {
        return oid.toString();
    }
}
