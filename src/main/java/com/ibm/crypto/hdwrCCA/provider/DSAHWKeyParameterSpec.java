package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

/**
 * This class contains parameters for DSA hardware keys.
 * The allowed key sizes are 512, 576, 640, 704, 768, 832, 896, 960 and 1024
 * bits.
 */

public class DSAHWKeyParameterSpec implements AlgorithmParameterSpec {

    static final long serialVersionUID = 8846210499809506552L;

    private static Debug debug;

    private static String className;

    private static final String[] strings;

    static {
        String[] decoded = new String[25];
        int count = 0;
        // the strings are kept scrambled in two packed blocks; every entry
        // after the first one of a block is preceded by a character holding
        // its length
        String packed = "";
        int packedLength = packed.length();
        int entryLength = '@';
        int key = 42;
        boolean lastBlock = false;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + entryLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 17;
                        break;
                    case 1:
                        mask = 111;
                        break;
                    case 2:
                        mask = 26;
                        break;
                    case 3:
                        mask = 11;
                        break;
                    case 4:
                        mask = 8;
                        break;
                    case 5:
                        mask = 114;
                        break;
                    default:
                        mask = 36;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            pos += entryLength;
            if (pos < packedLength) {
                entryLength = packed.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            entryLength = '+';
            key = 92;
            lastBlock = true;
            pos = -1;
        }
        strings = decoded;
        debug = Debug.getInstance(strings[21]);
        className = strings[9];
    }

    private DSAParameterSpec dsaParamSpec;

    private int keySize;

    private DSAKeyHWAttributes attributes = null;

    private byte[] label = null;

    /**
     * Creates a parameter object for a DSA key of the specified <code>keySize</code>
     * with the specified key attributes.
     * <p/>
     * The allowed key sizes are 512, 576, 640, 704, 768, 832, 896, 960 and 1024
     * bits.
     * <p/>
     * 
     * @param keySize
     *            size of the key in bits, must be between 512 and 1024 inclusive
     *            and divisable by 64.
     * @param attrs
     *            specifies the key attributes, must be 0
     * 
     * @exception InvalidParameterException
     *                if given keySize is invalid
     * 
     * @exception IllegalArgumentException
     *                if given key attributes are invalid.
     * 
     */
    public DSAHWKeyParameterSpec(int keySize, byte attrs) throws InvalidParameterException, IllegalArgumentException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[18], new Integer(keySize), new Byte(attrs));
        }

        try {
            if ((keySize < 512) || (keySize > 1024) || (keySize % 64 != 0)) {
                if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[18], strings[7]);
                throw new InvalidParameterException(strings[14]);
            }

            if (attrs != 0) {
                if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[18], strings[15]);
                throw new IllegalArgumentException(strings[16]);
            }
            attributes = new DSAKeyHWAttributes(attrs, (byte) 3);
            this.keySize = keySize;
            this.label = null;
            dsaParamSpec = null;

            if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[18]);

            return; // successful return
        } catch (InvalidParameterException recordIPEx) {
            throw passThrough(recordIPEx);
        }
    }

    /**
     * Creates a parameter object for a DSA key of the specified <code>keySize</code>
     * with the specified <code>label</code>.
     * <p/>
     * The allowed key sizes are 512, 576, 640, 704, 768, 832, 896, 960 and 1024
     * bits.
     * <p/>
     * 
     * @param keySize
     *            size of the key in bits, must be between 512 and 1024 inclusive
     *            and divisable by 64.
     * @param labelStr
     *            String label used internally on the card. The length of the
     *            String must be less or equal than 64 bytes. It's recommend to
     *            use unique non empty labels to prevent from possible problems
     *            while using multiple keys with the same label.
     * 
     * @exception InvalidParameterException
     *                if given keySize is invalid
     * 
     * @exception IllegalArgumentException
     *                if given label is longer than max length.
     * 
     */
    public DSAHWKeyParameterSpec(int keySize, String labelStr) throws InvalidParameterException, IllegalArgumentException {
        this(keySize, (byte) 0, labelStr.getBytes(ByteUtils.iso88591Charset));
    }

    /**
     * Creates a parameter object for a DSA key of the specified <code>keySize</code>
     * with the specified key attributes and <code>label</code>.
     * <p/>
     * The allowed key sizes are 512, 576, 640, 704, 768, 832, 896, 960 and 1024
     * bits.
     * <p/>
     * 
     * @param keySize
     *            size of the key in bits, must be between 512 and 1024 inclusive
     *            and divisable by 64.
     * @param attrs
     *            specifies the key attributes, must be 0
     * @param label
     *            label internally used on the card. Its length must be less or
     *            equal than 64 bytes. It's recommend to use unique non empty
     *            labels instead of <code>null</code> to prevent from possible
     *            problems while using multiple keys with the same label.
     * 
     * @exception InvalidParameterException
     *                if given keySize is invalid
     * 
     * @exception IllegalArgumentException
     *                if given key attributes are invalid or given label is
     *                longer than max length.
     * 
     */
    public DSAHWKeyParameterSpec(int keySize, byte attrs, byte[] label) throws InvalidParameterException, IllegalArgumentException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[18], new Integer(keySize), new Byte(attrs), label);
        }

        try {
            if ((keySize < 512) || (keySize > 1024) || (keySize % 64 != 0)) {
                if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[18], strings[13]);
                throw new InvalidParameterException(strings[0]);
            }
            if (attrs != 0) {
                if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[18], strings[1]);
                throw new IllegalArgumentException(strings[16]);
            }
            if ((label != null) && (label.length > 64)) {
                if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[18], strings[19]);
                throw new IllegalArgumentException(strings[12]);
            }

            attributes = new DSAKeyHWAttributes(attrs, (byte) 3);
            this.keySize = keySize;
            this.label = (label == null) ? null : label.clone();
            dsaParamSpec = null;

            if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[18]);

            return; // successful return
        } catch (InvalidParameterException recordIPEx) {
            throw passThrough(recordIPEx);
        }
    }

    /**
     * Creates a parameter object for a DSA key of length <code>p.bitLength()</code>
     * with the specified <code>label</code>.
     * 
     * @param p
     *            the prime
     * @param q
     *            the sub-prime
     * @param g
     *            the base
     * @param labelStr
     *            String label used internally on the card. The length of the
     *            String must be less or equal than 64 bytes.
     * 
     * @exception IllegalArgumentException
     *                if given label is longer than max length.
     * 
     */
    public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g, String labelStr) throws IllegalArgumentException {
        this(p, q, g, (byte) 0, labelStr.getBytes(ByteUtils.iso88591Charset));
    }

    /**
     * Creates a parameter object for a DSA key of length <code>p.bitLength()</code>
     * with the specified key attributes.
     * 
     * @param p
     *            the prime
     * @param q
     *            the sub-prime
     * @param g
     *            the base
     * @param attrs
     *            specifies the key attributes, must be 0
     * 
     * @exception IllegalArgumentException
     *                if given key attributes are invalid.
     * 
     */
    public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g, byte attrs) throws IllegalArgumentException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[18], p, q, g, new Byte(attrs));
        }

        try {
            if (attrs != 0) {
                if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[18], strings[16]);
                throw new IllegalArgumentException(strings[16]);
            }
            attributes = new DSAKeyHWAttributes(attrs, (byte) 3);
            dsaParamSpec = new DSAParameterSpec(p, q, g);
            keySize = p.bitLength();
            label = null;

            if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[18]);

            return; // successful return
        } catch (IllegalArgumentException recordIAEx) {
            throw passThrough(recordIAEx);
        }
    }

    /**
     * Creates a parameter object for a DSA key of length <code>p.bitLength()</code>
     * with the specified key attributes and <code>label</code>.
     * 
     * @param p
     *            the prime
     * @param q
     *            the sub-prime
     * @param g
     *            the base
     * @param attrs
     *            specifies the key attributes, must be 0
     * @param label
     *            label internally used on the card. Its length must be less or
     *            equal than 64 bytes. It's recommend to use unique labels
     *            instead of <code>null</code> to prevent from possible problems
     *            while using multiple keys with the same label.
     * 
     * @exception IllegalArgumentException
     *                if given key attributes are invalid or given label is
     *                longer than max length.
     * 
     */
    public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g, byte attrs, byte[] label) throws IllegalArgumentException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[18], p, q, g, new Byte(attrs), label);
        }

        try {
            if (attrs != 0) {
                if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[18], strings[1]);
                throw new IllegalArgumentException(strings[16]);
            }
            if ((label != null) && (label.length > 64)) {
                if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[18], strings[19]);
                throw new IllegalArgumentException(strings[12]);
            }

            attributes = new DSAKeyHWAttributes(attrs, (byte) 3);
            dsaParamSpec = new DSAParameterSpec(p, q, g);
            keySize = p.bitLength();
            this.label = (label == null) ? null : label.clone();

            if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[18]);

            return; // successful return
        } catch (IllegalArgumentException recordIAEx) {
            throw passThrough(recordIAEx);
        }
    }

    /**
     * Creates a parameter object for a DSA key of length <code>p.bitLength()</code>
     * with the specified <code>label</code>.
     * 
     * @param p
     *            the prime
     * @param q
     *            the sub-prime
     * @param g
     *            the base
     * @param label
     *            label internally used on the card. Its length must be less or
     *            equal than 64 bytes. It's recommend to use unique labels
     *            instead of <code>null</code> to prevent from possible problems
     *            while using multiple keys with the same label.
     * 
     * @exception IllegalArgumentException
     *                if given label is longer than max length.
     * 
     */
    public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g, byte[] label) throws IllegalArgumentException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[2], p, q, g, label);
        }

        try {
            if ((label != null) && (label.length > 64)) {
                if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[18], strings[6]);
                throw new IllegalArgumentException(strings[23]);
            }

            attributes = new DSAKeyHWAttributes((byte) 0, (byte) 3);
            dsaParamSpec = new DSAParameterSpec(p, q, g);
            keySize = p.bitLength();
            this.label = (label == null) ? null : label.clone();

            if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[18]);

            return; // successful return
        } catch (IllegalArgumentException recordIAEx) {
            throw passThrough(recordIAEx);
        }
    }

    /**
     * Creates a parameter object for a DSA key of length <code>p.bitLength()</code>
     * without a label.
     * 
     * @param p
     *            the prime
     * @param q
     *            the sub-prime
     * @param g
     *            the base
     * 
     */
    public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g) throws IllegalArgumentException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[18], p, q, g);
        }

        try {
            attributes = new DSAKeyHWAttributes((byte) 0, (byte) 3);
            dsaParamSpec = new DSAParameterSpec(p, q, g);
            keySize = p.bitLength();
            this.label = null;

            if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[18]);

            return; // successful return
        } catch (IllegalArgumentException recordIAEx) {
            throw passThrough(recordIAEx);
        }
    }

    /**
     * Creates a parameter object for a DSA key with the same P, Q, and G of
     * given parameter. The size of the key is P.bitLength().
     * 
     * @param paramSpec
     *            contains the P, Q, and G to use.
     * @param label
     *            String label used internally on the card. The length of the
     *            String must be less or equal than 64 bytes.
     * 
     * @exception IllegalArgumentException
     *                if given label is longer than max length.
     * 
     */
    public DSAHWKeyParameterSpec(DSAParameterSpec paramSpec, String label) throws IllegalArgumentException {
        this(paramSpec, (byte) 0, label.getBytes(ByteUtils.iso88591Charset));
    }

    /**
     * Creates a parameter object for a DSA key with the specified key
     * attributes and the same P, Q, and G of given parameter. The size of the
     * key is P.bitLength().
     * <p/>
     * You can pass <code>null</code> as label. It's recommend to use labels
     * instead of <code>null</code> to prevent from possible problems while
     * using multiple keys with the same label.
     * <p/>
     * 
     * @param paramSpec
     *            contains the P, Q, and G to use.
     * @param attrs
     *            specifies the key attributes, must be 0
     * @param label
     *            label internally used on the card. Its length must be less or
     *            equal than 64 bytes.
     * 
     * @exception IllegalArgumentException
     *                if given key attributes are invalid or given label is
     *                longer than max length.
     * 
     */
    public DSAHWKeyParameterSpec(DSAParameterSpec paramSpec, byte attrs, byte[] label) throws IllegalArgumentException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[18], paramSpec, new Byte(attrs), label);
        }

        try {
            if (attrs != 0) {
                if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[18], strings[3]);
                throw new IllegalArgumentException(strings[16]);
            }

            if ((label != null) && (label.length > 64)) {
                if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[18], strings[19]);
                throw new IllegalArgumentException(strings[12]);
            }

            attributes = new DSAKeyHWAttributes(attrs, (byte) 3);
            dsaParamSpec = paramSpec;
            keySize = paramSpec.getP().bitLength();
            this.label = (label == null) ? null : label.clone();

            if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[18]);

            return; // successful return
        } catch (IllegalArgumentException recordIAEx) {
            throw passThrough(recordIAEx);
        }
    }

    /**
     * Returns the DSA Key attributes defined by this DSA parameter object.
     * 
     * @return the DSA Key attributes specified
     * 
     */
    public DSAKeyHWAttributes getAttributes() {
        try {
            if (debug != null) debug.entry(Debug.TYPE_PUBLIC, className, strings[22]);
        } catch (InvalidParameterException recordIPEx) {
            throw passThrough(recordIPEx);
        }
        try {
            if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[20],
                    attributes);
        } catch (InvalidParameterException recordIPEx) {
            throw passThrough(recordIPEx);
        }
        return attributes;
    }

    /**
     * Returns the size in bits of the key defined by this DSA parameter object.
     * 
     * @return the specified key size.
     * 
     */
    public int getKeySize() {
        try {
            if (debug != null) debug.entry(Debug.TYPE_PUBLIC, className, strings[10]);
        } catch (InvalidParameterException recordIPEx) {
            throw passThrough(recordIPEx);
        }
        try {
            if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[4],
                    keySize);
        } catch (InvalidParameterException recordIPEx) {
            throw passThrough(recordIPEx);
        }
        return keySize;
	}

	/**
	 * Returns the DSA parameter object defined by this AlgorithmParameterSpec
	 * object.
	 * 
	 * @return the specified DSA parameter object
	 * 
	 */
    public DSAParameterSpec getDSAParamSpec() {
        try {
            if (debug != null) debug.entry(Debug.TYPE_PUBLIC, className, strings[5]);
        } catch (InvalidParameterException recordIPEx) {
            throw passThrough(recordIPEx);
        }
        try {
            if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[8],
                    dsaParamSpec);
        } catch (InvalidParameterException recordIPEx) {
            throw passThrough(recordIPEx);
        }
        return dsaParamSpec;
	}

	/**
	 * Returns the raw label defined by this DSA parameter object.
	 * 
	 * @return the label. Returns <code>null</code> if there is no label to
	 *         return.
	 * 
	 */
    public byte[] getLabel() {
        byte[] returnValue = null;
        try {
            if (debug != null) debug.entry(Debug.TYPE_PUBLIC, className, strings[11]);
        } catch (InvalidParameterException recordIPEx) {
            throw passThrough(recordIPEx);
        }
        if (label != null) {
            returnValue = label.clone();
        }
        try {
            if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[24],
                returnValue);
            return returnValue;
        } catch (InvalidParameterException recordIPEx) {
            throw passThrough(recordIPEx);
        }
	}

	/**
	 * Returns the label defined by this DSA parameter object as String.
	 * 
	 * @return the String. Returns <code>null</code> if there is no label to
	 *         return.
	 * 
	 */
    public String getLabelString() {
        String returnValue = null;
        if (label != null) {
            returnValue = new String(label, ByteUtils.iso88591Charset);
        }
        try {
            if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[17],
                returnValue);
            return returnValue;
        } catch (InvalidParameterException recordIPEx) {
            throw passThrough(recordIPEx);
        }
	}

	private static IllegalArgumentException passThrough(IllegalArgumentException rethrow) {
		return rethrow;
	}
}
