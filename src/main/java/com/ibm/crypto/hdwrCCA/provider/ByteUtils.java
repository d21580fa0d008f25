/*
 * Converts between Java strings and byte arrays under one of two charsets chosen at class load: a
 * charset looked up by a name from the string table, or ISO-8859-1. The named charset wins when
 * both flags are set. A static initializer fills a private string table, then reads both flags
 * from system properties and resolves the charsets; no method changes that state afterwards.
 * Transcoding between the two charsets decodes with one and re-encodes with the other, either
 * always or only when LabelUtils accepts the bytes. It also offers a hex parser and a capability
 * switch read from a system property.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * This class is a collection of static methods for dealing with translations
 * between Strings and byte arrays.
 */
class ByteUtils
{
    /**
     * Null unless Debug.getInstance returns a tracer; every tracing call is guarded by a null
     * check, so tracing is off while this is null.
     */
    private static Debug debug;
    private static String className;
    private static final String[] strings;

    /**
     * Set once in the static initializer by comparing a system property with a table entry;
     * consulted only when useNamedCharset is false.
     */
    private static boolean useIso88591;

    protected static boolean getUseIso88591()
    {
        return useIso88591;
    }

    private static boolean useNamedCharset;

    protected static boolean getUseNamedCharset()
    {
        return useNamedCharset;
    }

    protected static final Charset iso88591Charset;

    protected static final Charset namedCharset;

    protected static final Charset utf8Charset;

    /**
     * Encodes with the named charset if useNamedCharset is set, otherwise with ISO-8859-1 if
     * useIso88591 is set. With neither flag set it throws a RuntimeException rather than using the
     * platform default. Characters the chosen charset cannot map become its replacement bytes, as
     * String.getBytes does.
     */
    protected static byte[] stringToBytes(String string)
    {
        if (debug != null) debug.entry(Debug.TYPE_PUBLIC, className, strings[15], string);

        byte[] bytes;
        if (useNamedCharset)
        {
            bytes = string.getBytes(namedCharset);
        }
        else if (useIso88591)
        {
            bytes = string.getBytes(iso88591Charset);
        }
        else {
            RuntimeException ex = new RuntimeException(strings[17]);

            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[18], ex);
            }
            if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[18]);

            throw ex;
        }
        if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[18], bytes);

        return bytes;
    }

    /**
     * Uses the same flag precedence as stringToBytes and throws the same way when neither flag is
     * set; malformed input is replaced rather than reported, as new String(byte[], Charset) does.
     */
    protected static String bytesToString(byte[] bytes)
    {
        if (debug != null) debug.entry(Debug.TYPE_PUBLIC, className, strings[10], bytes);

        String string;
        if (useNamedCharset)
        {
            string = new String(bytes, namedCharset);
        }
        else if (useIso88591)
        {
            string = new String(bytes, iso88591Charset);
        }
        else {
            RuntimeException ex = new RuntimeException(strings[16]);

            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[2], ex);
            }
            if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[2]);

            throw ex;
        }
        if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[2], string);

        return string;
    }

    protected static byte[] convertIsoToNamed(byte[] bytes)
    {
        return transcode(bytes, iso88591Charset, namedCharset);
    }

    protected static byte[] convertNamedToIso(byte[] bytes)
    {
        return transcode(bytes, namedCharset, iso88591Charset);
    }

    private static byte[] transcode(byte[] bytes, Charset fromCharset, Charset toCharset)
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[8], bytes, fromCharset.displayName(), toCharset.displayName());
        }
        // A null array is returned as is, with no conversion attempted.
        if (bytes == null)
        {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, strings[9], strings[1]);
            }
            if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[9], bytes);

            return bytes;
        }
        // Round-trips through a String: decode with the source charset, then encode with the
        // target. A character the target lacks comes out as the target's replacement bytes, so the
        // result can differ in content and length from the input.
        String string = new String(bytes, fromCharset);

        if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, strings[9], strings[14] + string + "");
        }
        byte[] converted = string.getBytes(toCharset);

        if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[9], converted);

        return converted;
    }

    protected static byte[] conditionalNamedToIso(byte[] bytes)
    {
        return transcodeIfNeeded(bytes, namedCharset, iso88591Charset);
    }

    protected static byte[] conditionalIsoToNamed(byte[] bytes)
    {
        return transcodeIfNeeded(bytes, iso88591Charset, namedCharset);
    }

    /**
     * Converts only when LabelUtils.isValidLabel accepts the bytes under the source charset;
     * otherwise it returns the very same array, not a copy.
     */
    private static byte[] transcodeIfNeeded(byte[] bytes, Charset fromCharset, Charset toCharset)
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[6], bytes, fromCharset.displayName(), toCharset.displayName());
        }
        if (LabelUtils.isValidLabel(bytes, fromCharset))
        {
            byte[] converted = transcode(bytes, fromCharset, toCharset);

            if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[4], converted);

            return converted;
        }
        if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[4], strings[7]);

        return bytes;
    }

    /**
     * Tells whether every capability of the hardware is taken as present,
     * rather than asked of the device: set by the system property
     * com.ibm.crypto.hdwrCCA.provider.assumeAllCapabilities.
     */
    protected static boolean assumeAllCapabilities()
    {
        // Boolean.getBoolean is true only when the property is set to "true", ignoring case; an
        // unset property or any other value gives false.
        return Boolean.getBoolean("com.ibm.crypto.hdwrCCA.provider.assumeAllCapabilities");
    }

    /** Tells whether the device is asked for its capabilities. */
    protected static boolean isHardwarePresent()
    {
        return !assumeAllCapabilities();
    }

    /** Converts a string of hexadecimal digit pairs into its bytes. */
    protected static byte[] hexToBytes(String hex)
    {
        // Each output byte takes two digits, so an odd trailing digit is ignored; "0aff" gives
        // {0x0a, (byte)0xff}, that is {10, -1}. Non-hex digits throw NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    // Decodes the string table chunk by chunk, then reads the charset settings.
    static
    {
        // Twenty slots; count advances by one for each decoded chunk.
        String[] decoded = new String[20];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        // Length of the first chunk. Each later chunk's length is read from the character just
        // before it in the encoded text, which position++ then skips.
        char chunkLength = '!';
        int position = -1;
        outer:
        while (true) {
            int key = 96;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int index = 0;
                do {
                    int mask;
                    // The mask cycles with period seven over the index within the chunk, so index
                    // 8 uses the same mask as index 1. Each char is XORed with key ^ mask, where
                    // key is 96 for the first source and 16 for the second.
                    switch (index % 7) {
                        case 0:
                            mask = 81;
                            break;
                        case 1:
                            mask = 104;
                            break;
                        case 2:
                            mask = 112;
                            break;
                        case 3:
                            mask = 95;
                            break;
                        case 4:
                            mask = 35;
                            break;
                        case 5:
                            mask = 2;
                            break;
                        default:
                            mask = 109;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                } while (index < chars.length);
                // Interned, so equal table entries share one instance.
                String value = new String(chars).intern();
                // Stage -1 handles the first source: after each chunk it either continues with the
                // next chunk or, once that source is used up, resets position and switches to the
                // second source with key 16 and stage 0. Stage 0 keeps reading the second source
                // and leaves the outer loop when it ends.
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            break;
                        }
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            continue outer;
                        }
                        encoded = "";
                        encodedLength = "".length();
                        chunkLength = '\u0010';
                        position = -1;
                        break;
                }
                key = 16;
                position++;
                chunk = encoded.substring(position, position + chunkLength);
                stage = 0;
            }
        }
        // The table must be assigned before the lines below, which take from it the property keys,
        // the expected values, the charset name and the trace identifiers.
        strings = decoded;
        useIso88591 = System.getProperty(strings[3]).equals(strings[11]);
        useNamedCharset = System.getProperty(strings[5]).equals(strings[12]);
        iso88591Charset = StandardCharsets.ISO_8859_1;
        // Charset.forName throws if the name is unsupported, and that failure aborts class
        // initialization.
        namedCharset = Charset.forName(strings[19]);
        utf8Charset = StandardCharsets.UTF_8;
        // debug and className are assigned last, so no tracing happens during the initializer
        // itself.
        debug = Debug.getInstance(strings[13]);
        className = strings[0];
    }
}
