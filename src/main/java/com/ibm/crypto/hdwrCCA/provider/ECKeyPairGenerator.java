package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public final class ECKeyPairGenerator extends KeyPairGeneratorSpi
{
	// default key size
	private int keySize = 256;

	// these attributes are for key attributes
	private ECHWKeyAttributes attributes = null;
	// this is the key label
	private String label = null;

	private ECNamedCurve.CurveType curveType = ECNamedCurve.CurveType.NISTPRIME;
	private SecureRandom random = null;
	private static final Debug debug;
	private static final String debugComponent;
	private static final String[] strings;

	@Override
	public void initialize(final AlgorithmParameterSpec spec, final SecureRandom random) throws InvalidAlgorithmParameterException
	{
		if (ECKeyPairGenerator.debug != null)
		{
			ECKeyPairGenerator.debug.entry(Debug.TYPE_FINE, ECKeyPairGenerator.debugComponent, ECKeyPairGenerator.strings[13], spec, random);
		}

		// check to see if the spec is a ECHWKeyParameterSpec
		if (spec instanceof ECHWKeyParameterSpec)
		{
			// cast to an ECHWKeyParameterSpec
			final ECHWKeyParameterSpec hwSpec = (ECHWKeyParameterSpec) spec;

			// get the embedded ECGenParameterSpec
			ECGenParameterSpec genSpec = null;
			try
			{
				genSpec = hwSpec.getParameterSpec(ECGenParameterSpec.class);
			}
			catch (final InvalidParameterSpecException ipse)
			{
				final InvalidAlgorithmParameterException newIAPE = new InvalidAlgorithmParameterException(ECKeyPairGenerator.strings[7], ipse);
				if (ECKeyPairGenerator.debug != null)
				{
					ECKeyPairGenerator.debug.exception(Debug.TYPE_PUBLIC, ECKeyPairGenerator.debugComponent, ECKeyPairGenerator.strings[13], ipse);
					ECKeyPairGenerator.debug.exception(Debug.TYPE_PUBLIC, ECKeyPairGenerator.debugComponent, ECKeyPairGenerator.strings[13], newIAPE);
					ECKeyPairGenerator.debug.exit(Debug.TYPE_FINE, ECKeyPairGenerator.debugComponent, ECKeyPairGenerator.strings[13]);
				}
				throw newIAPE;
			}

			// try to get the curve type from the algorithm
			curveType = ECNamedCurve.getCurveType(genSpec.getName());

			// check to see if the curveType is valid
			if (curveType == null)
			{
				final InvalidAlgorithmParameterException newIAPE = new InvalidAlgorithmParameterException(ECKeyPairGenerator.strings[4]);
				if (ECKeyPairGenerator.debug != null)
				{
					ECKeyPairGenerator.debug.exception(Debug.TYPE_PUBLIC, ECKeyPairGenerator.debugComponent, ECKeyPairGenerator.strings[13], newIAPE);
					ECKeyPairGenerator.debug.exit(Debug.TYPE_FINE, ECKeyPairGenerator.debugComponent, ECKeyPairGenerator.strings[13]);
				}
				throw newIAPE;
			}

			// update the key size to be the size of the parameter spec
			keySize = hwSpec.getKeySize();

			// get the attributes
			attributes = hwSpec.getAttributes();

			// get the label
			label = hwSpec.getLabel();

			if (ECKeyPairGenerator.debug != null)
			{
				ECKeyPairGenerator.debug.text(Debug.TYPE_PUBLIC, ECKeyPairGenerator.debugComponent, ECKeyPairGenerator.strings[13],
						ECKeyPairGenerator.strings[2] + keySize + ECKeyPairGenerator.strings[1] + label);
			}
		}
		else if (spec instanceof ECParameterSpec)
		{
			// cast to an ECParameterSpec
			final ECParameterSpec paramSpec = (ECParameterSpec) spec;

			// get the curve algorithm
			final String curveAlgorithm = ECNamedCurve.getCurveNameFromParameterSpec(paramSpec);

			if (curveAlgorithm == null)
			{
				final InvalidAlgorithmParameterException newIAPE = new InvalidAlgorithmParameterException(ECKeyPairGenerator.strings[9]);
				if (ECKeyPairGenerator.debug != null)
				{
					ECKeyPairGenerator.debug.exception(Debug.TYPE_PUBLIC, ECKeyPairGenerator.debugComponent, ECKeyPairGenerator.strings[13], newIAPE);
					ECKeyPairGenerator.debug.exit(Debug.TYPE_FINE, ECKeyPairGenerator.debugComponent, ECKeyPairGenerator.strings[13]);
				}
				throw newIAPE;
			}

			// try to get the curve type from the algorithm
			curveType = ECNamedCurve.getCurveType(curveAlgorithm);

			// check to see if the curveType is valid
			if (curveType == null)
			{
				final InvalidAlgorithmParameterException newIAPE = new InvalidAlgorithmParameterException(ECKeyPairGenerator.strings[9]);
				if (ECKeyPairGenerator.debug != null)
				{
					ECKeyPairGenerator.debug.exception(Debug.TYPE_PUBLIC, ECKeyPairGenerator.debugComponent, ECKeyPairGenerator.strings[13], newIAPE);
					ECKeyPairGenerator.debug.exit(Debug.TYPE_FINE, ECKeyPairGenerator.debugComponent, ECKeyPairGenerator.strings[13]);
				}
				throw newIAPE;
			}

			// get the field size from the EC parameters
			keySize = paramSpec.getCurve().getField().getFieldSize();

			if (ECKeyPairGenerator.debug != null)
			{
				ECKeyPairGenerator.debug.text(Debug.TYPE_PUBLIC, ECKeyPairGenerator.debugComponent, ECKeyPairGenerator.strings[13], ECKeyPairGenerator.strings[3] + keySize);
			}
		}
		// check if spec is an ECGenParameterSpec
		else if (spec instanceof ECGenParameterSpec)
		{
			if (ECKeyPairGenerator.debug != null)
			{
				ECKeyPairGenerator.debug.text(Debug.TYPE_PUBLIC, ECKeyPairGenerator.debugComponent, ECKeyPairGenerator.strings[13], ECKeyPairGenerator.strings[0] + spec);
			}

			// try to get the curve algorithm
			final String curveAlgorithm = ECNamedCurve.getCurveNameFromGenSpec((ECGenParameterSpec) spec);

			if (ECKeyPairGenerator.debug != null)
			{
				ECKeyPairGenerator.debug.text(Debug.TYPE_PUBLIC, ECKeyPairGenerator.debugComponent, ECKeyPairGenerator.strings[13], ECKeyPairGenerator.strings[10] + curveAlgorithm);
			}
			// try to get the curve type from the algorithm
			curveType = ECNamedCurve.getCurveType(curveAlgorithm);

			// update the key size from the curve
			keySize = ECNamedCurve.getKeySize(curveAlgorithm);

			if (ECKeyPairGenerator.debug != null)
			{
				ECKeyPairGenerator.debug.text(Debug.TYPE_PUBLIC, ECKeyPairGenerator.debugComponent, ECKeyPairGenerator.strings[13], ECKeyPairGenerator.strings[3] + keySize);
			}
			// check to see if the curveType and keySize are valid
			if (curveType == null || keySize <= 0)
			{
				final InvalidAlgorithmParameterException newIAPE = new InvalidAlgorithmParameterException(ECKeyPairGenerator.strings[9]);
				if (ECKeyPairGenerator.debug != null)
				{
					ECKeyPairGenerator.debug.exception(Debug.TYPE_PUBLIC, ECKeyPairGenerator.debugComponent, ECKeyPairGenerator.strings[13], newIAPE);
					ECKeyPairGenerator.debug.exit(Debug.TYPE_FINE, ECKeyPairGenerator.debugComponent, ECKeyPairGenerator.strings[13]);
				}
				throw newIAPE;
			}
		}
		else
		{
			final InvalidAlgorithmParameterException newIAPE = new InvalidAlgorithmParameterException(ECKeyPairGenerator.strings[12]);
			if (ECKeyPairGenerator.debug != null)
			{
				ECKeyPairGenerator.debug.exception(Debug.TYPE_PUBLIC, ECKeyPairGenerator.debugComponent, ECKeyPairGenerator.strings[13], newIAPE);
				ECKeyPairGenerator.debug.exit(Debug.TYPE_FINE, ECKeyPairGenerator.debugComponent, ECKeyPairGenerator.strings[13]);
			}
			throw newIAPE;
		}

		this.random = random;

		if (ECKeyPairGenerator.debug != null)
		{
			ECKeyPairGenerator.debug.exit(Debug.TYPE_FINE, ECKeyPairGenerator.debugComponent, ECKeyPairGenerator.strings[13]);
		}
	}

	@Override
	public void initialize(final int keySize, final SecureRandom random) throws InvalidParameterException
	{
		if (ECKeyPairGenerator.debug != null)
		{
			ECKeyPairGenerator.debug.entry(Debug.TYPE_FINE, ECKeyPairGenerator.debugComponent, ECKeyPairGenerator.strings[15], new Integer(keySize), random);
		}
		// get the corresponding EC curve algorithm
		final String curveAlgorithm = ECNamedCurve.getCurveNameForKeySize(keySize);

		// check to see if the algorithm was found
		if (curveAlgorithm == null)
		{
			final InvalidParameterException newInvalidParameterException = new InvalidParameterException(ECKeyPairGenerator.strings[6]);
			if (ECKeyPairGenerator.debug != null)
			{
				ECKeyPairGenerator.debug.exception(Debug.TYPE_PUBLIC, ECKeyPairGenerator.debugComponent, ECKeyPairGenerator.strings[13], newInvalidParameterException);
				ECKeyPairGenerator.debug.exit(Debug.TYPE_FINE, ECKeyPairGenerator.debugComponent, ECKeyPairGenerator.strings[13]);
			}
			throw newInvalidParameterException;
		}

		// set the random source, curve type and key size
		this.random = random;
		curveType = ECNamedCurve.getCurveType(curveAlgorithm);
		this.keySize = keySize;

		if (ECKeyPairGenerator.debug != null)
		{
			ECKeyPairGenerator.debug.exit(Debug.TYPE_FINE, ECKeyPairGenerator.debugComponent, ECKeyPairGenerator.strings[13]);
		}
	}

	@Override
	public KeyPair generateKeyPair()
	{
		if (ECKeyPairGenerator.debug != null)
		{
			ECKeyPairGenerator.debug.entry(Debug.TYPE_FINE, ECKeyPairGenerator.debugComponent, ECKeyPairGenerator.strings[5]);
		}

		if (random == null)
		{
			// create a SecureRandom if we need one
			random = new SecureRandom();
		}

		if (attributes == null)
		{
			// create the attributes if we need one
			attributes = new ECHWKeyAttributes((byte) 2, ECHWKeyAttributes.DEFAULT_USAGE);
		}

		// call the utility to generate the key pair
		final KeyPairUtils keyPairUtils = new KeyPairUtils();
		keyPairUtils.initialize(curveType, keySize, random, attributes, label);

		final KeyPair keyPair = keyPairUtils.toKeyPair(keyPairUtils.generate(keyPairUtils.buildKeyToken((Key) null)));

		if (ECKeyPairGenerator.debug != null)
		{
			ECKeyPairGenerator.debug.exit(Debug.TYPE_FINE, ECKeyPairGenerator.debugComponent, ECKeyPairGenerator.strings[8], keyPair);
		}

		return keyPair;
	}

	static {
		// the strings are stored in two encoded blocks; each entry after the first
		// in a block is preceded by a character holding its length
		final String[] decoded = new String[16];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		int chunkLength = '\u0015';
		int position = -1;
		int key = 106;
		boolean secondBlock = false;
		while (true)
		{
			position++;
			decoded[count++] = deObfuscate(data.substring(position, position + chunkLength), key);
			position += chunkLength;
			if (position < dataLength)
			{
				chunkLength = data.charAt(position);
				continue;
			}
			if (secondBlock)
			{
				break;
			}
			data = "";
			dataLength = "".length();
			chunkLength = '\t';
			position = -1;
			key = 38;
			secondBlock = true;
		}
		strings = decoded;

		// get debug for this class
		debug = Debug.getInstance(strings[14]);

		// set the debug component
		debugComponent = strings[11];
	}

	private static String deObfuscate(final String s, final int key) {
		final char[] chars = s.toCharArray();
		int index = 0;
		do {
			final int mask;
			switch (index % 7) {
				case 0:
					mask = 107;
					break;
				case 1:
					mask = 90;
					break;
				case 2:
					mask = 7;
					break;
				case 3:
					mask = 83;
					break;
				case 4:
					mask = 103;
					break;
				case 5:
					mask = 28;
					break;
				default:
					mask = 96;
					break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}
}
