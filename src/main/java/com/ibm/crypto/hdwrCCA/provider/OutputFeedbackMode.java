/*
 * Wraps a block cipher and chains its blocks: before encryption each plaintext block is XORed with
 * the previous ciphertext block, or the IV for the first block, and decryption reverses this.
 * setCipher must run first, because it fixes the block size and allocates the work buffers.
 * initKey or initKeyWithParams then sets the IV and loads it into the feedback register. Encrypt
 * and decrypt carry that register across calls, and reset puts the IV back. Every trace call is
 * guarded by a null check on debug, and all text comes from the messages table built in the static
 * block.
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

/**
 * Block size, buffers and chaining state belong to one instance, so an instance serves one cipher
 * stream at a time.
 */
class OutputFeedbackMode extends SymmetricCipher implements FeedbackCipher
{

    private byte iv[];
    private int blockSize;
    /**
     * Holds the previous ciphertext block, or the IV before the first block; encrypt, decrypt and
     * reset all read and replace it.
     */
    private byte feedbackRegister[];
    /**
     * Scratch buffer of one block: it holds plaintext XOR feedback before encryption, or the raw
     * decrypted block before the XOR.
     */
    private byte keyStream[];
    private SymmetricCipher cipher;
    private static final String feedbackName;
    private static Debug debug;
    private static String debugClassName;
    private static final String messages[];

    OutputFeedbackMode()
    {
        iv = null;
        // A block size of -1 marks that setCipher has not run yet; the buffers stay null until
        // then.
        blockSize = -1;
    }

    void setCipher(SymmetricCipher cipher)
        throws NoSuchAlgorithmException
    {
        if(debug != null)
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, messages[22], cipher);
        // The assignment inside the test stores the block size even when it is rejected, so a
        // failed call can leave blockSize at zero or below.
        if(cipher == null || (blockSize = cipher.getBlockSize()) <= 0)
        {
            if(debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugClassName, messages[21], messages[3]);
            throw new NoSuchAlgorithmException(messages[4]);
        } else
        {
            this.cipher = cipher;
            // Both buffers are sized once here to the wrapped cipher's block; every later loop and
            // copy uses blockSize bytes of them.
            keyStream = new byte[blockSize];
            feedbackRegister = new byte[blockSize];
            if(debug != null)
                debug.exit(Debug.TYPE_PUBLIC, debugClassName, messages[21]);
            return;
        }
    }

    @Override
    int getBlockSize()
    {
        if(debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, messages[10]);
            debug.exit(Debug.TYPE_PUBLIC, debugClassName, messages[12], new Integer(blockSize));
        }
        return blockSize;
    }

    @Override
    public String getFeedback()
    {
        if(debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, messages[33]);
            debug.exit(Debug.TYPE_PUBLIC, debugClassName, messages[5], messages[6]);
        }
        return messages[16];
    }

    @Override
    public byte[] getIV()
    {
        if(debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, messages[31]);
            debug.exit(Debug.TYPE_PUBLIC, debugClassName, messages[20], iv);
        }
        // Returns the field itself, so a caller that changes the array also changes what reset
        // restores.
        return iv;
    }

    @Override
    void initKey(Key key)
        throws InvalidKeyException
    {
        if(debug != null)
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, messages[25], key);
        // The wrapped cipher is keyed only when the key's format matches neither of the two table
        // entries; for a matching format it is not initialized here.
        if(!key.getFormat().equalsIgnoreCase(messages[11]) && !key.getFormat().equalsIgnoreCase(messages[15]))
            cipher.initKey(key);
        SecureRandom sr;
        try
        {
            // Asks for a SecureRandom by the algorithm named in the table; if the platform lacks
            // it, the default SecureRandom is used instead.
            sr = SecureRandom.getInstance(messages[18]);
        }
        catch(NoSuchAlgorithmException e)
        {
            if(debug != null)
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, messages[27], e);
            sr = new SecureRandom();
        }
        // A new random IV of one block is made on every call, and it also seeds the feedback
        // register.
        iv = new byte[blockSize];
        sr.nextBytes(iv);
        System.arraycopy(iv, 0, feedbackRegister, 0, blockSize);
        if(debug != null)
            debug.exit(Debug.TYPE_PUBLIC, debugClassName, messages[27]);
    }

    @Override
    void initKeyWithParams(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if(debug != null)
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, messages[27], key, params);
        if(key == null)
        {
            if(debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugClassName, messages[27], messages[26]);
            throw new InvalidKeyException(messages[0]);
        }
        // The same format rule as initKey applies, though with two other table entries.
        if(!key.getFormat().equalsIgnoreCase(messages[23]) && !key.getFormat().equalsIgnoreCase(messages[13]))
            cipher.initKey(key);
        // Only an IvParameterSpec is accepted; null or any other spec type ends in the exception
        // at the final else.
        if(params != null && (params instanceof IvParameterSpec))
        {
            IvParameterSpec ivSpec = (IvParameterSpec)params;
            iv = ivSpec.getIV();
            if(key instanceof DESKey)
            {
                // DES and DESede keys need an 8-byte IV and AES keys a 16-byte IV; these lengths
                // are fixed and not compared to blockSize.
                if(iv == null || iv.length != 8)
                {
                    if(debug != null)
                    {
                        if(iv == null)
                            debug.text(Debug.TYPE_PUBLIC, debugClassName, messages[27], messages[29]);
                        else
                            debug.text(Debug.TYPE_PUBLIC, debugClassName, messages[27], messages[37] + iv.length);
                    }
                    throw new InvalidAlgorithmParameterException(messages[7]);
                }
            } else
            if(key instanceof DESedeKey)
            {
                if(iv == null || iv.length != 8)
                {
                    if(debug != null)
                    {
                        if(iv == null)
                            debug.text(Debug.TYPE_PUBLIC, debugClassName, messages[27], messages[29]);
                        else
                            debug.text(Debug.TYPE_PUBLIC, debugClassName, messages[27], messages[37] + iv.length);
                    }
                    throw new InvalidAlgorithmParameterException(messages[7]);
                }
            } else
            if(key instanceof AESKey)
            {
                if(iv == null || iv.length != 16)
                {
                    if(debug != null)
                    {
                        if(iv == null)
                            debug.text(Debug.TYPE_PUBLIC, debugClassName, messages[27], messages[1]);
                        else
                            debug.text(Debug.TYPE_PUBLIC, debugClassName, messages[27], messages[19] + iv.length);
                    }
                    throw new InvalidAlgorithmParameterException(messages[36]);
                }
            } else
            {
                if(debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugClassName, messages[27], messages[8] + key.getAlgorithm());
                // For other key types the IV must be exactly one block long; this branch throws
                // without a message.
                if(iv == null || iv.length != blockSize)
                    throw new InvalidAlgorithmParameterException();
            }
            // Copies blockSize bytes of the IV into the feedback register so that the first block
            // chains against it.
            System.arraycopy(iv, 0, feedbackRegister, 0, blockSize);
        } else
        {
            if(debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugClassName, messages[27], messages[9]);
            throw new InvalidAlgorithmParameterException(messages[14]);
        }
        if(debug != null)
            debug.exit(Debug.TYPE_PUBLIC, debugClassName, messages[27]);
    }

    @Override
    void encrypt(byte plain[], int plainOffset, int plainLen, byte ciphertext[], int cipherOffset)
        throws IllegalBlockSizeException
    {
        if(debug != null)
        {
            Object data[] = {
                plain, new Integer(plainOffset), new Integer(plainLen), ciphertext, new Integer(cipherOffset)
            };
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, messages[28], data);
        }
        // Works in whole blocks, so plainLen is expected to be a multiple of blockSize. For
        // example, with blockSize 8 and plainLen 24 the loop runs three times, at offsets 0, 8 and
        // 16.
        int endOffset = plainOffset + plainLen;
        while(plainOffset < endOffset) 
        {
            for(int i = 0; i < blockSize; i++)
                keyStream[i] = (byte)(plain[i + plainOffset] ^ feedbackRegister[i]);

            // Encrypts exactly one block from the scratch buffer straight into the output at
            // cipherOffset.
            this.cipher.encrypt(keyStream, 0, blockSize, ciphertext, cipherOffset);
            // The block just written becomes the feedback for the next block, including the first
            // block of the next call.
            System.arraycopy(ciphertext, cipherOffset, feedbackRegister, 0, blockSize);
            plainOffset += blockSize;
            cipherOffset += blockSize;
        }
        if(debug != null)
            debug.exit(Debug.TYPE_PUBLIC, debugClassName, messages[17]);
    }

    @Override
    void decrypt(byte ciphertext[], int cipherOffset, int cipherLen, byte plain[], int plainOffset)
        throws IllegalBlockSizeException
    {
        byte cipherClone[] = null;
        int endOffset = cipherOffset + cipherLen;
        if(debug != null)
        {
            Object data[] = {
                ciphertext, new Integer(cipherOffset), new Integer(cipherLen), plain, new Integer(plainOffset)
            };
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, messages[30], data);
        }
        // Keep a copy of the input when decrypting in place, since the output may overwrite it
        if(ciphertext == plain && cipherOffset >= plainOffset && cipherOffset - plainOffset < blockSize)
            cipherClone = ciphertext.clone();
        while(cipherOffset < endOffset) 
        {
            // Decrypts one block into the scratch buffer, so the XOR can read the old feedback
            // before the register is replaced.
            this.cipher.decrypt(ciphertext, cipherOffset, blockSize, keyStream, 0);
            for(int i = 0; i < blockSize; i++)
                plain[i + plainOffset] = (byte)(keyStream[i] ^ feedbackRegister[i]);

            // Feedback must be the original ciphertext block; the clone supplies it when the
            // output has overwritten the array.
            if(cipherClone == null)
                System.arraycopy(ciphertext, cipherOffset, feedbackRegister, 0, blockSize);
            else
                System.arraycopy(cipherClone, cipherOffset, feedbackRegister, 0, blockSize);
            cipherOffset += blockSize;
            plainOffset += blockSize;
        }
        if(debug != null)
            debug.exit(Debug.TYPE_PUBLIC, debugClassName, messages[35]);
    }

    @Override
    public void reset()
    {
        if(debug != null)
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, messages[2]);
        // Needs an IV from a prior init call; it restarts chaining without changing the key.
        System.arraycopy(iv, 0, feedbackRegister, 0, blockSize);
        if(debug != null)
            debug.exit(Debug.TYPE_PUBLIC, debugClassName, messages[34]);
    }

    // Decodes the packed string table: two packed strings, each split into
    // length-prefixed chunks that are XOR-masked with a per-string key.
    static 
    {
        // The table holds 38 entries; the methods above reach them by index, so the order of
        // decoding fixes their meaning.
        String strings[] = new String[38];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // The first chunk of each packed part has a fixed length; each later chunk's length is
        // read from the character that follows the previous chunk.
        int chunkLength = 22;
        int key = 25;
        int pos = -1;
        boolean secondPart = false;
        while(true)
        {
            pos++;
            char chars[] = packed.substring(pos, pos + chunkLength).toCharArray();
            int j = 0;
            do
            {
                int mask;
                // The mask cycles through seven values by position in the chunk and is XORed with
                // the part's key, so the same character decodes differently at different
                // positions.
                switch(j % 7)
                {
                case 0:
                    mask = 2;
                    break;
                case 1:
                    mask = 56;
                    break;
                case 2:
                    mask = 108;
                    break;
                case 3:
                    mask = 105;
                    break;
                case 4:
                    mask = 56;
                    break;
                case 5:
                    mask = 70;
                    break;
                default:
                    mask = 71;
                    break;
                }
                chars[j] = (char)(chars[j] ^ (key ^ mask));
                j++;
            } while(j < chars.length);
            // Entries are stored in decoding order and interned.
            strings[count++] = new String(chars).intern();
            pos += chunkLength;
            if(pos < packedLength)
            {
                chunkLength = packed.charAt(pos);
                continue;
            }
            // After the first packed part runs out, the loop restarts once on the second part with
            // its own initial chunk length and key, then stops.
            if(secondPart)
                break;
            packed = "";
            packedLength = "".length();
            chunkLength = 38;
            pos = -1;
            key = 21;
            secondPart = true;
        }
        messages = strings;
        feedbackName = messages[16];
        // Debug.getInstance may return null, which is why every trace call in the class tests
        // debug first.
        debug = Debug.getInstance(messages[32]);
        debugClassName = messages[24];
    }
}
