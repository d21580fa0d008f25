/*
 * Wraps one JDK sun.security.x509.AlgorithmId and forwards each method to it, converting
 * ObjectIdentifier and DerValue to and from the JDK types on the way; equality, hash and text all
 * come from the wrapped identifier.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the platform's AlgorithmId, which this JDK lacks: it holds the
 * JDK's own sun.security.x509.AlgorithmId, with its tables of names and OIDs.
 */
public class AlgorithmId implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final ObjectIdentifier EC_oid =
            ObjectIdentifier.fromSun(sun.security.x509.AlgorithmId.EC_oid);
    public static final ObjectIdentifier RSAPSS_oid =
            ObjectIdentifier.fromSun(sun.security.x509.AlgorithmId.RSASSA_PSS_oid);

    /** The JDK's algorithm identifier that does the work. */
    protected final sun.security.x509.AlgorithmId id;

    public AlgorithmId(ObjectIdentifier oid) {
        this(new sun.security.x509.AlgorithmId(oid.toSun()));
    }

    public AlgorithmId(ObjectIdentifier oid, AlgorithmParameters params) {
        this(new sun.security.x509.AlgorithmId(oid.toSun(), params));
    }

    protected AlgorithmId(sun.security.x509.AlgorithmId id) {
        this.id = id;
    }

    public static AlgorithmId get(String name) throws NoSuchAlgorithmException {
        return new AlgorithmId(sun.security.x509.AlgorithmId.get(name));
    }

    public static AlgorithmId parse(DerValue value) throws IOException {
        return new AlgorithmId(sun.security.x509.AlgorithmId.parse(value.toSun()));
    }

    public ObjectIdentifier getOID() {
        return ObjectIdentifier.fromSun(id.getOID());
    }

    public String getName() {
        return id.getName();
    }

    public byte[] getEncodedParams() throws IOException {
        return id.getEncodedParams();
    }

    public AlgorithmParameters getAlgParameters() {
        return id.getParameters();
    }

    public void encode(DerOutputStream out) throws IOException {
        id.encode(out);
    }

    public void derEncode(OutputStream out) throws IOException {
        id.derEncode(out);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AlgorithmId && id.equals(((AlgorithmId) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
