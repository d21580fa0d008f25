/*
 * Converts between key label specs and HMAC keys of one algorithm that a subclass fixes. A label
 * becomes a key through HMACKey.create, and a key of this algorithm gives back its label.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

/**
 * Base of the secret key factories of HMAC keys held in the key data set:
 * a key is named by its label, in a KeyLabelKeySpec.
 */
abstract class KeyFactoryBase extends SecretKeyFactorySpi {
    private final String algorithm;

    KeyFactoryBase(String algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        // Any other spec, including null, is rejected, since the key can only be found by its
        // label.
        if (!(keySpec instanceof KeyLabelKeySpec)) {
            throw new InvalidKeySpecException("The key spec must be a KeyLabelKeySpec");
        }
        try {
            return HMACKey.create(algorithm, ((KeyLabelKeySpec) keySpec).getLabelString());
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
        // The algorithm name is compared without regard to case, so HmacSHA1 and HMACSHA1 both
        // match.
        if (!(key instanceof HMACKey) || !algorithm.equalsIgnoreCase(key.getAlgorithm())) {
            throw new InvalidKeySpecException("The key is not a " + algorithm + " key of this provider");
        }
        // isAssignableFrom accepts KeyLabelKeySpec itself or any supertype, such as KeySpec or
        // Object; a null class is rejected.
        if (keySpec == null || !keySpec.isAssignableFrom(KeyLabelKeySpec.class)) {
            throw new InvalidKeySpecException("Only a KeyLabelKeySpec holds such a key");
        }
        try {
            return new KeyLabelKeySpec(((HMACKey) key).getLabelString());
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
        if (!(key instanceof HMACKey) || !algorithm.equalsIgnoreCase(key.getAlgorithm())) {
            throw new InvalidKeyException("The key is not a " + algorithm + " key of this provider");
        }
        // Keys of this provider need no conversion, so the same object is returned.
        return key;
    }
}
