/*
 * Wraps another SymmetricCipher and forwards key setup and block operations to it. Whenever a
 * Debug tracer is present, it also writes entry, exit and text records to it. setCipher must
 * succeed before any other call, since it installs the delegate and caches its block size. encrypt
 * and decrypt then walk the input one cached block at a time. Trace labels and exception messages
 * are read from the strings table built once in the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

class TracedSymmetricCipher extends SymmetricCipher {
	private SymmetricCipher cipher;
	/**
	 * Block size cached from the delegate by setCipher. It is -1 until then, and it sets the
	 * stride of the encrypt and decrypt loops.
	 */
	private int blockSize;
	/**
	 * Null when tracing is off; every trace call is guarded by a null check on it.
	 */
	private static Debug debug;
	private static String debugClassName;

	private static final String[] strings;

	static {
		// Decodes the packed, XOR-masked string table: each chunk's length
		// is stored in the character that follows the previous chunk.
		String[] decoded = new String[18];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '&';
		int pos = -1;
		int xorKey = 102;
		boolean secondPart = false;
		int[] masks = { 59, 19, 65, 107, 10, 126, 65 };
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength)
					.toCharArray();
			int j = 0;
			do {
				chars[j] = (char) (chars[j] ^ (xorKey ^ masks[j % 7]));
				j++;
			} while (j < chars.length);
			// Entries are interned and then read by fixed index as trace labels, the tracer name,
			// the class name and exception messages.
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < packedLength) {
				chunkLength = packed.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			chunkLength = '$';
			pos = -1;
			xorKey = 19;
			secondPart = true;
		}

		strings = decoded;
		// The tracer lookup comes after the table is filled, since the tracer's name is one of the
		// table's entries.
		debug = Debug.getInstance(strings[1]);
		debugClassName = strings[8];
	}

	TracedSymmetricCipher() {
		this.cipher = null;
		this.blockSize = -1;
	}

	void setCipher(SymmetricCipher cipher) throws NoSuchAlgorithmException {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[3], cipher);
		}

		// The assignment inside the condition runs only for a non-null cipher. A cipher reporting
		// a zero or negative block size is rejected after blockSize has already taken that value,
		// while the previous delegate is kept.
		if (cipher == null || (this.blockSize = cipher.getBlockSize()) <= 0) {
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[4],
						strings[5]);
			}
			throw new NoSuchAlgorithmException(strings[16]);
		}

		this.cipher = cipher;

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[4]);
		}
	}

	@Override
	int getBlockSize() {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[15]);
		}

		// Before setCipher succeeds there is no delegate, so -1 is reported, matching the
		// constructor's value.
		if (this.cipher != null) {

			if (debug != null) {
				debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[12],
						this.cipher.getBlockSize());
			}

			return this.cipher.getBlockSize();
		}

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[12], -1);
		}

		return -1;
	}

	@Override
	void initKey(java.security.Key key)

	throws java.security.InvalidKeyException {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[6], key);
		}

		// Relies on setCipher having run first; the delegate is used without a null check.
		this.cipher.initKey(key);

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[2]);
		}
	}

	@Override
	void initKeyWithParams(Key key, AlgorithmParameterSpec params)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[2], key,
					params);
		}

		if ((params != null) && (params instanceof RC5ParameterSpec)) {
			this.cipher.initKeyWithParams(key, params);
		} else if ((params != null) && (params instanceof RC2ParameterSpec)) {
			this.cipher.initKeyWithParams(key, params);
		} else if ((params != null) && (params instanceof IvParameterSpec)) {
			this.cipher.initKey(key);
		} else {
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[2],
						strings[0]);
			}
			throw new InvalidParameterException(strings[9]);
		}

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[2]);
		}
	}

	@Override
	void encrypt(byte[] input, int inputOffset, int blockCount, byte[] output,
			int outputOffset)

	throws javax.crypto.IllegalBlockSizeException {
		// blockCount is used as a byte length. With blockSize 8, inputOffset 16 and blockCount 24,
		// the loop calls the delegate at offsets 16, 24 and 32, advancing outputOffset by 8 each
		// time.
		int limit = inputOffset + blockCount;
		if (debug != null) {
			Object[] args = { input, new Integer(inputOffset),
					new Integer(blockCount), output,
					new Integer(outputOffset) };
			debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[13], args);
		}

		for (; inputOffset < limit; inputOffset += this.blockSize) {
			this.cipher.encrypt(input, inputOffset, this.blockSize, output,
					outputOffset);
			outputOffset += this.blockSize;
		}

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[7]);
		}
	}

	@Override
	void decrypt(byte[] input, int inputOffset, int blockCount, byte[] output,
			int outputOffset)

	throws javax.crypto.IllegalBlockSizeException {
		int limit = inputOffset + blockCount;
		if (debug != null) {
			Object[] args = { input, new Integer(inputOffset),
					new Integer(blockCount), output,
					new Integer(outputOffset) };
			debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[10], args);
		}

		// Same one-block-per-call stride as encrypt, here delegating to decrypt.
		for (; inputOffset < limit; inputOffset += this.blockSize) {
			this.cipher.decrypt(input, inputOffset, this.blockSize, output,
					outputOffset);
			outputOffset += this.blockSize;
		}

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[17]);
		}
	}

	@Override
	byte[] getIV() {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[14]);
		}

		// No IV is taken from the delegate; null is traced and returned.
		byte[] result = null;
		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[11], result);
		}

		return result;
	}
}
