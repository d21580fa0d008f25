/*
 * Implements an RSA signature engine that buffers every message byte and hands the whole buffer to
 * Crypto.sign or Crypto.verify together with a key token. engineInitSign picks the signing key
 * from a hardware key token, a sensitive PKCS11 key's label, or a software RSA key converted to a
 * hardware token; engineInitVerify does the same for public keys. Updates append to inBytes, and
 * lData counts the valid bytes. lData is reset by each init and by each successful sign or verify.
 * If signing fails with return code 8 and reason code 48, the external token is imported, cached
 * in importedToken and used for the retry and later signs.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;

@SuppressWarnings({"all"})
public final  class DatawithRSA extends java.security.SignatureSpi {  

  // Null when debugging is off, so every debug call is guarded by a null check.
  private static final Debug debug;
  private static final String CLName; 
  // Initial buffer size and the spare room added whenever the buffer grows.
  private static final int RSA_BLOCK_SIZE = 256;
  // Number of valid bytes in inBytes; bytes past this index are leftovers and are ignored.
  private int lData = 0;
  private byte[ ] inBytes = new byte[RSA_BLOCK_SIZE];
  // Token or label bytes used for signing, set by engineInitSign.
  private byte[ ] key;
  // Set only for a hardware key; without it engineSign never attempts the import retry.
  private byte[ ] externalKeyToken;
  // Once set by the retry in engineSign it is used instead of key; every engineInitSign branch
  // that succeeds clears it.
  private byte[ ] importedToken;
  private byte[ ] publickey;
  private String algorithmName;
  // Filled once by the static block; all log texts and exception messages are read from it by
  // fixed index.
  private static final String[] TEXTS;
 

  static {
	// Decodes the encoded text table: chunks are prefixed by their length, the first length is fixed.
	String[] values = new String[34];
	// The loop makes two passes with different starting lengths and seeds; after each chunk, the
	// character that follows gives the next chunk's length, and pos starts at -1 so the first
	// chunk begins at index 0.
	int count = 0;
	String data = "";
	int chunkLength = 12;
	int seed = 77;
	boolean lastData = false;
	int pos = -1;
	while (true) {
		pos++;
		values[count++] = decode(data.substring(pos, pos + chunkLength), seed);
		pos += chunkLength;
		if (pos < data.length()) {
			chunkLength = data.charAt(pos);
		} else if (!lastData) {
			data = "";
			chunkLength = 57;
			seed = 113;
			pos = -1;
			lastData = true;
		} else {
			break;
		}
	}
	TEXTS = values;
	// These depend on TEXTS, so they must be assigned after the table is built.
	debug = Debug.getInstance(TEXTS[27]);
	CLName = TEXTS[21];
  }

  // XORs each character with seed XOR a mask that cycles through seven values by position; for
  // example, position 8 uses 8 % 7 = 1, so mask 73. The do-while touches index 0 before testing
  // the length, so the chunk must be nonempty.
  private static String decode(String chunk, int seed) {
	char[] chars = chunk.toCharArray();
	int pos = 0;
	do {
		int mask;
		switch (pos % 7) {
		case 0:
			mask = 118;
			break;
		case 1:
			mask = 73;
			break;
		case 2:
			mask = 12;
			break;
		case 3:
			mask = 38;
			break;
		case 4:
			mask = 24;
			break;
		case 5:
			mask = 22;
			break;
		default:
			mask = 8;
			break;
		}
		chars[pos] = (char) (chars[pos] ^ (seed ^ mask));
		pos++;
	} while (pos < chars.length);
	return new String(chars).intern();
  }

  // Holds no key state; algorithmName is passed to every Crypto sign and verify call.
  public DatawithRSA() throws NoSuchAlgorithmException, NoSuchProviderException {
  	this.algorithmName = TEXTS[29];

	if (debug != null) {
		debug.entry(Debug.TYPE_FINE, CLName, TEXTS[24]);
	}
	if (debug != null) {
		debug.exit(Debug.TYPE_FINE, CLName, TEXTS[7]);
	}
  }

  @Override
  protected void engineSetParameter(String param, Object value) throws UnsupportedOperationException {
    if (debug != null) {
		debug.entry(Debug.TYPE_FINE, CLName, TEXTS[18], param, value);
		debug.text(Debug.TYPE_PUBLIC, CLName, TEXTS[14],
					TEXTS[6]);
    }
    throw new UnsupportedOperationException();
  }

  @Override
  protected Object engineGetParameter(String param) throws UnsupportedOperationException {
    if (debug != null) {
    	debug.entry(Debug.TYPE_FINE, CLName, TEXTS[1], param);
    	debug.text(Debug.TYPE_PUBLIC, CLName, TEXTS[19],
    				TEXTS[16]);
    }
    throw new UnsupportedOperationException();
  }

  @Override
  protected void engineInitSign(java.security.PrivateKey privateKey) throws java.security.InvalidKeyException {

	if (debug != null)
		debug.entry(Debug.TYPE_FINE, CLName, TEXTS[30], privateKey);

        // Keeps both tokens so that engineSign can fall back to importing the external token.
        if( privateKey instanceof com.ibm.crypto.hdwrCCA.provider.RSAPrivateHWKey ) {
	    key = ((com.ibm.crypto.hdwrCCA.provider.RSAPrivateHWKey)privateKey).getToken();
	    externalKeyToken = ((com.ibm.crypto.hdwrCCA.provider.RSAPrivateHWKey)privateKey).getExternalKeyToken();
	    importedToken = null; 
	} else if (privateKey instanceof com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey && Boolean.TRUE.equals(((com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey) privateKey).getSensitive())) {
		// A key flagged sensitive must also pass HardwareKeyAttributes.isSensitive, otherwise it
		// is rejected before any label lookup.
		if (!HardwareKeyAttributes.isSensitive((com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey) privateKey)) {
			InvalidKeyException ike = new InvalidKeyException(TEXTS[31]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, CLName, TEXTS[9], ike);
				debug.exit(Debug.TYPE_FINE, CLName, TEXTS[9]);
			}
			throw ike;
		}
		String keyLabel = HardwareKeyAttributes.getKeyLabel((com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey) privateKey);
		if (keyLabel == null) {
			InvalidKeyException ike = new InvalidKeyException(TEXTS[12]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, CLName, TEXTS[9], ike);
				debug.exit(Debug.TYPE_FINE, CLName, TEXTS[9]);
			}
			throw ike;
		}
		// The label bytes take the place of a token; ISO-8859-1 maps each character up to U+00FF
		// to one byte.
		key = keyLabel.getBytes(StandardCharsets.ISO_8859_1);
		externalKeyToken = null;
		importedToken = null;
		lData = 0;	
	} else if( privateKey instanceof RSAPrivateKey ) {	/* If key is RSA software private key then convert to hardware key */
		if (debug != null) debug.text(Debug.TYPE_PUBLIC, CLName, TEXTS[9], TEXTS[32]);
		try{
			// Software keys are re-encoded into a hardware token; any failure is rethrown as
			// InvalidKeyException with the original as cause.
			key = new com.ibm.crypto.hdwrCCA.provider.RSAPrivateHWKey(privateKey.getEncoded()).getToken();	
			externalKeyToken = null;
			importedToken = null;				
		}catch( Exception ex) {	
			InvalidKeyException e = new InvalidKeyException(ex.getMessage(), ex);
					if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, CLName, TEXTS[9], ex);
				debug.exception(Debug.TYPE_PUBLIC, CLName, TEXTS[9], e);
				debug.exit(Debug.TYPE_FINE, CLName, TEXTS[9]);
			}
			throw e;	
		}
 	    } else {	
		InvalidKeyException ike = new InvalidKeyException(TEXTS[4] + privateKey);
		if (debug != null) {
			debug.exception(Debug.TYPE_PUBLIC, CLName, TEXTS[9], ike);
			debug.exit(Debug.TYPE_FINE, CLName, TEXTS[9]);
		}
		throw ike;
	}

	// Discards any data buffered before this init.
	lData = 0;

	if (debug != null) debug.exit(Debug.TYPE_FINE, CLName, TEXTS[9]);
  }


  @Override
  protected void engineInitVerify(java.security.PublicKey publicKey) throws java.security.InvalidKeyException {

	if (debug != null)
		debug.entry(Debug.TYPE_FINE, CLName, TEXTS[23], publicKey);

    // RSAPublicKey here is the provider's own class in this package, so this branch takes its
    // token directly.
    if( publicKey instanceof RSAPublicKey ) {
	    publickey = ((RSAPublicKey)publicKey).getToken();
	} else if( publicKey instanceof java.security.interfaces.RSAPublicKey ) {	/* If key is RSA software public key then convert to hardware key */
			publickey = new com.ibm.crypto.hdwrCCA.provider.RSAPublicKey(publicKey.getEncoded()).getToken();
	} else {
		 if (debug != null) {
		 	debug.text(Debug.TYPE_PUBLIC, CLName, TEXTS[28],
					TEXTS[25] + publicKey + TEXTS[11]);
		 	debug.exit(Debug.TYPE_FINE, CLName, TEXTS[28]);
		 }
		throw new InvalidKeyException(TEXTS[26] + publicKey);
	}		
	lData = 0;

	if (debug != null) debug.exit(Debug.TYPE_FINE, CLName, TEXTS[28]);
	
  }

  @Override
  protected void engineUpdate(byte	input) throws SignatureException {
	if (debug != null)
		debug.entry(Debug.TYPE_FINE, CLName, TEXTS[0], Byte.valueOf(input));


	// Grows when only one slot is free: with length 256 and lData 255, a 511-byte array is made,
	// byte 255 is written and lData becomes 256.
	if( inBytes.length == lData + 1 ) {
	    byte[ ] newArray = new byte[lData + RSA_BLOCK_SIZE];
	    System.arraycopy(inBytes, 0, newArray, 0, lData);
	    inBytes = newArray;
	}


	inBytes[lData] = input;

	lData += 1;

	if (debug != null) debug.exit(Debug.TYPE_FINE, CLName, TEXTS[0]);
    }


  @Override
  protected void engineUpdate(byte[ ] input, int offset, int length) throws SignatureException {
	if (debug != null) {
		Object[] UpdateParams = new Object[3];
		UpdateParams[0] = input;
		UpdateParams[1] = Integer.valueOf(offset);
		UpdateParams[2] = Integer.valueOf(length);

		debug.entry(Debug.TYPE_FINE, CLName, TEXTS[13], UpdateParams);
	}
	// Grows when the input would fill the buffer: lData 200 plus length 100 against 256 slots
	// gives a new 556-byte array.
	if( inBytes.length <= lData + length ) {
	    // Grow the buffer.
		byte[ ] newArray = new byte[lData + length + RSA_BLOCK_SIZE];
	    System.arraycopy(inBytes, 0, newArray, 0, lData);
	    inBytes = newArray;
	}

	// Append the input.
	System.arraycopy(input, offset, inBytes, lData, length);
	lData = lData + length;

	 if (debug != null) debug.exit(Debug.TYPE_FINE, CLName, TEXTS[0]);

  }

  @Override
  protected byte[ ] engineSign() throws SignatureException {
	if (debug != null) debug.entry(Debug.TYPE_FINE, CLName, TEXTS[22]);

	// In debug mode the buffered bytes are printed to standard error as signed decimals.
	if (debug != null)
	{
		System.err.print(TEXTS[15]);
		for (int i = 0; i < lData; i++)
			System.err.print(inBytes[i]+ " ");
	}

         byte[ ] crypto_token = null;
	 Crypto crypto = new Crypto();

	  try{
		  // The cached imported token wins over key for every sign after a successful retry.
		  if (importedToken != null)
		  	crypto_token = crypto.sign(importedToken, inBytes, 0, lData, Crypto.Algorithm.RSA,false,algorithmName);
		  else
		  	crypto_token = crypto.sign(key, inBytes, 0, lData, Crypto.Algorithm.RSA,false,algorithmName);
		  // Reset only on success; if sign throws, lData is kept and the buffered data stays.
		  lData = 0;

		  	if (debug != null) debug.exit(Debug.TYPE_FINE, CLName, TEXTS[10], crypto_token);

	      return crypto_token;
	  }
	  catch(JCECCARuntimeException e)
	  {
		  // Retries only for return code 8 with reason 48, a hardware key that has an external
		  // token, and a key token longer than 64 bytes; every other failure is rethrown.
		  if(e.getReturnCode()==8 && e.getReasonCode() == 48 && externalKeyToken != null && key.length >64 ) {
			  if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, CLName, TEXTS[10], e);
				debug.text(Debug.TYPE_FINE, CLName, TEXTS[10], TEXTS[17]);
				debug.text(Debug.TYPE_FINE, CLName, TEXTS[10], TEXTS[20]);
			  }
			  
			  KeyPairUtils kp = new KeyPairUtils();
			  // Stored in the field so that later signs after this init skip the failing token.
			  importedToken = kp.importExternalToken(externalKeyToken, KeyPairUtils.KeyPairAlgorithm.RSA);
			  // Re-signs the same buffered bytes; a failure here propagates without a further
			  // retry.
			  crypto_token = crypto.sign(importedToken, inBytes, 0, lData, Crypto.Algorithm.RSA,false,algorithmName);
			  lData = 0;

			  if (debug != null) debug.exit(Debug.TYPE_FINE, CLName, TEXTS[10], crypto_token);
			return crypto_token;
		  } else {
			throw e;
		  }
	  } 

  }

  @Override
  protected boolean engineVerify(byte[ ] sigBytes) throws java.security.SignatureException {
      if ( debug != null ) debug.entry( Debug.TYPE_FINE, CLName, TEXTS[33], sigBytes );

      if ( debug != null )
      {
        String working = new String( TEXTS[3] );
        for ( int i = 0; i < lData; i++)
        working = working + inBytes[i] + " ";
        debug.text( Debug.TYPE_PUBLIC, CLName, TEXTS[8], working );
      }
        
      Crypto crypto = new Crypto();
      boolean rc = false;

      // Verifies the whole sigBytes array against the buffered bytes; lData is cleared only after
      // verify returns.
      rc = crypto.verify(publickey, inBytes, 0, lData,sigBytes,0,sigBytes.length, Crypto.Algorithm.RSA,false, algorithmName);
      lData = 0;
          
      if (debug != null)
      {
        // Logs the token's array identity string and its length, not its contents.
        debug.text( Debug.TYPE_PUBLIC, CLName, TEXTS[8], TEXTS[2] + publickey.toString() );    
        debug.text( Debug.TYPE_PUBLIC, CLName, TEXTS[8], TEXTS[5] + publickey.length );
        debug.exit( Debug.TYPE_FINE, CLName, TEXTS[8], rc );
      }
      return rc;
  }
}
