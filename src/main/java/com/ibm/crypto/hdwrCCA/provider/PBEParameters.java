/*
 * Holds password-based encryption parameters, a salt and an iteration count, as an
 * AlgorithmParametersSpi. It converts them between a PBEParameterSpec, a DER SEQUENCE of an OCTET
 * STRING and an INTEGER, and a text form. One of the engineInit methods must run before the
 * getters, because they read the fields those methods set. A static initializer builds a message
 * table whose entries supply the debug component name, the trace tag, method labels and exception
 * texts. Every trace call is skipped when debug is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

public final class PBEParameters extends AlgorithmParametersSpi {
    /**
     * Set by either engineInit. The spec path stores a clone, and the DER path stores the decoded
     * octet string.
     */
    private byte[] salt;
    private int iterationCount;
    /**
     * May be null, so every trace call checks it first.
     */
    private static Debug debug;
    private static String tag;
    /**
     * Entries are used only by index, and the fields after it read entries 17 and 20.
     */
    private static final String[] messages;

    static {
        // Decodes the message table from two packed, length-prefixed parts.
        String[] table = new String[21];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The first chunk of each part has a fixed length. Each later chunk's length is the
        // character stored just after the previous chunk.
        int chunkLength = 10;
        int key = 23;
        boolean lastPart = false;
        int pos = -1;
        while (true) {
            pos++;
            // The pos++ at the top of the loop steps past the length character, so the chunk
            // starts right after it.
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 113;
                        break;
                    case 1:
                        mask = 48;
                        break;
                    case 2:
                        mask = 103;
                        break;
                    case 3:
                        mask = 64;
                        break;
                    case 4:
                        mask = 93;
                        break;
                    case 5:
                        mask = 20;
                        break;
                    default:
                        mask = 42;
                        break;
                }
                // Each character is XORed with the part's key combined with a mask that cycles
                // through seven values by index mod 7. Index 8, for example, uses the mask for
                // case 1.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            table[count++] = new String(chars).intern();
            // If more data remains, the character at pos holds the next chunk length.
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            // Switches once to the second part with its own first length and key. lastPart makes
            // the loop stop after that part is used up.
            packed = "";
            packedLength = packed.length();
            chunkLength = 21;
            key = 76;
            lastPart = true;
            pos = -1;
        }
        messages = table;
        debug = Debug.getInstance(messages[17]);
        tag = messages[20];
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws java.security.spec.InvalidParameterSpecException {
    if (debug != null) {
        debug.entry(Debug.TYPE_FINE, tag, messages[0], paramSpec);
        }

        // Wrong spec types are rejected before either field is written, so earlier values stay in
        // place.
        if (!(paramSpec instanceof PBEParameterSpec)) {
        if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, tag, messages[0], messages[10]);
            }
            throw new InvalidParameterSpecException(messages[8]);
        } else {
            // Cloning keeps later changes to the caller's spec array from reaching the stored
            // salt.
            salt = ((PBEParameterSpec)paramSpec).getSalt().clone();
            iterationCount = ((PBEParameterSpec)paramSpec).getIterationCount();
        }

        if (debug != null) {
        debug.exit(Debug.TYPE_FINE, tag, messages[0]);
        }
    }

    @Override
    protected void engineInit(byte params[]) throws java.io.IOException {
        if (debug != null) {
        debug.entry(Debug.TYPE_FINE, tag, messages[16], params);
        }

        try {
            DerValue input = new DerValue(params);

            if (input.getTag() != DerValue.tag_Sequence) {
            throw new IOException(messages[7]);
        }

            // Rewinds the sequence contents so the fields are read from the start.
            input.getData().reset();

            // Fields are read in the same order engineGetEncoded writes them: octet string first,
            // then integer.
            salt = input.getData().getOctetString();
            iterationCount = (input.getData().getInteger()).intValue();

            // Bytes left after the two fields make the encoding invalid.
            if (input.getData().available() != 0) {
        if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, tag, messages[0], messages[6]);
            }
        throw new IOException(messages[4]);
        }
        } catch (NumberFormatException e) {
        if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, tag, messages[0], e);
        }
        throw new IOException(messages[14]);
        }

        if (debug != null) {
        debug.exit(Debug.TYPE_FINE, tag, messages[0]);
        }
    }

    @Override
    protected void engineInit(byte[] params, String decodingMethod) throws IOException {
        if (debug != null) {
        debug.entry(Debug.TYPE_FINE, tag, messages[0],
                    params, decodingMethod);
        }
        // decodingMethod appears only in the trace, so decoding is the same DER parse as the
        // one-argument form.
        engineInit(params);
        if (debug != null) {
        debug.exit(Debug.TYPE_FINE, tag, messages[0]);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T extends AlgorithmParameterSpec> T
            engineGetParameterSpec(Class<T> paramSpec) throws java.security.spec.InvalidParameterSpecException {

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, tag, messages[3],paramSpec);
        }
        try {
                // The target class is looked up by the name in entry 18. The request succeeds when
                // the caller's class is that class or a subtype of it.
                Class<?> pbeSpecClass = Class.forName(messages[18]);
                if (pbeSpecClass.isAssignableFrom(paramSpec)) {
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, tag, messages[2],
                           new PBEParameterSpec(salt,iterationCount));
                }
                return (T) new PBEParameterSpec(salt,
                                  iterationCount);
            } else {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, tag, messages[2], messages[8]);
                }
                throw new InvalidParameterSpecException(messages[8]);
            }
        } catch (ClassNotFoundException cnfe) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, tag, messages[2], cnfe);
                }
            throw new InvalidParameterSpecException(messages[12] + cnfe.getMessage());
        }
    }

    @Override
    protected byte[] engineGetEncoded() throws IOException {
        // bytes collects the two fields and out wraps them in a SEQUENCE. For example, an 8-byte
        // salt with count 1000 gives 04 08 plus the salt, then 02 02 03 E8, which is 14 bytes.
        // Wrapped as 30 0E, that makes 16 bytes in total.
        DerOutputStream out = new DerOutputStream();
        DerOutputStream bytes = new DerOutputStream();

        if (debug != null) {
        debug.entry(Debug.TYPE_FINE, tag, messages[5]);
        }

    bytes.putOctetString(salt);
    bytes.putInteger(BigInteger.valueOf(iterationCount));
    out.write(DerValue.tag_Sequence, bytes);

    byte[] encoded = out.toByteArray();

    if (debug != null) {
        debug.exit(Debug.TYPE_FINE, tag, messages[13], encoded);
        }
        return encoded;
    }

    @Override
    protected byte[] engineGetEncoded(String encodingMethod) throws IOException {

        if (debug != null) {
        debug.entry(Debug.TYPE_FINE, tag, messages[13], encodingMethod);
        }

        // encodingMethod appears only in the trace, and the output is the same DER as the
        // no-argument form.
        byte[] encoded = engineGetEncoded();

        if (debug != null) {
        debug.exit(Debug.TYPE_FINE, tag, messages[13], encoded);
        }

        return encoded;
    }

    @Override
    protected String engineToString() {
        if (debug != null) {
        debug.entry(Debug.TYPE_FINE, tag, messages[11]);
        }
        // The text is entry 15, then the Base64 salt, then entry 19, the decimal count and a
        // newline.
        String text = messages[15];
        text += new Base64Encoder().encodeBuffer(salt) + "";
        if (debug != null) {
        debug.exit(Debug.TYPE_FINE, tag, messages[9],
               text + messages[1] + BigInteger.valueOf(iterationCount).toString() + "\n");
        }
    return text + messages[19] + BigInteger.valueOf(iterationCount).toString() + "\n";
    }
}
