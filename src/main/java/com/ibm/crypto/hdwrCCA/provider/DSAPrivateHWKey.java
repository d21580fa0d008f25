package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Security;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.security.auth.DestroyFailedException;

/**
 * An object that represents a private key stored in the token format
 * of CCA for DSA keys.
 */
final public class DSAPrivateHWKey
    extends PrivateKeyInfo implements Serializable
{

    static final long serialVersionUID = -8860382468882882467L;
    private byte[] keyToken;
    private byte[] externalKeyToken = null;
    private DSAKeyHWAttributes attribs = null;
    private static Debug debug;

    /*
     * Has this DSA key been destroyed.
     */
    private boolean hasBeenDestroyed = false;

    private static String className; 
    

    /**
     * Constructs a new hardware private key object from a key token and the
     * DSA domain parameters.
     * 
     * @param token - the hardware private key token as byte[].
     * @param p - the 'p' prime parameter for the key.
     * @param q - the 'q' prime parameter for the key.
     * @param g - the 'g' element parameter for the key.
     * @param attribs - the hardware attributes of the key.
     */
    public DSAPrivateHWKey(byte[] token, BigInteger p, BigInteger q, BigInteger g, DSAKeyHWAttributes attribs)
        throws InvalidKeyException {
    	
        // key type 2 is an external token that is imported first
        if (attribs.getKeyType() == 2) {
        	KeyPairUtils keyPairUtils = new KeyPairUtils();
        	externalKeyToken = token.clone();
        	keyToken = keyPairUtils.importExternalToken(token, KeyPairUtils.KeyPairAlgorithm.DSA);        	
        } else {
        	keyToken = token.clone();
        	
        }
    	this.attribs = new DSAKeyHWAttributes(attribs.getKeyType(), attribs.getKeyUsage());
        super.algid = new AlgIdDSA(p, q, g);
        
        try {
        	
        	DerValue[] values = new DerValue[1];
            values[0] = new DerValue(DerValue.tag_OctetString, keyToken);
            DerOutputStream out = new DerOutputStream();
            out.putSequence(values);
            
        	super.key = out.toByteArray();
        	encode();
        
        } catch (IOException e) {
        	
        	if(debug != null) {
        		debug.exception(Debug.TYPE_PUBLIC, className ,lookupStrings[6], e);
        	}
        	throw new InvalidKeyException(lookupStrings[7] + e.getMessage());
        
        }
        
        if(debug != null) {
           debug.exit(Debug.TYPE_PUBLIC,className,lookupStrings[6]);
       }

    } // constructor()
    

    /**
     * Constructs a new DSAPrivateHWKey object that gets decoded from the byte[]
     * passed in to the constructor.
     *
     * @param encodedKey - byte representation of the DSA key to be decoded.
     */
    public DSAPrivateHWKey(byte[] encodedKey) throws InvalidKeyException {
    	
        if (debug != null) { 
        	debug.entry(Debug.TYPE_PUBLIC, className, lookupStrings[24], encodedKey);
        }
        try {

            decode(encodedKey);

        } catch (IOException e) {
        	
        	if(debug != null) {
        		debug.exception(Debug.TYPE_PUBLIC,className,lookupStrings[6],e);
        	}
        	throw new InvalidKeyException(e.getMessage());
        }
        if(debug != null) {
            debug.exit(Debug.TYPE_PUBLIC,className,lookupStrings[6]);
        }
    }


   
    /**
     * Returns the domain parameters for this key.
     * 
     * @return the domain parameters for this key, null if unknown.
     */
    public DSAParams getParams() {

    	if (debug != null) {
    		debug.entry(Debug.TYPE_PUBLIC,className,lookupStrings[21]);
    	}
    	if (true == isDestroyed()) {
    		IllegalStateException e = new IllegalStateException(lookupStrings[35]);
    		if (debug != null) {
    			debug.exception(Debug.TYPE_PUBLIC,className,lookupStrings[36],e);
    		}
    		throw e;
    	}

    	try {
    		if (algid instanceof DSAParams) {
    			if (debug != null) {
    				debug.exit(Debug.TYPE_PUBLIC,className,lookupStrings[11],(DSAParams)algid);
    			}
    			return (DSAParams)algid;
    		} else {
    			AlgorithmParameters algParams = this.algid.getAlgParameters();
    			if (algParams == null) {
    				if (debug != null) {
    					debug.exit(Debug.TYPE_PUBLIC,className,lookupStrings[36],null);
    				}
    				return null;
    			} else {
    				DSAParameterSpec dsaSpec = algParams.getParameterSpec(DSAParameterSpec.class);
    				if (debug != null) {
    					debug.exit(Debug.TYPE_PUBLIC,className,lookupStrings[36],dsaSpec);
    				}
    				return dsaSpec;
    			}
    		}
    	} catch (InvalidParameterSpecException e) {
    		if (debug != null) {
    			debug.exception(Debug.TYPE_PUBLIC,className,lookupStrings[36],e);
    			debug.exit(Debug.TYPE_PUBLIC,className,lookupStrings[36],null);
    		}
    		return null;
    	}
    }

    /**
     * Returns the value of the key. This is not supported for a hardware key.
     *
     * @exception UnsupportedOperationException always, since this is a hardware 
     *              object which is only a representation of a key that resides in 
     *              hardware.
     */

    public BigInteger getX() throws UnsupportedOperationException {

        if (debug != null) {
        	debug.entry(Debug.TYPE_PUBLIC,className,lookupStrings[15]);
        	debug.text(Debug.TYPE_PUBLIC,className,lookupStrings[4],lookupStrings[9]);
        }

        throw new UnsupportedOperationException(lookupStrings[1]);

    } // getX()


    /**
     * Returns the encoded form of this key, which is its key token.
     * 
     * @return the key token of this key.
     */
    @Override
    public byte[] getEncoded() {

    	if (debug != null) {
    		debug.entry(Debug.TYPE_PUBLIC,className,lookupStrings[17]);
    	}

    	if (true == isDestroyed()) {
    		IllegalStateException e = new IllegalStateException(lookupStrings[20]);
    		if (debug != null) {
    			debug.exception(Debug.TYPE_PUBLIC,className,lookupStrings[38],e);
    		}
    		throw e;
    	}

    	/*
    	 * The token array itself is returned, not a copy.
    	 */

    	byte[] encoded = getToken();
    	if (debug != null) {
    		debug.exit(Debug.TYPE_PUBLIC,className,lookupStrings[38],encoded);
    	}
    	return encoded;
    }


    /**
     * Retrieves the token that is referenced by this DSA key object.
     *
     * @return - a byte array that represents the DSA token for this key.
     */
    public byte[] getToken() {

    	if (debug != null) {
    		debug.entry(Debug.TYPE_PUBLIC,className,lookupStrings[32]);
    	}
    	if (true == isDestroyed()) {
    		IllegalStateException e = new IllegalStateException(lookupStrings[35]);
    		if (debug != null) {
    			debug.exception(Debug.TYPE_PUBLIC,className,lookupStrings[5],e);
    		}
    		throw e;
    	}

    	if (debug != null) {
    		debug.exit(Debug.TYPE_PUBLIC,className,lookupStrings[5],keyToken);
    	}
    	return keyToken;
    }


    /**
     * Retrieves the key type of this key.
     *
     * @return - The key type
     */
    public byte getType() {

    	if (debug != null) {
    		debug.entry(Debug.TYPE_PUBLIC,className,lookupStrings[29]);
    	}

    	if (true == isDestroyed()) {
    		IllegalStateException e = new IllegalStateException(lookupStrings[35]);
    		if (debug != null) {
    			debug.exception(Debug.TYPE_PUBLIC,className,lookupStrings[13],e);
    		}
    		throw e;
    	}

    	if (debug != null) {
    		debug.exit(Debug.TYPE_PUBLIC,className,lookupStrings[13],attribs.getKeyType());
    	}
    	return attribs.getKeyType();

    }


    /**
     * Parses the keyToken from the byte[] representation of this private key.
     */
    protected void parseKeyBits() throws IOException {

    	if (debug != null) {
    		debug.entry(Debug.TYPE_PUBLIC,className,lookupStrings[12]);
    	}

    	if (true == isDestroyed()) {
    		IllegalStateException e = new IllegalStateException(lookupStrings[35]);
    		if (debug != null) {
    			debug.exception(Debug.TYPE_PUBLIC,className,lookupStrings[16],e);
    		}
    		throw e;
    	}

    	try {
    		DerValue derVal = new DerValue(key);
    		this.keyToken = derVal.getData().getOctetString();
    		if (derVal.getData().available() != 0) {
    			if (debug != null) {
    				debug.text(Debug.TYPE_PUBLIC,className,lookupStrings[16],lookupStrings[14]);
    			}
    			throw new IOException(lookupStrings[2]);
    		}
    	} catch (Exception e) {
    		if(debug != null) {
    			debug.exception(Debug.TYPE_PUBLIC,className,lookupStrings[8],e);
    		}
    		throw new IOException(e.getMessage());
    	}
    	if (debug != null) {
    		debug.exit(Debug.TYPE_PUBLIC,className,lookupStrings[16]);
    	} 	
    }
        

    /**
     * Interface method to call PKDS delete routine to delete this key
     * from PKDS.  NOTE:  THERE IS NO WAY TO UNDO THIS OPERATION!!!!
     */
    public void deletePKDSEntry()
    	throws InvalidKeyException {

    	if (debug != null) {
    		debug.entry(Debug.TYPE_PUBLIC,className,lookupStrings[28]);
    	}

    	if (true == isDestroyed()) {
    		IllegalStateException e = new IllegalStateException(lookupStrings[35]);
    		if (debug != null) {
    			debug.exception(Debug.TYPE_PUBLIC,className,lookupStrings[26],e);
    		}
    		throw e;
    	}

    	if (getType() != 0) {
    		InvalidKeyException e = new InvalidKeyException(lookupStrings[19]);
    		if (debug != null) {
    			debug.exception(Debug.TYPE_PUBLIC,className,lookupStrings[26],e);
    			debug.exit(Debug.TYPE_PUBLIC,className,lookupStrings[26]);
    		}
    		throw e;
    	} 

    	byte[] token = getToken();

    	if(token.length > 64) {
    		RuntimeException e = new RuntimeException(lookupStrings[3]);
    		if (debug != null) { 
    			debug.exception(Debug.TYPE_PUBLIC,className,lookupStrings[26],e);
    			debug.exit(Debug.TYPE_PUBLIC,className,lookupStrings[26]);
    		}
    		throw e;
    	}
    	
    	KeyPairUtils.deletePKDSEntry(token);
    	
    	if (debug != null) {
    		debug.exit(Debug.TYPE_PUBLIC,className,lookupStrings[26]);
    	}
            	
    	return;

    } // deletePKDSEntry()


    /**
     * Returns a string representation of this key.
     */
    @Override
    public String toString() {

    	if (debug != null) { 
    		debug.entry(Debug.TYPE_PUBLIC,className,lookupStrings[31]);
    	}

    	if (true == isDestroyed()) {
    		IllegalStateException e = new IllegalStateException(lookupStrings[35]);
    		if (debug != null) {
    			debug.exception(Debug.TYPE_PUBLIC,className,lookupStrings[22],e);
    		}
    		throw e;
    	}

    	/*
    	 * The token is printed base 64 encoded; it only references the key
    	 * that is held in hardware.
    	 */

    	String encodedToken = new Base64Encoder().encodeBuffer(this.keyToken); 

    	if (Security.getProvider(lookupStrings[25]) != null ||
    			Security.getProvider(lookupStrings[33]) != null) {

    		if (debug != null) {
    			debug.exit(Debug.TYPE_PUBLIC,className,lookupStrings[22]);
    		}
    		return lookupStrings[18] + encodedToken + "\n";
    	} else {
    		if (debug != null) {
    			debug.exit(Debug.TYPE_PUBLIC,className,lookupStrings[22]);
    		}
    		return lookupStrings[10] + encodedToken + "\n";
    	} 	
    } // toString()       


    /**
     * Clears the key tokens and marks this key as destroyed.
     */
    @Override
    public void destroy() throws DestroyFailedException {

    	if (debug != null) {
    		debug.entry(Debug.TYPE_PUBLIC,className,lookupStrings[27]);
    	}
      
    	if (null != keyToken) {

    		for (int i = 0; i < keyToken.length; i++) {
    			this.keyToken[i] = 0;
    		}
    		keyToken = null;
    		
    		if (debug != null) {
    			debug.text(Debug.TYPE_PUBLIC,className,lookupStrings[30],lookupStrings[37]);
    		}
    	}

    	if (null != externalKeyToken) {

    		for (int i = 0; i < externalKeyToken.length; i++) {
    			this.externalKeyToken[i] = 0;
    		}
    		externalKeyToken = null;
    		
    		if (debug != null) {
    			debug.text(Debug.TYPE_PUBLIC,className,lookupStrings[30],lookupStrings[0]);
    		}
    	}

    	if (debug != null) {
    		debug.exit(Debug.TYPE_PUBLIC,className,lookupStrings[30]);
    	}
    	
    	hasBeenDestroyed = true;

    }


    /**
     * Returns true if the object has been destroyed.
     */
    @Override
    public boolean isDestroyed() {
    	
    	if (debug != null) {
    		debug.exit(Debug.TYPE_PUBLIC,className,lookupStrings[30],
    				               new StringBuffer().append(hasBeenDestroyed).toString());
    	}
    	
		return hasBeenDestroyed; 
	}
    
    
    private static final String[] lookupStrings;

    /*
     * Decodes the string table from two encoded parts and sets up tracing.
     */
    static {
        String[] decode = new String[39];
        String rawString = "";
        int index = 0;
        int sz = "".length();
        char control = '5';
        int charAt = -1;
        int seedIncrement = 107;
        boolean secondPart = false;
        while (true) {
            charAt++;
            char[] value = rawString.substring(charAt, charAt + control).toCharArray();
            int i = 0;
            do {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 28;
                        break;
                    case 1:
                        mask = 59;
                        break;
                    case 2:
                        mask = 68;
                        break;
                    case 3:
                        mask = 90;
                        break;
                    case 4:
                        mask = 105;
                        break;
                    case 5:
                        mask = 93;
                        break;
                    default:
                        mask = 7;
                        break;
                }
                value[i] ^= seedIncrement ^ mask;
                i++;
            } while (i < value.length);
            decode[index++] = new String(value).intern();
            charAt += control;
            if (charAt < sz) {
                control = rawString.charAt(charAt);
                continue;
            }
            if (secondPart) {
                break;
            }
            rawString = "";
            sz = "".length();
            control = '-';
            charAt = -1;
            seedIncrement = 39;
            secondPart = true;
        }
        lookupStrings = decode;
        debug = Debug.getInstance(lookupStrings[34]);
        className = lookupStrings[23];
    }
    
}   // DSAPrivateHWKey class
