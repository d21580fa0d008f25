package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

class CBCMode extends SymmetricCipher implements FeedbackCipher {

	private SymmetricCipher cipher;
	private int blockSize = -1;

	private byte[] iv = null;
	private byte[] chain;

	@Override
	public String getFeedback() {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[6]);
			debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[0], strings[24]);
		}
		return strings[11];
	}

	void setCipher(SymmetricCipher cipher) throws NoSuchAlgorithmException {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[12], cipher);
		}
		if ((cipher == null) || ((blockSize = cipher.getBlockSize()) <= 0)) {
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, debugTag, strings[26], strings[14]);
			}
			throw new NoSuchAlgorithmException(strings[10]);
		} else {
			this.cipher = cipher;
			chain = new byte[blockSize];
			if (debug != null) {
				debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[26]);
			}
		}
	}

	@Override
	int getBlockSize() {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[9]);
			debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[21], blockSize);
		}
		return blockSize;
	}

	@Override
	public byte[] getIV() {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[20]);
			debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[22], iv);
		}
		return iv;
	}

	@Override
	void initKey(Key key) throws InvalidKeyException {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[1], key);
		}
		cipher.initKey(key);

		java.security.SecureRandom random = null;
		try {
			random = java.security.SecureRandom.getInstance(strings[2]);			// IV array with random values
		} catch (NoSuchAlgorithmException e) {
			if (debug != null)
				debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[18], e);
			random = new java.security.SecureRandom();
		}
		iv = new byte[blockSize];
		random.nextBytes(iv); //generate random IV
		System.arraycopy(iv, 0, chain, 0, blockSize);
		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[18]);
		}
	}

	@Override
	void initKeyWithParams(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[18], key, params);
		}
		cipher.initKey(key);
		if ((params != null) && (params instanceof IvParameterSpec)) {
			IvParameterSpec ivSpec = (IvParameterSpec) params;
			iv = ivSpec.getIV();												// IV array with user supplied values  
			if ((iv == null) || (iv.length != blockSize)) {
				if (debug != null)
					debug.text(Debug.TYPE_PUBLIC, debugTag, strings[18], strings[3]);
				throw new InvalidAlgorithmParameterException(strings[13]);
			}
			System.arraycopy(iv, 0, chain, 0, blockSize);
			if (debug != null) {
				debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[18]);
			}
		} else {
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, debugTag, strings[18], strings[17]);
			throw new InvalidAlgorithmParameterException(strings[7]);
		}
	}

	@Override
	public void reset() {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[5]);
		}
		System.arraycopy(iv, 0, chain, 0, blockSize);
		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[25]);
		}
	}

	@Override
	void encrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs) throws IllegalBlockSizeException {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[8], in, new Integer(inOfs), new Integer(len), out, new Integer(outOfs));
		}
		for (int i = inOfs, n = (len + inOfs), k, kn = blockSize; i < n; i += kn, outOfs += kn) {
			for (k = 0; k < kn; k++) {
				chain[k] ^= in[k + i];
			}

			cipher.encrypt(chain, 0, kn, out, outOfs);

			// next chain value is the ciphertext of this block
			System.arraycopy(out, outOfs, chain, 0, kn);
		}
		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[19]);
		}
	}

	@Override
	void decrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs) throws IllegalBlockSizeException {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[4], in, new Integer(inOfs), new Integer(len), out, new Integer(outOfs));
		}
		byte[] cipherBlock = new byte[blockSize];
		for (int i = inOfs, n = (len + inOfs), k, kn = blockSize; i < n; i += kn, outOfs += kn) {
			System.arraycopy(in, i, cipherBlock, 0, kn);

			cipher.decrypt(in, i, kn, out, outOfs);

			for (k = 0; k < kn; k++) {
				out[k + outOfs] ^= chain[k];
			}

			System.arraycopy(cipherBlock, 0, chain, 0, kn);
		}
		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[15]);
		}
	}

	private static final String modeName;
	private static Debug debug;
	private static String debugTag;

	private static final String[] strings;
	static {
		String[] decryptedStrings = new String[27];
		int stringCount = 0;
		// two packed tables of length-prefixed parts, each table unmasked with its own value
		String packed = "";
		int packedLength = packed.length();
		char partLength = '\u000b';
		int pos = -1;
		int mask = 48;
		boolean lastTable = false;
		while (true) {
			pos++;
			char[] keyCharArray = packed.substring(pos, pos + partLength).toCharArray();
			int i = 0;
			do {
				int k;
				switch (i % 7) {
					case 0:
						k = 3;
						break;
					case 1:
						k = 118;
						break;
					case 2:
						k = 41;
						break;
					case 3:
						k = 127;
						break;
					case 4:
						k = 117;
						break;
					case 5:
						k = 45;
						break;
					default:
						k = 76;
						break;
				}
				keyCharArray[i] = (char) (keyCharArray[i] ^ (mask ^ k));
				i++;
			} while (i < keyCharArray.length);
			decryptedStrings[stringCount++] = new String(keyCharArray).intern();
			if ((pos += partLength) < packedLength) {
				partLength = packed.charAt(pos);
				continue;
			}
			if (lastTable) {
				break;
			}
			lastTable = true;
			packed = "";
			packedLength = packed.length();
			partLength = '\u0005';
			pos = -1;
			mask = 120;
		}

		strings = decryptedStrings;
		modeName = strings[11];
		debug = Debug.getInstance(strings[16]);
		debugTag = strings[23];
	}

}
