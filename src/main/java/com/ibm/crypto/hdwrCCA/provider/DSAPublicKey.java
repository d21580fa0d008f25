/*
 * Represents a DSA public key in X.509 form: y is DER-encoded as an INTEGER into the inherited key
 * bytes, p, q and g live in the inherited algorithm identifier, and a hardware key token is kept
 * alongside. Both constructors follow the same path. First they set y and the parameters, either
 * directly or through the inherited decode of an encoded key, with parseKeyBits reading y. Next
 * they validate the parameters through KeyPairUtils.initialize. Last they have
 * KeyPairUtils.buildKeyToken create the token from the finished key. getParams reads the
 * parameters back, and the tracing method names come from a string table filled by the static
 * initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Security;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

final class DSAPublicKey extends X509Key
    implements java.security.interfaces.DSAPublicKey, Serializable
{

	/**
	 * Fixed so that serialized forms stay compatible across builds of this class.
	 */
	static final long serialVersionUID = 3427401475246011291L;
	private static Debug debug;
    private static String className;
    private static final String[] strings;
    private BigInteger y;
    /**
     * Set once by KeyPairUtils.buildKeyToken at the end of either constructor; getToken returns
     * this array without copying it.
     */
    private byte[] token;
    /**
     * Counter shared by all instances. The byte-array constructor stores its current value in id
     * and then increments it, while the BigInteger constructor leaves id at 0.
     */
    static int number = 0;
    private int id;

    // Decode the encoded debug and message strings
    static
    {
        String[] decoded = new String[22];
        int count = decodeChunks("", 12, 58, decoded, 0);
        decodeChunks("", 8, 78, decoded, count);
        strings = decoded;
        debug = Debug.getInstance(strings[2]);
        className = strings[21];
    }

    // Each chunk is followed by a char holding the length of the next chunk
    private static int decodeChunks(String data, int firstLength, int key,
        String[] target, int count)
    {
        // Same chunk walk as in the private key spec: decode a chunk of the given length into
        // target[count], read one char as the next chunk's length, and stop at the end of data,
        // returning the index after the last stored string.
        int position = 0;
        int chunkLength = firstLength;
        while (true)
        {
            target[count++] = decode(data.substring(position, position + chunkLength), key);
            position += chunkLength;
            if (position >= data.length())
                return count;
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
            // The mask cycles every 7 chars; with key 58, index 0 and index 7 are both XORed with
            // 58 ^ 12 = 54.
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
                return 12;
            case 1:
                return 77;
            case 2:
                return 114;
            case 3:
                return 13;
            case 4:
                return 84;
            case 5:
                return 72;
            default:
                return 88;
        }
    }

    public DSAPublicKey(BigInteger y, BigInteger p, BigInteger q, BigInteger g)
        throws InvalidKeyException
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[4], y, p, q, g);
        }
        // y is stored without a check; a null y fails at toByteArray below with
        // NullPointerException rather than InvalidKeyException.
        this.y = y;
        // getParams returns this identifier unchanged when it implements DSAParams.
        algid = new AlgIdDSA(p, q, g);

        // The same instance is initialized first and then used to build the token, so initialize
        // always runs before buildKeyToken.
        KeyPairUtils keyPairUtils = new KeyPairUtils();
        //  pack the public key into the X509Key
        try
        {
            // The two's-complement bytes of y become a DER INTEGER that serves as the key bits.
            // encode runs only after both algid and key are set.
            key = new DerValue(DerValue.tag_Integer, y.toByteArray()).toByteArray();
            encode();
        }
        catch(IOException ex)
        {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, className, strings[4], ex);
            // The IOException's message is appended to a fixed prefix in the InvalidKeyException.
            throw new InvalidKeyException(strings[13] + ex.getMessage());
        }

        //  Check for any errors in the Algorithm parameters
        try
        {
            // The parameters are read back through getParams, so the check sees what the algorithm
            // identifier actually holds.
            DSAParams algParams = this.getParams();
            DSAParameterSpec paramSpec =
                new DSAParameterSpec(algParams.getP(),
                    algParams.getQ(),
                    algParams.getG());

            // Only the prime size and the spec are passed; a 1024-bit p gives 1024. An
            // InvalidParameterException from this call becomes InvalidKeyException.
            keyPairUtils.initialize(p.bitLength(), null, null, null, paramSpec);
        }
        catch (InvalidParameterException ex)
        {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, className, strings[4], ex);

            throw new InvalidKeyException(strings[6]);
        }

        //  Use utility class to generate the token for the public key
        token = keyPairUtils.buildKeyToken(this);
        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[4]);
    }

    public DSAPublicKey(byte[] originalEncoded) throws InvalidKeyException
    {

        if (debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[17], originalEncoded);
        }

        KeyPairUtils keyPairUtils = new KeyPairUtils();
        // Two keys built one after the other get consecutive ids, such as 0 and 1.
        id = number++;
        // The byte-array overload resolves to the inherited decode, which fills algid and the key
        // bits from the encoded form.
        decode(originalEncoded);

        //  Check for any errors in the Algorithm parameters
        try
        {
            // getParams is called twice here: once for p's bit length and once for the spec handed
            // to initialize.
            keyPairUtils.initialize(this.getParams().getP().bitLength(), null, null, null, (DSAParameterSpec) this.getParams());
        }
        catch (InvalidParameterException ex)
        {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, className, strings[4], ex);

            throw new InvalidKeyException(strings[16]);
        }

        //  Use utility to generate the token for the public key
        token = keyPairUtils.buildKeyToken(this);
        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[4]);
    }

    public BigInteger getY() 
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[12]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[14], y);
        }
        return y;
    }

    public byte[] getToken() 
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[11]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[5], token);
        }
        return this.token;
    }

    public DSAParams getParams()
    {
        try
        {
            if (debug != null)
                debug.entry(Debug.TYPE_PUBLIC, className, strings[19]);

            DSAParams returnParams;
            // When the algorithm identifier is itself DSAParams, it is returned as is; otherwise
            // its AlgorithmParameters are converted to a DSAParameterSpec.
            if (algid instanceof DSAParams)
            {
                returnParams = (DSAParams) algid;
                if (debug != null)
                    debug.exit(Debug.TYPE_PUBLIC, className, strings[7], algid);
                return returnParams;
            }
            else
            {
                AlgorithmParameters algParams;
                DSAParameterSpec    paramSpec;

                algParams = this.algid.getAlgParameters();
                // Absent parameters give null instead of an exception.
                if (algParams == null)
                {
                    if (debug != null)
                        debug.exit(Debug.TYPE_PUBLIC, className, strings[7], null);
                    return null;
                }
                paramSpec = algParams.getParameterSpec(DSAParameterSpec.class);
                if (debug != null)
                    debug.exit(Debug.TYPE_PUBLIC, className, strings[7], paramSpec);
                return paramSpec;
            }
        }
        catch (InvalidParameterSpecException ipse)
        {
            // A failed conversion is traced and turned into null, so callers see null both for
            // absent parameters and for unreadable ones.
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[7], ipse);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[7], null);
            }
            return null;
        }
    }

    /**
     * Parse the key bits.
     */
    protected void parseKeyBits() throws InvalidKeyException
    {
        try
        {
            if (debug != null)
                debug.entry(Debug.TYPE_PUBLIC, className, strings[0]);

            // Exactly one DER INTEGER, y, is read from the key bits; any bytes after it are
            // ignored.
            DerInputStream inputStream = new DerInputStream(this.key);
            y = inputStream.getInteger();
        }
        catch (IOException ioException)
        {
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[9], ioException);
            }
            // Parse failures surface as InvalidKeyException carrying the IOException's message.
            throw new InvalidKeyException(strings[1] + ioException.getMessage());
        }
        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[9]);
    }

    public String toString()
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[8]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[20]);
        }
        // If either of two provider names is installed, one prefix is used, otherwise another; in
        // both cases y follows in decimal with a trailing newline.
        if ((Security.getProvider(strings[15]) != null) || (Security.getProvider(strings[3]) != null))
        {
            return strings[18] + y.toString() + "\n";
        }
        else
        {
            return strings[10] + y.toString() + "\n";
        }
    }
}
