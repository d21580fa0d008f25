package com.ibm.crypto.hdwrCCA.provider;

final class HardwareCapabilities {

	private static final String[] strings;
	static {
		String[] ss = new String[168];
		int count = 0;
		// Two encoded blobs; each one is a sequence of chunks, every chunk
		// after the first is preceded by its length.
		String str = "";
		int size = str.length();
		char chunkLength = '2';
		int pos = -1;
		int blobKey = 11;
		boolean lastBlob = false;
		while (true) {
			pos++;
			char[] chars = str.substring(pos, pos + chunkLength).toCharArray();
			int k = 0;
			do {
				int mask;
				switch (k % 7) {
				case 0:
					mask = 50;
					break;
				case 1:
					mask = 9;
					break;
				case 2:
					mask = 44;
					break;
				case 3:
					mask = 84;
					break;
				case 4:
					mask = 30;
					break;
				case 5:
					mask = 40;
					break;
				default:
					mask = 117;
					break;
				}
				chars[k] = (char) (chars[k] ^ (blobKey ^ mask));
				k++;
			} while (k < chars.length);
			ss[count++] = new String(chars).intern();
			if ((pos += chunkLength) < size) {
				chunkLength = str.charAt(pos);
				continue;
			}
			if (lastBlob) {
				break;
			}
			str = "";
			size = str.length();
			chunkLength = '\u000f';
			pos = -1;
			blobKey = 127;
			lastBlob = true;
		}
		strings = ss;

		debug = Debug.getInstance(strings[133]);
		className = strings[60];

		IsPCICAPresent = false;
		IsPCIXCCPresent = false;
		IsPCICCPresent = false;
		IsCryptoAssistPresent = false;
		IsDESCryptoAssistPresent = false;
		Is3DESCryptoAssistPresent = false;
		IsICSFPresent = false;
		IsSHACryptoAssistPresent = false;
		Is4096RNGLSupported = false;
		ICSFlevel = "";
		IsSHA256CryptoAssistPresent = false;
		IsSHA512CryptoAssistPresent = false;
		IsSHA1jitOptimzationAvailable = false;
		IsSHA224jitOptimzationAvailable = false;
		IsSHA256jitOptimzationAvailable = false;
		IsSHA384jitOptimzationAvailable = false;
		IsSHA512jitOptimzationAvailable = false;
		IsAES128CryptoAssistPresent = false;
		IsAES192CryptoAssistPresent = false;
		IsAES256CryptoAssistPresent = false;
		IsHCR77A1OrLaterPresent = false;
		IsHCR7790OrLaterPresent = false;
		IsHCR7780OrLaterPresent = false;
		IsHCR7770OrLaterPresent = false;
		IsHCR7751OrLaterPresent = false;
		Is64Bit = false;
		IsEnhancedWrappingPresent = false;
		IsOfbCfbGcmSupported = false;
		IsInternalECCKeysSupported = false;
		IsECCDiffieHellmanSupported = false;
		IsSpectreHardend = false;

		hikm = new HIKM();

		encoder = null;
	}

	public HardwareCapabilities() {
		// all capabilities are reported as present in this mode
		if (ByteUtils.assumeAllCapabilities()) {
			IsPCICAPresent = true;
			IsPCIXCCPresent = true;
			IsPCICCPresent = true;
			IsCryptoAssistPresent = true;
			IsDESCryptoAssistPresent = true;
			Is3DESCryptoAssistPresent = true;
			IsICSFPresent = true;
			IsSHACryptoAssistPresent = true;
			Is4096RNGLSupported = true;
			ICSFlevel = "";
			IsSHA256CryptoAssistPresent = true;
			IsSHA512CryptoAssistPresent = true;
			IsAES128CryptoAssistPresent = true;
			IsAES192CryptoAssistPresent = true;
			IsAES256CryptoAssistPresent = true;
			IsHCR77A1OrLaterPresent = true;
			IsHCR7790OrLaterPresent = true;
			IsHCR7780OrLaterPresent = true;
			IsHCR7770OrLaterPresent = true;
			IsHCR7751OrLaterPresent = true;
			Is64Bit = true;
			IsEnhancedWrappingPresent = true;
			IsOfbCfbGcmSupported = true;
			IsInternalECCKeysSupported = true;
			IsECCDiffieHellmanSupported = true;
			hikm.CheckSpectreHardend(this);
		}

		byte[] bufferICSF = new byte[8];

		try {
			if (null != debug) {
				debug.entry(Debug.TYPE_PUBLIC, className, strings[23]);
				encoder = new Base64Encoder();
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}

		try {
			if (ByteUtils.isHardwarePresent()) {
				hikm.SetupCardInformation(this, bufferICSF);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}

		try {
			if (ByteUtils.isHardwarePresent()) {
				detectEnhancedWrapping();
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}

		try {
			if (ByteUtils.isHardwarePresent()) {
				detectOfbCfbGcm();
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}

		try {
			if (ByteUtils.isHardwarePresent()) {
				detectEccKeySupport();
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}

		try {
			if (ByteUtils.isHardwarePresent()) {
				/**
				 * Need to initialize the ICSF level before calling the
				 * isLevelAtLeast method.
				 */
				ICSFlevel = new String(bufferICSF, ByteUtils.iso88591Charset);
				IsHCR7751OrLaterPresent = isLevelAtLeast(strings[16]);
				IsHCR7770OrLaterPresent = isLevelAtLeast(strings[97]);
				IsHCR7780OrLaterPresent = isLevelAtLeast(strings[59]);
				IsHCR7790OrLaterPresent = isLevelAtLeast(strings[124]);
				IsHCR77A1OrLaterPresent = isLevelAtLeast(strings[80]);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}

		IsSHA1jitOptimzationAvailable = AbstractFullHardwareSHA
				.isSupportedByHardware(strings[81]);
		IsSHA224jitOptimzationAvailable = AbstractFullHardwareSHA
				.isSupportedByHardware(strings[164]);
		IsSHA256jitOptimzationAvailable = AbstractFullHardwareSHA
				.isSupportedByHardware(strings[48]);
		IsSHA384jitOptimzationAvailable = AbstractFullHardwareSHA
				.isSupportedByHardware(strings[86]);
		IsSHA512jitOptimzationAvailable = AbstractFullHardwareSHA
				.isSupportedByHardware(strings[100]);

		if (debug != null) {
			final String capabilitiesReport = new String(strings[83]
					+ getIsICSFPresent()
					+ strings[38] + getICSFlevel()
					+ strings[147] + getIsCryptoAssistPresent()
					+ strings[107] + getIsDESCryptoAssistPresent()
					+ strings[117] + getIs3DESCryptoAssistPresent()
					+ strings[56] + getIsSHACryptoAssistPresent()
					+ strings[62] + getIs4096RNGLSupported()
					+ strings[28] + getIsPCICAPresent()
					+ strings[93] + getIsPCICCPresent()
					+ strings[36] + getIsPCIXCCPresent()
					+ strings[13] + getIsSHA256CryptoAssistPresent()
					+ strings[14] + getIsSHA512CryptoAssistPresent()
					+ strings[17] + getIsSHA1jitOptimzationAvailable()
					+ strings[45] + getIsSHA224jitOptimzationAvailable()
					+ strings[132] + getIsSHA256jitOptimzationAvailable()
					+ strings[94] + getIsSHA384jitOptimzationAvailable()
					+ strings[84] + getIsSHA512jitOptimzationAvailable()
					+ strings[92] + getIsAES128CryptoAssistPresent()
					+ strings[85] + getIsAES192CryptoAssistPresent()
					+ strings[149] + getIsAES256CryptoAssistPresent()
					+ strings[10] + getIsHCR77A1OrLaterPresent()
					+ strings[102] + getIsHCR7790OrLaterPresent()
					+ strings[165] + getIsHCR7780OrLaterPresent()
					+ strings[54] + getIsHCR7770OrLaterPresent()
					+ strings[26] + getIsHCR7751OrLaterPresent()
					+ strings[161] + getIs64Bit()
					+ strings[73] + getIsEnhancedWrappingPresent()
					+ strings[25] + getIsOfbCfbGcmSupported()
					+ strings[76] + getIsInternalECCKeysSupported()
					+ strings[159] + getIsECCDiffieHellmanSupported()
					+ strings[148] + getIsSpectreHardend());

			debug.text(Debug.TYPE_FINE, className, strings[7],
					capabilitiesReport);
		}

		// print the capabilities when requested by system property
		String value = System.getProperty(strings[8], strings[114]);
		try {
			if ((value.compareToIgnoreCase(strings[9]) == 0)
					|| (value.compareToIgnoreCase(strings[140]) == 0)) {
				System.out.println(strings[90]);
				System.out.println(strings[4] + getIsICSFPresent());
				System.out.println(strings[49] + getICSFlevel());
				System.out.println(strings[121] + getIsCryptoAssistPresent());
				System.out.println(strings[41] + getIsDESCryptoAssistPresent());
				System.out.println(strings[103] + getIs3DESCryptoAssistPresent());
				System.out.println(strings[2] + getIsSHACryptoAssistPresent());
				System.out.println(strings[136] + getIs4096RNGLSupported());
				System.out.println(strings[152] + getIsPCICAPresent());
				System.out.println(strings[3] + getIsPCICCPresent());
				System.out.println(strings[40] + getIsPCIXCCPresent());
				System.out.println(strings[5] + getIsSHA256CryptoAssistPresent());
				System.out.println(strings[61] + getIsSHA512CryptoAssistPresent());
				System.out.println(strings[63] + getIsSHA1jitOptimzationAvailable());
				System.out.println(strings[146] + getIsSHA224jitOptimzationAvailable());
				System.out.println(strings[158] + getIsSHA256jitOptimzationAvailable());
				System.out.println(strings[144] + getIsSHA384jitOptimzationAvailable());
				System.out.println(strings[151] + getIsSHA512jitOptimzationAvailable());
				System.out.println(strings[68] + getIsAES128CryptoAssistPresent());
				System.out.println(strings[134] + getIsAES192CryptoAssistPresent());
				System.out.println(strings[122] + getIsAES256CryptoAssistPresent());
				System.out.println(strings[104] + getIsHCR77A1OrLaterPresent());
				System.out.println(strings[50] + getIsHCR7790OrLaterPresent());
				System.out.println(strings[131] + getIsHCR7780OrLaterPresent());
				System.out.println(strings[35] + getIsHCR7770OrLaterPresent());

				System.out.println(strings[11] + getIsHCR7751OrLaterPresent());

				System.out.println(strings[112] + getIs64Bit());
				System.out.println(strings[141] + getIsEnhancedWrappingPresent());
				System.out.println(strings[108] + getIsOfbCfbGcmSupported());

				System.out.println(strings[113] + getIsInternalECCKeysSupported());
				System.out.println(strings[12] + getIsECCDiffieHellmanSupported());

				System.out.println(strings[135] + getIsSpectreHardend());

			}

		} catch (NumberFormatException e) {
			throw passThrough(e);
		}

		try {
			if (debug != null) {
				debug.exit(Debug.TYPE_PUBLIC, className, strings[7]);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
	}

	public static boolean getIsPCICAPresent() {
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[78], IsPCICAPresent);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return IsPCICAPresent;
	}

	public static boolean getIsPCIXCCPresent() {
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[105], IsPCIXCCPresent);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return IsPCIXCCPresent;
	}

	public static boolean getIsPCICCPresent() {
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[163], IsPCICCPresent);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return IsPCICCPresent;
	}

	public static boolean getIsCryptoAssistPresent() {
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[79], IsCryptoAssistPresent);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return IsCryptoAssistPresent;
	}

	public static boolean getIsICSFPresent() {
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[39], IsICSFPresent);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return IsICSFPresent;
	}

	public static boolean getIsDESCryptoAssistPresent() {
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[126], IsDESCryptoAssistPresent);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return IsDESCryptoAssistPresent;
	}

	public static boolean getIs3DESCryptoAssistPresent() {
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[87], Is3DESCryptoAssistPresent);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return Is3DESCryptoAssistPresent;
	}

	public static boolean getIsSHACryptoAssistPresent() {
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[51], IsSHACryptoAssistPresent);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return IsSHACryptoAssistPresent;
	}

	public static boolean getIs4096RNGLSupported() {
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[115], Is4096RNGLSupported);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return Is4096RNGLSupported;
	}

	public static String getICSFlevel() {
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[162], ICSFlevel);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return ICSFlevel;
	}

	public static boolean getIsSHA256CryptoAssistPresent() {
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[1], IsSHA256CryptoAssistPresent);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return IsSHA256CryptoAssistPresent;
	}

	public static boolean getIsSHA512CryptoAssistPresent() {
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[24], IsSHA512CryptoAssistPresent);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return IsSHA512CryptoAssistPresent;
	}

	public static boolean getIsSHA1jitOptimzationAvailable() {
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[67], IsSHA1jitOptimzationAvailable);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return IsSHA1jitOptimzationAvailable;
	}

	public static boolean getIsSHA224jitOptimzationAvailable() {
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[99], IsSHA224jitOptimzationAvailable);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return IsSHA224jitOptimzationAvailable;
	}

	public static boolean getIsSHA256jitOptimzationAvailable() {
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[91], IsSHA256jitOptimzationAvailable);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return IsSHA256jitOptimzationAvailable;
	}

	public static boolean getIsSHA384jitOptimzationAvailable() {
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[111], IsSHA384jitOptimzationAvailable);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return IsSHA384jitOptimzationAvailable;
	}

	public static boolean getIsSHA512jitOptimzationAvailable() {
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[55], IsSHA512jitOptimzationAvailable);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return IsSHA512jitOptimzationAvailable;
	}

	public static boolean getIsAES128CryptoAssistPresent() {
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[74], IsAES128CryptoAssistPresent);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return IsAES128CryptoAssistPresent;
	}

	public static boolean getIsAES192CryptoAssistPresent() {
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[110], IsAES192CryptoAssistPresent);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return IsAES192CryptoAssistPresent;
	}

	public static boolean getIsAES256CryptoAssistPresent() {
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[106], IsAES256CryptoAssistPresent);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return IsAES256CryptoAssistPresent;
	}

	public static boolean getIsHCR7751OrLaterPresent() {
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[31], IsHCR7751OrLaterPresent);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return IsHCR7751OrLaterPresent;
	}

	public static boolean getIsHCR7770OrLaterPresent() {
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[139], IsHCR7770OrLaterPresent);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return IsHCR7770OrLaterPresent;
	}

	public static boolean getIsHCR7780OrLaterPresent() {
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[129], IsHCR7780OrLaterPresent);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return IsHCR7780OrLaterPresent;
	}

	public static boolean getIsHCR7790OrLaterPresent() {
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[82], IsHCR7790OrLaterPresent);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return IsHCR7790OrLaterPresent;
	}

	public static boolean getIsHCR77A1OrLaterPresent() {
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[65], IsHCR77A1OrLaterPresent);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return IsHCR77A1OrLaterPresent;
	}

	private static boolean getIsSpectreHardend() {
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[18], IsSpectreHardend);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return IsSpectreHardend;
	}

	/**
	 * Returns true if the level digits of the ICSF level (characters 3 to 6,
	 * read as hex) are at least the requested level reqLevel.
	 */
	private static boolean isLevelAtLeast(String reqLevel) {
		try {
			if (debug != null) {
				debug.entry(Debug.TYPE_PUBLIC, className, strings[32],
						reqLevel);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}

		// level digits of the ICSF level string
		boolean debugEnabled = false;
		String cardLevel = getICSFlevel().substring(3, 7);
		int driverLevelInt = 0;
		int reqLevelInt = 0;
		try {

			try {
				if (null != debug) {
					debug.text(Debug.TYPE_PUBLIC, className, strings[69],
							strings[0] + cardLevel);
					debug.text(Debug.TYPE_PUBLIC, className, strings[69],
							strings[33] + reqLevel);
				}
			} catch (NumberFormatException e) {
				throw passThrough(e);
			}
			driverLevelInt = Integer.parseInt(cardLevel, 16);
			reqLevelInt = Integer.parseInt(reqLevel, 16);

			try {
				if (null != debug) {
					debug.text(Debug.TYPE_PUBLIC, className, strings[69],
							strings[66] + driverLevelInt);
					debug.text(Debug.TYPE_PUBLIC, className, strings[69],
							strings[34] + reqLevelInt);
				}
			} catch (NumberFormatException e) {
				throw passThrough(e);
			}

		} catch (NumberFormatException e) {
			// Found a ICSFLevel that wasn't in the valid format

			try {
				if (null != debug) {
					debug.text(Debug.TYPE_PUBLIC, className, strings[69],
							strings[72]);
					debug.exit(40960L, className, strings[69], debugEnabled);
				}
			} catch (NumberFormatException t) {
				throw passThrough(t);
			}
			return false;
		}

		final boolean isLevelOk = (driverLevelInt >= reqLevelInt);
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[69], isLevelOk);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return isLevelOk;
	}

	public static boolean getIs64Bit() {
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[95], Is64Bit);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return Is64Bit;
	}

	public static boolean getIsOfbCfbGcmSupported() {
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[156], IsOfbCfbGcmSupported);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return IsOfbCfbGcmSupported;
	}

	public static boolean getIsEnhancedWrappingPresent() {
		try {
			if (debug != null) {
				debug.exit(40960L, className, strings[123], IsEnhancedWrappingPresent);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return IsEnhancedWrappingPresent;
	}

	/**
	 * Tells whether the card supports internal ECC keys.
	 */
	static boolean getIsInternalECCKeysSupported() {
		try {
			if (debug != null) {
				debug.entry(Debug.TYPE_PUBLIC | 0x8000L, className,
						strings[96]);
				debug.exit(Debug.TYPE_PUBLIC | 0x8000L, className,
						strings[125], IsInternalECCKeysSupported);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return IsInternalECCKeysSupported;
	}

	/**
	 * Tells whether the card supports ECC Diffie-Hellman.
	 */
	static boolean getIsECCDiffieHellmanSupported() {
		try {
			if (debug != null) {
				debug.entry(Debug.TYPE_PUBLIC | 0x8000L, className,
						strings[53]);
				debug.exit(Debug.TYPE_PUBLIC | 0x8000L, className,
						strings[142], IsECCDiffieHellmanSupported);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
		return IsECCDiffieHellmanSupported;
	}

	/**
	 * Queries the card for Enhanced AES Key Wrapping support and records the
	 * result.
	 */
	private static void detectEnhancedWrapping() {
		try {
			if (HardwareCapabilities.debug != null) {
				HardwareCapabilities.debug.entry(Debug.TYPE_PUBLIC,
						HardwareCapabilities.className, strings[37]);
			}
		} catch (JCECCARuntimeException e) {
			throw passThrough(e);
		}

		byte[] outputBuffer = new byte[16];
		try {
			for (int i = 0; i < outputBuffer.length; i++) {
				outputBuffer[i] = 0x00;
			}
		} catch (JCECCARuntimeException e) {
			throw passThrough(e);
		}

		try {
			invokeCardCommand(strings[29], outputBuffer, 1);
		} catch (JCECCARuntimeException ex) {
			// Failed if we got a bad CSF error code
			try {
				IsEnhancedWrappingPresent = false;
				if (HardwareCapabilities.debug != null) {
					HardwareCapabilities.debug.text(Debug.TYPE_PUBLIC,
							HardwareCapabilities.className, strings[89],
							strings[19]);
					HardwareCapabilities.debug.exit(40960L,
							HardwareCapabilities.className, strings[89]);
				}
			} catch (JCECCARuntimeException e) {
				throw passThrough(e);
			}
			return;
		}
		// Card supports enhanced wrapping
		IsEnhancedWrappingPresent = true;
		if (HardwareCapabilities.debug != null) {
			String asymmetricKeyType = null;
			String hashIdentifier = null;
			asymmetricKeyType = new String(outputBuffer, 0, 8,
					ByteUtils.iso88591Charset);
			hashIdentifier = new String(outputBuffer, 8, 8, ByteUtils.iso88591Charset);
			if (asymmetricKeyType.equalsIgnoreCase(strings[22])) {
				asymmetricKeyType += strings[20];
			} else if (asymmetricKeyType.equalsIgnoreCase(strings[57])) {
				asymmetricKeyType += strings[98];
			} else {
				asymmetricKeyType += strings[155];
			}
			if (hashIdentifier.equalsIgnoreCase(strings[15])) {
				hashIdentifier += strings[27];
			} else if (hashIdentifier.equalsIgnoreCase(strings[120])) {
				hashIdentifier += strings[153];
			} else {
				hashIdentifier += strings[30];
			}
			HardwareCapabilities.debug.text(Debug.TYPE_PUBLIC,
					HardwareCapabilities.className, strings[89],
					strings[43] + asymmetricKeyType + strings[42]
							+ hashIdentifier + "\n");
		}
		try {
			if (HardwareCapabilities.debug != null) {
				HardwareCapabilities.debug.exit(40960L,
						HardwareCapabilities.className, strings[89]);
			}
		} catch (JCECCARuntimeException e) {
			throw passThrough(e);
		}
	}

	/**
	 * Queries the card for OFB, CFB and GCM mode support and records the
	 * result.
	 */
	private static void detectOfbCfbGcm() {

		final String fetchStatsVerbText = new String(strings[160]);
		byte[] outputBuffer = new byte[96];
		try {
			if (null != debug) {
				debug.entry(40960L, className, strings[44]);
			}
		} catch (JCECCARuntimeException e) {
			throw passThrough(e);
		}
		// invoke the CSF verb which tells whether this card supports
		// OFB/CFB/GCM; if the call fails the flag is set to false
		try {
			invokeCardCommand(fetchStatsVerbText, outputBuffer, 1);
			String ofbCfbVersionString = new String(outputBuffer,
					(4 - 1) * 8, 8, ByteUtils.iso88591Charset).trim();
			int ofbCfbVersionInt = new Integer(ofbCfbVersionString);
			// a reported value of 8 or more means OFB/CFB/GCM is supported
			if (ofbCfbVersionInt >= 0x00000008) {
				try {
					if (null != debug) {
						debug.text(Debug.TYPE_PUBLIC, className, strings[130],
								strings[145] + ofbCfbVersionInt);
					}
				} catch (JCECCARuntimeException e) {
					throw passThrough(e);
				}
				IsOfbCfbGcmSupported = true;
			}
		} catch (JCECCARuntimeException | NumberFormatException e) {
			IsOfbCfbGcmSupported = false;
			if (null != debug) {
				debug.text(Debug.TYPE_PUBLIC, className, strings[130],
						strings[130], strings[118]);
			}
		} finally {
			if (null != debug) {
				debug.exit(40960L, className, strings[130]);
			}
		}
	}

	/**
	 * Queries the card for internal ECC key and ECC Diffie-Hellman support and
	 * records the result.
	 */
	private static void detectEccKeySupport() {
		try {
			if (null != debug) {
				debug.entry(40960L, className, strings[119]);
			}
		} catch (JCECCARuntimeException e) {
			throw passThrough(e);
		}

		final String fetchStatsVerbText = new String(strings[71]);
		byte[] outputBuffer = new byte[96];

		try {

			invokeCardCommand(fetchStatsVerbText, outputBuffer, 1);
			String eleventhSEtmp = new String(outputBuffer,
					(8 - 1) * 8, 8, ByteUtils.iso88591Charset).trim();
			int eleventhSEInt = new Integer(eleventhSEtmp);

			switch (eleventhSEInt) {
			case 2:
				try {
					if (null != debug) {
						debug.text(40960L, className, strings[75],
								strings[109] + eleventhSEInt);
					}
				} catch (JCECCARuntimeException e) {
					throw passThrough(e);
				}
				IsInternalECCKeysSupported = true;
				break;
			case 3:
				try {
					if (null != debug) {
						debug.text(40960L, className, strings[75],
								strings[154] + eleventhSEInt);
					}
				} catch (JCECCARuntimeException e) {
					throw passThrough(e);
				}
				IsInternalECCKeysSupported = true;
				IsECCDiffieHellmanSupported = true;
				break;
			default:
				break;
			}
		}

		catch (JCECCARuntimeException e) {
			IsInternalECCKeysSupported = false;
			IsECCDiffieHellmanSupported = false;
			if (null != debug) {
				debug.text(40960L, className, strings[75], strings[167]);
			}
		}

		catch (NumberFormatException e) {
			IsInternalECCKeysSupported = false;
			IsECCDiffieHellmanSupported = false;
			if (null != debug) {
				debug.text(40960L, className, strings[75], strings[157]);
			}
		} finally {
			if (null != debug) {
				debug.exit(40960L, className, strings[75]);
			}
		}
	}

	/**
	 * Sends a command to the card through the CSFIQF verb.
	 *
	 * @param command
	 *            A hex string command
	 * @param buffer
	 *            A buffer to hold the command response
	 * @param expectedReturnCount
	 *            The rule array count passed to the verb
	 */
	private static void invokeCardCommand(String command, byte buffer[],
			int expectedReturnCount) {

		if (HardwareCapabilities.debug != null) {
			Object[] entryArgs = { command, buffer,
					new Integer(expectedReturnCount) };
			HardwareCapabilities.debug.entry(40960L,
					HardwareCapabilities.className, strings[47], entryArgs);
			HardwareCapabilities.debug.text(40960L,
					HardwareCapabilities.className, strings[58],
					strings[88] + command + strings[166]
							+ encoder.encodeBuffer(buffer) + strings[127]
							+ expectedReturnCount);
		}

		// Values required by CSFIQF call
		hikmNativeInteger return_code = new hikmNativeInteger(0);

		hikmNativeInteger reason_code = new hikmNativeInteger(0);

		hikmNativeInteger exit_data_length = new hikmNativeInteger(0);

		byte[] exit_data = new byte[0];

		hikmNativeInteger rule_array_count = new hikmNativeInteger(
				expectedReturnCount);

		byte[] rule_array = new byte[0];
		// Return length
		hikmNativeInteger verb_data_return_length = new hikmNativeInteger(
				buffer.length);

		// Send length, nothing is sent to the card
		hikmNativeInteger verb_data_length = new hikmNativeInteger(0);

		byte[] verb_data = new byte[0];

		// convert command hex string into a byte array used for passing
		// the command off to csf
		byte[] commandBuffer = ByteUtils.hexToBytes(command);
		if (null != debug) {
			String renderedBuffer = encoder.encodeBuffer(commandBuffer);
			debug.text(40960L, className, strings[58],
					strings[116]
							+ return_code.getValue() + strings[21]
							+ reason_code.getValue() + strings[64]
							+ rule_array_count.getValue() + strings[138]
							+ renderedBuffer + strings[137]
							+ verb_data_return_length.getValue()
							+ strings[101]
							+ verb_data_length.getValue() + "\n");
		}

		hikm
				.CSFIQF(return_code, reason_code, exit_data_length,
						exit_data, rule_array_count,
						commandBuffer,
						verb_data_return_length, buffer,
						verb_data_length, verb_data);

		// return and reason codes of the verb
		int rc = return_code.getValue();
		int rs = reason_code.getValue();

		if (null != debug) {
			String in = encoder.encodeBuffer(commandBuffer);
			String out = encoder.encodeBuffer(buffer);
			String msg = new String(strings[77]
					+ rc + strings[6]
					+ rs + strings[128]
					+ verb_data_return_length.getValue()
					+ strings[150]
					+ out + "\n");
			debug.text(40960L, className, strings[58], msg);
		}

		if (rc != 0 || rs != 0) {
			// an error occurred in processing, report it
			// with the returned codes
			JCECCARuntimeException rte = new JCECCARuntimeException(
					1,
					strings[58],
					strings[46] + rc + strings[143] + rs, rc, rs);

			try {
				if (HardwareCapabilities.debug != null) {
					HardwareCapabilities.debug.text(40960L,
							HardwareCapabilities.className, strings[58],
							strings[70] + rc + strings[52] + rs);
					HardwareCapabilities.debug.exit(40960L,
							HardwareCapabilities.className, strings[58]);
				}
			} catch (NumberFormatException e) {
				throw passThrough(e);
			}
			throw rte;
		}

		try {
			if (HardwareCapabilities.debug != null) {
				HardwareCapabilities.debug.exit(40960L,
						HardwareCapabilities.className, strings[58]);
			}
		} catch (NumberFormatException e) {
			throw passThrough(e);
		}
	}

	// debug object, null when tracing is off
	private static Debug debug;

	// class name used in trace output
	private static String className;

	// Tells whether PCICA was detected when configuring
	private static boolean IsPCICAPresent;

	// Tells whether PCIXCC was detected when configuring
	private static boolean IsPCIXCCPresent;

	// Tells whether PCICC was detected when configuring
	private static boolean IsPCICCPresent;

	// Tells whether the crypto assist is present
	private static boolean IsCryptoAssistPresent;

	// Tells whether DES (using crypto assist) is available
	private static boolean IsDESCryptoAssistPresent;

	// Tells whether 3DES (using crypto assist) is available
	private static boolean Is3DESCryptoAssistPresent;

	// Tells whether ICSF is present
	private static boolean IsICSFPresent;

	// Tells whether SHA (using crypto assist) is available
	private static boolean IsSHACryptoAssistPresent;

	// Tells whether 4096 bit RNG is supported
	private static boolean Is4096RNGLSupported;

	// Contains the ICSF level string
	private static String ICSFlevel;

	// Tells whether SHA256 (using crypto assist) is available
	private static boolean IsSHA256CryptoAssistPresent;

	// Tells whether SHA512 (using crypto assist) is available
	private static boolean IsSHA512CryptoAssistPresent;

	// Tells whether SHA1 (software optimized jit) is available
	private static boolean IsSHA1jitOptimzationAvailable;

	// Tells whether SHA224 (software optimized jit) is available
	private static boolean IsSHA224jitOptimzationAvailable;

	// Tells whether SHA256 (software optimized jit) is available
	private static boolean IsSHA256jitOptimzationAvailable;

	// Tells whether SHA384 (software optimized jit) is available
	private static boolean IsSHA384jitOptimzationAvailable;

	// Tells whether SHA512 (software optimized jit) is available
	private static boolean IsSHA512jitOptimzationAvailable;

	// Tells whether AES-128 Bit (using crypto assist) is available
	private static boolean IsAES128CryptoAssistPresent;

	// Tells whether AES-192 Bit (using crypto assist) is available
	private static boolean IsAES192CryptoAssistPresent;

	// Tells whether AES-256 Bit (using crypto assist) is available
	private static boolean IsAES256CryptoAssistPresent;

	// Tells whether cca driver is HCR77A1 or later
	private static boolean IsHCR77A1OrLaterPresent;

	// Tells whether cca driver is HCR7790 or later
	private static boolean IsHCR7790OrLaterPresent;

	// Tells whether cca driver is HCR7780 or later
	private static boolean IsHCR7780OrLaterPresent;

	// Tells whether cca driver is HCR7770 or later
	private static boolean IsHCR7770OrLaterPresent;

	// Tells whether cca driver is HCR7751 or later
	private static boolean IsHCR7751OrLaterPresent;

	// Tells whether Java is running in 64 bit
	private static boolean Is64Bit;

	// Tells whether the card supports Enhanced Wrapping AES support
	private static boolean IsEnhancedWrappingPresent;

	// Tells whether the card supports OFB/CFB/GCM mode AES support
	private static boolean IsOfbCfbGcmSupported;

	// Tells whether the hsm supports internal ECC Keys.
	private static boolean IsInternalECCKeysSupported;

	// Tells whether the hsm supports ECC Diffie Hellman.
	private static boolean IsECCDiffieHellmanSupported;

	// Tells whether the hsm supports Spectre Hardening.
	private static boolean IsSpectreHardend;

	// native interface used for all card requests
	private static HIKM hikm;

	// encoder used for debug output of buffers
	private static Base64Encoder encoder;

	private static RuntimeException passThrough(RuntimeException e) {
		return e;
	}
}
