package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/** 
 * Parameters for OAEP padding. OAEP needs to know the algorithms being
 * used for the hashes involved, the label, and the MGF (mask generation
 * function). Only MGF1 is supported. That leaves the hash algorithm
 * names for MD and MGF1 and the label value as variables.
 *
 * <p>When parameters are decoded from an encoding that leaves them out,
 * default values are applied; MGF1 then uses SHA-1 and the label is
 * empty.
 */
public final class OAEPParameters extends AlgorithmParametersSpi {
    // Hash algorithm used.
    private String digestAlgorithm;

    // parameters for MGF1
    private MGF1ParameterSpec mgfSpec;

    // label value
    private byte[] label;

    private static ObjectIdentifier mgf1Oid;
    private static ObjectIdentifier pSourceOid;

    private static Debug debug;
    private static String debugTag;

    private static final String[] messages;

    static {
        String[] decoded = new String[59];
        int count = 0;
        // the strings are stored in two encoded blocks, each with its own
        // first chunk length and key; every further chunk is preceded by
        // its length
        String[] blocks = {"", ""};
        char[] firstLengths = {'\u0019', '\u0016'};
        int[] keys = {33, 111};
        for (int block = 0; block < blocks.length; block++) {
            String encoded = blocks[block];
            int encodedLength = encoded.length();
            int length = firstLengths[block];
            int index = 0;
            while (true) {
                char[] chars = encoded.substring(index, index + length).toCharArray();
                for (int position = 0; position < chars.length; position++) {
                    int mask;
                    switch (position % 7) {
                        case 0:
                            mask = 15;
                            break;
                        case 1:
                            mask = 26;
                            break;
                        case 2:
                            mask = 98;
                            break;
                        case 3:
                            mask = 46;
                            break;
                        case 4:
                            mask = 64;
                            break;
                        case 5:
                            mask = 44;
                            break;
                        default:
                            mask = 109;
                            break;
                    }
                    chars[position] = (char) (chars[position] ^ (keys[block] ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                index += length;
                if (index >= encodedLength) {
                    break;
                }
                length = encoded.charAt(index);
                index++;
            }
        }
        messages = decoded;
        debug = Debug.getInstance(messages[49]);
        debugTag = messages[47];

        try {
            mgf1Oid = new ObjectIdentifier(new int[]{});
        } catch (IOException e) {
            mgf1Oid = null;
        }
        try {
            pSourceOid = new ObjectIdentifier(new int[]{});
        } catch (IOException e) {
            pSourceOid = null;
        }
    }

    /**
     * Constructor.
     */
    public OAEPParameters() {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, messages[14]);
            debug.exit(Debug.TYPE_FINE, debugTag, messages[31]);
        }
    }

    /**
     * This method initializes this object using the specified parameter
     * specification.
     *
     * @param paramSpec The parameter specification to use when initializing
     *        this object.
     *
     * @exception InvalidParameterSpecException If the specified parameters
     *            contain unexpected values.
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, messages[2], paramSpec);
        }

        // check the given parameter specification. Very strict.
        if (!(paramSpec instanceof OAEPParameterSpec)) {
            throw new InvalidParameterSpecException(messages[45]);
        }

        OAEPParameterSpec optionalSpec = (OAEPParameterSpec)paramSpec;

        // set the value for MD
        digestAlgorithm = optionalSpec.getDigestAlgorithm();

        // set the value for MGF
        String mgfName = optionalSpec.getMGFAlgorithm();
        if (!mgfName.equalsIgnoreCase(messages[18])) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugTag, messages[53],
                        messages[11]);
            }
            throw new InvalidParameterSpecException
            (messages[13] + mgfName + messages[27]);
        }

        //set the value for MGF1
        AlgorithmParameterSpec algSpec = optionalSpec.getMGFParameters();
        if (!(algSpec instanceof MGF1ParameterSpec)) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugTag, messages[53],
                        messages[21]);
            }
            throw new InvalidParameterSpecException(messages[44]);
        }
        mgfSpec = (MGF1ParameterSpec)algSpec;

        // set the value for PSpecified
        PSource p = optionalSpec.getPSource();
        if (p.getAlgorithm().equals(messages[9])) {
              label = ((PSource.PSpecified)p).getValue();
        } else {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugTag, messages[53],
                        messages[36]);
            }
            throw new InvalidParameterSpecException(messages[12]
                    + p.getAlgorithm() + messages[29]);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, messages[53]);
        }
    }

    /**
     * This method initializes the parameters for this object using
     * the specified array of bytes, which should be the DER encoding
     * of the parameters.
     *
     * @param encodedParams The parameters to use with this object,
     *        given in DER encoded form.
     *
     * @exception IOException If the specified parameters cannot be decoded.
     */
    @Override
    protected void engineInit(byte[] encodedParams) throws IOException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag,
                    messages[1], encodedParams);
        }
        DerInputStream der = new DerInputStream(encodedParams);

        // set default values
        digestAlgorithm = messages[28];
        mgfSpec = MGF1ParameterSpec.SHA1;
        label = new byte[0];

        for (DerValue val : der.getSequence(3)) {
            if (val.isContextSpecific((byte)0)) {
                AlgorithmId digestAlgId =
                        AlgorithmId.parse(val.getData().getDerValue());
                digestAlgorithm = digestAlgId.getName();
            } else if (val.isContextSpecific((byte)1)) {
                AlgorithmId mgfAlgId =
                        AlgorithmId.parse(val.getData().getDerValue());
                if (!mgfAlgId.getOID().equals((Object)mgf1Oid)) {
                    if (debug != null) {
                        debug.text(Debug.TYPE_PUBLIC, debugTag, messages[26],
                                messages[54]);
                    }
                    throw new IOException(messages[5]);
                }
                String mgf1HashName = AlgorithmId.parse
                    (new DerValue(mgfAlgId.getEncodedParams())).getName();
                if (mgf1HashName.equals(messages[25])) {
                    mgfSpec = MGF1ParameterSpec.SHA1;
                } else if (mgf1HashName.equals(messages[42])) {
                    mgfSpec = MGF1ParameterSpec.SHA256;
                } else {
                    if (debug != null) {
                        debug.text(Debug.TYPE_PUBLIC, debugTag, messages[26],
                                messages[56]);
                    }
                    throw new IOException(messages[32]);
                }
            } else if (val.isContextSpecific((byte)2)) {
                AlgorithmId pSourceAlgId =
                        AlgorithmId.parse(val.getData().getDerValue());
                if (!pSourceAlgId.getOID().equals((Object)pSourceOid)) {
                    throw new IOException(messages[16]);
                }
                DerInputStream octStr =
                        new DerInputStream(pSourceAlgId.getEncodedParams());
                label = octStr.getOctetString();
                if (octStr.available() != 0) {
                    if (debug != null) {
                        debug.text(Debug.TYPE_PUBLIC, debugTag,
                                messages[26], messages[19]);
                    }
                    throw new IOException(messages[0]);
                }
            } else {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugTag,
                            messages[26], messages[22]);
                }
                throw new IOException(messages[48]);
            }
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, messages[26]);
        }
    }

    /**
     * This method initializes the parameters for this object using
     * the specified array of bytes, which should be the DER encoding
     * of the parameters, and decoding shall be according to the named
     * standard.
     *
     * @param encodedParams The parameters to use with this object,
     *        given in DER encoded form.
     *
     * @param decodingMethod The method to use for decoding, or null
     *        to use the default method.
     *
     * @exception IOException If the specified parameters cannot be decoded.
     * @exception IllegalArgumentException If the decoding method is not
     *            recognized.
     */
    @Override
    protected void engineInit(byte[] encodedParams, String decodingMethod)
            throws IOException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, messages[58]);
        }
        if (decodingMethod == null || decodingMethod.equalsIgnoreCase(messages[8])) {
            engineInit(encodedParams);
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, debugTag, messages[55]);
            }
        } else {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugTag,
                        messages[55], messages[52]);
            }
            throw new IllegalArgumentException(messages[3]);
        }
    }

    /**
     * This method returns the parameters currently associated with this
     * object as an <code>OAEPParameterSpec</code>, cast to the requested
     * specification class.
     *
     * @param spec The specification class in which the parameters are
     *        to be returned.
     *
     * @return The specified parameter spec.
     *
     * @exception InvalidParameterSpecException If the specified parameter
     *            cannot be returned.
     */
    @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec
            (Class<T> spec) throws InvalidParameterSpecException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, messages[17]);
        }
        if (OAEPParameterSpec.class.isAssignableFrom(spec)) {
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, debugTag, messages[57]);
            }
            return spec.cast(new OAEPParameterSpec(digestAlgorithm, messages[43],
                    mgfSpec, new PSource.PSpecified(this.label)));
        } else {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugTag,
                        messages[57], messages[7]);
            }
            throw new InvalidParameterSpecException(messages[7]);
        }
    }

    /**
     * This method returns the DER encoding of the parameters
     * represented by this object.
     *
     * @return The DER-encoded parameters.
     */
    @Override
    protected byte[] engineGetEncoded() throws IOException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, messages[41]);
        }
        AlgorithmId digestAlgId;
        try {
            digestAlgId = AlgorithmId.get(digestAlgorithm);
        } catch (NoSuchAlgorithmException nsae) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugTag,
                        messages[20], messages[24]);
            }
            throw new IOException(messages[10] + digestAlgorithm
                    + messages[46]);
        }

        DerOutputStream digestAlgId3 = new DerOutputStream();

        // digestAlgId 0
        DerOutputStream digestAlgId0 = new DerOutputStream();
        digestAlgId.derEncode(digestAlgId0);

        digestAlgId3.write(
            DerValue.createTag((byte)0x80, true, (byte)0),
            digestAlgId0);

        //mgfAlgId. 1
        DerOutputStream mgfAlgId2 = new DerOutputStream();
        mgfAlgId2.putOID(mgf1Oid);

        AlgorithmId mgf1HashAlg;
        try {
            mgf1HashAlg = AlgorithmId.get(mgfSpec.getDigestAlgorithm());
        } catch (NoSuchAlgorithmException nsae) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugTag,
                        messages[30], messages[51]);
            }
            throw new IOException(messages[38]
                    + mgfSpec.getDigestAlgorithm() + messages[40]);
        }
        mgf1HashAlg.encode(mgfAlgId2);

        DerOutputStream mgfAlgId1 = new DerOutputStream();
        mgfAlgId1.write((byte)0x30, mgfAlgId2);

        digestAlgId3.write(
            DerValue.createTag((byte)0x80, true, (byte)1),
            mgfAlgId1);

        //pSourceAlgId. 2
        DerOutputStream pSourceAlgId2 = new DerOutputStream();
        pSourceAlgId2.putOID(pSourceOid);
        pSourceAlgId2.putOctetString(label);

        DerOutputStream pSourceAlgId1 = new DerOutputStream();
        pSourceAlgId1.write((byte)0x30, pSourceAlgId2);

        digestAlgId3.write(
            DerValue.createTag((byte)0x80, true, (byte)2),
            pSourceAlgId1);

        DerOutputStream final_out = new DerOutputStream();
        final_out.write((byte)0x30, digestAlgId3);
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, messages[33]);
        }
        return final_out.toByteArray();
    }

    /**
     * This method returns the DER encoding of the parameters
     * represented by this object, and is encoded according to the
     * named standard.
     *
     * @param encodingMethod The method to use for encoding, or null
     *        to use the default method.
     *
     * @exception IllegalArgumentException If encoding method not recognized.
     */
    @Override
    protected byte[] engineGetEncoded(String encodingMethod)
            throws IOException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, messages[4]);
        }
        if (encodingMethod == null || encodingMethod.equalsIgnoreCase(messages[34])) {
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, debugTag, messages[39]);
            }
            return engineGetEncoded();
        } else {
            throw new IllegalArgumentException(messages[3]);
        }
    }

    /**
     * This method returns a formatted string describing the parameters
     * represented by this object.
     *
     * @return A formatted string with the parameter values.
     */
    @Override
    protected String engineToString() {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, messages[37]);
        }
        StringBuffer sb = new StringBuffer();
        sb.append(messages[6] + digestAlgorithm + "\n");
        sb.append(messages[23] + mgfSpec.getDigestAlgorithm() + "\n");
        sb.append(messages[35] +
                  (label.length == 0 ? "" : Debug.toHexString(new BigInteger(label))) +
                  "\n");
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag,
                    messages[15], messages[50] + sb.toString() + "\n");
        }
        return sb.toString();
    }
}
