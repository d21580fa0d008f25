package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * This is the class of JCE compliant symmetric keys for the DESede cipher
 * (aka. Triple DES). 
 *  
 */
public class DESedeKey implements SecretKey {

    static final long serialVersionUID = -7197786037005065777L;
    private String keyType;
    private byte[] key;
    private byte[] icsfToken;
    private byte[] ckdsLabel;
    private byte[] pairedExportedICSFToken;

    private static Debug debug;
    private static String className;

    /* constructing a new key object from raw data */
    DESedeKey(byte[] initialKey) throws InvalidKeyException {
        this(initialKey, 0);
    }

    /* constructing from various sources */
    DESedeKey(String format, byte[] form) throws InvalidKeyException {
        this(format, form, (byte[]) null);
    }

    DESedeKey(String format, byte[] form, byte[] pairedForm)
        throws InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[45],
                format, form, pairedForm);
        }
        if (strings[43].equals(format)) {
            if (pairedForm != null) {
                IllegalArgumentException iae =
                    new IllegalArgumentException(strings[26]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, className, strings[45],
                        iae);
                    debug.exit(Debug.TYPE_PUBLIC, className, strings[45]);
                }
                throw iae;
            }
            int len;
            if (form == null) {
                len = 0;
            } else {
                len = form.length;
            }
            if ((form != null) && ((len == 16) || (len == 24))) {
                keyType = strings[43];
                icsfToken = null;
                ckdsLabel = null;
                pairedExportedICSFToken = null;
                key = new byte[24];
                if (len == 24) {
                    DESKeyGenerator.adjustParity(form, 0);
                    DESKeyGenerator.adjustParity(form, 8);
                    DESKeyGenerator.adjustParity(form, 16);
                    System.arraycopy(form, 0, key, 0, len);
                } else {
                    DESKeyGenerator.adjustParity(form, 0);
                    DESKeyGenerator.adjustParity(form, 8);
                    System.arraycopy(form, 0, key, 0, len);
                    System.arraycopy(key, 0, key, 16, 8);
                }
            } else {
                InvalidKeyException ike =
                    new InvalidKeyException(strings[37]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, className, strings[45],
                        ike);
                    debug.exit(Debug.TYPE_PUBLIC, className, strings[45]);
                }
                throw ike;
            }
        } else if (strings[21].equals(format)) {
            if ((form != null) && (form.length != 0)) {
                keyType = strings[21];
                key = null;
                icsfToken = form.clone();
                ckdsLabel = null;
                pairedExportedICSFToken = null;
                if (pairedForm != null) {
                    pairedExportedICSFToken = pairedForm.clone();
                }
            } else {
                InvalidKeyException ike =
                    new InvalidKeyException(strings[19]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, className, strings[45],
                        ike);
                    debug.exit(Debug.TYPE_PUBLIC, className, strings[45]);
                }
                throw ike;
            }
        } else if (strings[32].equals(format)) {
            if ((form != null) && (form.length != 0)) {
                keyType = strings[32];
                key = null;
                icsfToken = null;
                ckdsLabel = LabelUtils.padLabel
                                          (form, ByteUtils.namedCharset);
                pairedExportedICSFToken = null;
                if (pairedForm != null) {
                    pairedExportedICSFToken = pairedForm.clone();
                }
            } else {
                InvalidKeyException ike =
                    new InvalidKeyException(strings[50]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, className, strings[45],
                        ike);
                    debug.exit(Debug.TYPE_PUBLIC, className, strings[45]);
                }
                throw ike;
            }
        } else {
            InvalidKeyException e =
                new InvalidKeyException(strings[46]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[45], e);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[45]);
            }
            throw e;
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[45]);
        }
    }

    /*
     * DES key material always has the same 8-byte/64-bit block size,
     * regardless of whether it's single or triple DES
     */
    private static final int DESKEY_BLOCK_SIZE = 8; // bytes

    DESedeKey(byte[] initialKey, int offset) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[42],
                initialKey, Integer.valueOf(offset));
        }

        int len = 0;
        if (initialKey != null) {
            len = initialKey.length - offset;
            if (len >= (DESKEY_BLOCK_SIZE * 3)) {
                // triple DES
                len = (DESKEY_BLOCK_SIZE * 3);
            } else if (len >= (DESKEY_BLOCK_SIZE << 1)) {
                // two-key triple DES
                len = (DESKEY_BLOCK_SIZE << 1);
            }
        }

        if ((initialKey != null) && ((len == (DESKEY_BLOCK_SIZE * 2)) ||
                                     (len == (DESKEY_BLOCK_SIZE * 3)))) {
            keyType = strings[43];
            icsfToken = null;
            ckdsLabel = null;
            pairedExportedICSFToken = null;
            key = new byte[DESKEY_BLOCK_SIZE * 3];
            if (len == (DESKEY_BLOCK_SIZE * 3)) {
                // triple DES
                DESKeyGenerator.adjustParity(initialKey, offset);
                DESKeyGenerator.adjustParity(initialKey, offset + DESKEY_BLOCK_SIZE);
                DESKeyGenerator.adjustParity(initialKey, offset + (DESKEY_BLOCK_SIZE * 2));
                System.arraycopy(initialKey, offset, key, 0, len);
            } else {
                // two-key triple DES
                DESKeyGenerator.adjustParity(initialKey, offset);
                DESKeyGenerator.adjustParity(initialKey, offset + DESKEY_BLOCK_SIZE);
                System.arraycopy(initialKey, offset, key, 0, len);
                System.arraycopy(key, 0, key, (DESKEY_BLOCK_SIZE * 2), DESKEY_BLOCK_SIZE);
            }
        } else {
            InvalidKeyException ike =
                new InvalidKeyException(strings[8]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[45],
                    ike);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[45]);
            }
            throw ike;
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[45]);
        }
    }

    static DESedeKey ofLabel(String label) throws InvalidKeyException {
        return new DESedeKey(strings[32],
                             label.getBytes(ByteUtils.namedCharset));
    }

    static DESedeKey ofLabelAndToken(String label, byte[] token)
        throws InvalidKeyException {
        return new DESedeKey(strings[32],
                             label.getBytes(ByteUtils.namedCharset),
                             token);
    }

    // returns a copy
    @Override
    public byte[] getEncoded() {
        byte[] result = null;
        if (strings[29].equals(keyType)) {
            result = key.clone();
        } else if (strings[12].equals(keyType)) {
            try {
                result = getToken();
            } catch (Exception e) {
                result = null;
            }
        } else if (strings[20].equals(keyType)) {
            try {
                result = getLabel();
            } catch (Exception e) {
                result = null;
            }
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[30], result);
        }
        return result;
    }

    public byte[] getToken() throws InvalidKeyException {
        if (!strings[21].equals(keyType)) {
            InvalidKeyException ike = new InvalidKeyException(strings[9]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[34], ike);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[24]);
            }
            throw ike;
        }
        byte[] result = (byte[]) icsfToken.clone();
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[24], result);
        }
        return result;
    }

    public byte[] getLabel() throws InvalidKeyException {
        if (!strings[32].equals(keyType)) {
            InvalidKeyException ike = new InvalidKeyException(strings[15]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[52], ike);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[25]);
            }
            throw ike;
        }
        byte[] result = (byte[]) ckdsLabel.clone();
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[25], result);
        }
        return result;
    }

    public String getLabelString() throws InvalidKeyException {
        if (!strings[32].equals(keyType)) {
            InvalidKeyException ike = new InvalidKeyException(strings[5]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[35], ike);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[7]);
            }
            throw ike;
        }
        String result = new String(ckdsLabel, ByteUtils.namedCharset);
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[7], result);
        }
        return result;
    }

    public byte[] getPairedExternalToken() {
        byte[] result = null;
        if (pairedExportedICSFToken != null) {
            result = (byte[]) pairedExportedICSFToken.clone();
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[39], result);
        }
        return result;
    }

    @Override
    public String getAlgorithm() {
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[48], strings[10]);
        }
        return strings[10];
    }

    @Override
    public String getFormat() {
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[14], keyType);
        }
        return keyType;
    }

    public void deleteCKDSEntry() throws InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[4]);
        }
        SymmetricKeyUtils.deleteCKDSEntry(this);
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[22]);
        }
    }

    @Override
    public int hashCode() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[40]);
        }

        int result = 0;
        byte[] enc = getEncoded();
        for (int i = 1; i < enc.length; i++) {
            result += enc[i] * i;
        }
        result ^= strings[27].hashCode();

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[31], result);
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result;

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[16], obj);
        }

        if (this == obj) {
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, className, strings[33], true);
            }
            return true;
        }

        if (!(obj instanceof DESedeKey)) {
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, className, strings[3], false);
            }
            return false;
        }

        String algm = ((DESedeKey) obj).getAlgorithm();
        if (!(algm.equalsIgnoreCase(strings[18]) ||
              algm.equalsIgnoreCase(strings[13]))) {
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, className, strings[36], false);
            }
            return false;
        }
        String thatFmt = ((DESedeKey) obj).getFormat();
        if (!thatFmt.equals(keyType)) {
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, className, strings[28], false);
            }
            return false;
        }
        byte[] thisEnc = null;
        byte[] thatEnc = null;
        try {
            thisEnc = this.getEncoded();
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[11], e);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[6], false);
            }
            return false;
        }
        try {
            thatEnc = ((DESedeKey) obj).getEncoded();
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[38], e);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[0], false);
            }
            return false;
        }

        result = Arrays.equals(thisEnc, thatEnc);

        Arrays.fill(thisEnc, (byte) 0);
        Arrays.fill(thatEnc, (byte) 0);

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[2], result);
        }
        return result;
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[17], in);
        }

        in.defaultReadObject();

        if (strings[43].equals(keyType)) {
            if (pairedExportedICSFToken != null) {
                InvalidObjectException ioe =
                    new InvalidObjectException(strings[51]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, className, strings[41],
                        ioe);
                    debug.exit(Debug.TYPE_PUBLIC, className, strings[41]);
                }
                throw ioe;
            } else {
                key = (byte[]) key.clone();
                icsfToken = null;
                ckdsLabel = null;
                pairedExportedICSFToken = null;
            }
        } else if (strings[21].equals(keyType)) {
            key = null;
            icsfToken = (byte[]) icsfToken.clone();
            ckdsLabel = null;
            if (pairedExportedICSFToken != null) {
                pairedExportedICSFToken =
                    (byte[]) pairedExportedICSFToken.clone();
            }
        } else if (strings[32].equals(keyType)) {
            key = null;
            icsfToken = null;
            ckdsLabel = (byte[]) ckdsLabel.clone();
            if (pairedExportedICSFToken != null) {
                pairedExportedICSFToken =
                    (byte[]) pairedExportedICSFToken.clone();
            }
        } else {
            InvalidObjectException ioe =
                new InvalidObjectException(strings[23]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[41], ioe);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[41]);
            }
            throw ioe;
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[41]);
        }
    }

    // overrides Object.finalize()
    @Override
    protected void finalize() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[49]);
        }
        if (key != null) {
            Arrays.fill(key, (byte) 0);
            key = null;
        } else if (null != icsfToken) {
            Arrays.fill(icsfToken, (byte) 0);
            icsfToken = null;
        } else if (null != ckdsLabel) {
            Arrays.fill(ckdsLabel, (byte) 0);
            ckdsLabel = null;
        }
        if (pairedExportedICSFToken != null) {
            Arrays.fill(pairedExportedICSFToken, (byte) 0);
            pairedExportedICSFToken = null;
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[1]);
        }
    }


    private static final String[] strings;

    // decodes the string table from two packed strings of length-prefixed chunks
    static
    {
        String[] decoded = new String[53];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int chunkLength = '\u0007';
        int position = -1;
        int seed = 124;
        boolean secondPart = false;
        while (true)
        {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do
            {
                int mask;
                switch (index % 7)
                {
                case 0:
                    mask = 13;
                    break;
                case 1:
                    mask = 124;
                    break;
                case 2:
                    mask = 108;
                    break;
                case 3:
                    mask = 12;
                    break;
                case 4:
                    mask = 77;
                    break;
                case 5:
                    mask = 106;
                    break;
                default:
                    mask = 12;
                    break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < packedLength)
            {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondPart)
            {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '0';
            position = -1;
            seed = 60;
            secondPart = true;
        }
        strings = decoded;

        debug = Debug.getInstance(strings[47]);
        className = strings[44];
    }



}
