/*
 * Implements a SHA-1/DSA signature engine. Every byte passed to the update methods is hashed into
 * one MessageDigest, which the constructor picks according to the installed providers.
 * engineInitSign or engineInitVerify then stores a key token and resets that digest. engineSign
 * and engineVerify finish the hash and hand it, together with the stored token, to Crypto. The
 * state field only records which init ran last, and toString reports it. A static initializer
 * fills the string table that the debug calls, messages and provider lookups read.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * SHA-1 with DSA signature engine.  Signing uses the token of a DSAPrivateHWKey,
 * verification uses the token of a DSAPublicKey; the signature operations are
 * carried out by Crypto.
 * <br><br>
 * engineGetParameter() and engineSetParameter() always throw UnsupportedOperationException.
 */  
public class SHA1withDSA extends SignatureSpi
{
    
  /**
   * These values double as indexes into stateNames, so their order must match the three entries
   * built at the end of the static block.
   */
  private static final int STATE_NONE   = 0;
  private static final int STATE_SIGN   = 1;
  private static final int STATE_VERIFY = 2;
	                                                    
  private int state = STATE_NONE;
 
  /**
   * One digest serves both modes; it collects everything passed to engineUpdate between an init
   * call and the following sign or verify.
   */
  private MessageDigest digest;

	private static final String[]    stateNames;
	
	/**
	 * Each init method sets only its own token, so the token from the other mode stays in place
	 * after switching modes.
	 */
	private byte[] signToken;
	private byte[] verifyToken;

	private static Debug debug;
	private static String debugTag;


	/**************************************************************************
	 * Constructor
	 */
	public SHA1withDSA()
		  throws NoSuchAlgorithmException, NoSuchProviderException
	{
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugTag, strings[1]);

		// The digest provider depends on which providers are installed.
		if (Security.getProvider(strings[31]) != null)
			digest = MessageDigest.getInstance(strings[2], strings[7]);
		else if (Security.getProvider(strings[11]) != null)
			digest = MessageDigest.getInstance(strings[2], strings[23]);
		else {
			digest = MessageDigest.getInstance(strings[20], strings[6]);
		}
		
    if (debug != null)
      debug.exit(Debug.TYPE_FINE, debugTag, strings[27]);
	}
	

	/**************************************************************************
	 * Algorithm parameters are not supported.
	 * 
	 * @throws UnsupportedOperationException always
	 */
	@Override
	protected Object engineGetParameter(String param)
			throws UnsupportedOperationException
	{
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugTag, strings[13], param);
			debug.text(Debug.TYPE_PUBLIC, debugTag, strings[8], strings[0]);
		}
		
		throw new UnsupportedOperationException();
	}


	/**************************************************************************
	 * This method initializes the use of a private key for signing.
	 */
	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
	{
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugTag, strings[10], privateKey);

		// Only the package's hardware private key type has a token that Crypto.sign can use, so
		// every other PrivateKey is rejected before any state changes.
		if (!(privateKey instanceof DSAPrivateHWKey))
			{

				if (debug != null)
					debug.text(Debug.TYPE_PUBLIC, debugTag, strings[32], strings[21] + privateKey
						+ strings[28]);
				throw new InvalidKeyException(strings[9] + privateKey);
			}

		state = STATE_SIGN;
		DSAPrivateHWKey key = (DSAPrivateHWKey) privateKey;
	
		signToken = key.getToken();
		// Resetting here discards any bytes hashed before this init, including leftovers from an
		// unfinished previous operation.
		digest.reset();
		
		if (debug != null)
			debug.exit(Debug.TYPE_FINE, debugTag, strings[32]);
	}

	/**************************************************************************
	 * This method initializes the use of a public key for verification.
	 */
	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
	{
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugTag, strings[18], publicKey);

		// This DSAPublicKey is the package's own class, because the simple name shadows the
		// standard interface; the next branch has to spell out java.security.interfaces to test
		// for the standard type.
		if (publicKey instanceof DSAPublicKey)
		{
			DSAPublicKey dsaPublicKey = (DSAPublicKey) publicKey;
			state = STATE_VERIFY;
			
			verifyToken = dsaPublicKey.getToken();
			digest.reset();
		}
		else if (publicKey instanceof java.security.interfaces.DSAPublicKey)
		{
			// A standard DSA key from another provider is rebuilt from its encoded form, so that
			// it yields a token in the same format as the first branch.
			DSAPublicKey dsaPublicKey = new DSAPublicKey(publicKey.getEncoded());
			state = STATE_VERIFY;
			
			verifyToken = dsaPublicKey.getToken();
			digest.reset();
		}
		else
		{
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, debugTag, strings[14], strings[33]
					+ publicKey + strings[26]);
			if (debug != null)
				debug.exit(Debug.TYPE_FINE, debugTag, strings[14]);
			throw new InvalidKeyException(strings[30] + publicKey);
		}

		if (debug != null)
    	debug.exit(Debug.TYPE_FINE, debugTag, strings[14]);
	}

  /**************************************************************************
   * Algorithm parameters are not supported.
   */
  @Override
  protected void engineSetParameter(String param, Object object)
          throws UnsupportedOperationException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, strings[37], param, object);
      debug.text(Debug.TYPE_PUBLIC, debugTag, strings[29], strings[38]);
    }
    
    throw new UnsupportedOperationException();
  }
  
	/**************************************************************************
	 * This method signs.
	 */
	@Override
	protected byte[] engineSign() throws SignatureException
	{
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugTag, strings[16]);

		// MessageDigest.digest() finishes the hash and also resets the digest, so another sign can
		// follow with the same token without calling init again.
		byte[] digestBytes = digest.digest();
		Crypto c = new Crypto();
		// The whole digest is passed, from offset 0 to its full length, together with the token
		// saved by engineInitSign.
		byte[] signature = c.sign(signToken, digestBytes, 0, digestBytes.length, Crypto.Algorithm.DSA, true, new String());

		if (debug != null)
			debug.exit(Debug.TYPE_FINE, debugTag, strings[5], signature);

		return signature;
	}


	/**************************************************************************
	 * This method updates the digest with another byte.
	 */
	@Override
	protected void engineUpdate(byte bytes) throws SignatureException
	{
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugTag, strings[15], new Byte(bytes));

		digest.update(bytes);

		if (debug != null)
			debug.exit(Debug.TYPE_FINE, debugTag, strings[12]);
	}


	/**************************************************************************
	 * This method updates the digest with the given data.
	 */
	@Override
	protected void engineUpdate(byte[] bytes, int offset, int length)
			throws SignatureException
	{
		if (debug != null) {
			Object[] objects = new Object[]{bytes, new Integer(offset), new Integer(length)};
			debug.entry(Debug.TYPE_FINE, debugTag, strings[12], objects);
    }

		digest.update(bytes, offset, length);
		
		if (debug != null)
			debug.exit(Debug.TYPE_FINE, debugTag, strings[12]);
	}


	/**************************************************************************
	 * This method verifies the signed hash with the public key.
	 */
	@Override
	protected boolean engineVerify(byte[] signature) throws SignatureException
	{
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugTag, strings[36], signature);

		// As in engineSign, finishing the digest also resets it, so several signatures can be
		// checked in turn after a single engineInitVerify.
		byte[] digestBytes = digest.digest();
		Crypto c = new Crypto();
		boolean result = c.verify(verifyToken, digestBytes, 0, digestBytes.length, signature, 0,
				signature.length, Crypto.Algorithm.DSA, true, new String());

		if (debug != null)
			debug.exit(Debug.TYPE_FINE, debugTag, strings[17], new Boolean(result));

		return result;
	}


	/**************************************************************************
	 * This method returns the String representation of this signature.
	 */
	@Override
	public String toString()
	{
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugTag, strings[24]);

		StringBuffer buffer = new StringBuffer(128);

		buffer.append(strings[19]);
		// state always holds 0, 1 or 2 here, and stateNames is built in that same order.
		buffer.append(stateNames[state]);
		buffer.append(')');

		// When no init has run, the method returns early, without the trailing newline and without
		// the debug exit record.
		if (state == STATE_NONE)
			return buffer.toString();

		buffer.append("\n");
   
    if (debug != null)
      debug.exit(Debug.TYPE_FINE, debugTag, strings[22], buffer.toString());

		return buffer.toString();
	}


private static final String[] strings;

// Decodes the packed, XOR-masked string table, then sets up the static fields.
static 
{
	// The table has 39 slots, one for each chunk decoded from the two segments; stateNames, debug
	// and debugTag all read entries from it.
	String[] decoded = new String[39];
	int count = 0;
	String packed = "";
	int packedLength = packed.length();
	// Worked trace: position starts at -1 and is incremented to 0, so the first chunk covers chars
	// 0 to 44; position then becomes 45, and the char there gives the next chunk's length, which
	// starts at 46.
	int chunkLength = 45;
	int position = -1;
	int seed = 114;
	boolean lastPart = false;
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
					mask = 30;
					break;
				case 1:
					mask = 26;
					break;
				case 2:
					mask = 89;
					break;
				case 3:
					mask = 85;
					break;
				case 4:
					mask = 111;
					break;
				case 5:
					mask = 4;
					break;
				default:
					mask = 63;
					break;
			}
			// Each char is XORed with the segment seed combined with one of seven masks, chosen by
			// the char's index within the chunk modulo 7.
			chars[index] = (char) (chars[index] ^ (seed ^ mask));
			index++;
		} while (index < chars.length);
		decoded[count++] = new String(chars).intern();
		position += chunkLength;
		// A chunk length is stored as a single char that comes right before the chunk it measures.
		if (position < packedLength)
		{
			chunkLength = packed.charAt(position);
			continue;
		}
		if (lastPart)
			break;
		// lastPart allows exactly one switch to the second segment, which has its own first-chunk
		// length and seed; the loop ends after that segment runs out.
		lastPart = true;
		packed = "";
		packedLength = packed.length();
		chunkLength = 18;
		position = -1;
		seed = 61;
	}
	// strings must be assigned before the next lines read from it, and debug is set here before
	// any constructor can check it.
	strings = decoded;
	stateNames = new String[]{strings[34], strings[3], strings[4]};
	debug = Debug.getInstance(strings[35]);
	debugTag = strings[25];
}

}
