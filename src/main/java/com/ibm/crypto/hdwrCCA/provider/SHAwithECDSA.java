package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.InvalidParameterSpecException;

/**
 * ECDSA signature engine over a message digest, whose subclasses name the
 * digest. Signing uses the token or label of an ECPrivateHWKey (a software EC
 * private key is made into one of key type 2 first), verification the token
 * of an ECPublicKey; the signatures are made and checked by Crypto.
 */
abstract class SHAwithECDSA extends SignatureSpi {

    private final MessageDigest digest;
    private final String algorithmName;
    private byte[] signToken;
    private byte[] verifyToken;

    /**
     * @param digestAlgorithm the name of the message digest
     * @param algorithmName the name of the signature algorithm
     * @throws NoSuchAlgorithmException if no provider has the digest
     */
    SHAwithECDSA(String digestAlgorithm, String algorithmName) throws NoSuchAlgorithmException {
        this.digest = MessageDigest.getInstance(digestAlgorithm);
        this.algorithmName = algorithmName;
    }

    @Override
    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        ECPrivateHWKey hwKey;
        if (key instanceof ECPrivateHWKey) {
            hwKey = (ECPrivateHWKey) key;
        } else if (key instanceof java.security.interfaces.ECPrivateKey) {
            hwKey = HWKeyConverter.toHWKey((java.security.interfaces.ECPrivateKey) key,
                    new ECHWKeyAttributes((byte) 2, ECHWKeyAttributes.DEFAULT_USAGE));
        } else {
            throw new InvalidKeyException("Not an EC private key: " + key);
        }
        signToken = hwKey.getToken();
        verifyToken = null;
        digest.reset();
    }

    @Override
    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        if (key instanceof ECPublicKey) {
            verifyToken = ((ECPublicKey) key).getToken();
        } else if (key instanceof java.security.interfaces.ECPublicKey) {
            java.security.interfaces.ECPublicKey ecKey = (java.security.interfaces.ECPublicKey) key;
            try {
                verifyToken = new ECPublicKey(ecKey.getW(), ecKey.getParams()).getToken();
            } catch (InvalidParameterSpecException e) {
                throw new InvalidKeyException(e.getMessage(), e);
            }
        } else {
            throw new InvalidKeyException("Not an EC public key: " + key);
        }
        signToken = null;
        digest.reset();
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        digest.update(b);
    }

    @Override
    protected void engineUpdate(byte[] bytes, int offset, int length) throws SignatureException {
        digest.update(bytes, offset, length);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        if (signToken == null) {
            throw new SignatureException("Not initialized for signing");
        }
        byte[] hash = digest.digest();
        return new Crypto().sign(signToken, hash, 0, hash.length, Crypto.Algorithm.EC, true, algorithmName);
    }

    @Override
    protected boolean engineVerify(byte[] signature) throws SignatureException {
        if (verifyToken == null) {
            throw new SignatureException("Not initialized for verification");
        }
        byte[] hash = digest.digest();
        return new Crypto().verify(verifyToken, hash, 0, hash.length, signature, 0, signature.length,
                Crypto.Algorithm.EC, true, algorithmName);
    }

    /** Algorithm parameters are not supported. */
    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        throw new UnsupportedOperationException();
    }

    /** Algorithm parameters are not supported. */
    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        throw new UnsupportedOperationException();
    }
}
