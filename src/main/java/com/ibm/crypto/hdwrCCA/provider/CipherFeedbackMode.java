/*
 * Implements cipher feedback (CFB) mode on top of another SymmetricCipher. setCipher supplies the
 * block cipher and sizes the working buffers, and then one of the init methods keys it and loads
 * an IV into the feedback register. After that, encrypt and decrypt work through the data one
 * segment at a time. For each segment the register is encrypted with the wrapped cipher to make
 * keystream, the keystream is XORed with the input, and the ciphertext is fed back into the
 * register, so state carries across calls until reset restores the IV. Both directions call only
 * the wrapped cipher's encrypt, and all message and label text comes from a table built in the
 * static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

class CipherFeedbackMode extends SymmetricCipher implements FeedbackCipher {
    private static final String feedbackName;
    /**
     * Holds one block of wrapped-cipher output for the current register; only its first
     * segmentSize (or remainder) bytes are XORed with data.
     */
    private byte[] keystream;
    /**
     * Feedback register, blockSize bytes long, loaded from the IV and then updated with ciphertext
     * after every segment.
     */
    private byte[] register = null;
    private SymmetricCipher cipher;
    private byte[] iv = null;
    /**
     * Stays -1 until setCipher accepts a cipher, so setCipher must run before any init, encrypt or
     * decrypt call.
     */
    private int blockSize = -1;
    /**
     * Segment size in bytes, not bits: the default 8 is 64 bits, as getSegmentSizeInBits shows by
     * multiplying by 8.
     */
    private int segmentSize = 8;
    private static Debug debug;
    private static String className;
    private final static String[] messages;

    CipherFeedbackMode() {
        if (CipherFeedbackMode.debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, messages[10]);
            debug.exit(Debug.TYPE_PUBLIC, className, messages[31]);
        }
    }

    CipherFeedbackMode(int segmentSize) {
        if (CipherFeedbackMode.debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, messages[31],
                        new Integer(segmentSize));
        }
        // The value is stored as given and is only clamped later, when setCipher knows the block
        // size.
        this.segmentSize = segmentSize;
        if (CipherFeedbackMode.debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, messages[31]);
        }
    }

    @Override
    public String getFeedback() {
        if (CipherFeedbackMode.debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, messages[8]);
            debug.exit(Debug.TYPE_PUBLIC, className, messages[21],
                       messages[1]);
        }
        return feedbackName;
    }

    @Override
    public byte[] getIV() {
        if (CipherFeedbackMode.debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, messages[24]);
            debug.exit(Debug.TYPE_PUBLIC, className, messages[14], iv);
        }
        return iv;
    }

    void setCipher(SymmetricCipher symcipher) throws NoSuchAlgorithmException {
        if (CipherFeedbackMode.debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, messages[36], symcipher);
        }
        // blockSize is assigned inside the condition, so a cipher that reports a non-positive size
        // still leaves that value in blockSize before the exception is thrown.
        if ((symcipher != null) && ((blockSize = symcipher.getBlockSize()) > 0)) {
            cipher = symcipher;
            // Both buffers are sized to one block here, which is why the init methods and the
            // segment loops can index them up to blockSize.
            keystream = new byte[blockSize];
            register = new byte[blockSize];
            // A segment cannot be larger than the block: for example, a 16-byte request on an
            // 8-byte cipher becomes 8, which selects the full-block path in encrypt and decrypt.
            if (segmentSize > blockSize) {
                segmentSize = blockSize;
            }
            if (CipherFeedbackMode.debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, className, messages[25]);
            }
        } else {
            if (CipherFeedbackMode.debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, messages[25],
                           messages[13]);
            }
            throw new NoSuchAlgorithmException(messages[3]);
        }
    }

    @Override
    int getBlockSize() {
        if (CipherFeedbackMode.debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, messages[5]);
            debug.exit(Debug.TYPE_PUBLIC, className, messages[4],
                       new Integer(blockSize));
        }
        return blockSize;
    }

    int getSegmentSizeInBits() {
        if (CipherFeedbackMode.debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, messages[27]);
            debug.exit(Debug.TYPE_PUBLIC, className, messages[40],
                       new Integer(segmentSize * 8));
        }
        return segmentSize * 8;
    }

    @Override
    void initKey(Key key) throws InvalidKeyException {
        if (CipherFeedbackMode.debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, messages[33], key);
        }
        // The wrapped cipher is keyed only when the key's format differs from the table entry
        // messages[20]; otherwise it is left as it was.
        if (!key.getFormat().equalsIgnoreCase(messages[20])) {
            cipher.initKey(key);
        }

        SecureRandom random = null;

        try {
            // Asks for the generator named in the table and falls back to the default SecureRandom
            // if that algorithm is unavailable, so this step does not fail.
            random = SecureRandom.getInstance(messages[30]);
        } catch (NoSuchAlgorithmException e) {
            if (CipherFeedbackMode.debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, messages[33],
                                e);
            }
            random = new SecureRandom();
        }
        // No IV supplied: start from a random one
        iv = new byte[blockSize];
        random.nextBytes(iv);
        // The register gets a copy, so iv keeps the starting value that reset and getIV rely on.
        System.arraycopy(iv, 0, register, 0, blockSize);
        if (CipherFeedbackMode.debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, messages[33]);
        }
    }

    @Override
    void initKeyWithParams(Key key, AlgorithmParameterSpec algoParms)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (CipherFeedbackMode.debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, messages[12], key,
                        algoParms);
        }
        // A null key is rejected here, before any call on it.
        if (key == null) {
            if (CipherFeedbackMode.debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, messages[33],
                           messages[6]);
            }
            throw new InvalidKeyException(messages[23]);
        }
        // As in initKey, formats matching either of the two table entries skip keying the wrapped
        // cipher.
        if ((!key.getFormat().equalsIgnoreCase(messages[38])) && (!key.getFormat().equalsIgnoreCase(messages[29]))) {
            cipher.initKey(key);
        }
        // An IvParameterSpec is required; any other spec, or null, ends in the exception in the
        // else branch.
        if ((algoParms != null) && ((algoParms instanceof IvParameterSpec))) {
            IvParameterSpec ivSpec = (IvParameterSpec) algoParms;
            iv = ivSpec.getIV();
            // DES and DESede keys need an 8-byte IV, and AES keys need 16. Any other key type
            // needs exactly blockSize bytes, and its algorithm name is only traced.
            if (((key instanceof DESKey)) || ((key instanceof DESedeKey))) {
                if ((iv == null) || (iv.length != 8)) {
                    if (CipherFeedbackMode.debug != null) {
                        if (iv == null) {
                            debug.text(Debug.TYPE_PUBLIC, className, messages[33],
                                       messages[26]);
                        } else {
                            debug.text(Debug.TYPE_PUBLIC,
                                       className,
                                       messages[33],
                                       messages[34]
                                               + iv.length);
                        }
                    }
                    throw new InvalidAlgorithmParameterException(messages[39]);
                }
            } else if ((key instanceof AESKey)) {
                if ((iv == null) || (iv.length != 16)) {
                    if (CipherFeedbackMode.debug != null) {
                        if (iv == null) {
                            debug.text(Debug.TYPE_PUBLIC, className, messages[33],
                                       messages[32]);
                        } else {
                            debug.text(Debug.TYPE_PUBLIC,
                                       className,
                                       messages[33],
                                       messages[18]
                                               + iv.length);
                        }
                    }
                    throw new InvalidAlgorithmParameterException(messages[0]);
                }
            } else {
                if (CipherFeedbackMode.debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, messages[33],
                               messages[16]
                                       + key.getAlgorithm());
                }
                if ((iv == null) || (iv.length != blockSize)) {
                    throw new InvalidAlgorithmParameterException();
                }
            }

            // Only the first blockSize bytes are copied into the register.
            System.arraycopy(iv, 0, register, 0, blockSize);
        } else {
            if (CipherFeedbackMode.debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, messages[33],
                           messages[9]);
            }
            throw new InvalidAlgorithmParameterException(messages[11]);
        }
        if (CipherFeedbackMode.debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, messages[33]);
    }

    @Override
    public void reset() {
        if (CipherFeedbackMode.debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, messages[35]);
        // Restarts the feedback chain from the stored IV, so the next encrypt or decrypt produces
        // the same stream as right after init. It needs an init method to have set iv.
        System.arraycopy(iv, 0, register, 0, blockSize);
        if (CipherFeedbackMode.debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, messages[22]);
    }

    @Override
    void encrypt(byte[] input, int inOffset, int inLength, byte[] output,  int outOffset) throws IllegalBlockSizeException {
        if (CipherFeedbackMode.debug != null) {
            Object[] args = { input, new Integer(inOffset),
                    new Integer(inLength), output, new Integer(outOffset) };

            debug.entry(Debug.TYPE_PUBLIC, className, messages[17],
                        args);
        }
        // shiftBytes is how much of the old register survives each segment; zero means full-block
        // feedback. For example, AES with the default segment gives 16 - 8 = 8.
        int shiftBytes = blockSize - segmentSize;
        int inputEnd = inOffset + inLength;
        // Input is split into whole segments plus a trailing partial one. For example, 20 bytes
        // with 8-byte segments gives 2 full segments and a remainder of 4.
        int fullSegments = inLength / segmentSize;
        int remainder = inLength % segmentSize;
        int p;
        if (shiftBytes == 0) {
            for (p = 0; fullSegments > 0; p++) {
                cipher.encrypt(register, 0, blockSize, keystream, 0);
                for (int q = 0; q < blockSize; q++) {
                    // The ciphertext byte is kept in a local before being written to both output
                    // and register, so encrypting in place with matching offsets still feeds back
                    // the right value.
                    byte cipherByte = (byte) (keystream[q] ^ input[(q + inOffset)]);

                    output[(q + outOffset)] = cipherByte;
                    // With full-block feedback the ciphertext block simply replaces the register.
                    register[q] = cipherByte;
                }
                inOffset += segmentSize;
                outOffset += segmentSize;
                fullSegments--;
            }
            if (remainder > 0) {
                // A partial segment still costs a full cipher call. Only the first remainder bytes
                // of the register are overwritten, and the rest keep the previous ciphertext.
                cipher.encrypt(register, 0, blockSize, keystream, 0);
                for (p = 0; p < remainder; p++) {
                    byte cipherByte = (byte) (keystream[p] ^ input[(p + inOffset)]);

                    output[(p + outOffset)] = cipherByte;
                    register[p] = cipherByte;
                }
            }
        } else {
            // Segment smaller than the block: shift the register and append the ciphertext
            while (fullSegments > 0) {
                cipher.encrypt(register, 0, blockSize, keystream, 0);
                // Drops the oldest segmentSize bytes by moving the rest to the front. For example,
                // with 16 and 8, bytes 8..15 move to 0..7, and the loop fills 8..15 with new
                // ciphertext.
                System.arraycopy(register, segmentSize, register, 0, shiftBytes);
                for (p = 0; p < segmentSize; p++) {
                    byte cipherByte = (byte) (keystream[p] ^ input[(p + inOffset)]);

                    output[(p + outOffset)] = cipherByte;
                    register[(p + shiftBytes)] = cipherByte;
                }
                inOffset += segmentSize;
                outOffset += segmentSize;
                fullSegments--;
            }
            if (remainder != 0) {
                cipher.encrypt(register, 0, blockSize, keystream, 0);
                // The tail is shifted the same way, but only remainder bytes are written after
                // shiftBytes. The positions beyond them keep bytes that were already in the
                // register.
                System.arraycopy(register, segmentSize, register, 0, shiftBytes);
                for (int n = 0; n < remainder; n++) {
                    byte cipherByte = (byte) (keystream[n] ^ input[(n + inOffset)]);

                    output[(n + outOffset)] = cipherByte;
                    register[(n + shiftBytes)] = cipherByte;
                }
            }
        }
        if (CipherFeedbackMode.debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, messages[19]);
        }
    }

    @Override
    void decrypt(byte[] input, int inOffset, int inLength, byte[] output,  int outOffset) throws IllegalBlockSizeException {
        if (CipherFeedbackMode.debug != null) {
            Object[] args = { input, new Integer(inOffset),
                    new Integer(inLength), output, new Integer(outOffset) };

            debug.entry(Debug.TYPE_PUBLIC, className, messages[2],
                        args);
        }
        int shiftBytes = blockSize - segmentSize;
        int inputEnd = inOffset + inLength;
        int fullSegments = inLength / segmentSize;
        int remainder = inLength % segmentSize;
        int p;
        if (shiftBytes == 0) {
            for (p = 0; fullSegments > 0; p++) {
                // Decryption also uses the wrapped cipher's encrypt, because the keystream depends
                // only on the register and the register holds ciphertext in both directions.
                cipher.encrypt(register, 0, blockSize, keystream, 0);
                for (int q = 0; q < blockSize; q++) {
                    // The ciphertext byte is saved into the register before output is written, so
                    // in-place decryption with input and output sharing an array still feeds back
                    // the ciphertext rather than the plaintext.
                    register[q] = input[(q + inOffset)];
                    byte plainByte = (byte) (input[(q + inOffset)] ^ keystream[q]);

                    output[(q + outOffset)] = plainByte;
                }
                outOffset += segmentSize;
                inOffset += segmentSize;
                fullSegments--;
            }
            if (remainder > 0) {
                // Mirrors the encrypt remainder step, so both sides leave the register in the same
                // state for the next call.
                cipher.encrypt(register, 0, blockSize, keystream, 0);
                for (p = 0; p < remainder; p++) {
                    register[p] = input[(p + inOffset)];
                    byte plainByte = (byte) (input[(p + inOffset)] ^ keystream[p]);

                    output[(p + outOffset)] = plainByte;
                }
            }
        } else {
            while (fullSegments > 0) {
                cipher.encrypt(register, 0, blockSize, keystream, 0);
                // Shifts exactly as encrypt does at the same point; the two must stay in step, or
                // the keystreams diverge.
                System.arraycopy(register, segmentSize, register, 0, shiftBytes);
                for (p = 0; p < segmentSize; p++) {
                    // Incoming ciphertext, not the recovered plaintext, becomes the new register
                    // tail.
                    register[(p + shiftBytes)] = input[(p + inOffset)];
                    byte plainByte = (byte) (input[(p + inOffset)] ^ keystream[p]);

                    output[(p + outOffset)] = plainByte;
                }
                outOffset += segmentSize;
                inOffset += segmentSize;
                fullSegments--;
            }
            if (remainder != 0) {
                cipher.encrypt(register, 0, blockSize, keystream, 0);
                System.arraycopy(register, segmentSize, register, 0, shiftBytes);
                for (int n = 0; n < remainder; n++) {
                    register[(n + shiftBytes)] = input[(n + inOffset)];
                    byte plainByte = (byte) (input[(n + inOffset)] ^ keystream[n]);

                    output[(n + outOffset)] = plainByte;
                }
            }
        }
        if (CipherFeedbackMode.debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, messages[28]);
        }
    }

    // Decodes the string table: two encoded parts, each split into length-prefixed segments
    static {
        // The table has room for 41 entries, and the rest of the class refers to them only by
        // index.
        String[] decoded = new String[41];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char segmentLength = '&';
        int key = 13;
        boolean lastPart = false;
        int pos = -1;
        // Each pass cuts one segment of segmentLength characters, XORs every character with key
        // combined with a mask that cycles through seven values, and stores the interned result.
        for (;;) {
            String segment = data.substring(++pos, pos + segmentLength);
            char[] chars = segment.toCharArray();
            int k = 0;
            do {
                int mask;
                switch (k % 7) {
                case 0:
                    mask = 49;
                    break;
                case 1:
                    mask = 116;
                    break;
                case 2:
                    mask = 2;
                    break;
                case 3:
                    mask = 42;
                    break;
                case 4:
                    mask = 97;
                    break;
                case 5:
                    mask = 22;
                    break;
                default:
                    mask = 31;
                    break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
                k++;
            } while (k < chars.length);
            decoded[count++] = new String(chars).intern();
            // When data remains, the character right after the segment gives the next segment's
            // length.
            if ((pos += segmentLength) < dataLength) {
                segmentLength = data.charAt(pos);
                continue;
            }
            // The first time a part runs out, the loop switches to the second part with its own
            // key and first length. The second exhaustion ends the loop.
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = ""
                    .length();
            segmentLength = '%';
            pos = -1;
            key = 119;
            lastPart = true;
        }
        // Once built, the table supplies the feedback name and the Debug channel name. Every
        // method checks that debug is non-null before tracing.
        messages = decoded;
        feedbackName = messages[37];
        debug = Debug.getInstance(messages[15]);
        className = messages[7];
    }
}
