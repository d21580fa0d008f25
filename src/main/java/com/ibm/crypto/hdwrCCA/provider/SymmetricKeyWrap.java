package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;

/**
 * Base of the key wrap ciphers: a key wrap cipher only wraps and unwraps
 * keys, so it has no mode, padding, IV or parameters, and does not encrypt
 * or decrypt data.
 */
abstract class SymmetricKeyWrap extends CipherSpi {

    /** Where an unwrapped key is kept when the parameters do not say: as a key token. */
    static final SymmetricKeyConstants.KeyType DEFAULT_KEY_TYPE =
        SymmetricKeyConstants.KeyType.SECURE_INTERNAL_TOKEN;

    /**
     * Checks the arguments of an init: the mode is WRAP_MODE or UNWRAP_MODE,
     * there is a key, any parameters are a CCAAlgorithmParameterSpec, and an
     * unwrapped key is not asked for in the clear.
     */
    void validateInit(int opmode, Key key, AlgorithmParameterSpec params, java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.DECRYPT_MODE) {
            throw new UnsupportedOperationException("A key wrap cipher only wraps and unwraps keys");
        }
        if (opmode != Cipher.WRAP_MODE && opmode != Cipher.UNWRAP_MODE) {
            throw new InvalidParameterException("Unknown cipher mode " + opmode);
        }
        if (key == null) {
            throw new InvalidKeyException("No key-encrypting key");
        }
        if (params == null) {
            return;
        }
        if (!(params instanceof CCAAlgorithmParameterSpec)) {
            throw new InvalidAlgorithmParameterException("The parameters must be a CCAAlgorithmParameterSpec");
        }
        byte hwType = ((CCAAlgorithmParameterSpec) params).getHwType();
        if (opmode == Cipher.UNWRAP_MODE
            && SymmetricKeyConstants.KeyType.fromHwType(hwType, null) == SymmetricKeyConstants.KeyType.CLEAR) {
            throw new InvalidAlgorithmParameterException("An unwrapped key can't be kept in the clear");
        }
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException("A key wrap cipher has no mode");
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        throw new NoSuchPaddingException("A key wrap cipher has no padding");
    }

    @Override
    protected byte[] engineGetIV() {
        return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        throw new UnsupportedOperationException("A key wrap cipher only wraps and unwraps keys");
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        throw new UnsupportedOperationException("A key wrap cipher only wraps and unwraps keys");
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
        throw new UnsupportedOperationException("A key wrap cipher only wraps and unwraps keys");
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        throw new UnsupportedOperationException("A key wrap cipher only wraps and unwraps keys");
    }
}
