/*
 * Holds the four password-based MAC parameters (salt, one-way function, iteration count, MAC
 * algorithm) as an AlgorithmParametersSpi, filled either from a PBMParameterSpec or from a DER
 * SEQUENCE. Both init paths end in validateParams, so the fields are only accepted once all four
 * pass its checks. engineGetEncoded writes the fields in the same order that engineInit(byte[])
 * reads them, and engineGetParameterSpec hands them back as a spec. Messages and names come from a
 * static string table built by the class initializer, which also sets the shared debug tracer;
 * each trace call is skipped while debug is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class implements the parameter set of a password-based MAC:
 * a salt, a one-way function, an iteration count and a MAC algorithm.
 * The parameters are DER-encoded as a SEQUENCE of these four values.
 *
 * @see PBMParameterSpec
 */
public final class PBMParameters extends AlgorithmParametersSpi {

    /**
     * Raw salt bytes; validateParams rejects null or zero length.
     */
    private byte[] salt;
    private AlgorithmId owf;
    private int iterationCount;
    private AlgorithmId mac;

    /**
     * Tracer taken from the string table at class load; every trace call is guarded by a null
     * check, so tracing is simply off when it is null.
     */
    private static Debug debug;
    private static String debugName;


    /**
     * Construct a new PBMParameters object.
     */
    public PBMParameters() {
    }

    // Initializes the parameters from the given PBMParameterSpec
    @Override
    protected void engineInit(AlgorithmParameterSpec spec) throws
        InvalidParameterSpecException {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, debugName, PBMParameters.strings[46], spec);
        try{
            if (!(spec instanceof PBMParameterSpec)) {
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugName, PBMParameters.strings[33], PBMParameters.strings[28]);
                throw new InvalidParameterSpecException(PBMParameters.strings[28]);
            }
            // Cloned so that later changes to the array the spec returned do not reach this
            // object's salt.
            salt = ((PBMParameterSpec)spec).getSalt().clone();
            owf = ((PBMParameterSpec)spec).getOwf();
            iterationCount = ((PBMParameterSpec)spec).getIterationCount();
            mac = ((PBMParameterSpec)spec).getMac();
            // Runs after all four fields are assigned, so a failed check leaves the fields holding
            // the rejected values while the exception propagates.
            validateParams();
            if (debug != null)
                debug.exit(Debug.TYPE_PUBLIC, debugName, PBMParameters.strings[33]);
        } 
        catch (InvalidParameterSpecException ex){
            // passException returns its argument unchanged, so this rethrows the same exception
            // object.
            throw PBMParameters.passException(ex);
        }
    }

    // Checks the salt, one-way function, iteration count and MAC algorithm
    private void validateParams() throws
        InvalidParameterSpecException {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, debugName, PBMParameters.strings[43]);
        try{
            if (!((salt != null) && (salt.length != 0))) {
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugName, PBMParameters.strings[0], PBMParameters.strings[35]);
                throw new InvalidParameterSpecException(PBMParameters.strings[45]);
            } 
            if (!(owf != null)) {
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugName, PBMParameters.strings[0], PBMParameters.strings[1]);
                throw new InvalidParameterSpecException(PBMParameters.strings[19]);
            } 
            String name = owf.getName();
            // The one-way function passes if its name matches any of three table entries, compared
            // ignoring case; any other name is rejected with the name placed in the message.
            if (!(name.equalsIgnoreCase(PBMParameters.strings[6]) || name.equalsIgnoreCase(PBMParameters.strings[47]))) {
                if (!(name.equalsIgnoreCase(PBMParameters.strings[36]))) {
                    if (debug != null)
                        debug.text(Debug.TYPE_PUBLIC, debugName, PBMParameters.strings[0], PBMParameters.strings[16] + name + PBMParameters.strings[27]);
                    throw new InvalidParameterSpecException(PBMParameters.strings[17] + name + PBMParameters.strings[41]);
                } 
            } 
            // Zero and negative counts fail here, e.g. 0 is rejected while 1 passes.
            if (!(iterationCount >= 1)) {
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugName, PBMParameters.strings[0], PBMParameters.strings[20] + iterationCount + "");
                throw new InvalidParameterSpecException(PBMParameters.strings[29] + iterationCount + "");
            } 
            if (!(mac != null)) {
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugName, PBMParameters.strings[0], PBMParameters.strings[3]);
                throw new InvalidParameterSpecException(PBMParameters.strings[11]);
            } 
            name = mac.getName();
            // Only one MAC algorithm name, matched ignoring case, is accepted.
            if (!(name.equalsIgnoreCase(PBMParameters.strings[2]))) {
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugName, PBMParameters.strings[0], PBMParameters.strings[7] + name + PBMParameters.strings[41]);
                throw new InvalidParameterSpecException(PBMParameters.strings[30] + name + PBMParameters.strings[41]);
            } 
            if (debug != null)
                debug.exit(Debug.TYPE_PUBLIC, debugName, PBMParameters.strings[0]);
        } 
        catch (InvalidParameterSpecException ex){
            throw PBMParameters.passException(ex);
        }
    }

    // Imports the parameters from params input param
    @Override
    protected void engineInit(byte[] params) throws IOException {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, debugName, PBMParameters.strings[33], params);
        try{
            DerValue val = new DerValue(params);
            // Tag 48 is 0x30, the DER SEQUENCE tag; anything else is refused before any field is
            // read.
            if (val.getTag() != 48) {
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugName, PBMParameters.strings[33], PBMParameters.strings[4]);
                throw new IOException(PBMParameters.strings[44]);
            } 
            // Rewinds the SEQUENCE content so the reads below start at its first element.
            val.getData().reset();
            // Each of the four reads is preceded by an emptiness check, so a SEQUENCE with fewer
            // than four elements gives an IOException instead of a read past the end.
            if (val.getData().available() == 0){
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugName, PBMParameters.strings[33], PBMParameters.strings[24]);
                throw new IOException(PBMParameters.strings[34]);
            } 
            salt = val.getData().getOctetString();
            if (val.getData().available() == 0){
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugName, PBMParameters.strings[33], PBMParameters.strings[37]);
                throw new IOException(PBMParameters.strings[34]);
            } 
            owf = AlgorithmId.parse(val.getData().getDerValue());
            if (val.getData().available() == 0){
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugName, PBMParameters.strings[33], PBMParameters.strings[23]);
                throw new IOException(PBMParameters.strings[34]);
            } 
            // BigInteger.intValue keeps only the low 32 bits, so validateParams checks the
            // truncated value, e.g. 2^32 + 5 arrives as 5.
            iterationCount = val.getData().getInteger().intValue();
            if (val.getData().available() == 0){
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugName, PBMParameters.strings[33], PBMParameters.strings[32]);
                throw new IOException(PBMParameters.strings[34]);
            } 
            mac = AlgorithmId.parse(val.getData().getDerValue());
            // After the fourth element nothing may remain; a fifth element makes the whole
            // encoding invalid.
            if (val.getData().available() != 0){
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugName, PBMParameters.strings[33], PBMParameters.strings[39]);
                throw new IOException(PBMParameters.strings[48]);
            } 

            try {
                // Validation failures are rethrown as IOException because this overload may only
                // throw IOException.
                validateParams();
            } catch (InvalidParameterSpecException e) {
                if (debug != null)
                    debug.exception(Debug.TYPE_PUBLIC, debugName, PBMParameters.strings[33], e);
                throw new IOException(PBMParameters.strings[15] + e);
            }
        } 
        catch (NumberFormatException ex){
            // A NumberFormatException raised anywhere in the decoding above is also reported as an
            // IOException.
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, debugName, PBMParameters.strings[33], ex);
            throw new IOException(PBMParameters.strings[40]);
        } 
        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, debugName, PBMParameters.strings[33]);
    }

    /**
     * Imports the specified parameters and decodes them
     * according to the primary decoding format specified for
     * the parameters.
     */
    @Override
    protected void engineInit(byte[] encoded, String format)
        throws IOException {
        // The format argument is ignored; DER is the only encoding read.
        engineInit(encoded);
    }

    /**
     * Returns a (transparent) parameter specification for this
     * algorithm. The paramSpec argument specifies the class of
     * the parameter specification to be returned.
     */
    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
        throws InvalidParameterSpecException {

        AlgorithmParameterSpec parameterSpec;
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, debugName, PBMParameters.strings[21], paramSpec);
        try{
            // The class named in the table is loaded by name; the request succeeds when the
            // asked-for class is that class or a subtype of it, otherwise
            // InvalidParameterSpecException is thrown.
            if (Class.forName(PBMParameters.strings[8]).isAssignableFrom(paramSpec)){
                // Built from the current fields, so it reflects whichever engineInit last
                // succeeded.
                parameterSpec = new PBMParameterSpec(salt, owf, iterationCount, mac);
                if (debug != null)
                    debug.exit(Debug.TYPE_PUBLIC, debugName, PBMParameters.strings[9], parameterSpec);
                return parameterSpec;
            } 
            else{
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugName, PBMParameters.strings[9], PBMParameters.strings[13]);
                throw new InvalidParameterSpecException(PBMParameters.strings[28]);
            } 
        } 
        catch (ClassNotFoundException ex){
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, debugName, PBMParameters.strings[9], ex);
            // A failure to load the named class is reported as an InvalidParameterSpecException
            // carrying the loader's message.
            throw new InvalidParameterSpecException(PBMParameters.strings[18] + ex.getMessage());
        } 
    }

    /**
     * Returns the parameter values in DER encoding format.
     */
    @Override
    protected byte[] engineGetEncoded()
        throws IOException {

        // out2 collects the four elements; out then wraps them as one SEQUENCE.
        DerOutputStream out = new DerOutputStream();
        DerOutputStream out2 = new DerOutputStream();

        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC,debugName,PBMParameters.strings[38]);
        // The fields are dereferenced without checks, so an engineInit must have succeeded first;
        // the order salt, owf, count, mac matches what engineInit(byte[]) expects.
        out2.putOctetString(salt);
        owf.encode(out2);
        out2.putInteger(BigInteger.valueOf(iterationCount));
        mac.encode(out2);          
        // Tag 0x30 is the SEQUENCE tag that engineInit(byte[]) checks for, so this output can be
        // fed back into it.
        out.write((byte) 0x30, out2);

        byte[] result = out.toByteArray();

        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, debugName, PBMParameters.strings[31], result);
        return result;
    }

    /**
     * Returns the parameter values in DER encoding format.
     */
    @Override
    protected byte[] engineGetEncoded(String format) 
        throws IOException {
        // The format argument is ignored; the DER encoding is always returned.
        return engineGetEncoded();
    }

    /**
     * Returns a formatted string describing the parameters.
     */
    @Override
    protected String engineToString() {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, debugName, PBMParameters.strings[12]);
	String saltText = PBMParameters.strings[5] + (new Base64Encoder()).encodeBuffer(salt) + "";
	String owfText = PBMParameters.strings[26] + owf.toString() + "";
	// The iteration count line is the only part that adds its own newline.
	String countText = PBMParameters.strings[10] + iterationCount + "\n";
	String macText = PBMParameters.strings[25] + mac.toString() + "";
        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, debugName, PBMParameters.strings[42], saltText + owfText + countText + macText);
	return saltText + owfText + countText + macText;
    }

    /**
     * Filled once by the static initializer below; every index used in the class falls between 0
     * and 48.
     */
    private static final String[] strings = new String[49];

    /**
     * Generic so the rethrown exception keeps its compile-time type and still satisfies the
     * caller's throws clause.
     */
    private static <T extends Exception> T passException(T ex) {
        return ex;
    }

    // Decodes the string table from two encoded pools
    static 
        {
            String pool = "";
            int poolLength = "".length();
            // Length of the first fragment; each later length is read from the pool character that
            // follows the fragment before it.
            int partLength = 11;
            int count = 0;
            int index = -1;
            // Each character is XORed with code ^ mask; for this pool the first key is 102 ^ 1 =
            // 103 and the second is 102 ^ 30 = 120.
            int code = 102;
            boolean lastPool = false;
            while (true) {
                index++;
                String fragment = pool.substring(index, index + partLength);
                char[] chars = fragment.toCharArray();
                int counter = 0;
                do {
                    int mask;
                    // The mask cycles with period 7 over the fragment, so character 7 reuses mask
                    // 1 again.
                    switch (counter % 7) {
                    case 0:
                        mask = 1;
                        break;
                    case 1:
                        mask = 30;
                        break;
                    case 2:
                        mask = 7;
                        break;
                    case 3:
                        mask = 80;
                        break;
                    case 4:
                        mask = 74;
                        break;
                    case 5:
                        mask = 87;
                        break;
                    default:
                        mask = 55;
                        break;
                    }
                    chars[counter] = (char) (chars[counter] ^ (code ^ mask));
                    counter++;
                } while (counter < chars.length);

                // Each decoded fragment takes the next table slot; more than 49 fragments across
                // both pools would overflow the array.
                strings[count++] = new String(chars).intern();

                // index now points at the length character after the fragment; the next loop
                // pass's index++ steps past it to the fragment's first character.
                if ((index += partLength) < poolLength) {
                    partLength = pool.charAt(index);
                    continue;
                }
                // Once the second pool is exhausted the loop ends, so each pool is read exactly
                // once.
                if (lastPool)
                    break;

                // switch to the second pool
                pool = "";
                poolLength = "".length();
                partLength = 4;
                // Reset to -1 because the loop increments index before reading, so the first
                // fragment of this pool starts at position 0.
                index = -1;
                // With code 46 the first key in this pool is 46 ^ 1 = 47.
                code = 46;
                lastPool = true;
            } 
            // Set only after the table is complete, because both the tracer name and debugName
            // come from table entries.
            debug = 
                Debug.getInstance(strings[22]);
            debugName = 
                strings[14];
        }

}
