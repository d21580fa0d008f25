/*
 * Holds a private key as an algorithm identifier and key bits. encode writes a SEQUENCE of version
 * 0, the identifier and an octet string; decode reads that back, accepts version 0 or 1, then
 * calls parseKeyBits.
 */
package com.ibm.security.pkcs8;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;
import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.util.Arrays;

/**
 * Stand-in for the platform's PrivateKeyInfo: a private key held as its
 * algorithm identifier and key bits, encoded as PKCS#8.
 */
public class PrivateKeyInfo implements PrivateKey {
    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;
    protected byte[] key;

    public PrivateKeyInfo() {
    }

    /** Reads the key bits; subclasses decode them into their own fields. */
    protected void parseKeyBits() throws IOException {
    }

    public byte[] encode() throws IOException {
        DerOutputStream info = new DerOutputStream();
        info.putInteger(BigInteger.ZERO);
        algid.encode(info);
        info.putOctetString(key);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, info);
        return out.toByteArray();
    }

    public void decode(byte[] encoded) throws IOException {
        DerValue info = new DerValue(encoded);
        if (info.getTag() != DerValue.tag_Sequence) {
            throw new IOException("not a PrivateKeyInfo");
        }
        DerInputStream in = info.getData();
        BigInteger version = in.getInteger();
        if (version.signum() != 0 && !version.equals(BigInteger.ONE)) {
            throw new IOException("unknown PrivateKeyInfo version " + version);
        }
        algid = AlgorithmId.parse(in.getDerValue());
        key = in.getOctetString();
        parseKeyBits();
    }

    @Override
    public String getAlgorithm() {
        return algid.getName();
    }

    @Override
    public String getFormat() {
        return "PKCS#8";
    }

    @Override
    public byte[] getEncoded() {
        try {
            return encode();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PrivateKey
                && Arrays.equals(getEncoded(), ((PrivateKey) other).getEncoded());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getEncoded());
    }
}
