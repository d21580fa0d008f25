/*
 * Derives a secret key from a password, salt and iteration count by repeated hashing, and holds it
 * as a SecretKey. The constructor checks and copies the password from a PKCS5DerivedKeySpec, then
 * chooses a derivation by the spec's encryption function name. Three recognised names go to
 * deriveKeyPbkdf1, and any other name goes to emptyKey; a null key from either makes construction
 * fail. getEncoded, hashCode and equals all work from the derived key, salt, counts and function
 * name, and finalize wipes the key and password bytes. Each method reports entry and exit to the
 * class-wide Debug instance when one exists, using labels from a string table the static
 * initializer builds once.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * All key state is set in the constructor and no method changes it afterwards, apart from finalize
 * wiping it.
 */
class PKCS5DerivedKey implements SecretKey {

    static final long serialVersionUID=463050993315590179L;
    
    /**
     * Name of the preferred digest provider, taken from the string table in the constructor and
     * checked against the installed providers in deriveKeyPbkdf1.
     */
    private String IBM_PROVIDER;

    private byte[] salt;
    private int iCount;
    private byte[] key;
    /**
     * ASCII password bytes, kept until finalize zeroes them; deriveKeyPbkdf1 places them ahead of
     * the salt in its hash input.
     */
    private byte[] pwd;
    /**
     * Number of leading digest bytes kept as the key; it must not exceed the digest length, or the
     * arraycopy in deriveKeyPbkdf1 throws IndexOutOfBoundsException.
     */
    private int keyLen;
    private String encrFunction;
    private String algorithm;


    private static Debug debug;
    private static String className;
    /**
     * Table of 37 labels and messages, filled once by the static initializer and read by fixed
     * index throughout the class.
     */
    private static final String[] STRINGS;

    static {
        String[] strings = new String[37];
        int count = 0;
        // two packed blocks, each a run of length-prefixed XOR-masked strings
        for (int block = 0; block < 2; block++) {
            String data = block == 0 ? "" : "";
            // Each block has its own seed, and every character is XORed with seed ^ mask, where
            // mask cycles through seven values by the character's position within its entry.
            int seed = block == 0 ? 5 : 25;
            int pos = 0;
            // The first entry's length is given here; each later entry's length is the single char
            // that comes just before it in the data.
            int len = block == 0 ? '\u0011' : '\b';
            while (true) {
                char[] chars = data.substring(pos, pos + len).toCharArray();
                int j = 0;
                do {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 38;
                            break;
                        case 1:
                            mask = 1;
                            break;
                        case 2:
                            mask = 35;
                            break;
                        case 3:
                            mask = 13;
                            break;
                        case 4:
                            mask = 13;
                            break;
                        case 5:
                            mask = 90;
                            break;
                        default:
                            mask = 64;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (seed ^ mask));
                    j++;
                } while (j < chars.length);
                // Entries are stored in order across both blocks, so indexes from the second block
                // carry on after the first block's entries.
                strings[count++] = new String(chars).intern();
                pos += len;
                if (pos >= data.length()) {
                    break;
                }
                len = data.charAt(pos);
                pos++;
            }
        }
        STRINGS = strings;
        // debug and className both read STRINGS, so they are assigned only after the table is
        // complete.
        debug = Debug.getInstance(STRINGS[1]);
        className = STRINGS[29];
    }

    /**
     * Throws InvalidKeySpecException if a password character is outside printable ASCII or if no
     * key could be derived.
     */
    public PKCS5DerivedKey(PKCS5DerivedKeySpec spec) throws InvalidKeySpecException {
        IBM_PROVIDER = STRINGS[32];
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[33], spec);
        }
        char[] pwd_char=spec.getPassword();

        // pwd restricted to printable ASCII
        for (int i=0; i<pwd_char.length; i++) {
            // The accepted range is 0x20 to 0x7e, so a tab (0x09) or an accented letter is
            // rejected before any field is set.
            if (pwd_char[i]< (char) 0x20 ||
                pwd_char[i]> (char) 0x7e) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, STRINGS[26], STRINGS[18]);
                }
                throw new InvalidKeySpecException(STRINGS[23]);
            }
        }

        // Every char has already passed the range check, so masking with 0x7f leaves its code
        // unchanged: 'A' (0x41) becomes byte 0x41.
        pwd= new byte[pwd_char.length];
        for (int i=0; i<pwd_char.length; i++)
            pwd[i]=(byte)(pwd_char[i] & 0x7f);

        //fill char password in memory to blank
        Arrays.fill(pwd_char, (char)' ');

        salt = spec.getSalt();
        iCount = spec.getIterationCount();
        keyLen = spec.getKeyLength();
        encrFunction = spec.getEncryptionFunction();


        algorithm=null;
        // Only these three function names derive a key; any other name goes to emptyKey, whose
        // null result triggers the exception below.
        if (encrFunction.equals(STRINGS[8]) || encrFunction.equals(STRINGS[27]) ||
            encrFunction.equals(STRINGS[24])) {
            key=deriveKeyPbkdf1();
        }
        else {
            key=emptyKey();
        }

        if (key==null) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, STRINGS[26], STRINGS[6]);
            }
            throw new InvalidKeySpecException(STRINGS[30]);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[26]);
        }
    }


    // Iterated digest over password and salt, truncated to keyLen
    private byte[] deriveKeyPbkdf1() {

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[34]);
        }

        // The hash input is the password bytes followed directly by the salt.
        byte[] src= new byte[pwd.length+salt.length];
        System.arraycopy(pwd, 0, src, 0, pwd.length);
        System.arraycopy(salt, 0, src, pwd.length, salt.length);
        MessageDigest md=null;
        try {
            // Uses the provider named by IBM_PROVIDER when it is installed and a second named
            // provider otherwise; if that request throws, the default provider lookup is tried
            // next.
            if (Security.getProvider(IBM_PROVIDER)==null)
                md = MessageDigest.getInstance(encrFunction,STRINGS[11]);
            else
                md = MessageDigest.getInstance(encrFunction,IBM_PROVIDER);
        } catch(Exception e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[17], e);
            }
            // fall back to any installed provider
            try {
                md = MessageDigest.getInstance(encrFunction);
            }
            catch (Exception ex) {
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[17], ex);
                    debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[7], null);
                }
                // A null result here makes the constructor throw InvalidKeySpecException.
                return null;
            }
        }

        // expensive, but all the components are set.
        md.update(src);
        byte[] digest=md.digest();
        // iCount is the total number of digest rounds: with 3, D1=H(pwd||salt), D2=H(D1) and
        // D3=H(D2), while a count of 1 or less yields just D1.
        for (int i=1; i<iCount; i++) {
            md.update(digest);
            digest=md.digest();
        }
        // Wipes only the combined copy; pwd itself is kept until finalize.
        Arrays.fill(src, (byte)0);
        // Keeps the first keyLen bytes of the final digest, for example 16 bytes out of a 20-byte
        // digest.
        byte[] result = new byte[keyLen];
        System.arraycopy(digest, 0, result, 0, keyLen);
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[2], result);
        }
        return result;

    }

    // Unsupported encryption functions yield no key
    private byte[] emptyKey() {

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[36]);
            debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[4], null);
        }
        return null;

    }


    /**
     * Zeroes the key and password arrays before dropping them, so their contents do not stay in
     * memory; the salt is left as it is.
     */
    protected void finalize()
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[25]);
        }
        if (key!=null) {
            Arrays.fill(key, (byte)0);
            key=null;
        }
        if (pwd!=null) {
            Arrays.fill(pwd, (byte)0);
            pwd=null;
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[5]);
        }
    }

    /**
     * Writes the key, salt, iCount, keyLen and encrFunction in that order, as DER octet strings,
     * integers and a printable string. Returns null if writing fails, and equals relies on this
     * encoding.
     */
    public byte[] getEncoded() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[3]);
        }
        DerOutputStream out = new DerOutputStream();
        try {
            out.putOctetString(key);
            out.putOctetString(salt);
            out.putInteger(BigInteger.valueOf(iCount));
            out.putInteger(BigInteger.valueOf(keyLen));
            out.putPrintableString(encrFunction);
        } catch (IOException ioe) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[31],  ioe);
                debug.exit(Debug.TYPE_PUBLIC, className,  STRINGS[31], null);
            }
            return null;
        }
        byte[] result = out.toByteArray();
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className,  STRINGS[31], result);
        }
        return result;
    }

    public String getAlgorithm()
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[19]);
            debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[14], null);
        }
        return algorithm;
    }

    public String getEncryptionFunction()
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[20]);
            debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[16], new String(encrFunction));
        }
        // Returns a new String object, not the stored reference.
        return new String(encrFunction);
    }

    /**
     * Returns a clone of the raw key bytes, so callers cannot change the stored key; unlike
     * getEncoded, it has no salt or parameters.
     */
    public byte[] getEncodedKey()
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[10]);
            debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[12], (byte[]) key.clone());
        }
        return (byte[]) key.clone();
    }

    public String getFormat()
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[21]);
            debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[22], STRINGS[0]);
        }
        return STRINGS[28];
    }

    public int hashCode() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[35]);
        }
        int retval = 0;
        // Both loops start at index 1, so byte 0 of the key and of the salt adds nothing. For
        // example, key {5,2,3} contributes 2*1+3*2=8. Bytes are signed, so values above 0x7f
        // subtract.
        for (int i = 1; i < this.key.length; i++) {
                retval += this.key[i] * i;
        }

        for (int i = 1; i < this.salt.length; i++) {
            retval += this.salt[i] * i;
        }

        retval ^= this.iCount ^ this.keyLen;
        // Lower-casing makes function names that differ only in case hash alike.
        retval ^= this.getEncryptionFunction().toLowerCase().hashCode();

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[9], retval);
        }

        return retval;
    }

    /**
     * Any SecretKey counts as equal when its getEncoded output matches this key's DER encoding
     * byte for byte.
     */
    public boolean equals(Object another) {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[15], another);
        }
        boolean result = false;
        byte[] thisEncoded = null;
        byte[] otherEncoded = null;

        if (another == this)
        {
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[13], true);
            }
            return true;
        }

        if ((another instanceof SecretKey)==false) {
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[13], false);
            }
            return false;
        }


        otherEncoded = ((SecretKey)another).getEncoded();
        thisEncoded = this.getEncoded();

        // Arrays.equals also returns true when both encodings are null.
        result = Arrays.equals(thisEncoded, otherEncoded);

        // Zeroes the other key's encoding once the comparison is done.
        if (otherEncoded != null)
            Arrays.fill(otherEncoded, (byte)0x00);

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[13], result);
        }

        return result;
    }
}
