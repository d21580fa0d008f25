/*
 * Holds a public key as an algorithm identifier plus key bits, rebuilding the DER
 * SubjectPublicKeyInfo SEQUENCE from them on each encode; decode fills both fields, rejects
 * trailing bytes, then calls parseKeyBits for subclasses, while equality and hash compare
 * encodings.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.util.Arrays;

/**
 * Stand-in for the platform's X509Key: a public key held as its algorithm
 * identifier and key bits, encoded as an X.509 SubjectPublicKeyInfo.
 */
public class X509Key implements PublicKey {
    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;
    protected byte[] key;

    public X509Key() {
    }

    /** Reads the key bits; subclasses decode them into their own fields. */
    protected void parseKeyBits() throws IOException, InvalidKeyException {
        encode();
    }

    public byte[] encode() throws InvalidKeyException {
        try {
            DerOutputStream info = new DerOutputStream();
            algid.encode(info);
            info.putBitString(key);
            DerOutputStream out = new DerOutputStream();
            out.write(DerValue.tag_Sequence, info);
            return out.toByteArray();
        } catch (IOException e) {
            throw new InvalidKeyException("cannot encode the key", e);
        }
    }

    public void decode(byte[] encoded) throws InvalidKeyException {
        try {
            DerValue info = new DerValue(encoded);
            if (info.getTag() != DerValue.tag_Sequence) {
                throw new InvalidKeyException("not a SubjectPublicKeyInfo");
            }
            DerInputStream in = info.getData();
            algid = AlgorithmId.parse(in.getDerValue());
            key = in.getBitString();
            if (in.available() != 0) {
                throw new InvalidKeyException("excess data after the key");
            }
            parseKeyBits();
        } catch (IOException e) {
            throw new InvalidKeyException("cannot decode the key", e);
        }
    }

    @Override
    public String getAlgorithm() {
        return algid.getName();
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {
        try {
            return encode();
        } catch (InvalidKeyException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PublicKey
                && Arrays.equals(getEncoded(), ((PublicKey) other).getEncoded());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getEncoded());
    }
}
