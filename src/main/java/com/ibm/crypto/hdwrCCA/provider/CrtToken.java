/*
 * Parses a key token byte array into a header, private CRT components, a public section and an
 * optional trailer, then rebuilds an RSA private CRT key from those values. The constructor walks
 * the token with one running offset, copying fixed-width fields and then variable fields whose
 * sizes come from length fields read as hexadecimal. The getters turn the stored bytes into
 * unsigned BigIntegers. getKeySpec checks the version and key-format bytes before it builds an
 * RSAPrivateCrtKeySpec, and generatePrivateCrtkey passes that spec to a KeyFactory. A static
 * string table, decoded once at class load, supplies trace labels, component names and the
 * KeyFactory algorithm and provider names.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Arrays;

public class CrtToken {
	private static Debug debugLog;
	private static String debugComponent;
	/**
	 * Fixed-width fields, copied verbatim from the token in the order the constructor reads them.
	 * Their array lengths define the layout, so resizing one shifts the offset of every later
	 * field.
	 */
	private byte[] tokenVersion = new byte[1];
	private byte[] tokenType = new byte[1];
	private byte[] totalLength = new byte[2];
	private byte[] tokenId = new byte[4];
	private byte[] keyClass = new byte[1];
	private byte[] keyUsage = new byte[1];
	private byte[] flags = new byte[2];
	private byte[] checksum = new byte[20];
	private byte[] timestamp = new byte[4];
	private byte[] keyFormatSecurity = new byte[1];
	private byte[] keyAlgorithm = new byte[1];
	private byte[] keyHash = new byte[20];
	private byte[] expiryTime = new byte[4];
	private byte[] primePLength = new byte[2];
	private byte[] primeQLength = new byte[2];
	private byte[] primeExpPLength = new byte[2];
	private byte[] primeExpQLength = new byte[2];
	private byte[] crtCoefLength = new byte[2];
	private byte[] modulusLength = new byte[2];
	private byte[] validFrom = new byte[4];
	private byte[] auxLength = new byte[2];
	private byte[] issuerId = new byte[4];
	private byte[] nonce = new byte[16];
	private byte[] signatureBlock = new byte[32];
	private byte[] serialNumber = new byte[8];
	/**
	 * Variable-length fields stay null until the constructor allocates them from their length
	 * fields.
	 */
	private byte[] primeP = null;
	private byte[] primeQ = null;
	private byte[] primeExponentP = null;
	private byte[] primeExponentQ = null;
	private byte[] crtCoefficient = null;
	private byte[] auxData = null;
	private byte[] modulus = null;
	/**
	 * Fixed fields of the public section, which follows the modulus.
	 */
	private byte[] ownerId = new byte[1];
	private byte[] ownerType = new byte[1];
	private byte[] usageCount = new byte[2];
	private byte[] usageLimit = new byte[2];
	private byte[] publicExponentLength = new byte[2];
	private byte[] publicKeyFlags = new byte[2];
	private byte[] publicKeyReserved = new byte[2];
	private byte[] publicExponent = null;
	/**
	 * Trailer fields keep their zero contents when the token ends before them.
	 */
	private byte[] trailerA = new byte[1];
	private byte[] trailerB = new byte[1];
	private byte[] trailerC = new byte[2];
	private byte[] trailerD = new byte[64];
	/**
	 * Decoded byte counts of the variable fields, kept for sizing the copies and for tracing.
	 */
	private int primePSize, primeQSize, primeExpPSize, primeExpQSize,
			crtCoefSize, auxSize, modulusSize, publicExponentSize;

	/**
	 * Filled once by the static initializer in chunk order. Every label and name in this class is
	 * looked up by a fixed index, so reordering the chunks changes the text each call site gets.
	 */
	private static final String[] stringTable;

	// Decodes the string table: two packed blocks of length-prefixed chunks,
	// each character XOR-ed with the block key and a rotating mask.
	static {
		String[] table = new String[84];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		// Only the first chunk's length is set here. Each later length is the character that
		// follows the previous chunk, which is why offset starts at -1 and is incremented before
		// every read.
		int chunkLength = '2';
		int offset = -1;
		int key = 87;
		boolean lastBlock = false;
		while (true) {
			offset++;
			char[] chars = packed.substring(offset, offset + chunkLength)
					.toCharArray();
			int pos = 0;
			do {
				int mask;
				// The mask cycles with period seven over the character's position within the chunk
				// and is combined with the block key before the XOR.
				switch (pos % 7) {
				case 0:
					mask = 95;
					break;
				case 1:
					mask = 45;
					break;
				case 2:
					mask = 6;
					break;
				case 3:
					mask = 30;
					break;
				case 4:
					mask = 4;
					break;
				case 5:
					mask = 73;
					break;
				default:
					mask = 70;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ (key ^ mask));
				pos++;
			} while (pos < chars.length);
			table[count++] = new String(chars).intern();
			offset += chunkLength;
			// While the current block has more data, the next length character is read and another
			// chunk is decoded. After that the walk switches to the second block once and then
			// stops.
			if (offset < packedLength) {
				chunkLength = packed.charAt(offset);
				continue;
			}
			if (lastBlock) {
				break;
			}
			// The second block restarts the walk with its own first chunk length and key.
			lastBlock = true;
			packed = "";
			packedLength = packed.length();
			chunkLength = '#';
			offset = -1;
			key = 127;
		}
		stringTable = table;
		// When debugLog is null, every trace branch in the class is skipped.
		debugLog = Debug.getInstance(stringTable[72]);
		debugComponent = stringTable[63];
	}

	/**
	 * Copies the fields out of token in a fixed order, advancing ptr by each field's size.
	 * secondToken is read only by the trace. A null token throws NullPointerException at the first
	 * arraycopy, and a token shorter than its fields require throws IndexOutOfBoundsException.
	 */
	public CrtToken(byte[] token, byte[] secondToken) {
		int ptr = 0;
		if (debugLog != null) {
			Base64Encoder encoder = new Base64Encoder();
			StringBuffer sbuf = new StringBuffer(stringTable[19]);
			if (null == token) {
				sbuf.append("");
			} else {
				// the token holds private key material, so only its length is traced
				sbuf.append(token.length).append(stringTable[24]);
			}
			sbuf.append(stringTable[27]);
			if (null == secondToken) {
				sbuf.append("");
			} else {
				sbuf.append(secondToken.length).append(stringTable[50])
						.append(encoder.encodeBuffer(secondToken));
			}

			debugLog.text(Debug.TYPE_PUBLIC, debugComponent, stringTable[81], new String(sbuf));
		}

		// The fixed header is 140 bytes in total, from the version byte through the serial number.
		System.arraycopy(token, ptr, tokenVersion, 0,
				tokenVersion.length);
		ptr += tokenVersion.length;
		System.arraycopy(token, ptr, tokenType, 0, tokenType.length);
		ptr += tokenType.length;
		System.arraycopy(token, ptr, totalLength, 0, totalLength.length);
		ptr += totalLength.length;
		System.arraycopy(token, ptr, tokenId, 0, tokenId.length);
		ptr += tokenId.length;
		System.arraycopy(token, ptr, keyClass, 0, keyClass.length);
		ptr += keyClass.length;
		System.arraycopy(token, ptr, keyUsage, 0, keyUsage.length);
		ptr += keyUsage.length;
		System.arraycopy(token, ptr, flags, 0, flags.length);
		ptr += flags.length;
		System.arraycopy(token, ptr, checksum, 0, checksum.length);
		ptr += checksum.length;
		System.arraycopy(token, ptr, timestamp, 0,
				timestamp.length);
		ptr += timestamp.length;
		System.arraycopy(token, ptr, keyFormatSecurity, 0,
				keyFormatSecurity.length);
		ptr += keyFormatSecurity.length;
		System.arraycopy(token, ptr, keyAlgorithm, 0,
				keyAlgorithm.length);
		ptr += keyAlgorithm.length;
		System.arraycopy(token, ptr, keyHash, 0, keyHash.length);
		ptr += keyHash.length;
		System.arraycopy(token, ptr, expiryTime, 0,
				expiryTime.length);
		ptr += expiryTime.length;
		System.arraycopy(token, ptr, primePLength, 0,
				primePLength.length);
		ptr += primePLength.length;
		System.arraycopy(token, ptr, primeQLength, 0,
				primeQLength.length);
		ptr += primeQLength.length;
		System.arraycopy(token, ptr, primeExpPLength, 0,
				primeExpPLength.length);
		ptr += primeExpPLength.length;
		System.arraycopy(token, ptr, primeExpQLength, 0,
				primeExpQLength.length);
		ptr += primeExpQLength.length;
		System.arraycopy(token, ptr, crtCoefLength, 0,
				crtCoefLength.length);
		ptr += crtCoefLength.length;
		System.arraycopy(token, ptr, modulusLength, 0,
				modulusLength.length);
		ptr += modulusLength.length;
		System.arraycopy(token, ptr, validFrom, 0, validFrom.length);
		ptr += validFrom.length;
		System.arraycopy(token, ptr, auxLength, 0, auxLength.length);
		ptr += auxLength.length;
		System.arraycopy(token, ptr, issuerId, 0, issuerId.length);
		ptr += issuerId.length;
		System.arraycopy(token, ptr, nonce, 0, nonce.length);
		ptr += nonce.length;
		System.arraycopy(token, ptr, signatureBlock, 0,
				signatureBlock.length);
		ptr += signatureBlock.length;
		System.arraycopy(token, ptr, serialNumber, 0,
				serialNumber.length);
		ptr += serialNumber.length;
		// The variable fields follow in this order, each sized by its own length field. For
		// example, a primePLength of bytes 0x00 0x80 makes primeP 128 bytes. The modulus comes
		// last even though its length field is read earlier.
		primePSize = parseHexLength(primePLength);
		primeP = new byte[primePSize];
		System.arraycopy(token, ptr, primeP, 0, primePSize);
		ptr += primePSize;
		primeQSize = parseHexLength(primeQLength);
		primeQ = new byte[primeQSize];
		System.arraycopy(token, ptr, primeQ, 0, primeQSize);
		ptr += primeQSize;
		primeExpPSize = parseHexLength(primeExpPLength);
		primeExponentP = new byte[primeExpPSize];
		System.arraycopy(token, ptr, primeExponentP, 0, primeExpPSize);
		ptr += primeExpPSize;
		primeExpQSize = parseHexLength(primeExpQLength);
		primeExponentQ = new byte[primeExpQSize];
		System.arraycopy(token, ptr, primeExponentQ, 0, primeExpQSize);
		ptr += primeExpQSize;
		crtCoefSize = parseHexLength(crtCoefLength);
		crtCoefficient = new byte[crtCoefSize];
		System.arraycopy(token, ptr, crtCoefficient, 0, crtCoefSize);
		ptr += crtCoefSize;
		auxSize = parseHexLength(auxLength);
		auxData = new byte[auxSize];
		System.arraycopy(token, ptr, auxData, 0, auxSize);
		ptr += auxSize;
		modulusSize = parseHexLength(modulusLength);
		modulus = new byte[modulusSize];
		System.arraycopy(token, ptr, modulus, 0, modulusSize);
		ptr += modulusSize;

		// Traces the offset reached after the modulus, before the public section is read.
		if (debugLog != null) {
			StringBuffer sbuf = new StringBuffer(stringTable[29])
					.append(ptr);
			debugLog.text(Debug.TYPE_PUBLIC, debugComponent, stringTable[81], new String(sbuf));
			logTokenFields();
		}

		// The public section is 12 bytes of fixed fields, followed by the public exponent sized by
		// publicExponentLength.
		System.arraycopy(token, ptr, ownerId, 0, ownerId.length);
		ptr += ownerId.length;
		System.arraycopy(token, ptr, ownerType, 0,
				ownerType.length);
		ptr += ownerType.length;
		System.arraycopy(token, ptr, usageCount, 0,
				usageCount.length);
		ptr += usageCount.length;
		System.arraycopy(token, ptr, usageLimit, 0,
				usageLimit.length);
		ptr += usageLimit.length;
		System.arraycopy(token, ptr, publicExponentLength, 0,
				publicExponentLength.length);
		ptr += publicExponentLength.length;
		System.arraycopy(token, ptr, publicKeyFlags, 0,
				publicKeyFlags.length);
		ptr += publicKeyFlags.length;
		System.arraycopy(token, ptr, publicKeyReserved, 0,
				publicKeyReserved.length);
		ptr += publicKeyReserved.length;
		publicExponentSize = parseHexLength(publicExponentLength);
		publicExponent = new byte[publicExponentSize];
		System.arraycopy(token, ptr, publicExponent, 0, publicExponentSize);
		ptr += publicExponentSize;

		if (debugLog != null) {
			logPublicFields();
		}

		if (debugLog != null) {
			StringBuffer sbuf = new StringBuffer(stringTable[30])
					.append(ptr);
			debugLog.text(Debug.TYPE_PUBLIC, debugComponent, stringTable[81], new String(sbuf));
		}

		// When the offset equals the token's own total-length field, the token ends here and the
		// trailer is not read.
		if (ptr == parseHexLength(totalLength))
			return;

		if (debugLog != null) {
			StringBuffer sbuf = new StringBuffer(stringTable[60]);
			debugLog.text(Debug.TYPE_PUBLIC, debugComponent, stringTable[81], new String(sbuf));
		}

		// Otherwise one trailer byte is always read. Each later trailer field is read only while
		// ptr has not reached the end of the array, and a partial field at the end throws
		// IndexOutOfBoundsException.
		System.arraycopy(token, ptr, trailerA, 0, trailerA.length);
		ptr += trailerA.length;

		if (ptr != token.length) {
			System.arraycopy(token, ptr, trailerB, 0,
					trailerB.length);
			ptr += trailerB.length;
		}

		if (ptr != token.length) {
			System.arraycopy(token, ptr, trailerC, 0,
					trailerC.length);
			ptr += trailerC.length;
		}

		if (ptr != token.length) {
			System.arraycopy(token, ptr, trailerD, 0,
					trailerD.length);
			ptr += trailerD.length;
		}
		if (debugLog != null) {
			logTrailerFields();
		}
	}

	/**
	 * Returns true only when expected holds exactly one byte equal to the token's version byte.
	 */
	private boolean checkVersion(byte[] expected) {
		byte version[] = new byte[1];
		version[0] = tokenVersion[0];
		return Arrays.equals(expected, version);
	}

	public byte getKeyFormatSecurityFromToken() {
		return keyFormatSecurity[0];
	}

	/**
	 * Reads the bytes as unsigned big-endian, so a leading 0x80 byte still gives a positive value.
	 * When tracing, the hex form is logged as well.
	 */
	private BigInteger getModulus() {
		@SuppressWarnings("unused")
		BigInteger sb = new BigInteger(1, modulus);
		if (debugLog != null) {
			StringBuffer buffer = new StringBuffer(stringTable[83])
					.append(toHexString(modulus));
			debugLog.text(Debug.TYPE_PUBLIC, debugComponent, stringTable[71], new String(buffer));
		}

		return new BigInteger(1, modulus);
	}

	/**
	 * Each getter builds a fresh unsigned BigInteger from the stored bytes, and an empty array
	 * gives zero.
	 */
	private BigInteger getPrimeExponentP() {
		return new BigInteger(1, primeExponentP);
	}

	private BigInteger getPrimeExponentQ() {
		return new BigInteger(1, primeExponentQ);
	}

	private BigInteger getCrtCoefficient() {
		return new BigInteger(1, crtCoefficient);
	}

	private BigInteger getPrimeP() {
		return new BigInteger(1, primeP);
	}

	private BigInteger getPrimeQ() {
		return new BigInteger(1, primeQ);
	}

	public BigInteger getPublicExponentFromToken() {
		return new BigInteger(1, publicExponent);
	}

	/**
	 * Converts every component before any check is made. A version byte other than 30 throws
	 * IOException. A key-format byte other than 64 returns null rather than throwing, so callers
	 * must handle null.
	 */
	RSAPrivateCrtKeySpec getKeySpec() throws IOException {
		if (debugLog != null) {
			debugLog.entry(Debug.TYPE_PUBLIC, debugComponent, stringTable[11]);
		}
		BigInteger primePValue = getPrimeP();
		BigInteger primeQValue = getPrimeQ();
		BigInteger modulusValue = getModulus();
		BigInteger publicExponentValue = getPublicExponentFromToken();
		BigInteger primeExponentPValue = getPrimeExponentP();
		BigInteger primeExponentQValue = getPrimeExponentQ();
		BigInteger crtCoefficientValue = getCrtCoefficient();
		BigInteger privateExponent = BigInteger.ONE;

		if (!checkVersion(new byte[] { 30 })) {
			IOException e = new IOException(stringTable[64]);
			if (debugLog != null) {
				debugLog.exception(Debug.TYPE_PUBLIC, debugComponent,
						stringTable[1], e);
				debugLog.exit(Debug.TYPE_PUBLIC, debugComponent, stringTable[1]);
			}
			throw e;
		}

		byte formatSecurity = getKeyFormatSecurityFromToken();
		if (formatSecurity != 64) {
			if (debugLog != null) {
				debugLog.text(Debug.TYPE_PUBLIC, debugComponent,
						stringTable[1], stringTable[39]);
				debugLog.exit(Debug.TYPE_PUBLIC, debugComponent,
						stringTable[1], null);
			}
			return null;
		}

		if (debugLog != null) {
			// prime, prime exponent and CRT coefficient values are not traced
			StringBuffer buffer = new StringBuffer(stringTable[48])
					.append(privateExponent.toString()).append("\n")
					.append(stringTable[51])
					.append(publicExponentValue.toString()).append("\n")
					.append(stringTable[12]).append("\n")
					.append(stringTable[73]).append("\n")
					.append(stringTable[55])
					.append(modulusValue.toString()).append("\n")
					.append(stringTable[21]).append("\n")
					.append(stringTable[32]).append("\n")
					.append(stringTable[78]).append("\n");
			debugLog.text(Debug.TYPE_PUBLIC, debugComponent, stringTable[1], new String(buffer));
		}

		RSAPrivateCrtKeySpec spec = new RSAPrivateCrtKeySpec(modulusValue,
				publicExponentValue, privateExponent, primePValue,
				primeQValue, primeExponentPValue, primeExponentQValue,
				crtCoefficientValue);
		if (debugLog != null) {
			debugLog.exit(Debug.TYPE_PUBLIC, debugComponent, stringTable[1],
					spec);
		}
		return spec;
	}

	/**
	 * Returns null when getKeySpec does and rethrows its IOException unchanged. Any other failure,
	 * such as a KeyFactory lookup or key-spec error, is wrapped in a ProviderException that
	 * carries only the message, so the original exception appears only in the trace.
	 */
	public PrivateKey generatePrivateCrtkey() throws Exception {
		if (debugLog != null) {
			debugLog.entry(Debug.TYPE_PUBLIC, debugComponent, stringTable[69]);
		}
		try {
			RSAPrivateCrtKeySpec spec = getKeySpec();
			if (spec == null) {
				if (debugLog != null) {
					debugLog.exit(Debug.TYPE_PUBLIC, debugComponent,
							stringTable[77], null);
				}
				return null;
			}
			// The algorithm and provider names come from the string table. The two-argument
			// getInstance throws NoSuchProviderException when the named provider is not installed,
			// and that exception is then wrapped below.
			KeyFactory keyFactory = KeyFactory.getInstance(stringTable[10],
					stringTable[22]);
			PrivateKey key = keyFactory.generatePrivate(spec);
			if (debugLog != null) {
				debugLog.exit(Debug.TYPE_PUBLIC, debugComponent,
						stringTable[77], key);
			}
			return key;
		} catch (IOException e) {
			if (debugLog != null) {
				debugLog.exception(Debug.TYPE_PUBLIC, debugComponent,
						stringTable[77], e);
				debugLog.exit(Debug.TYPE_PUBLIC, debugComponent, stringTable[77]);
			}
			throw e;
		} catch (Exception e) {
			ProviderException pe = new ProviderException(e.getMessage());
			if (debugLog != null) {
				debugLog.exception(Debug.TYPE_PUBLIC, debugComponent,
						stringTable[77], e);
				debugLog.exception(Debug.TYPE_PUBLIC, debugComponent,
						stringTable[77], pe);
				debugLog.exit(Debug.TYPE_PUBLIC, debugComponent, stringTable[77]);
			}
			throw pe;
		}
	}

	// Length fields are read as hexadecimal numbers.
	private int parseHexLength(byte[] fields) {
		// The hex digits of the field are parsed in base 16. For bytes 0x01 0x00 the digits are
		// 0100, which gives 256, so a field is read as a big-endian unsigned value.
		// Integer.parseInt throws NumberFormatException if the trimmed text holds anything other
		// than hex digits.
		return Integer.parseInt(toHexString(fields).trim(), 16);
	}

	/**
	 * Writes two uppercase hex digits per byte and puts the table's separator entry before each
	 * group of four bytes. A new line starts every 32 bytes, and an empty array gives an empty
	 * string.
	 */
	private static String toHexString(byte[] array) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			if (((i % 32) == 0) && (i > 0))
				sb.append("\n");
			if ((i % 4) == 0)
				sb.append(stringTable[49]);
			sb.append(byteToHex(array[i]));
		}

		return new String(sb);
	}

	private static String byteToHex(int intval) {
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		char hex[] = new char[2];
		// The unsigned shift and the mask undo sign extension of the byte. For example, (byte)
		// 0xAB arrives as 0xFFFFFFAB; shifting gives 0x0FFFFFFA and masking gives 0xA, so the
		// result is AB.
		hex[0] = hexDigits[intval >>> 4 & 0xf];
		hex[1] = hexDigits[intval & 0xf];
		return new String(hex);
	}

	/**
	 * Traces every header field in hex, the sizes of the prime, exponent and coefficient fields,
	 * and the aux data and modulus in full. It dereferences debugLog directly, so it must be
	 * called only after a null check.
	 */
	private void logTokenFields() {
		// prime, prime exponent and CRT coefficient values are not traced
		StringBuffer sb = (new StringBuffer(stringTable[28]))
				.append(toHexString(tokenVersion))
				.append(stringTable[2]).append(toHexString(tokenType))
				.append(stringTable[82]).append(toHexString(totalLength))
				.append(stringTable[80]).append(toHexString(tokenId))
				.append(stringTable[67]).append(toHexString(keyClass))
				.append(stringTable[33]).append(toHexString(keyUsage))
				.append(stringTable[52]).append(toHexString(flags))
				.append(stringTable[41]).append(toHexString(checksum))
				.append(stringTable[53]).append(toHexString(timestamp))
				.append(stringTable[16]).append(toHexString(keyFormatSecurity))
				.append(stringTable[26]).append(toHexString(keyAlgorithm))
				.append(stringTable[54]).append(toHexString(keyHash))
				.append(stringTable[57]).append(toHexString(expiryTime))
				.append(stringTable[58]).append(toHexString(primePLength))
				.append(stringTable[18]).append(toHexString(primeQLength))
				.append(stringTable[68]).append(toHexString(primeExpPLength))
				.append(stringTable[62]).append(toHexString(primeExpQLength))
				.append(stringTable[34]).append(toHexString(crtCoefLength))
				.append(stringTable[6]).append(toHexString(modulusLength))
				.append(stringTable[7]).append(toHexString(validFrom))
				.append(stringTable[3]).append(toHexString(auxLength))
				.append(stringTable[35]).append(toHexString(issuerId))
				.append(stringTable[74]).append(toHexString(nonce))
				.append(stringTable[45]).append(toHexString(signatureBlock))
				.append(stringTable[47]).append(toHexString(serialNumber))
				.append(stringTable[42]).append(primePSize)
				.append(stringTable[17])
				.append(stringTable[61]).append(primeQSize)
				.append(stringTable[76])
				.append(stringTable[31]).append(primeExpPSize)
				.append(stringTable[46])
				.append(stringTable[56]).append(primeExpQSize)
				.append(stringTable[15])
				.append(stringTable[40]).append(crtCoefSize)
				.append(stringTable[79])
				.append(stringTable[8]).append(auxSize)
				.append(stringTable[36]).append(toHexString(auxData))
				.append(stringTable[4]).append(modulusSize)
				.append(stringTable[20]).append(toHexString(modulus));

		debugLog.text(Debug.TYPE_PUBLIC, debugComponent, stringTable[37], new String(sb));
	}

	/**
	 * Traces the public section, showing the exponent length and the flags as decoded numbers and
	 * the other fields as hex. It also dereferences debugLog directly.
	 */
	private void logPublicFields() {
		StringBuffer sb = (new StringBuffer(stringTable[38]))
				.append(toHexString(ownerId)).append(
						stringTable[23]).append(
						toHexString(ownerType)).append(
						stringTable[75]).append(
						toHexString(usageCount)).append(
						stringTable[43]).append(
						toHexString(usageLimit)).append(
						stringTable[13]).append(
						parseHexLength(publicExponentLength)).append(
						stringTable[66]).append(
						parseHexLength(publicKeyFlags)).append(
						stringTable[0]).append(
						publicExponentSize).append(
						stringTable[44]).append(
						toHexString(publicExponent));

		debugLog.text(Debug.TYPE_PUBLIC, debugComponent, stringTable[5], new String(sb));
	}

	/**
	 * Each trace repeats the text built so far, so the last one holds all four trailer fields.
	 * Fields that were not read from the token print as zero bytes.
	 */
	private void logTrailerFields() {
		StringBuffer sb = (new StringBuffer(stringTable[70]))
				.append(toHexString(trailerA));
		String trace = new String(sb);
		debugLog.text(Debug.TYPE_PUBLIC, debugComponent, stringTable[59], trace);
		sb.append(stringTable[9]).append(
				toHexString(trailerB));
		trace = new String(sb);
		debugLog.text(Debug.TYPE_PUBLIC, debugComponent, stringTable[65], trace);
		sb.append(stringTable[14]).append(
				toHexString(trailerC));
		trace = new String(sb);
		debugLog.text(Debug.TYPE_PUBLIC, debugComponent, stringTable[65], trace);
		sb.append(stringTable[25]).append(
				toHexString(trailerD));
		trace = new String(sb);
		debugLog.text(Debug.TYPE_PUBLIC, debugComponent, stringTable[65], trace);
	}

}
