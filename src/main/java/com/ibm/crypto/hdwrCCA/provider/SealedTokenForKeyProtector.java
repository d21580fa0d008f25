package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;

import javax.crypto.spec.PBEParameterSpec;

/**
 * A key token encrypted by {@link KeyProtector} (PBEWithMD5AndTripleDES),
 * kept with the salt and iteration count it was encrypted under.
 */
final class SealedTokenForKeyProtector implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final byte[] encrypted;
    private final byte[] salt;
    private final int iterationCount;

    SealedTokenForKeyProtector(byte[] encrypted, PBEParameterSpec params)
    {
        this.encrypted = encrypted.clone();
        this.salt = params.getSalt();
        this.iterationCount = params.getIterationCount();
    }

    byte[] getEncrypted()
    {
        return encrypted.clone();
    }

    PBEParameterSpec getParameterSpec()
    {
        return new PBEParameterSpec(salt, iterationCount);
    }
}
