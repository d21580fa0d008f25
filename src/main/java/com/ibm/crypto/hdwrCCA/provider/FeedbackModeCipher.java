package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

class FeedbackModeCipher
    extends SymmetricCipher
    implements FeedbackCipher
{
    private static final String feedbackName;
    private byte[]              iv;
    private byte[]              workBuffer;
    private byte[]              shiftRegister;
    private SymmetricCipher     cipher;
    private int                 blockSize;
    private static Debug        debug;
    private static String       debugTag;
    private static final String[] strings;

    static
    {
        String[] table = new String[31];
        int count = 0;

        count = unpack("", '\u0011', 68, table, count);
        unpack("", '\u0003', 87, table, count);

        strings = table;
        feedbackName = strings[29];
        debug = Debug.getInstance(strings[12]);
        debugTag = strings[9];
    }

    // The first entry has the given length; every following entry is prefixed by a length character.
    private static int unpack(String packed, int firstLength, int base, String[] table, int count)
    {
        int length = firstLength;
        int pos = 0;

        while (true) {
            table[count++] = decode(packed.substring(pos, pos + length), base);
            pos += length;

            if (pos >= packed.length()) {
                return count;
            }

            length = packed.charAt(pos);
            pos++;
        }
    }

    private static String decode(String encoded, int base)
    {
        char[] chars = encoded.toCharArray();
        int k = 0;

        do {
            int mask;

            switch (k % 7) {
                case 0:
                    mask = 48;
                    break;
                case 1:
                    mask = 31;
                    break;
                case 2:
                    mask = 29;
                    break;
                case 3:
                    mask = 27;
                    break;
                case 4:
                    mask = 87;
                    break;
                case 5:
                    mask = 22;
                    break;
                default:
                    mask = 11;
                    break;
            }

            chars[k] = (char)(chars[k] ^ (base ^ mask));
            k++;
        } while (k < chars.length);

        return new String(chars).intern();
    }

    FeedbackModeCipher()
    {
        iv = null;
        blockSize = -1;
    }

    @Override
    public String getFeedback()
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[4]);
            debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[20], strings[13]);
        }

        return feedbackName;
    }

    void setCipher(SymmetricCipher blockCipher)
    throws NoSuchAlgorithmException
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[0], blockCipher);
        }

        if ((blockCipher == null) || (blockSize = blockCipher.getBlockSize()) <= 0) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugTag, strings[30], strings[28]);
            }

            throw new NoSuchAlgorithmException(strings[2]);
        }

        cipher = blockCipher;
        workBuffer = new byte[blockSize];
        shiftRegister = new byte[blockSize];

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[30]);
        }
    }

    @Override
    int getBlockSize()
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[21]);
            debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[3], new Integer(blockSize));
        }

        return blockSize;
    }

    @Override
    public byte[] getIV()
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[15]);
            debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[22], iv);
        }

        return iv;
    }

    @Override
    void initKey(Key key)
    throws InvalidKeyException
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[23], key);
        }

        cipher.initKey(key);

        java.security.SecureRandom random;

        try {
            random = java.security.SecureRandom.getInstance(strings[24]);
        } catch (NoSuchAlgorithmException ex) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[8], ex);
            }
            random = new java.security.SecureRandom();
        }

        iv = new byte[blockSize];
        random.nextBytes(iv);
        System.arraycopy(iv, 0, shiftRegister, 0, blockSize);

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[8]);
        }
    }

    @Override
    void initKeyWithParams(Key key, AlgorithmParameterSpec spec)
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[8], key, spec);
        }

        if ((spec != null) && (spec instanceof IvParameterSpec)) {
            iv = ((IvParameterSpec)spec).getIV();

            if ((iv == null) || (iv.length != blockSize)) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugTag, strings[8], strings[19]);
                }

                throw new InvalidAlgorithmParameterException(strings[16]);
            }

            System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
            cipher.initKey(key);
        } else if ((spec != null) && (spec instanceof RC5ParameterSpec)) {
            iv = ((RC5ParameterSpec)spec).getIV();

            if ((iv == null) || (iv.length != 8)) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugTag, strings[8], strings[7]);
                }

                throw new InvalidAlgorithmParameterException(strings[25]);
            }

            System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
            cipher.initKeyWithParams(key, spec);
        } else if ((spec != null) && (spec instanceof RC2ParameterSpec)) {
            iv = ((RC2ParameterSpec)spec).getIV();

            if ((iv == null) || (iv.length != 8)) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugTag, strings[8], strings[10]);
                }

                throw new InvalidAlgorithmParameterException(strings[1]);
            }

            System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
            cipher.initKeyWithParams(key, spec);
        } else {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugTag, strings[8], strings[26]);
            }

            throw new InvalidAlgorithmParameterException(strings[6]);
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[8]);
        }
    }

    @Override
    public void reset()
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[5]);
        }

        System.arraycopy(iv, 0, shiftRegister, 0, blockSize);

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[27]);
        }
    }

    @Override
    void encrypt(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
    throws IllegalBlockSizeException
    {
        int end = inputOffset + inputLength;

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[18], input, new Integer(inputOffset), new Integer(inputLength), output, new Integer(outputOffset));
        }

        while (inputOffset < end) {
            for (int j = 0; j < blockSize; j++) {
                workBuffer[j] = ((byte)(input[(j + inputOffset)] ^ shiftRegister[j]));
            }

            cipher.encrypt(workBuffer, 0, blockSize, output, outputOffset);
            System.arraycopy(output, outputOffset, shiftRegister, 0, blockSize);

            inputOffset += blockSize;
            outputOffset += blockSize;
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[14]);
        }
    }

    @Override
    void decrypt(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
    throws IllegalBlockSizeException
    {
        int end = inputOffset + inputLength;
        byte[] inputCopy = null;

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[11], input, new Integer(inputOffset), new Integer(inputLength), output, new Integer(outputOffset));
        }

        // In-place decryption would overwrite ciphertext still needed for chaining
        if ((input == output) && (inputOffset >= outputOffset) && (inputOffset - outputOffset < blockSize)) {
            inputCopy = input.clone();
        }

        while (inputOffset < end) {
            cipher.decrypt(input, inputOffset, blockSize, workBuffer, 0);

            for (int j = 0; j < blockSize; j++) {
                output[(j + outputOffset)] = ((byte)(workBuffer[j] ^ shiftRegister[j]));
            }

            if (inputCopy == null)
                System.arraycopy(input, inputOffset, shiftRegister, 0, blockSize);
            else {
                System.arraycopy(inputCopy, inputOffset, shiftRegister, 0, blockSize);
            }

            inputOffset += blockSize;
            outputOffset += blockSize;
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[17]);
        }
    }
}
