package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

public final class PSSParameters extends AlgorithmParametersSpi
{
    private static String debugClassName;
    private static Debug debug;
    private static final String[] strings;
    protected AlgorithmId digestAlgorithm;
    // Context-specific tags [0]..[3] of the encoded PSS parameter fields
    byte digestTag = DerValue.createTag((byte)(-128), true, (byte)0);
    protected AlgorithmId mgfAlgorithm;
    byte mgfTag = DerValue.createTag((byte)(-128), true, (byte)1);
    protected AlgorithmParameterSpec mgfParameters;
    protected int saltLength;
    byte saltLengthTag = DerValue.createTag((byte)(-128), true, (byte)2);
    protected int trailerField;
    byte trailerFieldTag = DerValue.createTag((byte)(-128), true, (byte)3);
    private PSSParameterSpec paramSpec;
    
    protected DerValue encodeSaltLength(final int saltLength) throws IOException {
        if (PSSParameters.debug != null) {
            PSSParameters.debug.entry(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[74], saltLength);
        }
        try {
            final DerOutputStream derOutputStream = new DerOutputStream();
            final byte tag = DerValue.createTag((byte)(-128), true, (byte)2);
            derOutputStream.putInteger(this.saltLength);
            final DerValue derValue = new DerValue(tag, derOutputStream.toByteArray());
            derOutputStream.close();
            if (PSSParameters.debug != null) {
                PSSParameters.debug.exit(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[10], derValue);
            }
            return derValue;
        }
        catch (IOException ex) {
            throw new IOException(PSSParameters.strings[17] + ex);
        }
    }
    
    protected DerValue encodeTrailerField(final int trailerField) throws IOException {
        if (PSSParameters.debug != null) {
            PSSParameters.debug.entry(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[52], trailerField);
        }
        try {
            final DerOutputStream derOutputStream = new DerOutputStream();
            final byte tag = DerValue.createTag((byte)(-128), true, (byte)3);
            derOutputStream.putInteger(trailerField);
            final DerValue derValue = new DerValue(tag, derOutputStream.toByteArray());
            derOutputStream.close();
            if (PSSParameters.debug != null) {
                PSSParameters.debug.exit(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[11], derValue);
            }
            return derValue;
        }
        catch (IOException ex) {
            throw new IOException(PSSParameters.strings[35] + ex);
        }
    }
    
    protected DerValue encodeDigestAlgorithm(final AlgorithmId algorithmId) throws IOException {
        if (PSSParameters.debug != null) {
            PSSParameters.debug.entry(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[50], algorithmId);
        }
        try {
            final DerOutputStream derOutputStream = new DerOutputStream();
            derOutputStream.putOID(algorithmId.getOID());
            derOutputStream.putNull();
            final DerValue derValue = new DerValue((byte)48, derOutputStream.toByteArray());
            derOutputStream.close();
            final DerOutputStream derOutputStream2 = new DerOutputStream();
            derOutputStream2.putDerValue(derValue);
            final byte tag = DerValue.createTag((byte)(-128), true, (byte)0);
            final DerValue derValue2 = new DerValue(tag, derOutputStream2.toByteArray());
            derOutputStream2.close();
            if (PSSParameters.debug != null) {
                PSSParameters.debug.exit(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[3], derValue2);
            }
            return derValue2;
        }
        catch (IOException ex) {
            throw new IOException(PSSParameters.strings[35] + ex);
        }
    }
    
    private AlgorithmId decodeDigestAlgorithm(final DerValue derValue) throws IOException {
        if (PSSParameters.debug != null) {
            PSSParameters.debug.entry(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[31], derValue);
        }
        try {
            if (derValue.getTag() != this.digestTag) {
                throw new IOException(PSSParameters.strings[23]);
            }
            final AlgorithmId value = new AlgorithmId(derValue.getData().getDerValue().getData().getOID());
            if (PSSParameters.debug != null) {
                PSSParameters.debug.exit(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[5], value);
            }
            return value;
        }
        catch (IOException ex) {
            throw new IOException(PSSParameters.strings[43] + ex);
        }
    }
    
    private int decodeSaltLength(final DerValue derValue) throws IOException {
        if (PSSParameters.debug != null) {
            PSSParameters.debug.entry(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[29], derValue);
        }
        try {
            if (derValue.getTag() != this.saltLengthTag) {
                throw new IOException(PSSParameters.strings[65]);
            }
            final int value = derValue.getData().getInteger().intValue();
            if (PSSParameters.debug != null) {
                PSSParameters.debug.exit(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[15], value);
            }
            return value;
        }
        catch (IOException ex) {
            throw new IOException(PSSParameters.strings[7] + ex);
        }
    }
    
    private int decodeTrailerField(final DerValue derValue) throws IOException {
        if (PSSParameters.debug != null) {
            PSSParameters.debug.entry(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[64], derValue);
        }
        try {
            if (derValue.getTag() != this.trailerFieldTag) {
                throw new IOException(PSSParameters.strings[28]);
            }
            final int value = derValue.getData().getInteger().intValue();
            if (PSSParameters.debug != null) {
                PSSParameters.debug.exit(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[69], value);
            }
            return value;
        }
        catch (IOException ex) {
            throw new IOException(PSSParameters.strings[49] + ex);
        }
    }
    
    protected DerValue encodeMgfAlgorithm(final AlgorithmId algorithmId, final AlgorithmParameterSpec algorithmParameterSpec) throws IOException {
        if (PSSParameters.debug != null) {
            PSSParameters.debug.entry(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[55], algorithmId, algorithmParameterSpec);
        }
        try {
            final DerOutputStream derOutputStream = new DerOutputStream();
            derOutputStream.putOID(algorithmId.getOID());
            if (this.mgfParameters != null) {
                derOutputStream.putDerValue(this.encodeMgf1Parameters(this.mgfParameters));
            }
            derOutputStream.close();
            final DerValue derValue = new DerValue((byte)48, derOutputStream.toByteArray());
            final DerOutputStream derOutputStream2 = new DerOutputStream();
            derOutputStream2.putDerValue(derValue);
            final byte tag = DerValue.createTag((byte)(-128), true, (byte)1);
            final DerValue derValue2 = new DerValue(tag, derOutputStream2.toByteArray());
            derOutputStream2.close();
            if (PSSParameters.debug != null) {
                PSSParameters.debug.exit(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[41], derValue2);
            }
            return derValue2;
        }
        catch (IOException ex) {
            throw new IOException(PSSParameters.strings[26] + ex);
        }
    }
    
    protected DerValue encodeMgf1Parameters(final AlgorithmParameterSpec algorithmParameterSpec) throws IOException {
        if (PSSParameters.debug != null) {
            PSSParameters.debug.entry(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[57], algorithmParameterSpec);
        }
        try {
            final DerOutputStream derOutputStream = new DerOutputStream();
            derOutputStream.putOID(AlgorithmId.get(((MGF1ParameterSpec)algorithmParameterSpec).getDigestAlgorithm()).getOID());
            derOutputStream.putNull();
            final DerValue derValue = new DerValue((byte)48, derOutputStream.toByteArray());
            derOutputStream.close();
            if (PSSParameters.debug != null) {
                PSSParameters.debug.exit(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[61], derValue);
            }
            return derValue;
        }
        catch (NoSuchAlgorithmException ex) {
            throw new IOException(PSSParameters.strings[46] + ex);
        }
        catch (IOException ex) {
            throw new IOException(PSSParameters.strings[44] + ex);
        }
    }
    
    private PSSParameterSpec decodeParameterSpec(final byte[] encoded) throws IOException {
        if (PSSParameters.debug != null) {
            PSSParameters.debug.entry(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[58], encoded);
        }
        try {
            final DerValue[] sequence = new DerInputStream(encoded).getSequence(0);
            if (sequence == null) {
                return null;
            }
            try {
                this.digestAlgorithm = AlgorithmId.get(PSSParameterSpec.DEFAULT.getDigestAlgorithm());
            }
            catch (NoSuchAlgorithmException ex) {
                throw new IOException(PSSParameters.strings[67]);
            }
            try {
                this.mgfAlgorithm = AlgorithmId.get(PSSParameterSpec.DEFAULT.getMGFAlgorithm());
            }
            catch (NoSuchAlgorithmException ex) {
                throw new IOException(PSSParameters.strings[45]);
            }
            this.mgfParameters = PSSParameterSpec.DEFAULT.getMGFParameters();
            this.saltLength = PSSParameterSpec.DEFAULT.getSaltLength();
            this.trailerField = PSSParameterSpec.DEFAULT.getTrailerField();
            for (int i = 0; i < sequence.length; ++i) {
                final byte tag = sequence[i].getTag();
                if (tag == this.digestTag) {
                    this.digestAlgorithm = this.decodeDigestAlgorithm(sequence[i]);
                }
                else if (tag == this.mgfTag) {
                    this.mgfAlgorithm = this.decodeMgfAlgorithm(sequence[i]);
                }
                else if (tag == this.saltLengthTag) {
                    this.saltLength = this.decodeSaltLength(sequence[i]);
                }
                else {
                    if (tag != this.trailerFieldTag) {
                        throw new IOException(PSSParameters.strings[42] + tag);
                    }
                    this.trailerField = this.decodeTrailerField(sequence[i]);
                }
            }
            final PSSParameterSpec pssParameterSpec = new PSSParameterSpec(this.digestAlgorithm.getName(), this.mgfAlgorithm.getName(), this.mgfParameters, this.saltLength, this.trailerField);
            if (PSSParameters.debug != null) {
                PSSParameters.debug.exit(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[70], pssParameterSpec);
            }
            return pssParameterSpec;
        }
        catch (IOException ex) {
            throw new IOException(PSSParameters.strings[14] + ex);
        }
    }
    
    private AlgorithmId decodeMgfAlgorithm(final DerValue derValue) throws IOException {
        if (PSSParameters.debug != null) {
            PSSParameters.debug.entry(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[9], derValue);
        }
        try {
            final DerValue derValue2 = derValue.getData().getDerValue();
            if (derValue2.getTag() != 48) {
                throw new IOException(PSSParameters.strings[72]);
            }
            final DerInputStream data = derValue2.getData();
            final AlgorithmId value = new AlgorithmId(data.getOID());
            if (data.available() > 0) {
                this.mgfParameters = this.decodeMgfParameters(data.getDerValue());
                if (PSSParameters.debug != null) {
                    PSSParameters.debug.exit(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[32], value);
                }
                return value;
            }
            throw new IOException(PSSParameters.strings[4]);
        }
        catch (IOException ex) {
            throw new IOException(PSSParameters.strings[25] + ex);
        }
    }
    
    private AlgorithmParameterSpec decodeMgfParameters(final DerValue derValue) throws IOException {
        if (PSSParameters.debug != null) {
            PSSParameters.debug.entry(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[6], derValue);
        }
        AlgorithmParameterSpec algorithmParameterSpec;
        try {
            if (derValue.getTag() != 48) {
                throw new IOException(PSSParameters.strings[27]);
            }
            algorithmParameterSpec = new MGF1ParameterSpec(new AlgorithmId(derValue.getData().getOID()).getName());
        }
        catch (IOException ex) {
            throw new IOException(PSSParameters.strings[22] + ex);
        }
        if (PSSParameters.debug != null) {
            PSSParameters.debug.exit(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[37], algorithmParameterSpec);
        }
        return algorithmParameterSpec;
    }
    
    protected static AlgorithmParameters toAlgorithmParameters(final PSSParameterSpec pssParameterSpec) throws InvalidKeyException, InvalidParameterSpecException {
        if (PSSParameters.debug != null) {
            PSSParameters.debug.entry(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[63], pssParameterSpec);
        }
        AlgorithmParameters instance;
        try {
            instance = AlgorithmParameters.getInstance(PSSParameters.strings[39], PSSParameters.strings[73]);
            instance.init(pssParameterSpec);
        }
        catch (GeneralSecurityException ex) {
            throw new InvalidParameterSpecException(PSSParameters.strings[16] + ex);
        }
        if (PSSParameters.debug != null) {
            PSSParameters.debug.exit(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[71], instance);
        }
        return instance;
    }
    
    // Decodes the class's string table: two encoded parts, each made of
    // length-prefixed chunks XOR-ed with a per-part key and a 7-entry mask.
    static {
        final String[] decoded = new String[75];
        int count = 0;
        String encoded = "";
        int length = "".length();
        char chunkLength = '\u000e';
        int position = -1;
        int key = 71;
        boolean secondPart = false;
        while (true) {
            position++;
            final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 110;
                        break;
                    case 1:
                        mask = 90;
                        break;
                    case 2:
                        mask = 65;
                        break;
                    case 3:
                        mask = 126;
                        break;
                    case 4:
                        mask = 72;
                        break;
                    case 5:
                        mask = 84;
                        break;
                    default:
                        mask = 17;
                        break;
                }
                chars[index] ^= (char)(key ^ mask);
            } while (++index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < length) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            length = "".length();
            chunkLength = '\t';
            position = -1;
            key = 27;
            secondPart = true;
        }
        strings = decoded;
        PSSParameters.debug = Debug.getInstance(PSSParameters.strings[68]);
        PSSParameters.debugClassName = PSSParameters.strings[19];
    }
    
    public PSSParameters() {
    }
    
    @Override
    protected void engineInit(final AlgorithmParameterSpec algorithmParameterSpec) throws InvalidParameterSpecException {
        if (PSSParameters.debug != null) {
            PSSParameters.debug.entry(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[53], algorithmParameterSpec);
        }
        if (!(algorithmParameterSpec instanceof PSSParameterSpec)) {
            throw new InvalidParameterSpecException(PSSParameters.strings[13]);
        }
        final PSSParameterSpec paramSpec = (PSSParameterSpec)algorithmParameterSpec;
        final String mgfAlgorithm = paramSpec.getMGFAlgorithm();
        if (!paramSpec.getMGFAlgorithm().equalsIgnoreCase(PSSParameters.strings[54])) {
            throw new InvalidParameterSpecException(PSSParameters.strings[62] + mgfAlgorithm + PSSParameters.strings[48]);
        }
        final AlgorithmParameterSpec mgfParameters = paramSpec.getMGFParameters();
        if (!(mgfParameters instanceof MGF1ParameterSpec)) {
            throw new InvalidParameterSpecException(PSSParameters.strings[38]);
        }
        try {
            this.digestAlgorithm = AlgorithmId.get(paramSpec.getDigestAlgorithm());
            this.mgfAlgorithm = AlgorithmId.get(paramSpec.getMGFAlgorithm());
        }
        catch (NoSuchAlgorithmException ex) {
            throw new InvalidParameterSpecException(ex.toString());
        }
        this.mgfParameters = ((PSSParameterSpec)algorithmParameterSpec).getMGFParameters();
        this.saltLength = ((PSSParameterSpec)algorithmParameterSpec).getSaltLength();
        this.trailerField = ((PSSParameterSpec)algorithmParameterSpec).getTrailerField();
        this.paramSpec = paramSpec;
        if (PSSParameters.debug != null) {
            PSSParameters.debug.exit(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[53]);
        }
    }
    
    @Override
    protected void engineInit(final byte[] encoded) throws IOException {
        if (PSSParameters.debug != null) {
            PSSParameters.debug.entry(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[30], encoded);
        }
        this.paramSpec = this.decodeParameterSpec(encoded);
        if (PSSParameters.debug != null) {
            PSSParameters.debug.exit(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[53]);
        }
    }
    
    @Override
    protected void engineInit(final byte[] encoded, final String format) throws IOException {
        if (PSSParameters.debug != null) {
            PSSParameters.debug.entry(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[53], encoded, format);
        }
        if (format != null && !format.equalsIgnoreCase(PSSParameters.strings[12])) {
            throw new IllegalArgumentException(PSSParameters.strings[24]);
        }
        this.engineInit(encoded);
        if (PSSParameters.debug != null) {
            PSSParameters.debug.exit(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[53]);
        }
    }
    
    @Override
    protected byte[] engineGetEncoded() throws IOException {
        if (PSSParameters.debug != null) {
            PSSParameters.debug.entry(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[36]);
        }
        final DerOutputStream derOutputStream = new DerOutputStream();
        final String name = this.digestAlgorithm.getName();
        String defaultDigestAlgorithm = null;
        try {
            defaultDigestAlgorithm = AlgorithmId.get(PSSParameterSpec.DEFAULT.getDigestAlgorithm()).getName();
        }
        catch (NoSuchAlgorithmException ex) {
            defaultDigestAlgorithm = null;
        }
        if (!name.equalsIgnoreCase(defaultDigestAlgorithm)) {
            derOutputStream.putDerValue(this.encodeDigestAlgorithm(this.digestAlgorithm));
        }
        if (!this.mgfAlgorithm.getName().equalsIgnoreCase(PSSParameterSpec.DEFAULT.getMGFAlgorithm())) {
            derOutputStream.putDerValue(this.encodeMgfAlgorithm(this.mgfAlgorithm, this.mgfParameters));
        }
        else if (this.mgfParameters != null) {
            final MGF1ParameterSpec mgf1ParameterSpec = (MGF1ParameterSpec)this.mgfParameters;
            final MGF1ParameterSpec defaultMgf1ParameterSpec = (MGF1ParameterSpec)PSSParameterSpec.DEFAULT.getMGFParameters();
            try {
                final String mgfDigestName = AlgorithmId.get(mgf1ParameterSpec.getDigestAlgorithm()).getName();
                final String defaultMgfDigestName = AlgorithmId.get(defaultMgf1ParameterSpec.getDigestAlgorithm()).getName();
                if (mgfDigestName != null && !mgfDigestName.equalsIgnoreCase(defaultMgfDigestName)) {
                    derOutputStream.putDerValue(this.encodeMgfAlgorithm(this.mgfAlgorithm, this.mgfParameters));
                }
            }
            catch (NoSuchAlgorithmException ex) {
                derOutputStream.close();
                throw new IOException(PSSParameters.strings[40]);
            }
        }
        if (this.saltLength != PSSParameterSpec.DEFAULT.getSaltLength()) {
            derOutputStream.putDerValue(this.encodeSaltLength(this.saltLength));
        }
        if (this.trailerField != PSSParameterSpec.DEFAULT.getTrailerField()) {
            derOutputStream.putDerValue(this.encodeTrailerField(this.trailerField));
        }
        final byte[] byteArray = new DerValue((byte)48, derOutputStream.toByteArray()).toByteArray();
        derOutputStream.close();
        if (PSSParameters.debug != null) {
            PSSParameters.debug.exit(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[34], byteArray);
        }
        return byteArray;
    }
    
    @Override
    protected byte[] engineGetEncoded(final String format) throws IOException {
        if (PSSParameters.debug != null) {
            PSSParameters.debug.entry(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[34], format);
        }
        if (format != null && !format.equalsIgnoreCase(PSSParameters.strings[18])) {
            throw new IllegalArgumentException(PSSParameters.strings[66]);
        }
        final byte[] encoded = this.engineGetEncoded();
        if (PSSParameters.debug != null) {
            PSSParameters.debug.exit(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[34], encoded);
        }
        return encoded;
    }
    
    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(final Class clazz) throws InvalidParameterSpecException {
        if (PSSParameters.debug != null) {
            PSSParameters.debug.entry(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[20], clazz);
        }
        try {
            if (!Class.forName(PSSParameters.strings[8]).isAssignableFrom(clazz)) {
                throw new InvalidParameterSpecException(PSSParameters.strings[1]);
            }
        }
        catch (ClassNotFoundException ex) {
            throw new InvalidParameterSpecException(PSSParameters.strings[59] + ex.getMessage());
        }
        final PSSParameterSpec pssParameterSpec = new PSSParameterSpec(this.digestAlgorithm.getName(), this.mgfAlgorithm.getName(), this.mgfParameters, this.saltLength, this.trailerField);
        if (PSSParameters.debug != null) {
            PSSParameters.debug.exit(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[21], pssParameterSpec);
        }
        return pssParameterSpec;
    }
    
    @Override
    protected String engineToString() {
        if (PSSParameters.debug != null) {
            PSSParameters.debug.entry(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[60]);
        }
        String mgfDigestAlgorithm;
        if (this.mgfParameters == null) {
            mgfDigestAlgorithm = this.digestAlgorithm.getName();
        }
        else {
            mgfDigestAlgorithm = ((MGF1ParameterSpec)this.mgfParameters).getDigestAlgorithm();
        }
        final String text = PSSParameters.strings[47] + this.digestAlgorithm + PSSParameters.strings[33] + this.mgfAlgorithm + PSSParameters.strings[56] + mgfDigestAlgorithm + PSSParameters.strings[0] + Integer.toString(this.saltLength) + PSSParameters.strings[2] + Integer.toString(this.trailerField) + "\n";
        if (PSSParameters.debug != null) {
            PSSParameters.debug.exit(Debug.TYPE_FINE, PSSParameters.debugClassName, PSSParameters.strings[51], text);
        }
        return text;
    }
}
