/*
 * Encrypts and decrypts with a DES, Triple DES or AES block cipher: the constructor fixes the mode
 * and the padding by name, and each engineInit picks the raw cipher by the key's algorithm, wraps
 * it in the mode and sets the block size, the padder and the unit. Updates carry leftover input
 * over in the shared buffer, so each processes only whole units; doFinal pads or unpads what
 * remains and then resets. engineInit must come before any update, doFinal, wrap or unwrap, or
 * they throw IllegalStateException.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * The Cipher engine behind the provider's DES, Triple DES and AES ciphers
 * (wrapped by {@link DCNP} and {@link AESCBCNoPadding}): it takes the mode
 * and the padding by name, picks the raw block cipher by the algorithm of
 * the key it is initialized with ({@link DesCipher}, {@link TripleDESCipher}
 * or {@link AESCipher}), wraps it in the mode's {@link SymmetricCipher} and
 * pads with {@link CcaBlockPadding}. Only keys in clear form are taken.
 */
final class DESCipher extends CipherSpi
{
    /**
     * The mode codes only need to differ: withMode, engineInit, engineDoFinal and updateLength
     * compare against them.
     */
    private static final int ECB = 0;
    private static final int CBC = 1;
    private static final int PCBC = 2;
    private static final int CFB = 3;
    private static final int OFB = 4;

    // the mode, and for CFB/OFB its feedback size in bits (0: the block size)
    private int mode;
    /**
     * Stays 0 for ECB, CBC, PCBC and for CFB or OFB given without a number; otherwise it is a
     * positive multiple of 8, e.g. "CFB16" gives 16.
     */
    private int feedbackBits;
    private boolean padding;

    // set by engineInit
    private SymmetricCipher cipher;
    private Padding padder;
    private boolean decrypting;
    private int blockSize;
    /**
     * The step of updates: the block size, except for CFB and OFB without padding, where it is the
     * smaller of the feedback size and the block size, e.g. "CFB8" with DES gives 1, so an update
     * then processes every byte.
     */
    private int unit;
    private String parametersAlgorithm;

    // input kept until a whole unit (or, decrypting with padding, the last block) is there
    private byte[] buffer = new byte[0];

    DESCipher(String mode, String padding)
        throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        engineSetMode(mode);
        engineSetPadding(padding);
    }

    @Override
    protected void engineSetMode(String mode)
        throws NoSuchAlgorithmException
    {
        // A null mode becomes the empty string, which reaches the default case and throws.
        String name = mode == null ? "" : mode.toUpperCase(Locale.ROOT);
        int bits = 0;

        // Only a CFB or OFB name with a suffix is parsed: "OFB64" gives 64 bits and the name
        // "OFB", while "CFB7" (not whole bytes) and "CFBX" (parsed as -1) are rejected.
        if ((name.startsWith("CFB") || name.startsWith("OFB")) && name.length() > 3) {
            try {
                bits = Integer.parseInt(name.substring(3));
            } catch (NumberFormatException e) {
                bits = -1;
            }
            if (bits <= 0 || bits % 8 != 0) {
                throw new NoSuchAlgorithmException("Cipher mode not supported: " + mode);
            }
            name = name.substring(0, 3);
        }
        switch (name) {
            case "ECB":
                this.mode = ECB;
                break;
            case "CBC":
                this.mode = CBC;
                break;
            case "PCBC":
                this.mode = PCBC;
                break;
            case "CFB":
                this.mode = CFB;
                break;
            case "OFB":
                this.mode = OFB;
                break;
            default:
                throw new NoSuchAlgorithmException("Cipher mode not supported: " + mode);
        }
        feedbackBits = bits;
    }

    @Override
    protected void engineSetPadding(String padding)
        throws NoSuchPaddingException
    {
        // The names are compared ignoring case; a null padding matches neither and throws.
        if ("NoPadding".equalsIgnoreCase(padding)) {
            this.padding = false;
        } else if ("PKCS5Padding".equalsIgnoreCase(padding)) {
            this.padding = true;
        } else {
            throw new NoSuchPaddingException("Padding not supported: " + padding);
        }
    }

    @Override
    protected int engineGetBlockSize()
    {
        // This is 0 until the first engineInit.
        return blockSize;
    }

    @Override
    protected int engineGetOutputSize(int inputLen)
    {
        // When decrypting, the total is an upper bound, since the padding is taken off only in
        // doFinal.
        int total = buffer.length + inputLen;

        return (padder == null || decrypting) ? total : total + padder.padLength(total);
    }

    @Override
    protected byte[] engineGetIV()
    {
        // The copy keeps callers from changing the mode's vector; this is null before init or when
        // the mode gives no vector.
        byte[] iv = cipher == null ? null : cipher.getIV();

        return iv == null ? null : iv.clone();
    }

    @Override
    protected AlgorithmParameters engineGetParameters()
    {
        byte[] iv = engineGetIV();

        if (iv == null) {
            return null;
        }
        try {
            // A non-null vector means engineInit has run, so parametersAlgorithm is already set to
            // DES, DESede or AES.
            AlgorithmParameters parameters = AlgorithmParameters.getInstance(parametersAlgorithm);
            parameters.init(new IvParameterSpec(iv));
            return parameters;
        } catch (NoSuchAlgorithmException | InvalidParameterSpecException e) {
            throw new ProviderException("Cannot give the parameters of the cipher", e);
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
        throws InvalidKeyException
    {
        try {
            // With null parameters this exception comes only from decrypting in a mode other than
            // ECB; this overload cannot throw it, so it becomes an InvalidKeyException.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    /**
     * Initializes the cipher; the mode makes its own random initialization
     * vector when encrypting without parameters, so random is not used.
     */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
            java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // Any other opmode, such as WRAP_MODE, counts as encrypting.
        boolean decrypt = opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE;
        String algorithm = key == null ? null : key.getAlgorithm();
        SymmetricCipher raw;
        String parametersName;

        // The key's algorithm names both the raw cipher and the AlgorithmParameters algorithm;
        // "TripleDES" is taken as DESede.
        if ("DES".equalsIgnoreCase(algorithm)) {
            raw = new DesCipher();
            parametersName = "DES";
        } else if ("DESede".equalsIgnoreCase(algorithm) || "TripleDES".equalsIgnoreCase(algorithm)) {
            raw = new TripleDESCipher();
            parametersName = "DESede";
        } else if ("AES".equalsIgnoreCase(algorithm)) {
            raw = new AESCipher();
            parametersName = "AES";
        } else {
            throw new InvalidKeyException("Key algorithm not supported: " + algorithm);
        }
        // the raw cipher takes the key only in clear form
        raw.initKey(key);

        // The raw cipher is keyed before the mode wraps it, and the mode is then initialized with
        // the same key; decrypting in a chained mode needs the vector from the parameters.
        SymmetricCipher chain = withMode(raw);
        if (params != null) {
            chain.initKeyWithParams(key, params);
        } else if (decrypt && mode != ECB) {
            throw new InvalidAlgorithmParameterException("Parameters missing");
        } else {
            chain.initKey(key);
        }

        // Every check above throws before this point, so a failed init leaves the cipher in its
        // earlier setup.
        cipher = chain;
        decrypting = decrypt;
        blockSize = raw.getBlockSize();
        padder = padding ? new CcaBlockPadding(blockSize) : null;
        unit = (mode == CFB || mode == OFB) && !padding ? Math.min(feedbackBytes(raw), blockSize) : blockSize;
        parametersAlgorithm = parametersName;
        // Input left over from an unfinished earlier operation is dropped.
        buffer = new byte[0];
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
            java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        AlgorithmParameterSpec spec = null;

        if (params != null) {
            try {
                // Only the initialization vector is read from the parameters.
                spec = params.getParameterSpec(IvParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException("Parameters not usable: " + e.getMessage(), e);
            }
        }
        engineInit(opmode, key, spec, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        checkInitialized();
        // The array is sized to exactly what updateLength says will be processed, so the inner
        // update never finds it short.
        byte[] output = new byte[updateLength(inputLen)];

        try {
            engineUpdate(input, inputOffset, inputLen, output, 0);
        } catch (ShortBufferException e) {
            throw new ProviderException(e);
        }
        return output;
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException
    {
        checkInitialized();
        int length = updateLength(inputLen);

        // When nothing is processed, a null or full output buffer is accepted.
        if (length > 0 && (output == null || output.length - outputOffset < length)) {
            throw new ShortBufferException("Output buffer too short: " + length + " bytes needed");
        }
        // The first length bytes of the buffered input plus the new input are processed, and the
        // rest becomes the new buffer; e.g. with a unit of 8, 3 buffered bytes and 10 new ones, 8
        // are processed and 5 kept.
        byte[] data = join(input, inputOffset, inputLen);
        if (length > 0) {
            try {
                if (decrypting) {
                    cipher.decrypt(data, 0, length, output, outputOffset);
                } else {
                    cipher.encrypt(data, 0, length, output, outputOffset);
                }
            } catch (IllegalBlockSizeException e) {
                throw new ProviderException(e);
            }
        }
        buffer = Arrays.copyOfRange(data, length, data.length);
        return length;
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        checkInitialized();
        byte[] data = join(input, inputOffset, inputLen);
        // Block modes and any padded mode need a whole number of blocks in the end; CFB and OFB
        // without padding may end on a partial block.
        boolean whole = padder != null || (mode != CFB && mode != OFB);

        try {
            if (!decrypting) {
                if (padder != null) {
                    int length = data.length;
                    data = Arrays.copyOf(data, length + padder.padLength(length));
                    padder.pad(data, 0, length);
                } else if (whole && data.length % blockSize != 0) {
                    throw new IllegalBlockSizeException("Input length not a multiple of " + blockSize + " bytes");
                }
                byte[] output = new byte[data.length];
                if (data.length > 0) {
                    cipher.encrypt(data, 0, data.length, output, 0);
                }
                return output;
            }
            if (whole && data.length % blockSize != 0) {
                throw new IllegalBlockSizeException("Input length not a multiple of " + blockSize + " bytes");
            }
            byte[] output = new byte[data.length];
            if (data.length > 0) {
                cipher.decrypt(data, 0, data.length, output, 0);
            }
            if (padder != null) {
                // A negative end marks padding that does not check out.
                int end = padder.unpad(output, 0, output.length);
                if (end < 0) {
                    throw new BadPaddingException("Given final block not properly padded");
                }
                output = Arrays.copyOf(output, end);
            }
            return output;
        } catch (ShortBufferException e) {
            throw new ProviderException(e);
        } finally {
            // The reset runs even when this throws, so the next operation starts with an empty
            // buffer and a reset feedback chain, keeping the key and mode.
            reset();
        }
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
    {
        checkInitialized();
        // The room is checked before any work, so a short buffer leaves the buffered input in
        // place; when decrypting with padding the result may be shorter than this size.
        int length = engineGetOutputSize(inputLen);

        if (length > 0 && (output == null || output.length - outputOffset < length)) {
            throw new ShortBufferException("Output buffer too short: " + length + " bytes needed");
        }
        byte[] result = engineDoFinal(input, inputOffset, inputLen);
        System.arraycopy(result, 0, output, outputOffset, result.length);
        return result.length;
    }

    @Override
    protected int engineGetKeySize(Key key)
    {
        byte[] encoded = key.getEncoded();

        if (encoded == null) {
            return 0;
        }
        // DES keys hold a parity bit in each byte
        return "AES".equalsIgnoreCase(key.getAlgorithm()) ? encoded.length * 8 : encoded.length * 7;
    }

    @Override
    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[] encoded = key == null ? null : key.getEncoded();

        if (encoded == null || encoded.length == 0) {
            throw new InvalidKeyException("Could not obtain the encoded key");
        }
        try {
            // Wrapping is a whole doFinal, so it also resets the cipher and drops any buffered
            // input.
            return engineDoFinal(encoded, 0, encoded.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        byte[] encoded;

        try {
            // The key's encoding is decrypted first, then rebuilt by the type the caller asks for.
            encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new InvalidKeyException("The wrapped key could not be decrypted: " + e.getMessage(), e);
        }
        switch (wrappedKeyType) {
            case Cipher.SECRET_KEY:
                return ConstructKeys.toSecretKey(encoded, wrappedKeyAlgorithm);
            case Cipher.PRIVATE_KEY:
                return ConstructKeys.toPrivateKey(encoded, wrappedKeyAlgorithm);
            case Cipher.PUBLIC_KEY:
                return ConstructKeys.toPublicKey(encoded, wrappedKeyAlgorithm);
            default:
                throw new InvalidKeyException("Key type not supported: " + wrappedKeyType);
        }
    }

    // wraps the raw cipher in the mode
    private SymmetricCipher withMode(SymmetricCipher raw)
        throws InvalidKeyException
    {
        try {
            switch (mode) {
                case ECB: {
                    DebugSymmetricCipher chain = new DebugSymmetricCipher();
                    chain.setCipher(raw);
                    return chain;
                }
                case CBC: {
                    CBCMode chain = new CBCMode();
                    chain.setCipher(raw);
                    return chain;
                }
                case PCBC: {
                    CfbCipher chain = new CfbCipher();
                    chain.setCipher(raw);
                    return chain;
                }
                case CFB: {
                    // The feedback size in bytes sets the segment of the CFB and OFB chains; the
                    // default case serves OFB, since engineSetMode lets in only the five modes.
                    CipherFeedbackMode chain = new CipherFeedbackMode(feedbackBytes(raw));
                    chain.setCipher(raw);
                    return chain;
                }
                default: {
                    CipherFeedbackMode2 chain = new CipherFeedbackMode2(feedbackBytes(raw));
                    chain.setCipher(raw);
                    return chain;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    private int feedbackBytes(SymmetricCipher raw)
    {
        // E.g. DES with "CFB" gives its 8-byte block, and "CFB16" gives 2.
        return feedbackBits == 0 ? raw.getBlockSize() : feedbackBits / 8;
    }

    // the number of bytes that an update with inputLen more bytes processes
    private int updateLength(int inputLen)
    {
        int total = buffer.length + inputLen;
        // Rounds the total down to a whole number of units.
        int length = total - total % unit;

        // keep the last block for doFinal, which removes the padding
        if (decrypting && padder != null && length == total && length > 0) {
            length -= blockSize;
        }
        return length;
    }

    // the buffered bytes followed by the input
    private byte[] join(byte[] input, int inputOffset, int inputLen)
    {
        // The copy is zero-filled past the buffered bytes, then the input is copied over that
        // part.
        byte[] data = Arrays.copyOf(buffer, buffer.length + inputLen);

        if (inputLen > 0) {
            System.arraycopy(input, inputOffset, data, buffer.length, inputLen);
        }
        return data;
    }

    // back to the state right after engineInit
    private void reset()
    {
        buffer = new byte[0];
        // Only feedback chains carry state between operations that must be cleared.
        if (cipher instanceof FeedbackCipher) {
            ((FeedbackCipher) cipher).reset();
        }
    }

    private void checkInitialized()
    {
        // The cipher is set only by a successful engineInit.
        if (cipher == null) {
            throw new IllegalStateException("Cipher not initialized");
        }
    }
}
