/*
 * Protects keys and raw token bytes with a password. Each protect call draws a fresh 8-byte salt,
 * derives a PBE key from the stored password with ITERATION_COUNT rounds, and encrypts with
 * PBEWithMD5AndTripleDESCipher. The salt and count are stored next to the ciphertext, so each
 * unprotect call can rebuild the same key from the same password. Tokens travel as
 * SealedTokenForKeyProtector. Keys travel as a SealedObject sealed through a ProviderCipher built
 * on the static provider. The static initializer sets provider, debug, className and lookupStrings
 * once, before any instance exists.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
* This is the password-based key protector.
* Used to protect or unprotect the keys.
* <p>
*/

final class KeyProtector {

	// the password used for protecting/recovering keys passed in.
	private char[] password;
	
	private byte[] passwdBytes;
	
	private static final int SALT_LEN = 20;
	
	private static final int DIGEST_LEN = 20;
	
	/**
	 * Written into every PBEParameterSpec made by protectToken and protectKey. The unprotect paths
	 * read the count back from the sealed data, so changing this value only affects data sealed
	 * afterwards.
	 */
	private static final int ITERATION_COUNT = 200000;
	
	/**
	 * Looked up by name when the class loads and handed to every ProviderCipher wrapper in
	 * protectKey and unprotectKey; Security.getProvider yields null when no provider of that name
	 * is installed.
	 */
	private static Provider provider;
	
	/**
	 * May be null, which is why every logging call in the class is guarded by a null check.
	 */
	private static Debug debug;
	private static String className;
	
	
	/**
	 * Filled once by the static initializer; log labels, messages and algorithm names are all read
	 * from fixed indexes into it.
	 */
	private static final String[] lookupStrings;

	// decodes the class's string table: each entry is prefixed by its length
	// and XOR-masked with a per-table base and a 7-value rolling key
	static {
		String[] strs = new String[23];
		int n = 0;
		String s = "";
		int slen = "".length();
		// c holds the length of the entry being read. The first length is preset, and each later
		// length is the char that follows the previous entry.
		int c = 15;
		int p = -1;
		int xorBase = 67;
		boolean secondTable = false;
		while (true) {
			// Steps past the length char, or from -1 to 0 on the first entry, so that the
			// substring starts at the entry's first char.
			++p;
			char[] chars = s.substring(p, p + c).toCharArray();
			int i = 0;
			do {
				int key;
				// The key for each char depends on its position modulo 7 and is combined with the
				// current table's xorBase.
				switch (i % 7) {
				case 0:
					key = 52;
					break;
				case 1:
					key = 122;
					break;
				case 2:
					key = 101;
					break;
				case 3:
					key = 52;
					break;
				case 4:
					key = 36;
					break;
				case 5:
					key = 51;
					break;
				default:
					key = 19;
					break;
				}
				chars[i] = (char) (chars[i] ^ (xorBase ^ key));
				++i;
			} while (i < chars.length);
			// Interning lets identical entries share one String instance.
			strs[n++] = new String(chars).intern();
			p += c;
			// While chars remain, the char at p becomes the next length, and the loop continues
			// with p pointing at it.
			if (p < slen) {
				c = s.charAt(p);
				continue;
			}
			// When the first table runs out, the loop switches to the second table with its own
			// base and first length, and it stops once that table is also exhausted.
			if (secondTable) {
				break;
			}
			s = "";
			slen = "".length();
			c = 6;
			p = -1;
			xorBase = 116;
			secondTable = true;
		}
		lookupStrings = strs;

		// The provider name comes from the decoded table, so this lookup must stay after the loop
		// that fills lookupStrings.
		provider = Security.getProvider(lookupStrings[1]);

		debug = Debug.getInstance(lookupStrings[15]);

		className = lookupStrings[11];
	}
	

	/**
	 * Constructs a Key Protector.
	 * 
	 * @param password
	 *            the password used for protecting keys
	 */
	KeyProtector(char[] password) {
		try {
			if (debug != null) {
				debug.entry(Debug.TYPE_PUBLIC, className, lookupStrings[2]);
			}
			// A null password is rejected here, so every other method can use this.password
			// without a null check.
			if (password == null) {
				if (debug != null) {
					debug.text(Debug.TYPE_PUBLIC, className, lookupStrings[13], lookupStrings[9]);
				}

				throw new IllegalArgumentException(lookupStrings[3]);
			}
			// The caller's array is kept by reference rather than copied, so later changes to it
			// by the caller affect every later protect or unprotect call.
			this.password = password;

			if (debug != null) {
				debug.exit(Debug.TYPE_PUBLIC, className, lookupStrings[13]);
			}
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	protected void finalize() {
		try {
			if (debug != null) {
				debug.entry(Debug.TYPE_PUBLIC, className, lookupStrings[22]);
			}

			// Zero-fills the byte form before dropping the reference, so the bytes do not stay
			// readable in the released array.
			if (passwdBytes != null) {
				Arrays.fill(passwdBytes, (byte) 0);
				passwdBytes = null;
			}

			if (debug != null) {
				debug.exit(Debug.TYPE_PUBLIC, className, lookupStrings[14]);
			}
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Protects the provided token using the password specified at construction.
	 * This function returns the protected token data.
	 * <p>
	 * 
	 * 
	 * @param token
	 *            the provided token
	 * 
	 * @return the protected token
	 */
	SealedTokenForKeyProtector protectToken(byte[] token) throws Exception {

		PBEWithMD5AndTripleDESCipher cipher;
		java.security.SecureRandom random;
		try {
			if (debug != null) {
				debug.entry(Debug.TYPE_PUBLIC, className, lookupStrings[10], token);
			}
			// Tries a named SecureRandom algorithm first and falls back to the platform default
			// only when that name is unavailable.
			random = java.security.SecureRandom.getInstance(lookupStrings[4]);
		} catch (NoSuchAlgorithmException e) {

			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[8], e);
			}
			random = new java.security.SecureRandom();
		}
		
		// A new salt on every call means the same token sealed twice yields different ciphertext,
		// each paired with its own parameter spec.
		byte[] salt = new byte[8]; 
		random.nextBytes(salt);
		PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, ITERATION_COUNT);
		PBEKeySpec pbeKeySpec = new PBEKeySpec(this.password);
		// Uses the same table entry as both unprotect methods, so the key derived here matches the
		// one rebuilt for decryption.
		PBEKey sKey = new PBEKey(pbeKeySpec, lookupStrings[7]);

		Arrays.fill(pbeKeySpec.getPassword(), ' ');

		cipher = new PBEWithMD5AndTripleDESCipher();

		cipher.engineInit(Cipher.ENCRYPT_MODE, sKey, pbeSpec, null);

		// The whole token is encrypted in one final call; a null token fails here on token.length
		// with a NullPointerException.
		byte[] encrypt = cipher.engineDoFinal(token, 0, token.length);
		// Keeping the spec with the ciphertext is what lets unprotectToken recover the salt and
		// iteration count without extra input.
		SealedTokenForKeyProtector st = new SealedTokenForKeyProtector(encrypt, pbeSpec);

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, lookupStrings[8], st);
		}
		return st;

	}

	/**
	 * Recovers the token from protected token data.
	 * <p>
	 * 
	 * @param sealed
	 *            the protected token data
	 * 
	 * @return the unprotected token
	 * 
	 * @exception UnrecoverableKeyException
	 *                if the token cannot be recovered
	 */
	byte[] unprotectToken(SealedTokenForKeyProtector sealed) throws UnrecoverableKeyException, NoSuchAlgorithmException {

		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, lookupStrings[20], sealed);
		}

		// Each checked cipher failure below is turned into UnrecoverableKeyException that keeps
		// only the message, while NoSuchAlgorithmException passes through unchanged as declared.
		try {

			// Salt and iteration count come from the sealed token rather than the class constants,
			// so tokens sealed under an older ITERATION_COUNT still decrypt.
			PBEParameterSpec pbeSpec = sealed.getParameterSpec();
			PBEKeySpec pbeKeySpec = new PBEKeySpec(this.password);
			PBEKey sKey = new PBEKey(pbeKeySpec, lookupStrings[7]);
			Arrays.fill(pbeKeySpec.getPassword(), ' ');

			
			PBEWithMD5AndTripleDESCipher cipher = new PBEWithMD5AndTripleDESCipher();
			cipher.engineInit(Cipher.DECRYPT_MODE, sKey, pbeSpec, null);
			
			// A wrong password or damaged ciphertext surfaces from this call as one of the
			// exceptions caught below.
			byte[] decrypt = cipher.engineDoFinal(sealed.getEncrypted(), 0, sealed.getEncrypted().length);

			if (debug != null) {
				debug.exit(Debug.TYPE_PUBLIC, className, lookupStrings[16], decrypt);
			}
			return decrypt;

		} catch (NoSuchPaddingException e) {

			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[16], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		} catch (IllegalBlockSizeException e) {

			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[16], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		} catch (InvalidParameterException e) {
			

			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[16], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			

			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[16], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		} catch (InvalidKeyException e) {
			

			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[16], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		} catch (InvalidKeySpecException e) {
			

			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[16], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		} catch (BadPaddingException e) {
			

			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[16], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		}

	}

	
	/**
	 * Protects the provided key using the password specified at construction.
	 * This function returns the protected key data.
	 * <p>
	 * 
	 * 
	 * @param key
	 *            the provided key
	 * 
	 * @return the protected key
	 */
	SealedObject protectKey(Key key) throws Exception {

		PBEWithMD5AndTripleDESCipher cipher;
		java.security.SecureRandom random;
		try {
			if (debug != null) {
				debug.entry(Debug.TYPE_PUBLIC, className, lookupStrings[17], key);
			}
			// Same named-then-default SecureRandom choice as protectToken, reading a separate
			// table entry for the algorithm name.
			random = java.security.SecureRandom.getInstance(lookupStrings[0]);
		} catch (NoSuchAlgorithmException e) {
			

			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[18], e);
			}
			random = new java.security.SecureRandom();
		}
		
		byte[] salt = new byte[8];
		random.nextBytes(salt);
		PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, ITERATION_COUNT);
		PBEKeySpec pbeKeySpec = new PBEKeySpec(this.password);
		PBEKey sKey = new PBEKey(pbeKeySpec, lookupStrings[12]);

		Arrays.fill(pbeKeySpec.getPassword(), ' ');

		cipher = new PBEWithMD5AndTripleDESCipher();
		// The wrapper exposes the internal cipher through the standard Cipher API, which
		// SealedObject requires.
		Cipher cipherT = new ProviderCipher(cipher, provider, lookupStrings[7]);

		cipherT.init(Cipher.ENCRYPT_MODE, sKey, pbeSpec);
		// SealedObject serializes the key, encrypts it with cipherT and stores the cipher's
		// parameters, which unprotectKey later reads back.
		SealedObject encrypt = new SealedObject(key, cipherT);

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, lookupStrings[18], encrypt);
		}
		return encrypt;

	}

	/**
	 * Recovers the key from protected key data.
	 * <p>
	 * 
	 * @param sealed
	 *            the protected key data
	 * 
	 * @return the unprotected key
	 * 
	 * @exception UnrecoverableKeyException  if the key cannot be recovered
	 */
	Key unprotectKey(SealedObject sealed) throws NoSuchAlgorithmException, UnrecoverableKeyException {

		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, lookupStrings[21], sealed);
		}
		try {

			PBEKeySpec pbeKeySpec = new PBEKeySpec(this.password);
			PBEKey sKey = new PBEKey(pbeKeySpec, lookupStrings[7]);
			Arrays.fill(pbeKeySpec.getPassword(), ' ');

			SealedObjectForKeyProtector sp = null;
			// A plain SealedObject is rewrapped as SealedObjectForKeyProtector, which exposes
			// getParameters and getObject(Cipher); an instance already of that type is used as is.
			if (!(sealed instanceof SealedObjectForKeyProtector)) {
				sp = new SealedObjectForKeyProtector(sealed);
			} else
				sp = (SealedObjectForKeyProtector) sealed;
			AlgorithmParameters params = sp.getParameters();

			// Without stored parameters there is no salt or iteration count to derive the key
			// from, so recovery fails at once.
			if (params == null) {

				if (debug != null) {
					debug.text(Debug.TYPE_PUBLIC, className, lookupStrings[5], lookupStrings[6]);
				}
				throw new UnrecoverableKeyException(lookupStrings[19]);
			}

			PBEWithMD5AndTripleDESCipher tripleDesCipher = new PBEWithMD5AndTripleDESCipher();
			Cipher cipherT = new ProviderCipher(tripleDesCipher, provider, lookupStrings[7]);
			cipherT.init(Cipher.DECRYPT_MODE, sKey, params);
			// Deserializes the decrypted bytes and casts the result to Key; a sealed object that
			// is not a Key would throw ClassCastException, which none of the catches below handle.
			Key decrypt = (Key) sp.getObject(cipherT);

			if (debug != null) {
				debug.exit(Debug.TYPE_PUBLIC, className, lookupStrings[5], decrypt);
			}
			return decrypt;

		} catch (IOException e) {
			

			// IOException and ClassNotFoundException come from deserialization inside getObject
			// and, like the cipher errors, are reported as UnrecoverableKeyException.
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[5], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		} catch (ClassNotFoundException e) {
			

			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[5], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		} catch (InvalidKeyException e) {
			

			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[5], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		} catch (InvalidKeySpecException e) {
			

			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[5], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		} catch (NoSuchPaddingException e) {
			

			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[5], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		} catch (IllegalBlockSizeException e) {
			

			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[5], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			

			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[5], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		} catch (BadPaddingException e) {
			

			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[5], e);
			}
			throw new UnrecoverableKeyException(e.getMessage());
		}

	}

}
