/*
 * Holds a PBES2-encrypted key token with the salt, iteration count and, when present,
 * initialization vector it was encrypted under, so that getParameterSpec can rebuild the
 * PBEParameterSpec for decryption.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * A key token encrypted by {@link KeyProtector2} (PBES2, PBEWithHmacSHA1AndAES_128),
 * kept with the salt, iteration count and initialization vector it was
 * encrypted under.
 */
final class SealedTokenForKeyProtectorS2 implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final byte[] encryptedData;
    private final byte[] salt;
    private final int iterationCount;
    private final byte[] iv;

    SealedTokenForKeyProtectorS2(byte[] encryptedData, PBEParameterSpec params)
    {
        AlgorithmParameterSpec cipherParams = params.getParameterSpec();

        this.encryptedData = encryptedData.clone();
        this.salt = params.getSalt();
        this.iterationCount = params.getIterationCount();
        // Keeps the IV only when the nested spec is an IvParameterSpec; a null or other spec
        // leaves it null.
        this.iv = cipherParams instanceof IvParameterSpec ? ((IvParameterSpec) cipherParams).getIV() : null;
    }

    byte[] getEncryptedData()
    {
        // Returns a copy so callers cannot change the stored ciphertext.
        return encryptedData.clone();
    }

    PBEParameterSpec getParameterSpec()
    {
        // Without a stored IV, the spec carries only salt and count.
        return iv == null ? new PBEParameterSpec(salt, iterationCount)
                          : new PBEParameterSpec(salt, iterationCount, new IvParameterSpec(iv));
    }
}
