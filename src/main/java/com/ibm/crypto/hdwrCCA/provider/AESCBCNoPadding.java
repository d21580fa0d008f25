package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * 
 * This Class represents implementation of the class CipherSpi,
 * which provides the functionality of a cryptographic cipher for encryption and decryption. 
 * All operations are delegated to a {@link DESCipher}, which works through the raw {@link AESCipher}.
 */

public final class AESCBCNoPadding extends CipherSpi {

	private DESCipher cipher;
	private static Debug debug;

	private static final String[] strings;
	static {
		String[] decryptedStrings = new String[4];
		int stringCount = 0;
		// two packed tables of length-prefixed parts, each table unmasked with its own value
		String packed = "";
		int packedLength = packed.length();
		char partLength = '\u0006';
		int pos = -1;
		int mask = 1;
		boolean lastTable = false;
		while (true) {
			pos++;
			char[] keyCharArray = packed.substring(pos, pos + partLength).toCharArray();
			int i = 0;
			do {
				int k;
				switch (i % 7) {
					case 0:
						k = 117;
						break;
					case 1:
						k = 62;
						break;
					case 2:
						k = 41;
						break;
					case 3:
						k = 57;
						break;
					case 4:
						k = 105;
						break;
					case 5:
						k = 103;
						break;
					default:
						k = 69;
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
			partLength = '\t';
			pos = -1;
			mask = 97;
		}

		strings = decryptedStrings;
		debug = Debug.getInstance(strings[2]);
	}

	/**
	 * Default constructor; creates the underlying AES cipher.
	 */
	public AESCBCNoPadding() {
		try {
			cipher = new DESCipher(strings[3], strings[1]);
		} catch (Exception ex) {
			System.out.println(String.format(strings[0], ex.getClass().getName(), ex.getMessage()));
			if (null != debug) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		cipher.engineSetMode(mode);
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		cipher.engineSetPadding(padding);
	}

	@Override
	protected int engineGetBlockSize() {
		return 16;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		return cipher.engineGetOutputSize(inputLen);
	}

	@Override
	protected byte[] engineGetIV() {
		return cipher.engineGetIV();
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		return cipher.engineGetParameters();
	}

	@Override
	protected void engineInit(int opmode, Key key, java.security.SecureRandom random) throws InvalidKeyException {
		cipher.engineInit(opmode, key, random);
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, java.security.SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		cipher.engineInit(opmode, key, params, random);
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, java.security.SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		cipher.engineInit(opmode, key, params, random);
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		return cipher.engineUpdate(input, inputOffset, inputLen);
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
		return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
		return cipher.engineDoFinal(input, inputOffset, inputLen);
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
		return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
	}

	@Override
	protected int engineGetKeySize(Key key) {
		return cipher.engineGetKeySize(key);
	}

	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
		return cipher.engineWrap(key);
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
		return cipher.engineUnwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
	}
	
}
