/*
 * Holds an EC public key as an X.509 key whose algorithm identifier carries the curve parameters
 * and whose key bits are the encoded public point, together with the device's public key token. A
 * key comes from a point and parameters, or from an encoding that parseKeyBits turns back into a
 * point and curve. Both paths reject any curve that ECNamedCurve does not name. The point and
 * parameters are transient and are rebuilt on deserialization, while the token is serialized as it
 * is.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.InvalidParameterSpecException;

/**
 * An EC public key on one of the named curves of ECNamedCurve, encoded as an
 * X.509 SubjectPublicKeyInfo, with the device's public key token for it.
 */
final class ECPublicKey extends X509Key implements java.security.interfaces.ECPublicKey {
    static final long serialVersionUID = 1L;

    private transient ECPoint w;
    private transient ECParameterSpec params;
    private byte[] token;

    /** Decodes a key from its X.509 encoding. */
    ECPublicKey(byte[] encoded) throws InvalidKeyException {
        decode(encoded);
        // buildKeyToken reads getW and getParams, so it must run after decode has set them.
        token = new KeyPairUtils().buildKeyToken(this);
    }

    ECPublicKey(ECPoint w, ECParameterSpec params) throws InvalidKeyException, InvalidParameterSpecException {
        // The delegated constructor sets every field but leaves the token null; the token is built
        // here because buildKeyToken needs the finished key.
        this(null, w, params);
        token = new KeyPairUtils().buildKeyToken(this);
    }

    /** Makes the key of the device's public key token for it. */
    ECPublicKey(byte[] token, ECPoint w, ECParameterSpec params)
            throws InvalidKeyException, InvalidParameterSpecException {
        // Checked before anything is stored, so no field is set for an unsupported curve.
        if (ECNamedCurve.getCurveNameFromParameterSpec(params) == null) {
            throw new InvalidParameterSpecException("Not a supported named curve");
        }
        this.w = w;
        this.params = params;
        this.token = (token == null) ? null : token.clone();
        algid = new AlgorithmId(AlgorithmId.EC_oid, ECParameters.toAlgorithmParameters(params));
        try {
            // The key bits are the encoded point; an encoding failure surfaces as
            // InvalidKeyException.
            key = ECParameters.encodePoint(w, params.getCurve());
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    @Override
    protected void parseKeyBits() throws InvalidKeyException {
        try {
            AlgorithmParameters algParams = algid.getAlgParameters();
            if (algParams == null) {
                throw new InvalidKeyException("The key has no curve parameters");
            }
            params = algParams.getParameterSpec(ECParameterSpec.class);
            w = ECParameters.decodePoint(key, params.getCurve());
        } catch (IOException | InvalidParameterSpecException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
        // Only a curve that ECNamedCurve names, compared by its full domain parameters, is
        // accepted.
        if (ECNamedCurve.getCurveNameFromParameterSpec(params) == null) {
            throw new InvalidKeyException("Not a supported named curve");
        }
    }

    @Override
    public ECPoint getW() {
        return w;
    }

    @Override
    public ECParameterSpec getParams() {
        return params;
    }

    /** Returns the device's public key token of this key. */
    byte[] getToken() {
        return token;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        try {
            // The transient point and parameters are rebuilt from the restored encoding; a bad
            // encoding fails deserialization as IOException.
            parseKeyBits();
        } catch (InvalidKeyException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
