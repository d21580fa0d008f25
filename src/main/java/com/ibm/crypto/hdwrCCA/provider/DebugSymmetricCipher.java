package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

class DebugSymmetricCipher extends SymmetricCipher {
    
    private SymmetricCipher cipher = null;
    private static Debug debug;
    private static String debugName;
    private int blockSize = -1;
    private static final String[] strings;

    /**
     * Sets the underlying cipher. The cipher must report a positive block size.
     * @param cipher
     * @throws NoSuchAlgorithmException 
     */
    void setCipher(SymmetricCipher cipher) throws NoSuchAlgorithmException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugName, strings[0], cipher);
        }
        if (cipher != null && (blockSize = cipher.getBlockSize()) > 0) {
            this.cipher = cipher;
        } else {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[5],
                        strings[16]);
            }
            throw new NoSuchAlgorithmException(strings[11]);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugName, strings[5]);
        }
    }

    /**
     * @return int - block size of the cipher.
     */
    @Override
    int getBlockSize() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugName, strings[15]);
        }
        if (cipher == null) {
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, debugName, strings[4], -1);
            }
            return -1;
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugName, strings[4], cipher.getBlockSize());
        }
        return cipher.getBlockSize();
    }
    
    /**
     * Initializes the cipher with the key.
     * @param key - key for the cipher.
     * @throws InvalidKeyException
     */
    @Override
    void initKey(Key key) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugName, strings[14], key);
        }
        //Keys in either of these two formats are not passed on to the underlying cipher.
        if (!key.getFormat().equalsIgnoreCase(strings[6]) && !key.getFormat().equalsIgnoreCase(strings[8])) {
            cipher.initKey(key);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugName, strings[14]);
        }
    }
    
    /**
     * Initializes the cipher with the given key; the parameter spec is not used.
     * @param key - key for the cipher.
     * @param params - ignored.
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     */
    @Override
    void initKeyWithParams(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugName, strings[10], key, params);
        }
        initKey(key);
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugName, strings[14]);
        }
    }
    
    /**
     * Encrypts the given data from the input offset of given length and puts the 
     * result into the output starting at the given output offset.
     * @param inBuffer
     * @param inOffset
     * @param inSize
     * @param outBuffer
     * @param outOffset
     * @throws IllegalBlockSizeException
     */
    @Override
    void encrypt(byte[] inBuffer, int inOffset, int inSize, byte[] outBuffer, int outOffset)
        throws IllegalBlockSizeException {
        int currentInOffset = inOffset;
        int currentOutOffset = outOffset;
        
        int inEnd = currentInOffset + inSize;
        if (debug != null) {
            Object[] arguments = { inBuffer, new Integer(inOffset), new Integer(inSize), outBuffer,
                new Integer(outOffset) };
            debug.entry(Debug.TYPE_PUBLIC, debugName, strings[13], arguments);
        }
        while (currentInOffset < inEnd) {
            cipher.encrypt(inBuffer, currentInOffset, blockSize, outBuffer, currentOutOffset);
            currentInOffset += blockSize;
            currentOutOffset += blockSize;
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugName, strings[17]);
        }
    }
    
    /**
     * Decrypts the given data from the input offset of given length and puts the
     * result into the output starting at the given output offset.
     * @param inBuffer
     * @param inOffset
     * @param inSize
     * @param outBuffer
     * @param outOffset
     * @throws IllegalBlockSizeException
     */
    @Override
    void decrypt(byte[] inBuffer, int inOffset, int inSize, byte[] outBuffer, int outOffset)
        throws IllegalBlockSizeException {
        
        int currentInOffset = inOffset;
        int currentOutOffset = outOffset;
        
        int inEnd = currentInOffset + inSize;
        
        if (debug != null) {
            Object[] arguments = { inBuffer, new Integer(inOffset), new Integer(inSize), outBuffer,
                new Integer(outOffset) };
            debug.entry(Debug.TYPE_PUBLIC, debugName, strings[1], arguments);
        }
        while (currentInOffset < inEnd) {
            cipher.decrypt(inBuffer, currentInOffset, blockSize, outBuffer, currentOutOffset);
            currentInOffset += blockSize;
            currentOutOffset += blockSize;
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugName, strings[12]);
        }
    }

    /**
     * @return byte[] - always null.
     */
    @Override
    byte[] getIV() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugName, strings[9]);
            debug.exit(Debug.TYPE_PUBLIC, debugName, strings[2], null);
        }
        return null;
    }
    
static {
    String[] decoded = new String[18];
    int i = 0;
    String s = "";
    int length = s.length();
    char c = 17;
    int j = -1;
    int key = 14;
    boolean secondSection = false;

    // Each section holds length-prefixed parts, every part XOR-masked with the key and a 7-entry pattern.
    while (true) {
        j++;
        char[] sectionPart = s.substring(j, j + c).toCharArray();
        int k = 0;
        do {
            sectionPart[k]   = (char)(sectionPart[k] ^ (key ^ (k % 7==0 ? 56  : k % 7==1 ? 70  : k % 7==2 ? 70  : k % 7==3 ? 5   : k % 7==4 ? 47  : k % 7==5 ? 30  : 85 )));
            k++;
        } while (k < sectionPart.length);
        decoded[i++] = new String(sectionPart).intern();
        if ((j += c) < length) {
            c = s.charAt(j);
            continue;
        }
        if (secondSection) {
            break;
        }
        s = "";
        length = s.length();
        c = 36;
        j = -1;
        key = 96;
        secondSection = true;
    }
    strings = decoded;
    debug = Debug.getInstance(strings[7]);
    debugName = strings[3];
}
}
