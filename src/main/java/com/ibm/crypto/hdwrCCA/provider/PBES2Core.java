/*
 * Implements a password-based CipherSpi that turns the key's encoded bytes into an AES key with
 * PBKDF2 and hands all enciphering to one inner DESCipher fixed to CBC and PKCS5Padding. The
 * engineInit overloads taking AlgorithmParameters or no parameters funnel into the
 * AlgorithmParameterSpec overload. That overload checks or draws the salt, iteration count and IV,
 * derives the key through deriveKey and inits the inner cipher. Update, final, wrap and unwrap
 * then simply forward to that cipher. The salt, count and IV of the last successful init are kept
 * for engineGetIV and engineGetParameters, while subclasses supply the HMAC name, the key size in
 * bytes and the matching parameters object.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The password-based encryption scheme 2 of PKCS #5: the AES key is derived
 * from the password with PBKDF2 under an HMAC, and the data is enciphered
 * with the provider's AES/CBC/PKCS5Padding ({@link DESCipher}). The nested
 * classes name the HMAC and the key size.
 */
abstract class PBES2Core extends CipherSpi
{
    /**
     * Length of a freshly drawn random salt; a salt given through a PBEParameterSpec is used at
     * whatever length it has.
     */
    private static final int SALT_LENGTH = 20;
    private static final int DEFAULT_ITERATION_COUNT = 4096;
    /**
     * AES block size, which is also the only IV length engineInit accepts.
     */
    private static final int BLOCK_SIZE = 16;

    private final String kdfAlgorithm;
    /**
     * Key size in bytes; deriveKey asks PBKDF2 for keyLength * 8 bits and engineGetKeySize reports
     * the same figure.
     */
    private final int keyLength;
    private final String algorithm;
    private final DESCipher cipher;

    // the parameters of the last init
    private byte[] salt;
    private int iterationCount;
    private byte[] iv;

    PBES2Core(String hmac, int keyLength)
        throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        // With hmac HmacSHA1 and keyLength 16 this gives PBKDF2WithHmacSHA1, looked up in
        // deriveKey, and the name PBEWithHmacSHA1AndAES_128 handed to the parameters object.
        this.kdfAlgorithm = "PBKDF2With" + hmac;
        this.keyLength = keyLength;
        this.algorithm = "PBEWith" + hmac + "AndAES_" + keyLength * 8;
        this.cipher = new DESCipher("CBC", "PKCS5Padding");
    }

    @Override
    protected void engineSetMode(String mode)
        throws NoSuchAlgorithmException
    {
        // The inner cipher's mode is set in the constructor, so a null mode or any case of CBC is
        // a no-op and every other mode is refused.
        if (mode != null && !mode.equalsIgnoreCase("CBC")) {
            throw new NoSuchAlgorithmException("Cipher mode not supported: " + mode);
        }
    }

    @Override
    protected void engineSetPadding(String padding)
        throws NoSuchPaddingException
    {
        if (padding != null && !padding.equalsIgnoreCase("PKCS5Padding")) {
            throw new NoSuchPaddingException("Padding not supported: " + padding);
        }
    }

    @Override
    protected int engineGetBlockSize()
    {
        return BLOCK_SIZE;
    }

    @Override
    protected int engineGetOutputSize(int inputLen)
    {
        return cipher.engineGetOutputSize(inputLen);
    }

    @Override
    protected byte[] engineGetIV()
    {
        // Returns a copy so a caller cannot alter the IV reported later by engineGetParameters;
        // null before the first successful init.
        return iv == null ? null : iv.clone();
    }

    @Override
    protected AlgorithmParameters engineGetParameters()
    {
        // Every successful init sets salt, so null means nothing has been initialised and there
        // are no parameters to report.
        if (salt == null) {
            return null;
        }
        try {
            AlgorithmParameters params = new PBES2AlgorithmParameters(newParameters(),
                    Security.getProvider(IBMJCECCA.NAME), algorithm);
            // Salt, count and IV travel together in one spec, the IV nested as the spec's
            // parameter spec.
            params.init(new PBEParameterSpec(salt, iterationCount, new IvParameterSpec(iv)));
            return params;
        } catch (NoSuchAlgorithmException | InvalidParameterSpecException e) {
            throw new ProviderException("Cannot give the parameters of the cipher", e);
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
        throws InvalidKeyException
    {
        try {
            // With no spec, encryption draws a random salt and IV while decryption and unwrapping
            // fail; that failure is rethrown as InvalidKeyException, the only checked exception
            // this overload may throw.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException("Parameters missing", e);
        }
    }

    /**
     * Derives the key from the password (the encoding of the key) and the
     * salt and iteration count of the PBEParameterSpec, whose IvParameterSpec
     * gives the initialization vector; encryption takes a random one when it
     * is missing, and a random salt when there are no parameters.
     */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
            java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        boolean decrypt = opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE;
        // rng feeds only the salt and IV drawn here; the caller's random, possibly null, is what
        // reaches the inner cipher.
        java.security.SecureRandom rng = random == null ? new java.security.SecureRandom() : random;
        byte[] password = key == null ? null : key.getEncoded();

        if (password == null) {
            throw new InvalidKeyException("Missing password");
        }
        // Decryption must reuse the salt, count and IV chosen at encryption, so none of them can
        // be made up.
        if (params == null && decrypt) {
            throw new InvalidAlgorithmParameterException("Parameters missing");
        }
        if (params != null && !(params instanceof PBEParameterSpec)) {
            throw new InvalidAlgorithmParameterException("PBEParameterSpec expected");
        }
        byte[] newSalt;
        int newCount;
        byte[] newIV = null;
        if (params == null) {
            newSalt = new byte[SALT_LENGTH];
            rng.nextBytes(newSalt);
            newCount = DEFAULT_ITERATION_COUNT;
        } else {
            PBEParameterSpec pbeSpec = (PBEParameterSpec) params;
            AlgorithmParameterSpec ivSpec = pbeSpec.getParameterSpec();
            newSalt = pbeSpec.getSalt();
            newCount = pbeSpec.getIterationCount();
            if (newCount <= 0) {
                throw new InvalidAlgorithmParameterException("Iteration count must be positive");
            }
            // An IvParameterSpec must hold exactly 16 bytes. A spec of any other type is always
            // refused. A missing IV spec is refused for decryption but replaced by a random IV for
            // encryption.
            if (ivSpec instanceof IvParameterSpec) {
                newIV = ((IvParameterSpec) ivSpec).getIV();
                if (newIV.length != BLOCK_SIZE) {
                    throw new InvalidAlgorithmParameterException("IV must be " + BLOCK_SIZE + " bytes long");
                }
            } else if (ivSpec != null || decrypt) {
                throw new InvalidAlgorithmParameterException("IvParameterSpec expected");
            }
        }
        if (newIV == null) {
            newIV = new byte[BLOCK_SIZE];
            rng.nextBytes(newIV);
        }

        // deriveKey also wipes the password array it is given.
        byte[] derived = deriveKey(password, newSalt, newCount);
        try {
            cipher.engineInit(opmode, new SecretKeySpec(derived, "AES"), new IvParameterSpec(newIV), random);
        } finally {
            // SecretKeySpec holds its own copy of the bytes, so the derived key is wiped here
            // whether or not the inner init succeeds.
            Arrays.fill(derived, (byte) 0);
        }
        // Stored only after the inner cipher accepted the key, so a failed init leaves the earlier
        // salt, count and IV in place.
        salt = newSalt;
        iterationCount = newCount;
        iv = newIV;
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
            java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        PBEParameterSpec spec = null;

        // Null parameters pass on as a null spec, giving a random salt and IV for encryption and
        // an error for decryption.
        if (params != null) {
            try {
                spec = params.getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException("PBE parameters expected", e);
            }
        }
        engineInit(opmode, key, spec, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException
    {
        return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected int engineGetKeySize(Key key)
    {
        // Reports the derived key size whatever key is passed in: 16 bytes give 128.
        return keyLength * 8;
    }

    @Override
    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException
    {
        return cipher.engineWrap(key);
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        return cipher.engineUnwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
    }

    // the parameters of this scheme
    abstract PBES2Parameters newParameters()
        throws NoSuchAlgorithmException;

    // PBKDF2 over the password bytes, each taken as one character
    private byte[] deriveKey(byte[] password, byte[] saltBytes, int count)
        throws InvalidKeyException
    {
        // Each byte becomes one char masked to 0..255, so 0xE9 gives char 233 rather than the
        // sign-extended 0xFFE9.
        char[] chars = new char[password.length];
        for (int i = 0; i < password.length; i++) {
            chars[i] = (char) (password[i] & 0xff);
        }
        Arrays.fill(password, (byte) 0);
        PBEKeySpec spec = new PBEKeySpec(chars, saltBytes, count, keyLength * 8);
        // PBEKeySpec keeps its own copy of the chars, so the local array can be blanked at once;
        // the spec's copy is cleared in the finally block.
        Arrays.fill(chars, ' ');
        try {
            // The length in the spec is in bits, so for keyLength 16 the factory returns a 16-byte
            // key.
            return SecretKeyFactory.getInstance(kdfAlgorithm).generateSecret(spec).getEncoded();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            // A missing PBKDF2 algorithm or a rejected spec surfaces as InvalidKeyException, the
            // type engineInit declares.
            throw new InvalidKeyException("Cannot derive the key: " + e.getMessage(), e);
        } finally {
            spec.clearPassword();
        }
    }

    /** PBES2 with PBKDF2 under HmacSHA1 and a 128-bit AES key. */
    public static final class HmacSHA1AndAES_128 extends PBES2Core
    {
        public HmacSHA1AndAES_128()
            throws NoSuchAlgorithmException, NoSuchPaddingException
        {
            // HMAC-SHA1 with a 16-byte, that is 128-bit, AES key.
            super("HmacSHA1", 16);
        }

        @Override
        PBES2Parameters newParameters()
            throws NoSuchAlgorithmException
        {
            // Gives engineGetParameters the parameter type matching this HMAC and key size.
            return new PBES2Parameters.HmacSHA1AndAES_128();
        }
    }
}
