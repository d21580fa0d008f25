/*
 * Implements a password-based CipherSpi whose Triple DES key and IV both come from iterated MD5
 * over salt halves and the password bytes, with all enciphering forwarded to one inner DESCipher
 * fixed to CBC and PKCS5Padding. The engineInit overloads without a spec funnel into the
 * AlgorithmParameterSpec one. It checks or draws an 8-byte salt and a count, calls deriveKeyAndIV
 * and inits the inner cipher with the first 24 derived bytes as key and the last 8 as IV. The salt
 * and count of the last successful init feed engineGetParameters, while the IV is read back from
 * the inner cipher.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The password-based cipher PBEWithMD5AndTripleDES: the Triple DES key and
 * the initialization vector are digested with MD5 from the password and the
 * two halves of an 8-byte salt, and the data is enciphered with the
 * provider's DESede/CBC/PKCS5Padding ({@link DESCipher}).
 */
public final class PBEWithMD5AndTripleDESCipher extends CipherSpi
{
    /**
     * Name passed to the parameters object built by engineGetParameters.
     */
    private static final String ALGORITHM = "PBEWithMD5AndTripleDES";
    /**
     * Exact salt length required, since deriveKeyAndIV splits the salt into two 4-byte halves.
     */
    private static final int SALT_LENGTH = 8;
    /**
     * Count used together with a random salt when encryption gets no parameters.
     */
    private static final int DEFAULT_ITERATION_COUNT = 10;
    /**
     * Three 8-byte DES keys; with BLOCK_SIZE this makes 32 bytes, exactly two 16-byte MD5 digests.
     */
    private static final int KEY_LENGTH = 24;
    private static final int BLOCK_SIZE = 8;

    private final DESCipher cipher;
    /**
     * Reused by every derivation of this object; each digest() call resets it, so a derivation
     * never sees data from an earlier one.
     */
    private final MessageDigest md5;

    // the parameters of the last init
    private byte[] salt;
    /**
     * The initial value is never reported, because engineGetParameters returns null until an init
     * sets salt.
     */
    private int iterationCount = DEFAULT_ITERATION_COUNT;

    public PBEWithMD5AndTripleDESCipher()
        throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        cipher = new DESCipher("CBC", "PKCS5Padding");
        md5 = MessageDigest.getInstance("MD5");
    }

    @Override
    protected void engineSetMode(String mode)
        throws NoSuchAlgorithmException
    {
        // The inner cipher's mode is fixed in the constructor, so only null or CBC in any case is
        // accepted.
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
        // No IV field is kept, as the IV is derived inside engineInit and held only by the inner
        // cipher.
        return cipher.engineGetIV();
    }

    @Override
    protected AlgorithmParameters engineGetParameters()
    {
        if (salt == null) {
            return null;
        }
        try {
            AlgorithmParameters params = new HdwrAlgorithmParameters(new PBEParameters(),
                    Security.getProvider(IBMJCECCA.NAME), ALGORITHM);
            // The spec carries no IV because decryption recomputes it from the salt, count and
            // password.
            params.init(new PBEParameterSpec(salt, iterationCount));
            return params;
        } catch (InvalidParameterSpecException e) {
            throw new ProviderException("Cannot give the parameters of the cipher", e);
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
        throws InvalidKeyException
    {
        try {
            // With no spec, decryption and unwrapping fail, and that failure is rethrown as the
            // InvalidKeyException this overload may throw.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException("Parameters missing", e);
        }
    }

    /**
     * Derives the key and the initialization vector from the password (the
     * encoding of the key) and the salt and iteration count of the
     * PBEParameterSpec; without parameters, encryption takes a random salt.
     */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
            java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        boolean decrypt = opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE;
        // A null key or a key without an encoding both end in InvalidKeyException.
        byte[] password = key == null ? null : key.getEncoded();

        if (password == null) {
            throw new InvalidKeyException("Missing password");
        }
        byte[] newSalt;
        int newCount;
        if (params == null) {
            // Decryption must reuse the salt and count chosen at encryption.
            if (decrypt) {
                throw new InvalidAlgorithmParameterException("Parameters missing");
            }
            newSalt = new byte[SALT_LENGTH];
            (random == null ? new java.security.SecureRandom() : random).nextBytes(newSalt);
            newCount = DEFAULT_ITERATION_COUNT;
        } else if (params instanceof PBEParameterSpec) {
            newSalt = ((PBEParameterSpec) params).getSalt();
            newCount = ((PBEParameterSpec) params).getIterationCount();
            // A given salt of any length other than 8 is refused before it can reach
            // deriveKeyAndIV.
            if (newSalt.length != SALT_LENGTH) {
                throw new InvalidAlgorithmParameterException("Salt must be " + SALT_LENGTH + " bytes long");
            }
            if (newCount <= 0) {
                throw new InvalidAlgorithmParameterException("Iteration count must be positive");
            }
        } else {
            throw new InvalidAlgorithmParameterException("PBEParameterSpec expected");
        }

        // derived holds 32 bytes: key material first, IV last.
        byte[] derived = deriveKeyAndIV(password, newSalt, newCount);
        try {
            // Bytes 0 to 23 become the DESede key and bytes 24 to 31 the IV; both spec classes
            // copy their slice.
            cipher.engineInit(opmode, new SecretKeySpec(derived, 0, KEY_LENGTH, "DESede"),
                    new IvParameterSpec(derived, KEY_LENGTH, BLOCK_SIZE), random);
        } finally {
            // Both the derived bytes and the password encoding are wiped even when the inner init
            // throws.
            Arrays.fill(derived, (byte) 0);
            Arrays.fill(password, (byte) 0);
        }
        // Stored only after the inner cipher accepted the key, so a failed init keeps the earlier
        // values.
        salt = newSalt;
        iterationCount = newCount;
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
            java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        PBEParameterSpec spec = null;

        // Null parameters pass on as a null spec, giving a random salt for encryption and an error
        // for decryption.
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
        // three DES keys of 56 bits
        return 168;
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

    /*
     * Each half of the salt (the first half reversed if both are equal),
     * followed by the password, is digested; each of the further iterations
     * digests the last digest followed by the password. The two 16-byte
     * results give the 24-byte key and the 8-byte initialization vector.
     */
    private byte[] deriveKeyAndIV(byte[] password, byte[] saltBytes, int count)
    {
        // Works on a copy so the caller's salt and the stored salt are never reordered.
        byte[] halves = saltBytes.clone();
        int half = SALT_LENGTH / 2;
        byte[] result = new byte[KEY_LENGTH + BLOCK_SIZE];

        // Compares bytes 0 to 3 with bytes 4 to 7.
        if (Arrays.equals(halves, 0, half, halves, half, SALT_LENGTH)) {
            // half / 2 is 2, so bytes 0 and 3, then 1 and 2, are swapped: 01 02 03 04 01 02 03 04
            // becomes 04 03 02 01 01 02 03 04, and the two digests differ.
            for (int i = 0; i < half / 2; i++) {
                byte b = halves[i];
                halves[i] = halves[half - 1 - i];
                halves[half - 1 - i] = b;
            }
        }
        // Pass 0 digests salt bytes 0 to 3 and pass 1 bytes 4 to 7, each followed by the password.
        for (int i = 0; i < 2; i++) {
            md5.update(halves, i * half, half);
            md5.update(password);
            byte[] digest = md5.digest();
            // A count of 1 keeps the single first digest; a count of n adds n - 1 rounds over
            // digest plus password.
            for (int j = 1; j < count; j++) {
                md5.update(digest);
                md5.update(password);
                digest = md5.digest();
            }
            // Each 16-byte digest lands at offset 0 or 16, filling the 32-byte result.
            System.arraycopy(digest, 0, result, i * digest.length, digest.length);
        }
        return result;
    }
}
