package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Used with the CCA Provider to describe or generate an RSA key pair with 
 * an attached label.  The bit length may be anywhere from 512 to 2048.
 * <p>
 * When the CCA hardware is capable, the key may be 4096 instead of 2048 at
 * maximum.
 */
public class RSAKeyParameterSpec implements AlgorithmParameterSpec {
    private RSAKeyHWAttributes attributes = null;
    private int keySize;
    private byte[] token = null;

    private boolean is4096Supported = false;
    private int maxKeySize = 2048;

    private static Debug debug;
    private static String className;
    private static final String[] stringTable;
    static {
        String ksource = "";
        String[] ktable = new String[25];
        int koffset = 0;
        int klen = ksource.length();
        int kcount = 19;
        int kindex = -1;
        int kkey = 25;
        // decrypt one segment per pass; the char after each segment gives the next segment's length
        while (true) {
            kindex++;
            char[] kcrypt = ksource.substring(kindex, kindex + kcount).toCharArray();
            int inner = 0;
            do {
                int mask;
                switch (inner % 7) {
                    case 0:
                        mask = 39;
                        break;
                    case 1:
                        mask = 65;
                        break;
                    case 2:
                        mask = 17;
                        break;
                    case 3:
                        mask = 22;
                        break;
                    case 4:
                        mask = 124;
                        break;
                    case 5:
                        mask = 49;
                        break;
                    default:
                        mask = 124;
                        break;
                }
                kcrypt[inner] = (char) (kcrypt[inner] ^ (kkey ^ mask));
                inner++;
            } while (inner < kcrypt.length);
            ktable[koffset++] = new String(kcrypt).intern();
            if ((kindex += kcount) < klen) {
                kcount = ksource.charAt(kindex);
                continue;
            }
            // the second source string is decrypted with key 118
            if (kkey == 118)
                break;
            ksource = "";
            klen = ksource.length();
            kcount = 21;
            kindex = -1;
            kkey = 118;
        }
        stringTable = ktable;
        debug = Debug.getInstance(stringTable[20]);
        className = stringTable[19];
    } // end string initialization
    
    /**
     * Generate a CCA Provider specific key spec from parameters passed to
     * the constructor.
     *
     * @param keySize Length of the modulus in bits, from 512 up to the supported maximum.
     * @param clearOrSecure Must be 0, 1 or 2.
     * @throws IllegalArgumentException if parameters are out of range.
     */
    public RSAKeyParameterSpec(int keySize, byte clearOrSecure) throws IllegalArgumentException {
        if (debug != null) 
            debug.entry(Debug.TYPE_PUBLIC, className, stringTable[0],
                        new Integer(keySize), new Byte(clearOrSecure));

        if (clearOrSecure != 0 &&
            clearOrSecure != 2 &&
            clearOrSecure != 1) {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, className, stringTable[0],
                           stringTable[23]); // clearOrSecure invalid
            throw new IllegalArgumentException(stringTable[9]);
        }

	is4096Supported = HardwareCapabilities.getIs4096RNGLSupported();
    	if (true == is4096Supported)
		maxKeySize = 4096;

        if (keySize < 512 ||
            keySize > maxKeySize) {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, className, stringTable[0],
                           stringTable[3] + maxKeySize + ""); // keySize invalid
            throw new IllegalArgumentException(stringTable[3] + maxKeySize + "");
        }

        attributes = new RSAKeyHWAttributes(clearOrSecure, (byte) 4);

        this.keySize  = keySize;
        token = null;

        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[0],
                new String(HardwareCapabilities.getICSFlevel() + stringTable[18] + is4096Supported));
    }

    /**
     * Generate a CCA Provider specific key spec from parameters passed to
     * the constructor.
     *
     * @param keySize Length of the modulus in bits, from 512 up to the supported maximum.
     * @param clearOrSecure Must be 0, 1 or 2.
     * @param padType Must be 3 or 4.
     * @throws IllegalArgumentException if parameters are out of range.
     */
    public RSAKeyParameterSpec(int keySize, byte clearOrSecure, byte padType) throws IllegalArgumentException {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, stringTable[0],
                        new Object[] {new Integer(keySize), new Byte(clearOrSecure), new Byte(padType)});

        if (clearOrSecure != 0 &&
            clearOrSecure != 2 &&
            clearOrSecure != 1) {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, className, stringTable[0],
                           stringTable[23]); // clearOrSecure invalid
            throw new IllegalArgumentException(stringTable[9]);
        }

        if (padType != 3 &&
            padType != 4) {
            if (debug != null) 
                debug.text(Debug.TYPE_PUBLIC, className, stringTable[0],
                           stringTable[15]); // padType invalid
            throw new IllegalArgumentException(stringTable[17]);
        }

	is4096Supported = HardwareCapabilities.getIs4096RNGLSupported();
    	if (true == is4096Supported)
		maxKeySize = 4096;

        if (keySize < 512 ||
            keySize > maxKeySize) {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, className, stringTable[0],
                           stringTable[3] + maxKeySize + ""); // keySize invalid
            throw new IllegalArgumentException(stringTable[3] + maxKeySize + "");
        }

        attributes = new RSAKeyHWAttributes(clearOrSecure, padType);
        this.keySize  = keySize;
        token = null;

        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[0],
                new String(HardwareCapabilities.getICSFlevel() + stringTable[18] + is4096Supported));
    }

    /**
     * Generate a CCA Provider specific key spec from parameters passed to
     * the constructor.
     *
     * @param keySize Length of the modulus in bits, from 512 up to the supported maximum.
     * @param clearOrSecure Must be 0, 1 or 2.
     * @param padType Must be 3 or 4.
     * @param label A string of up to 64 *Binary* characters.
     *        See {@link #getLabelString getLabelString} for more details
     *              on the label field.
     * @throws IllegalArgumentException if parameters are out of range.
     */
    public RSAKeyParameterSpec(int keySize, byte clearOrSecure, byte padType, String label) throws IllegalArgumentException {
        this(keySize, clearOrSecure, padType, label.getBytes(ByteUtils.iso88591Charset));
    }

    /**
     * Generate a CCA Provider specific key spec from parameters passed to
     * the constructor.
     *
     * @param keySize Length of the modulus in bits, from 512 up to the supported maximum.
     * @param clearOrSecure Must be 0, 1 or 2.
     * @param padType Must be 3 or 4.
     * @param label Up to 64 *Binary* bytes, otherwise known as a byte array.
     *        See {@link #getLabelString getLabelString} for more details
     *              on the label field.
     * @throws IllegalArgumentException if parameters are out of range.
     */
    @Deprecated
    public RSAKeyParameterSpec(int keySize, byte clearOrSecure, byte padType, byte[] label) throws IllegalArgumentException {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, stringTable[4],
                        new Object[] {new Integer(keySize), new Byte(clearOrSecure), new Byte(padType),
                        label});

        if (clearOrSecure != 0 &&
            clearOrSecure != 2 &&
            clearOrSecure != 1) {
	        if (debug != null) 
            		debug.text(Debug.TYPE_PUBLIC, className, stringTable[0],
                           stringTable[6]); // clearOrSecure invalid
        	throw new IllegalArgumentException(stringTable[22]);
        }

        if (padType != 3 &&
            padType != 4) {
            
	        if (debug != null) 
                	debug.text(Debug.TYPE_PUBLIC, className, stringTable[0],
                           	stringTable[21]); // padType invalid
        	throw new IllegalArgumentException(stringTable[10]);
        }

        if (label != null) {
            if (label.length > 64) {
                if (debug != null) 
                    debug.text(Debug.TYPE_PUBLIC, className, stringTable[0],
                               stringTable[2]); // label too long
                throw new IllegalArgumentException(stringTable[14]);
            }
        }

	is4096Supported = HardwareCapabilities.getIs4096RNGLSupported();
	if (true == is4096Supported)
		maxKeySize = 4096;

        if (keySize < 512 ||
            keySize > maxKeySize) {
            if (debug != null) 
                debug.text(Debug.TYPE_PUBLIC, className, stringTable[0],
                           stringTable[13] + maxKeySize + ""); // keySize invalid
            throw new IllegalArgumentException(stringTable[3] + maxKeySize + "");
        }

        attributes = new RSAKeyHWAttributes(clearOrSecure, padType);
        this.keySize  = keySize;
        token = null;

        if (label != null)
            token = label.clone();
        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[0],
                new String(HardwareCapabilities.getICSFlevel() + stringTable[12] + is4096Supported));
    }

    /**
     * Returns an object containing the Hardware Attributes that are used
     * to describe the key to generate.
     *
     * @return A RSAKeyHWAttributes containing certain attributes or settings
     *         to chosen to describe the key.
     */
    public RSAKeyHWAttributes getAttributes() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, stringTable[5]); // getAttributes
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[24], attributes); // attributes
        }
        return attributes;
    }

    /**
     * Returns the number of bits in the desired key.
     *
     * @return Length of the modulus in bits
     */
    public int getKeySize() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, stringTable[11]); //getKeySize
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[16], keySize); // keySize
        }
        return keySize;
    }

    /**
     * Returns a clone of the byte[] specified in the constructor.
     *
     * @return the clone of the byte[] specified in the constructor.
     */
    public byte[] getToken() {
        byte[] returnValue=null;
        if (token != null)
	    returnValue=token.clone();
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, stringTable[7]); // getToken
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[8], returnValue); // returnValue 
        }
        return returnValue;
    }

    /**
     * Returns the label specified in the constructor in a String object,
     * decoded from the stored bytes as ISO 8859-1.
     * <p>
     * In order to get the same bytes back, the returned String should be
     * encoded as ISO-8859-1, which means all of its characters must have
     * codepoint values less than 256.
     * <p>
     * byte[] iso_88591_byte_array = getLabelString().getBytes("ISO-8859-1");
     * <p>
     * Failure to ensure the codepoint values < 256 will mean that characters
     * will be mapped to '?' (63)
     *
     * @see java.lang.String
     * @return  The contents of the private data member token as a String.
     */
    public String getLabelString () {
	String returnValue=null;
        if (token != null)
            returnValue=new String(token, ByteUtils.iso88591Charset);
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, stringTable[1], returnValue); // returnValue
        }
        return returnValue;
    }
}
