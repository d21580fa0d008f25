package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.rsa.RSAUtil;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;

import javax.security.auth.DestroyFailedException;

/**
 * This class implements the RSA private key. This key class
 * references a hardware key.
 * <p>
 */
public final class RSAPrivateHWKey extends PrivateKeyInfo
                                       implements RSAPrivateCrtKey, Serializable {

    static final long serialVersionUID = 4391380867216055006L;

	private boolean hasBeenDestroyed = false;
    private byte[] keyLabel;
    private byte[] externalKeyToken = null;
    private RSAKeyHWAttributes keyAttribs = null;
    private RSAUtil.KeyType rsaPssKeyType = null;

    /**
     * Construct an RSA hardware key from a key label and its
     * attributes, using the RSA algorithm id.
     */
    @Deprecated
    public RSAPrivateHWKey(byte[] keyToken, RSAKeyHWAttributes attrs)
    						throws InvalidKeyException {
        this(new AlgIdRSA(), keyToken, attrs);
    }

    /**
     * Construct an RSA hardware key from a key label and its
     * attributes.  The PSS key type is used when the algorithm id
     * is RSASSA-PSS, otherwise the RSA key type is used.
     */
    RSAPrivateHWKey(AlgorithmId algid, byte[] keyToken, RSAKeyHWAttributes attrs)
    						throws InvalidKeyException {
        this.keyLabel = keyToken.clone();
        keyAttribs = new RSAKeyHWAttributes(attrs.getKeyType(), attrs.getKeyUsage());

        if (algid != null && algid.getOID().equals(AlgorithmId.RSAPSS_oid))
        	rsaPssKeyType = RSAUtil.KeyType.PSS;
        else 
        	rsaPssKeyType = RSAUtil.KeyType.RSA;
        
        this.algid = new AlgIdRSA();
        // encode private key
        try {
            DerOutputStream out = new DerOutputStream();
            DerValue[] val = new DerValue[1];

            // tag the encoded key as an octet string for later use
            val[0] = new DerValue(DerValue.tag_OctetString, keyLabel);
            out.putSequence(val);
            // Write private key
            key = out.toByteArray();
            encode();
        }
        catch (IOException e) {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, className, 
                    messages[30], e);
            throw new InvalidKeyException(
            		messages[9] + e.getMessage());
        }
        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, messages[72]);
    }
    
    /**
     * Construct an RSA hardware key from a key label, an optional
     * external key token and the key attributes, using the RSA
     * algorithm id.
     */
    RSAPrivateHWKey(byte[] keyToken, byte[] externalKeyToken, RSAKeyHWAttributes attrs)
    						throws InvalidKeyException {
        this(new AlgIdRSA(), keyToken, externalKeyToken, attrs);
    }

    /**
     * Construct an RSA hardware key from a key label, an optional
     * external key token and the key attributes.  The PSS key type
     * is used when the algorithm id is RSASSA-PSS, otherwise the
     * RSA key type is used.
     */
    RSAPrivateHWKey(AlgorithmId algid, byte[] keyToken, byte[] externalKeyToken, RSAKeyHWAttributes attrs)
    						throws InvalidKeyException {
        this.keyLabel = keyToken.clone();
        
        // Set up externalKeyToken if supplied
        if (externalKeyToken != null)
        	this.externalKeyToken = externalKeyToken.clone();

        keyAttribs = new RSAKeyHWAttributes(attrs.getKeyType(), attrs.getKeyUsage());
        if (algid != null && algid.getOID().equals(AlgorithmId.RSAPSS_oid))
        	rsaPssKeyType = RSAUtil.KeyType.PSS;
        else 
        	rsaPssKeyType = RSAUtil.KeyType.RSA;
        
        this.algid = new AlgIdRSA();
        try {
	        // encode private key
            DerOutputStream out = new DerOutputStream();
            DerValue[] val = new DerValue[1];
            // tag the encoded key as an octet string for later use
            val[0] = new DerValue(DerValue.tag_OctetString, keyLabel);
            out.putSequence(val);
            // Write private key
            key = out.toByteArray();
            encode();
        }
        catch (IOException e) {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, className, 
                    messages[72], e);
            throw new InvalidKeyException(
            		messages[69] + e.getMessage());
        }
        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, messages[72]);
    }

    /**
     * Construct an RSA hardware key by decoding an encoded private
     * key and regenerating it through the key factory.  The PSS key
     * type is used when the encoded algorithm id is RSASSA-PSS,
     * otherwise the RSA key type is used.
     */
    protected RSAPrivateHWKey (byte[] encoded) 
    						throws InvalidKeyException {
    	DerValue[] value = null;

    	if (debug != null)
    		debug.entry(Debug.TYPE_PUBLIC, className, 
    				messages[72], encoded);

    	try {
    		value = (new DerInputStream(encoded)).getSequence
    					(encoded.length);
    		algid = AlgorithmId.parse(value[1]);

    		if (algid != null && algid.getOID().equals(AlgorithmId.RSAPSS_oid))
    			rsaPssKeyType = RSAUtil.KeyType.PSS;
    		else 
    			rsaPssKeyType = RSAUtil.KeyType.RSA;

    		// set Algorithm ID
    		this.algid = new AlgIdRSA();
    		byte[] keyData = value[2].getOctetString();
    		DerValue[] keyValues = (new DerInputStream(keyData)).getSequence(keyData.length);
  	    	RSAPrivateHWKey generated = null;

    		if (keyValues.length == 9) {
    			RSAPrivateKeySpec keySpec = new RSAPrivateCrtKeySpec(
    												keyValues[1].getInteger(),
    												keyValues[2].getInteger(),
    												keyValues[3].getInteger(),
    												keyValues[4].getInteger(),
    												keyValues[5].getInteger(),
    												keyValues[6].getInteger(),
    												keyValues[7].getInteger(),
    												keyValues[8].getInteger());
    			RSAKeyFactory kf = new RSAKeyFactory(rsaPssKeyType);
    			generated = (RSAPrivateHWKey)kf.engineGeneratePrivate(keySpec);
    		}
    		else if (keyValues.length == 2) {
    			RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(
    												keyValues[0].getInteger(),
    												keyValues[1].getInteger());
    			RSAKeyFactory kf = new RSAKeyFactory(rsaPssKeyType);
    			generated = (RSAPrivateHWKey)kf.engineGeneratePrivate(keySpec);
    		}
    		else {
    			if (debug != null)
    				debug.text(Debug.TYPE_PUBLIC, className, 
    						messages[72], messages[75] + keyValues.length);
    			throw new InvalidKeyException(messages[47]);
    		}
    		this.keyLabel = generated.getToken();
    		this.externalKeyToken = generated.getExternalKeyToken();
    		this.keyAttribs = new RSAKeyHWAttributes(generated.getType(), generated.getUsage());
            this.key = generated.key;
    	} catch (IOException e) {
    		if (debug != null)
    			debug.exception(Debug.TYPE_PUBLIC, className, 
    					messages[72], e);
    		throw new InvalidKeyException(messages[44]);
    	} catch (Exception e) {
    		if (debug != null)
    			debug.exception(Debug.TYPE_PUBLIC, className, 
    					messages[72], e);
    		throw new InvalidKeyException(messages[42], e);
    	}
    	if (debug != null)
    		debug.exit(Debug.TYPE_PUBLIC, className, messages[72]);
    }

    /**
     * Returns the name of the encoding format, chosen by the key type.
     */
    @Override
    public String getFormat() {
    	// Initialize return value
    	String retVal = null;

    	if (debug != null)
    		debug.entry(Debug.TYPE_PUBLIC, className, messages[66]);

    	if (true == isDestroyed()) {
    		IllegalStateException ise 
    		= new IllegalStateException(messages[71]);
    		if (debug != null)
    			debug.exception(Debug.TYPE_PUBLIC, className, 
    					messages[18], ise);
    		throw ise;
    	}

    	switch (getType()) {
    	case 0:
    		retVal = messages[37];
    		break;
    	case 1:
    		retVal = messages[10];
    		break;
    	case 2:
    		retVal = messages[35];
    		break; 
    	default:
    		retVal = messages[61];
    	}

    	if (debug != null)
    		debug.exit(Debug.TYPE_PUBLIC, className, 
    				messages[18], retVal);

    	return retVal;
    }

    /**
     * Returns a copy of the key token.
     */
    @Override
    public byte[] getEncoded() {

    	if (debug != null)
    		debug.entry(Debug.TYPE_PUBLIC, className, messages[36]);

    	if (true == isDestroyed()) {
    		IllegalStateException ise 
    		= new IllegalStateException(messages[71]);
    		if (debug != null)
    			debug.exception(Debug.TYPE_PUBLIC, className, 
    					messages[38], ise);
    		throw ise;
    	}

    	byte[] retVal = getToken();

    	if (debug != null)
    		debug.exit(Debug.TYPE_PUBLIC, className, 
    				messages[38], retVal);

    	return retVal;
    }

    /**
     * Returns a copy of the HW token that is referenced
     * by the keyToken
     * @return A copy of the HW token, null if token doesn't exist.
     */
    public byte[] getToken() {
    	if (debug != null)
    		debug.entry(Debug.TYPE_PUBLIC, className, messages[78]);

    	if (true == isDestroyed()) {
    		IllegalStateException ise 
    		= new IllegalStateException(messages[71]);
    		if (debug != null)
    			debug.exception(Debug.TYPE_PUBLIC, className, 
    					messages[4], ise);
    		throw ise;
    	}

    	if (debug != null)
    		debug.exit(Debug.TYPE_PUBLIC, className, 
    				messages[4], keyLabel);
    	return (keyLabel != null) ? keyLabel.clone() : null;
    }

    /** 
     * Returns the String form of the keyToken
     * @exception InvalidKeyException The key type does not allow a label string
     */
    public String getLabelString() throws InvalidKeyException {
    	if (debug != null)
    		debug.entry(Debug.TYPE_PUBLIC, className, messages[73]);
    	if (true == isDestroyed()) {
    		IllegalStateException ise 
    		= new IllegalStateException(messages[71]);
    		if (debug != null)
    			debug.exception(Debug.TYPE_PUBLIC, className, 
    					messages[11], ise);
    		throw ise;
    	}

    	if (getType() != 0){
    		InvalidKeyException ike = new InvalidKeyException
    		(messages[19]);
    		if (debug != null){
    			debug.exception(Debug.TYPE_PUBLIC, className, 
    					messages[11], ike);
    			debug.exit(Debug.TYPE_PUBLIC, className, 
    					messages[11]);
    		}
    		throw ike;
    	}
    	
        String labelString = new String(keyLabel,
                ByteUtils.iso88591Charset);

        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className,
            		   messages[11], labelString);
        return labelString;
    }

    /** 
     * Returns a copy of the external key token.
     * @return a copy of the external key token, null if there is none.
     */
    public byte[] getExternalKeyToken() {

    	if (debug != null)
    		debug.entry(Debug.TYPE_PUBLIC, className, 
    				messages[67]);

    	if (true == isDestroyed()) {
    		IllegalStateException ise = new IllegalStateException(messages[71]);
    		if (debug != null)
    			debug.exception(Debug.TYPE_PUBLIC, className, 
    					messages[40], ise);
    		throw ise;
    	}
    	if (debug != null)
    		debug.exit(Debug.TYPE_PUBLIC, className, messages[40], externalKeyToken);

    	return (externalKeyToken != null) ? externalKeyToken.clone() : null;

    }


    /**
     * Returns an byte denoting the type of the key
     * @return byte denoting Key Type
     */
    public byte getType() {
    	if (true == isDestroyed()) {
    		IllegalStateException ise 
    		= new IllegalStateException(messages[71]);
    		if (debug != null)
    			debug.exception(Debug.TYPE_PUBLIC, className, 
    					messages[50], ise);
    		throw ise;
    	}

    	return keyAttribs.getKeyType();
    }

    /**
     * Returns an byte denoting the usage of the key
     * @return byte denoting Key Usage
     */
    public byte getUsage() {
    	if (true == isDestroyed()) {
    		IllegalStateException ise 
    		= new IllegalStateException(messages[71]);
    		if (debug != null)
    			debug.exception(Debug.TYPE_PUBLIC, className, 
    					messages[74], ise);
    		throw ise;
    	}

    	return keyAttribs.getKeyUsage();
    }

    /**
     * The modulus is not available for a hardware key.
     * @exception UnsupportedOperationException ALWAYS!
     */
    @Override
    public BigInteger getModulus() throws UnsupportedOperationException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className,
                        messages[24]);
            debug.text(Debug.TYPE_PUBLIC, className,
            			messages[25], messages[15]);
        }
        throw new UnsupportedOperationException(messages[63]);
    }

    /**
     * The private exponent is not available for a hardware key.
     * @exception UnsupportedOperationException ALWAYS!
     */
    @Override
    public BigInteger getPrivateExponent() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className,
                        messages[41]);
            debug.text(Debug.TYPE_PUBLIC, className,
           			messages[48], messages[39]);
        }
        throw new UnsupportedOperationException(messages[14]);
    }

    /**
     * The public exponent is not available for a hardware key.
     * @exception UnsupportedOperationException ALWAYS!
     */
    @Override
    public BigInteger getPublicExponent() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className,
                        messages[5]);
            debug.text(Debug.TYPE_PUBLIC, className,
            		   messages[62], messages[43]);
        }
        throw new UnsupportedOperationException(messages[17]);
    }

    /**
     * The primeP is not available for a hardware key.
     * @exception UnsupportedOperationException ALWAYS!
     */
    @Override
    public BigInteger getPrimeP() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className,
                        messages[31]);
            debug.text(Debug.TYPE_PUBLIC, className,
            			messages[54], messages[55]);
        }
        throw new UnsupportedOperationException(messages[29]);
    }

    /**
     * The primeQ is not available for a hardware key.
     * @exception UnsupportedOperationException ALWAYS!
     */
    @Override
    public BigInteger getPrimeQ() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className,
                        messages[60]);
            debug.text(Debug.TYPE_PUBLIC, className,
            			messages[0], messages[7]);
        }
        throw new UnsupportedOperationException(messages[53]);
    }

    /**
     * The primeExponentP is not available for a hardware key.
     * @exception UnsupportedOperationException ALWAYS!
     */
    @Override
    public BigInteger getPrimeExponentP() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className,
                        messages[59]);
            debug.text(Debug.TYPE_PUBLIC, className,
            			messages[12], messages[13]);
        }
        throw new UnsupportedOperationException(messages[45]);
    }

    /**
     * The primeExponentQ is not available for a hardware key.
     * @exception UnsupportedOperationException ALWAYS!
     */
    @Override
    public BigInteger getPrimeExponentQ() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className,
                        messages[65]);
            debug.text(Debug.TYPE_PUBLIC, className,
           			messages[46], messages[70]);
        }
        throw new UnsupportedOperationException(messages[76]);
    }

    /**
     * The crtCoefficient is not available for a hardware key.
     * @exception UnsupportedOperationException ALWAYS!
     */
    @Override
    public BigInteger getCrtCoefficient() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className,
                        messages[21]);
            debug.text(Debug.TYPE_PUBLIC, className,
            			messages[77], messages[20]);
        }
        throw new UnsupportedOperationException(messages[52]);
    }

    /**
     * Returns a printable string containing the hardware key
     * @return the hardware key in Base64 format
     */
    @Override
    public String toString() {
    	if (debug != null)
    		debug.entry(Debug.TYPE_PUBLIC, className, 
    				messages[56]);

    	if (true == isDestroyed()) {
    		IllegalStateException ise 
    		= new IllegalStateException(messages[71]);
    		if (debug != null)
    			debug.exception(Debug.TYPE_PUBLIC, className, 
    					messages[57], ise);
    		throw ise;
    	}

        String prefix = null ;
        if( !((Security.getProvider(messages[6]) != null) 
        		|| (Security.getProvider(messages[26]) != null)) )
        	prefix = new String(messages[33]); 
        else
        	prefix = new String(messages[64]); 

    	if (debug != null)
    		debug.exit(Debug.TYPE_PUBLIC, className, 
    				messages[57]);

        return prefix 
        	+ messages[34] + new Base64Encoder().encodeBuffer(keyLabel) + "\n";
    }

	/**
	 * Returns the parameters used with this key when using the <code>Signature</code>
	 * class. For RSASSA-PSS (PKCS#1 v2.1), the parameters are:
	 * <ul>
	 * <li>the message digest algorithm
	 * <li>the mask generation function (MGF)
	 * <li>the salt length
	 * <li>the trailer bytes
	 * </ul>
	 * The parameters are returned encapsulated in a
	 * {@link java.security.spec.PSSParameterSpec java.security.spec.PSSParameterSpec},
	 * <b>not</b> an
	 * {@link java.security.AlgorithmParameters java.security.AlgorithmParameters}.
	 * 
	 * @return the key's signature parameters, for an RSASSA-PSS <code>Signature</code> object, or <code>null</code> if no parameters are set
	 */
	@Override
	public AlgorithmParameterSpec getParams() {
		if (rsaPssKeyType == RSAUtil.KeyType.PSS)
			return PSSParameterSpec.DEFAULT; 
		else
			return null;
	}

    //-----------------------------------------------------------------------
    //-------- Protected, package, and private member methods  --------------
    //-----------------------------------------------------------------------

    /**
     * Override generic private key parsing.
     * @exception IOException The encoded key is in some way invalid
     */
    protected void parseKeyBits() throws IOException {
        DerValue val;

        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, 
            		messages[32]);
        
        if (true == isDestroyed()) {
        	IllegalStateException ise 
        	= new IllegalStateException(messages[49]);
        	if (debug != null)
        		debug.exception(Debug.TYPE_PUBLIC, className, 
        				messages[3], ise);
        	throw ise;
        }

        try {
            // decode private key
            val = new DerValue(key);

            keyLabel = val.getData().getOctetString();
            if (val.getData().available() != 0) {
                throw new IOException(messages[28]);
            }
        } catch (Exception e) {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, className, 
                		messages[3], e);
            throw new IOException(e.getMessage());
        }

        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, 
            		messages[3]);
    }

    /**
     * This method will remove the PKDS entry associated with this private key.
     * Labels longer than 64 bytes are rejected with a RuntimeException.
     * 
     * @throws InvalidKeyException if the key type does not allow the deletion
     */
    public void deletePKDSEntry() throws InvalidKeyException {
    	if (debug != null)
    		debug.entry(Debug.TYPE_PUBLIC, className, messages[1]);

    	if (true == isDestroyed()) {
    		IllegalStateException ise 
    		= new IllegalStateException(messages[71]);
    		if (debug != null)
    			debug.exception(Debug.TYPE_PUBLIC, className, 
    					messages[23], ise);
    		throw ise;
    	}

    	if(getType() != 0){
    		InvalidKeyException ike = new InvalidKeyException(messages[8]);
    		if (debug != null){
    			debug.exception(Debug.TYPE_PUBLIC, className, 
    					messages[23], ike);
    			debug.exit(Debug.TYPE_PUBLIC, className, 
    					messages[23]);
    		}

    		throw ike;
    	}

    	byte[] token = getToken();

    	if (token.length > 64){
    		RuntimeException re = 
    			new RuntimeException(messages[68]);
    		if (debug != null){
    			debug.exception(Debug.TYPE_PUBLIC, className, 
    					messages[23], re);
    			debug.exit(Debug.TYPE_PUBLIC, className, 
    					messages[23]);
    		}

    		throw re;
    	}

    	KeyPairUtils.deletePKDSEntry(token);
    	if (debug != null)
    		debug.exit(Debug.TYPE_PUBLIC, className, 
    				messages[23]);
    }

    /**
     * Wipes the key information with zeros, if it hasn't already been destroyed.  
     * The idea is just to inhibit external use on a destroyed key, by setting to
     * null.
     */
    @Override
    public void destroy() throws DestroyFailedException 
    {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, 
            		messages[22]);

        if( null != keyLabel)
        {
        	for (int i = 0; i < keyLabel.length; i++)
                keyLabel[i] = 0;
           keyLabel = null;
           if (debug != null)
               debug.text(Debug.TYPE_PUBLIC, className, 
               		messages[22], messages[58]);
        }
        
        if( null != externalKeyToken)
        {
        	for (int i = 0; i < externalKeyToken.length; i++)
        		externalKeyToken[i] = 0;
        	externalKeyToken = null;
        	if (debug != null)
        		debug.text(Debug.TYPE_PUBLIC, className, 
        				messages[22], messages[51]);
        }
        hasBeenDestroyed = true;
        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, messages[22]);
    }

    @Override
    public boolean isDestroyed() {
    	if (debug != null)
    		debug.exit(Debug.TYPE_PUBLIC, className, 
    				messages[16], hasBeenDestroyed+"");
    	return hasBeenDestroyed;
    }

	/*
	 * Section for message initializer.
	 */
	private static Debug debug;
	private static String className;
	private static final String[] messages;
    static {
        String[] decodedMessages = new String[79];
        int messageIndex = 0;
        // The messages are packed in two encoded strings, each entry
        // prefixed by its length; every pack uses its own key.
        String packComposite = "";
        int packLength = packComposite.length();
        char packSeed = '\t';
        int packSum = 39;
        int packOffset = 0;
        boolean secondPack = false;
        decrypting: while (true) {
            char[] packChunk = packComposite.substring(packOffset, packOffset + packSeed).toCharArray();
            int charCounter = 0;
            do {
                int packMask;
                switch (charCounter % 7) {
                case 0:
                    packMask = 105;
                    break;
                case 1:
                    packMask = 117;
                    break;
                case 2:
                    packMask = 18;
                    break;
                case 3:
                    packMask = 105;
                    break;
                case 4:
                    packMask = 52;
                    break;
                case 5:
                    packMask = 43;
                    break;
                default:
                    packMask = 25;
                    break;
                }
                packChunk[charCounter] = (char) (packChunk[charCounter] ^ (packSum ^ packMask));
                charCounter++;
            } while (charCounter < packChunk.length);
            decodedMessages[messageIndex++] = new String(packChunk).intern();
            packOffset += packSeed;
            if (packOffset < packLength) {
                packSeed = packComposite.charAt(packOffset);
                packOffset++;
                continue decrypting;
            }
            if (secondPack) {
                break decrypting;
            }
            // switch to the second pack
            secondPack = true;
            packComposite = "";
            packLength = packComposite.length();
            packSeed = '\u0011';
            packSum = 33;
            packOffset = 0;
        }
        messages = decodedMessages;
		debug = Debug.getInstance(messages[27]);
		className = messages[2];
    }
}
