package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.ECParameterSpec;
import java.security.spec.KeySpec;

/**
 * The token and the attributes of an EC hardware private key.
 */
public class ECPrivateHWKeySpec implements KeySpec {

    // debug object
    static private Debug debug;

    // the key token
    private byte[] token = null;

    // the parameters for the elliptic curve
    private ECParameterSpec params = null;

    // the attributes
    private ECHWKeyAttributes attributes = null;

    // name reported to the debug trace
    static private String className;
    
    /**
     * Constructs a new ECPrivateHWKeySpec object.
     *
     * With this constructor, the key is completely specified by the token. The
     * key usage is the default usage of ECHWKeyAttributes.
     *
     * @param token A token representing the EC private key.
     * @param params Parameters for the EC.
     * @param storageType The type of storage for the key.
     *
     * @exception NullPointerException When any parameters passed are null.
     * @exception IllegalArgumentException When a parameter passed is invalid.
     */
    public ECPrivateHWKeySpec(byte[] token, ECParameterSpec params,
                              byte storageType) {
        this (token, params, storageType, ECHWKeyAttributes.DEFAULT_USAGE);
    }

    /**
     * Constructs a new ECPrivateHWKeySpec object.
     *
     * With this constructor, the key is completely specified by the token and
     * the usage.
     *
     * @param token A token representing the EC private key.
     * @param params Parameters for the EC.
     * @param storageType The type of storage for the key (0 or 2).
     * @param usage The usage for the key (3 or 4).
     *
     * @exception NullPointerException When any parameters passed are null.
     * @exception IllegalArgumentException When a parameter passed is invalid.
     */
    public ECPrivateHWKeySpec(byte[] token, ECParameterSpec params,
                              byte storageType, byte usage) {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className,
                        strings[7],
                        token, params, new Byte(storageType), new Byte(usage));
        }

        if (token == null) {
            NullPointerException exception = new NullPointerException(strings[2]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className,
                                strings[12],
                                exception);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[12]);
            }
            throw exception;
        }
        if (params == null) {
            NullPointerException exception = new NullPointerException(strings[6]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className,
                                strings[12],
                                exception);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[12]);
            }
            throw exception;
        }
        if (storageType != 0 &&
            storageType != 2) {
            IllegalArgumentException exception = new IllegalArgumentException(
                                                 strings[10]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className,
                                strings[12],
                                exception);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[12]);
            }
            throw exception;
        }
        if (usage != 3 &&
            usage != 4) {
            IllegalArgumentException exception = new IllegalArgumentException(
                                                 strings[1]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className,
                                strings[12],
                                exception);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[12]);
            }
            throw exception;
        }
        // a token stored with storage type 0 may be at most 64 bytes long
        if (storageType == 0 &&
            token.length > 64) {
            IllegalArgumentException exception = new IllegalArgumentException(
                                           strings[14]
                                         );
              if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className,
                                strings[12],
                                exception);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[12]);
            }
            throw exception;
        }
        // Set the object data
        this.token = token.clone ();
        this.params = params;
        this.attributes = new ECHWKeyAttributes(storageType,
                                                    usage);
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[12]);
        }
    }

    /**
     * Return key token.
     * </P>
     * This routine returns a copy of the key token.
     *
     * @return token Key token
     */
    public byte[] getToken () {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[9]);
            debug.exit(Debug.TYPE_PUBLIC,
                       className, 
                       strings[11],
                       token);
        }        
        return (token != null ? token.clone() : null);
    }

    /**
     * Return key attributes.
     * </P>
     * This routine returns a reference to the key attributes object.
     *
     * @return attributes Key attributes object.
     */
    public ECHWKeyAttributes getAttributes () {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[4]);
            debug.exit(Debug.TYPE_PUBLIC,
                       className, 
                       strings[13],
                       attributes);
        }        

        return attributes;
    }

    /**
     * Returns the EC parameters.
     * 
     * @return The EC parameters
     */
    public ECParameterSpec getParams() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[8]);
            debug.exit(Debug.TYPE_PUBLIC, 
                       className, 
                       strings[0],
                       params);
        }
        
        return params;
    }

    //------------------------------------------------------------------------

    final private static String[] strings;

    static {
        // Decodes the packed string table. Each packed block holds chunks,
        // every chunk after the first preceded by a char giving its length.
        String[] decoded = new String[15];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 9;
        int position = -1;
        int key = 40;
        boolean lastBlock = false;

        while (true) {
            position++;
            char[] charArray = packed.substring(position, position + chunkLength).toCharArray();

            int charArrayIndex = 0;
            do {
                int mask;
                switch (charArrayIndex % 7) {
                    case 0:
                        mask = 2;
                        break;
                    case 1:
                        mask = 81;
                        break;
                    case 2:
                        mask = 8;
                        break;
                    case 3:
                        mask = 20;
                        break;
                    case 4:
                        mask = 1;
                        break;
                    case 5:
                        mask = 60;
                        break;
                    default:
                        mask = 96;
                        break;
                }
                charArray[charArrayIndex] = (char) (charArray[charArrayIndex] ^ (key ^ mask));
            } while (++charArrayIndex < charArray.length);

            decoded[count++] = new String(charArray).intern();

            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // switch to the second packed block
            packed = "";
            packedLength = packed.length();
            chunkLength = 13;
            position = -1;
            key = 98;
            lastBlock = true;
        }

        strings = decoded;
        debug = Debug.getInstance(strings[3]); 
        className = strings[5];
    }
    //------------------------------------------------------------------------
}
