package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * A symmetric block cipher engine under the provider's Cipher services:
 * either a raw block cipher (DES, Triple DES, AES) or a mode of operation
 * that wraps one.
 */
abstract class SymmetricCipher
{
    /**
     * Returns the block size in bytes, or a value below 1 when it is not
     * known yet.
     */
    abstract int getBlockSize();

    /**
     * Returns the initialization vector in use, or null when there is none.
     */
    abstract byte[] getIV();

    /**
     * Initializes the cipher with a key.
     */
    abstract void initKey(Key key)
        throws InvalidKeyException;

    /**
     * Initializes the cipher with a key and parameters (for a mode: its
     * initialization vector).
     */
    abstract void initKeyWithParams(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException;

    /**
     * Encrypts inLen bytes of in from inOffset into out at outOffset.
     */
    abstract void encrypt(byte[] in, int inOffset, int inLen, byte[] out, int outOffset)
        throws IllegalBlockSizeException;

    /**
     * Decrypts inLen bytes of in from inOffset into out at outOffset.
     */
    abstract void decrypt(byte[] in, int inOffset, int inLen, byte[] out, int outOffset)
        throws IllegalBlockSizeException;
}
