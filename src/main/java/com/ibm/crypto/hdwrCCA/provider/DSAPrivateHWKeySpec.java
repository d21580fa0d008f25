/*
 * Holds what is needed to describe a DSA private key kept in hardware: a label that names the key,
 * the DSA domain parameters, and a DSAKeyHWAttributes object whose second byte is fixed at 3. The
 * constructor copies the label and builds the attributes once, and the getters then hand these
 * values back. A static initializer fills a string table that supplies the method names passed to
 * Debug tracing.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.DSAParameterSpec;
import java.security.spec.KeySpec;

public class DSAPrivateHWKeySpec implements KeySpec
{
    /**
     * Every trace call below runs only when this field is non-null.
     */
    private static Debug debug;
    private static String className;
    private static final String[] strings;
    private byte [] label;
    private DSAParameterSpec paramSpec;
    private DSAKeyHWAttributes attributes = null;

    // Decode the encoded debug and message strings
    static
    {
        String[] decoded = new String[10];
        int count = decodeChunks("", 19, 36, decoded, 0);
        decodeChunks("", 13, 38, decoded, count);
        strings = decoded;
        debug = Debug.getInstance(strings[2]);
        className = strings[9];
    }

    // Each chunk is followed by a char holding the length of the next chunk
    private static int decodeChunks(String data, int firstLength, int key,
        String[] target, int count)
    {
        // Splits data into back-to-back chunks and decodes each one into target, starting at index
        // count. The first chunk's length is given; after each chunk, one char holds the next
        // chunk's length. For example, 2 chars, then a char holding 3, then 3 chars yields two
        // strings. Returns the next free index, so a second call appends after the first.
        int position = 0;
        int chunkLength = firstLength;
        while (true)
        {
            target[count++] = decode(data.substring(position, position + chunkLength), key);
            position += chunkLength;
            if (position >= data.length())
                return count;
            // The length char is consumed here and skipped by the increment, so it never becomes
            // part of a decoded string.
            chunkLength = data.charAt(position);
            position++;
        }
    }

    private static String decode(String chunk, int key)
    {
        char[] chars = chunk.toCharArray();
        int index = 0;
        do
        {
            // XOR with key combined with a mask that repeats every 7 positions; applying the same
            // step again restores the input.
            chars[index] ^= (char) (key ^ mask(index % 7));
            index++;
        }
        while (index < chars.length);
        return new String(chars).intern();
    }

    private static int mask(int position)
    {
        switch (position)
        {
            case 0:
                return 15;
            case 1:
                return 13;
            case 2:
                return 47;
            case 3:
                return 54;
            case 4:
                return 64;
            case 5:
                return 48;
            default:
                return 17;
        }
    }

    public DSAPrivateHWKeySpec (byte []label,
        DSAParameterSpec paramSpec, byte algorithmId)
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[0],
                label, paramSpec, new Byte(algorithmId));
        }
        // Cloning keeps later changes to the caller's array out of this spec; a null label throws
        // NullPointerException here, before anything is stored.
        this.label = label.clone();
        if (algorithmId != 0)
        this.attributes = new DSAKeyHWAttributes( (byte)0,
            (byte) 3);
        else
            this.attributes = new DSAKeyHWAttributes( algorithmId,
            (byte) 3);
        this.paramSpec = paramSpec;
        if (debug != null)
        {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[7]);
        }
    }

    public byte [] getLabel()
    {
        // A fresh copy is returned on each call, so callers cannot change the stored label.
        byte [] retValue = label.clone();
        if (debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[3]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[5], retValue);
        }
        return retValue;
    }

    public DSAKeyHWAttributes getAttributes()
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[6]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[8], attributes);
        }
        return (attributes);
    }

    public DSAParameterSpec getDSAParamSpec()
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[1]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[4], paramSpec);
        }
        return (paramSpec);
    }
}
