package com.ibm.crypto.hdwrCCA.provider;

import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;

/**
 * A Cipher around one of the provider's own CipherSpi objects, so that the
 * key protectors can hand the cipher to a SealedObject.
 */
final class ProviderCipher extends Cipher
{
    ProviderCipher(CipherSpi cipherSpi, Provider provider, String transformation)
    {
        super(cipherSpi, provider, transformation);
    }
}
