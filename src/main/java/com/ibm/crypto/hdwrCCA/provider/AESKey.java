/*
 * Holds an AES secret key in one of three forms: a raw key of 16, 24 or 32 bytes, an ICSF token,
 * or a CKDS label. keyType names the form, and getFormat reports it. After validating the input
 * for the chosen form, the constructors copy it into exactly one of key, icsfToken or ckdsLabel
 * and leave the others null. getEncoded, the getters, equals and hashCode branch on keyType to
 * read that one field and hand out copies. readObject applies per-form checks after
 * deserialization, and finalize zero-fills the remaining arrays; every trace call checks debug for
 * null first.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * Which of the three payload arrays is live is decided only by keyType, so every accessor checks
 * keyType before touching a field.
 */
public class AESKey implements SecretKey {

    /**
     * Fixed so that serialized instances stay readable by readObject; changing it breaks
     * deserialization of previously written keys.
     */
    static final long serialVersionUID = -3809229116514182961L;
    /**
     * Serves both as the form selector and as the value getFormat returns; after a successful
     * constructor it decides which payload array is non-null.
     */
    private String keyType;
    /**
     * Non-null only for the raw form, where the constructor guarantees a length of 16, 24 or 32.
     */
    private byte[] key;
    // Only set when this key holds an ICSF token
    private byte[] icsfToken;
    // Only set when this key holds a CKDS label
    private byte[] ckdsLabel;
    // Exported ICSF token paired with this key, or null if there is none
    private byte[] pairedExportedICSFToken;

    /**
     * Every constructor branch sets this to true; setCanBeStored changes it and getCanBeStored
     * reports it.
     */
    private boolean canBeStored = true;

    /**
     * Shared by all instances and obtained in the static initializer; each use is null-checked, so
     * tracing is optional.
     */
    private static Debug debug;
    private static String className;
    /**
     * Filled once by the static initializer. Type strings, messages and trace names all come from
     * fixed indices, so the order of entries must not change.
     */
    private static final String[] stringTable;

    /**
     * Delegates with the type at index 5 and no paired token, so the constructor's 16, 24 or 32
     * byte length rule applies.
     */
    AESKey(byte[] key) throws InvalidKeyException {
        this(stringTable[5], key, null);
    }

    AESKey(String keyType, byte[] encodedKey) throws InvalidKeyException {
        this(keyType, encodedKey, null);
    }

    /**
     * Validates encodedKey for the requested form and stores a private copy. It throws
     * InvalidKeyException for a bad raw length, an empty or null token or label, or an unknown
     * type, and IllegalArgumentException when a raw key comes with a paired token.
     */
    AESKey(String keyType, byte[] encodedKey, byte[] pairedExportedICSFToken) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className,
                    stringTable[25],
                    new Object[] {keyType, encodedKey, pairedExportedICSFToken});
        }
        // If it has a raw key
        if (stringTable[5].equals(keyType)) {
            // If a paired token was given as well
            if (pairedExportedICSFToken != null) {
                // A raw key may not carry a paired exported token, so this combination is refused
                // before any field is set.
                IllegalArgumentException e = new IllegalArgumentException(
                        stringTable[42]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, className,
                            stringTable[37], e);
                    debug.exit(Debug.TYPE_PUBLIC, className,
                            stringTable[37]);
                }
                throw e;
            }

            // Validate key length
            int keyLength = 0;
            // A null array stays at length 0 and is rejected by the check below, which is why the
            // clone further down never sees null.
            if (encodedKey != null) {
                keyLength = encodedKey.length;
            }
            // These are the AES key sizes of 128, 192 and 256 bits; for example a 20-byte array is
            // rejected and a 24-byte one passes.
            if (keyLength != 16 && keyLength != 24 && keyLength != 32) {
                InvalidKeyException e = new InvalidKeyException(
                        stringTable[26]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, className,
                            stringTable[37], e);
                    debug.exit(Debug.TYPE_PUBLIC, className,
                            stringTable[37]);
                }
                throw e;
            }

            // If validation succeeded
            this.keyType = stringTable[5];
            // Copying means later changes to the caller's array do not alter this key, and
            // finalize can zero the copy without touching caller data.
            this.key = encodedKey.clone();
            this.icsfToken = null;
            this.ckdsLabel = null;
            this.canBeStored = true;
            this.pairedExportedICSFToken = null;

            // If it has an ICSF token for a symmetric key
        } else if (stringTable[38].equals(keyType)) {
            // Validate key
            if (null != encodedKey && 0 != encodedKey.length) {
                this.keyType = stringTable[38];
                this.key = null;
                this.icsfToken = encodedKey.clone();
                this.ckdsLabel = null;
                this.canBeStored = true;
                this.pairedExportedICSFToken = null;
                if (pairedExportedICSFToken != null) {
                    // The paired token is optional here and copied only when present; null stays
                    // null.
                    this.pairedExportedICSFToken = pairedExportedICSFToken.clone();
                }
            } else {
                InvalidKeyException e = new InvalidKeyException(
                        stringTable[23]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, className,
                            stringTable[37], e);
                    debug.exit(Debug.TYPE_PUBLIC, className,
                            stringTable[37]);
                }
                throw e;
            }

            // If it has a label for a symmetric key in the CKDS
        } else if (stringTable[15].equals(keyType)) {
            // Validate key
            if (null != encodedKey && 0 != encodedKey.length) {
                this.keyType = stringTable[15];
                this.key = null;
                this.icsfToken = null;
                // The stored label is the result of LabelUtils.padLabel, not the caller's bytes,
                // so getLabel and getLabelString return that stored form.
                this.ckdsLabel = LabelUtils.padLabel(encodedKey, ByteUtils.namedCharset);
                this.canBeStored = true;
                this.pairedExportedICSFToken = null;
                if (pairedExportedICSFToken != null) {
                    this.pairedExportedICSFToken = pairedExportedICSFToken.clone();
                }
            } else {
                InvalidKeyException e = new InvalidKeyException(
                        stringTable[4]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, className,
                            stringTable[37], e);
                    debug.exit(Debug.TYPE_PUBLIC, className,
                            stringTable[37]);
                }
                throw e;
            }

            // If it has some other type of key
        } else {
            // Any other type string is refused, including null, because each comparison calls
            // equals on a table entry.
            InvalidKeyException e = new InvalidKeyException(
                    stringTable[12]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className,
                        stringTable[37], e);
                debug.exit(Debug.TYPE_PUBLIC, className,
                        stringTable[37]);
            }
            throw e;
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className,
                    stringTable[37]);
        }
    }

    /**
     * Encodes the label text with ByteUtils.namedCharset and uses the constructor's label branch,
     * which rejects empty input; a null string throws NullPointerException from getBytes.
     */
    static AESKey fromLabelString(String ckdsLabel) throws InvalidKeyException {
        return new AESKey(stringTable[15], ckdsLabel.getBytes(ByteUtils.namedCharset));
    }

    /**
     * Encodes the token text with ByteUtils.namedCharset and builds a key of the type at index 2
     * with the optional paired token; the constructor's type checks decide whether that type is
     * accepted.
     */
    static AESKey fromTokenString(String icsfToken, byte[] pairedExportedICSFToken) throws InvalidKeyException {
        return new AESKey(stringTable[2], icsfToken.getBytes(ByteUtils.namedCharset), pairedExportedICSFToken);
    }

    /**
     * Returns a fresh copy of the payload for the current form. For a token or label it uses
     * getToken or getLabel and turns any exception into null; a keyType outside the three branches
     * also yields null.
     */
    @Override
    public byte[] getEncoded() {
        byte[] encodedKey = null;

        // If it has a raw key
        if (stringTable[5].equals(this.keyType)) {
            // keep key as is
            encodedKey = this.key.clone();

            // If it has an ICSF token for an AES symmetric key
        } else if (stringTable[38].equals(this.keyType)) {
            // Return the token
            try {
                encodedKey = this.getToken();
            } catch (Exception e) {
                encodedKey = null;
            }

            // If it has a label for a symmetric key in the CKDS
        } else if (stringTable[15].equals(this.keyType)) {
            // Return the label
            try {
                encodedKey = this.getLabel();
            } catch (Exception e) {
                encodedKey = null;
            }
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className,
                    stringTable[50], encodedKey);
        }
        return encodedKey;
    }

    /**
     * Returns the name at index 39 for every form, so the algorithm cannot tell a raw key from a
     * token or label; getFormat does that.
     */
    @Override
    public String getAlgorithm() {
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className,
                    stringTable[48], stringTable[39]);
        }
        return stringTable[39];
    }

    /**
     * Returns keyType itself, which makes the format string the way callers tell the three forms
     * apart.
     */
    @Override
    public String getFormat() {
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className,
                    stringTable[24], this.keyType);
        }
        return this.keyType;
    }

    protected void setCanBeStored(boolean canBeStored) {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className,
                    stringTable[9], Boolean.valueOf(canBeStored));
        }
        this.canBeStored = canBeStored;
    }

    protected boolean getCanBeStored() {
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className,
                    stringTable[43], this.canBeStored);
        }
        return this.canBeStored;
    }

    // Returns a copy of the ICSF token; fails for any other key type
    public byte[] getToken() throws InvalidKeyException {
        // Only the token form has icsfToken set, so the keyType check keeps this from cloning a
        // null field.
        byte[] protectedKey;
        if (stringTable[38].equals(this.keyType)) {
            protectedKey = this.icsfToken.clone();
        } else {
            InvalidKeyException e = new InvalidKeyException(
                    stringTable[51]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className,
                        stringTable[21], e);
                debug.exit(Debug.TYPE_PUBLIC, className,
                        stringTable[41]);
            }
            throw e;
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className,
                    stringTable[41], protectedKey);
        }
        return protectedKey;
    }

    /**
     * Returns a copy of the label as stored by the constructor; any other form throws
     * InvalidKeyException.
     */
    public byte[] getLabel() throws InvalidKeyException {
        byte[] cloneLabel;
        if (stringTable[15].equals(this.keyType)) {
            cloneLabel = this.ckdsLabel.clone();
        } else {
            InvalidKeyException e = new InvalidKeyException(
                    stringTable[10]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className,
                        stringTable[17], e);
                debug.exit(Debug.TYPE_PUBLIC, className,
                        stringTable[31]);
            }
            throw e;
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className,
                    stringTable[31], cloneLabel);
        }
        return cloneLabel;
    }

    /**
     * Uses ByteUtils.namedCharset, the same charset fromLabelString encodes with, so the text
     * includes whatever LabelUtils.padLabel added.
     */
    public String getLabelString() throws InvalidKeyException {
        String stringLabel;
        if (stringTable[15].equals(this.keyType)) {
            stringLabel = new String(this.ckdsLabel, ByteUtils.namedCharset);
        } else {
            InvalidKeyException e = new InvalidKeyException(
                    stringTable[40]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className,
                        stringTable[16], e);
                debug.exit(Debug.TYPE_PUBLIC, className,
                        stringTable[27]);
            }
            throw e;
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className,
                    stringTable[27], stringLabel);
        }
        return stringLabel;
    }

    /**
     * Returns a copy, or null when no paired token was supplied; raw keys never have one because
     * the constructor refuses it.
     */
    public byte[] getPairedExternalToken() {
        byte[] externalToken = null;
        if (pairedExportedICSFToken != null) {
            externalToken = pairedExportedICSFToken.clone();
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className,
                    stringTable[30], externalToken);
        }
        return externalToken;
    }

    /**
     * Passes this key to SymmetricKeyUtils.deleteCKDSEntry without checking its form here.
     */
    public void deleteCKDSEntry() throws InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className,
                    stringTable[36]);
        }
        SymmetricKeyUtils.deleteCKDSEntry(this);
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className,
                    stringTable[28]);
        }
    }

    /**
     * Sums each encoded byte times its index, then XORs the sum with the hash of the string at
     * index 44. Starting at 1 loses nothing, since byte 0 would be multiplied by 0. Bytes are
     * signed: encoded {9, 2, -1} gives 2*1 + (-1)*2 = 0 before the XOR.
     */
    @Override
    public int hashCode() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className,
                    stringTable[13]);
        }
        int hashCode = 0;
        // getEncoded returns a copy, so the loop reads a throwaway array rather than the stored
        // payload.
        byte[] key = this.getEncoded();
        for (int i = 1; i < key.length; i++) {
            hashCode += key[i] * i;
        }
        hashCode = hashCode ^ stringTable[44].hashCode();
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className,
                    stringTable[47], hashCode);
        }
        return hashCode;
    }

    /**
     * Equal only when obj is an AESKey whose algorithm matches the name at index 22 ignoring case,
     * whose format equals this keyType, and whose encoded bytes match exactly.
     */
    @Override
    public boolean equals(Object obj) {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className,
                    stringTable[11], obj);
        }

        if (this == obj) {
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, className,
                        stringTable[6], true);
            }
            return true;
        } else if (!(obj instanceof AESKey)) {
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, className,
                        stringTable[46], false);
            }
            return false;
        }

        String classAlgorithm = ((AESKey) obj).getAlgorithm();

        if (!classAlgorithm.equalsIgnoreCase(stringTable[22])) {
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, className,
                        stringTable[3], false);
            }
            return false;
        }

        String classFormat = ((AESKey) obj).getFormat();

        // Checking format before bytes means a raw key and a token with identical bytes are never
        // equal.
        if (!classFormat.equals(this.keyType)) {
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, className,
                        stringTable[20], false);
            }
            return false;
        }

        byte[] encodedClient, encodedKey;
        try {
            encodedClient = this.getEncoded();
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className,
                        stringTable[14], e);
                debug.exit(Debug.TYPE_PUBLIC, className,
                        stringTable[1], false);
            }
            return false;
        }
        try {
            encodedKey = ((AESKey) obj).getEncoded();
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className,
                        stringTable[45], e);
                debug.exit(Debug.TYPE_PUBLIC, className,
                        stringTable[8], false);
            }
            return false;
        }
        // Both arrays are copies from getEncoded, so zero-filling them clears only these
        // temporaries, not either key's stored payload.
        boolean result = Arrays.equals(encodedClient, encodedKey);
        Arrays.fill(encodedClient, (byte) 0);
        Arrays.fill(encodedKey, (byte) 0);

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className,
                    stringTable[52], result);
        }
        return result;
    }

    /**
     * Enforces per-form rules on fields restored from the stream. Fields that do not belong to the
     * form are nulled, and the ones that do are replaced by copies; an unrecognized keyType throws
     * InvalidObjectException.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className,
                    stringTable[18], in);
        }
        // Must run first so keyType and the arrays hold the stream's values before they are
        // checked.
        in.defaultReadObject();

        // If it is a raw key
        if (stringTable[19].equals(this.keyType)) {
            // Checked before any copying, matching the constructor's refusal of a paired token for
            // raw keys.
            if (this.pairedExportedICSFToken != null) {
                InvalidObjectException e = new InvalidObjectException(
                        stringTable[49]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, className,
                            stringTable[32], e);
                    debug.exit(Debug.TYPE_PUBLIC, className,
                            stringTable[32]);
                }
                throw e;
            }
            // Validation succeeded
            this.key = this.key.clone();
            // Clear the fields that do not apply to this key type
            this.icsfToken = null;
            this.ckdsLabel = null;
            this.pairedExportedICSFToken = null;

            // If it is an ICSF token
        } else if (stringTable[34].equals(this.keyType)) {
            // validation succeeded
            this.key = null;
            // Cloning right after reading gives this object arrays that no other object read from
            // the same stream can reference.
            this.icsfToken = this.icsfToken.clone();

            // Clear the field that does not apply to this key type
            this.ckdsLabel = null;

            // If there is a paired ICSF token
            if (this.pairedExportedICSFToken != null) {
                this.pairedExportedICSFToken = this.pairedExportedICSFToken.clone();
            }

            // If it is a CKDS label
        } else if (stringTable[15].equals(this.keyType)) {
            // Validation succeeded
            this.key = null;
            this.icsfToken = null;
            // The label is copied as read; it is not passed through LabelUtils.padLabel again.
            this.ckdsLabel = this.ckdsLabel.clone();

            // If there is a paired ICSF token
            if (this.pairedExportedICSFToken != null) {
                this.pairedExportedICSFToken = this.pairedExportedICSFToken.clone();
            }

            // If other
        } else {
            InvalidObjectException e = new InvalidObjectException(
                    stringTable[0]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className,
                        stringTable[32], e);
                debug.exit(Debug.TYPE_PUBLIC, className,
                        stringTable[32]);
            }
            throw e;
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className,
                    stringTable[32]);
        }
    }

    /**
     * Zero-fills the payload before dropping it. The else-if chain clears only the first non-null
     * of key, icsfToken and ckdsLabel, which suffices because the constructors leave one set. The
     * paired token is cleared separately since it can coexist with a token or label.
     */
    @Override
    protected void finalize() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className,
                    stringTable[7]);
        }
        if (this.key != null) {
            Arrays.fill(this.key, (byte) 0);
            this.key = null;
        } else if (null != this.icsfToken) {
            Arrays.fill(this.icsfToken, (byte) 0);
            this.icsfToken = null;
        } else if (null != this.ckdsLabel) {
            Arrays.fill(this.ckdsLabel, (byte) 0);
            this.ckdsLabel = null;
        }
        if (this.pairedExportedICSFToken != null) {
            Arrays.fill(this.pairedExportedICSFToken, (byte) 0);
            this.pairedExportedICSFToken = null;
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className,
                    stringTable[33]);
        }
    }

    static {
        // Decode the string table from its two packed blocks
        String[] decoded = new String[53];
        // Builds the string table from two packed blocks. Each chunk is read at pos with the
        // current chunk length, and each character is XORed with seed ^ mask, the mask chosen by
        // position modulo 7. The first character of a first-block chunk uses 40 ^ 55 = 31.
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // A char used as a number, so the first chunk length is 45.
        char chunkLength = '-';
        int pos = -1;
        int seed = 40;
        boolean lastBlock = false;
        while (true) {
            // pos starts at -1 and is advanced by one before each read, which skips the length
            // character stored ahead of every later chunk.
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 55;
                        break;
                    case 1:
                        mask = 61;
                        break;
                    case 2:
                        mask = 24;
                        break;
                    case 3:
                        mask = 5;
                        break;
                    case 4:
                        mask = 38;
                        break;
                    case 5:
                        mask = 4;
                        break;
                    default:
                        mask = 44;
                        break;
                }
                // The mask cycle restarts at index 0 for each chunk, since index is reset per
                // chunk.
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
                index++;
            } while (index < chars.length);
            // Entries are stored in order of appearance, which is what the fixed indices used
            // across the class depend on.
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < packedLength) {
                // The next chunk length is stored right after the chunk
                chunkLength = packed.charAt(pos);
            } else if (lastBlock) {
                break;
            } else {
                // On reaching the end of the first block, the state is reset for the second block
                // with seed 7 and a first chunk length of '(' (40); reaching the end of the second
                // block ends the loop.
                packed = "";
                packedLength = "".length();
                chunkLength = '(';
                pos = -1;
                seed = 7;
                lastBlock = true;
            }
        }
        // Assigned only after every chunk is built, then used at once to obtain the tracer from
        // index 29 and the trace class name from index 35.
        stringTable = decoded;
        debug = Debug.getInstance(stringTable[29]);
        className = stringTable[35];
    }
}
