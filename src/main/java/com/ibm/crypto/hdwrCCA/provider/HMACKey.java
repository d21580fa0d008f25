package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * A simple representation of an HMAC key that is held as a CKDS label.
 */
public class HMACKey implements SecretKey {

    private static final long serialVersionUID = -7066594197346167064L;

    private static Debug debug;

    private static String className;

    private static final String[] staticStrings;

    static {
        String[] strings = new String[32];

        int currString = 0;
        int mapper[] = new int[7];
        mapper[0] = 15;
        mapper[1] = 108;
        mapper[2] = 89;
        mapper[3] = 12;
        mapper[4] = 98;
        mapper[5] = 114;
        mapper[6] = 65;
        // Two encoded blocks, each with its own first chunk length and key;
        // every further chunk is preceded by its length character.
        String[] encodedStrings = { "", "" };
        char[] firstChunks = { '\b', '\u000e' };
        int[] xors = { 10, 86 };
        for (int block = 0; block < encodedStrings.length; block++) {
            String encodedString = encodedStrings[block];
            int maxLen = encodedString.length();
            char nextChunk = firstChunks[block];
            int xor = xors[block];
            int curPosition = -1;
            while (true) {
                curPosition++;
                String stmp = encodedString.substring(curPosition, curPosition + nextChunk);
                char[] oneChunk = stmp.toCharArray();
                int maxLen2 = oneChunk.length;
                for (int i=0; i<maxLen2; i++) {
                    oneChunk[i] = (char) ((oneChunk[i]) ^ (xor ^ mapper[i % mapper.length]));
                }
                String localStmp = new String(oneChunk).intern();
                strings[currString++] = localStmp;
                curPosition += nextChunk;
                if (curPosition >= maxLen) {
                    break;
                }
                nextChunk = encodedString.charAt(curPosition);
            }
        }

        staticStrings = strings;
        debug = Debug.getInstance(staticStrings[25]);
        className = staticStrings[17];
    }

    // The algorithm associated with the key
    private final String algorithm;

    // The key type
    private final String keyType;

    // The key's label as a byte array.
    private byte[] ckdsLabel;

    private HMACKey(String algorithm, String keyType, byte[] value)
        throws InvalidKeyException
    {
        if (null != debug) {
            debug.entry(Debug.TYPE_PUBLIC, className, staticStrings[27], algorithm, keyType, value);
        }
        if ( !staticStrings[10].equals(keyType) ) {
            InvalidKeyException ike = new InvalidKeyException(staticStrings[8]);
            if (null != debug) {
                debug.exception(Debug.TYPE_PUBLIC, className, staticStrings[15], ike);
                debug.exit(Debug.TYPE_PUBLIC, className, staticStrings[15]);
            }
            throw ike;
        }
        if ( (null == value) || (0 == value.length) ) {
            InvalidKeyException ike =
                new InvalidKeyException(staticStrings[28]);
            if (null != debug) {
                debug.exception(Debug.TYPE_PUBLIC, className, staticStrings[15], ike);
                debug.exit(Debug.TYPE_PUBLIC, className, staticStrings[15]);
            }
            throw ike;
        }
        this.algorithm = algorithm;
        this.keyType = keyType;
        ckdsLabel = LabelUtils.padLabel(value, ByteUtils.namedCharset);
        if (null != debug) {
            debug.exit(Debug.TYPE_PUBLIC, className, staticStrings[15]);
        }
    }

    static HMACKey create(String algorithm, String label) throws InvalidKeyException {
        return new HMACKey(algorithm, staticStrings[10],
                          label.getBytes(ByteUtils.namedCharset));
    }

    /**
     * Returns a copy of the key's CKDS label bytes.
     *
     * @return the label as a byte array, or <code>null</code> if the key
     *    type does not match
     */
    public byte[] getEncoded() {
        byte[] rval = null;
        if (staticStrings[10].equals(keyType)) {
            rval = ckdsLabel.clone();
        }
        if (null != debug) {
            debug.exit(Debug.TYPE_PUBLIC, className, staticStrings[3], rval);
        }
        return rval;
    }

    /**
     * Returns the CKDS label as a string.
     *
     * @return  the ckds label
     */
    public String getLabelString() throws InvalidKeyException {
        String rval;
        if ( !staticStrings[13].equals(keyType) ) {
            InvalidKeyException ike = new InvalidKeyException(staticStrings[16]);
            if (null != debug) {
                debug.exception(Debug.TYPE_PUBLIC, className, staticStrings[30], ike);
                debug.exit(Debug.TYPE_PUBLIC, className, staticStrings[7]);
            }
            throw ike;
        }
        rval = new String(ckdsLabel, ByteUtils.namedCharset);
        if (null != debug) {
            debug.exit(Debug.TYPE_PUBLIC, className, staticStrings[7], rval);
        }
        return rval;
    }

    /**
     * Returns the standard algorithm name for this key
     *
     * @return the name of the algorithm associated with this key
     */
    public String getAlgorithm() {
        if (null != debug) { debug.exit(Debug.TYPE_PUBLIC, className, staticStrings[14], algorithm); }
        return algorithm;
    }

    /**
     * Returns the key type
     *
     * @return the key type
     */
    public String getFormat() {
        if (null != debug) { debug.exit(Debug.TYPE_PUBLIC, className, staticStrings[31], keyType); }
        return keyType;
    }

    public void deleteCKDSEntry() throws InvalidKeyException {
        if (null != debug) { debug.entry(Debug.TYPE_PUBLIC, className, staticStrings[26]); }
        SymmetricKeyUtils.deleteCKDSEntry(this);
        if (null != debug) { debug.exit(Debug.TYPE_PUBLIC, className, staticStrings[21]); }
    }

    /**
     * Obtain the hashCode for the key
     *
     * @return The hashcode of this key.
     */
    public int hashCode()
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, staticStrings[29]);
        }
        byte enc[] = getEncoded();
        int hash = 0;
        for (int i = 1; i < enc.length; i++) {
            hash += enc[i] * i;
        }
        hash ^= algorithm.toUpperCase().hashCode();
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, staticStrings[18], hash);
        }
        return hash;
    }

    /**
     * Determines if the key specified in the parameter is equivalent to this
     * key.
     *
     * @param   obj     the other key for comparison
     * @return          <code>true</code> if the keys are identical
     */
    @Override
    public boolean equals(Object obj) {
        if (null != debug) { debug.entry(Debug.TYPE_PUBLIC, className, staticStrings[6], obj); }
        if (this == obj) {
            if (null != debug) { debug.exit(Debug.TYPE_PUBLIC, className, staticStrings[1], true); }
            return true;
        }

        if ( !(obj instanceof HMACKey) ) {
            if (null != debug) { debug.exit(Debug.TYPE_PUBLIC, className, staticStrings[19], false); }
            return false;
        }
        HMACKey that = (HMACKey) obj;

        String thatAlgorithm = that.getAlgorithm();
        if ( !(thatAlgorithm.equalsIgnoreCase(this.algorithm)) ) {
            if (null != debug) { debug.exit(Debug.TYPE_PUBLIC, className, staticStrings[23], false); }
            return false;
        }

        String thatKeyType = that.getFormat();
        if ( !(thatKeyType.equals(keyType)) ) {
            if (null != debug) { debug.exit(Debug.TYPE_PUBLIC, className, staticStrings[22], false); }
            return false;
        }

        boolean rval = false;
        byte[] thisE = null;
        byte[] thatE = null;
        try {
            thisE = getEncoded();
        } catch (Exception e) {
            if (null != debug) {
                debug.exception(Debug.TYPE_PUBLIC, className, staticStrings[2], e);
                debug.exit(Debug.TYPE_PUBLIC, className, staticStrings[5], rval);
            }
            return rval;
        }

        try {
            thatE = that.getEncoded();
        } catch (Exception e) {
            if (null != debug) {
                debug.exception(Debug.TYPE_PUBLIC, className, staticStrings[20], e);
                debug.exit(Debug.TYPE_PUBLIC, className, staticStrings[24], rval);
            }
            return rval;
        }

        rval = Arrays.equals(thisE, thatE);

        Arrays.fill(thisE, (byte) 0);
        Arrays.fill(thatE, (byte) 0);
        return rval;
    }

    /*
     * Rejects a deserialized key of the wrong key type and takes a private
     * copy of the label.
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        if (null != debug) { debug.entry(Debug.TYPE_FINER, className, staticStrings[11], in); }
        in.defaultReadObject();
        if ( !staticStrings[10].equals(keyType) ) {
            InvalidObjectException iobe =
                new InvalidObjectException(staticStrings[12]);
            if (null != debug) {
                debug.exception(Debug.TYPE_FINER, className, staticStrings[4], iobe);
                debug.exit(Debug.TYPE_FINER, className, staticStrings[4]);
            }
            throw iobe;
        }
        ckdsLabel = (byte[]) ckdsLabel.clone();
        if (null != debug) { debug.exit(Debug.TYPE_FINER, className, staticStrings[4]); }
    }

    /**
     * Clean up the references and zeroize the byte buffer.
     *
     */
    @Override
    protected void finalize() {
        if (null != debug) { debug.entry(Debug.TYPE_PUBLIC, className, staticStrings[0]); }
        if (null != ckdsLabel) {
            Arrays.fill(ckdsLabel, (byte) 0x00);
            ckdsLabel = null;
        }
        if (null != debug) { debug.exit(Debug.TYPE_PUBLIC, className, staticStrings[9]); }
    }

}
