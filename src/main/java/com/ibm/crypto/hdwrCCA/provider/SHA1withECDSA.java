/*
 * Provides a SHA-1 variant of the package's ECDSA signature engine by passing two entries of its
 * decoded string table to the SHAwithECDSA constructor. A static initializer fills that table the
 * same way the DSA engine does, with its own seeds and masks.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 with ECDSA signature engine.
 */   
public final class SHA1withECDSA extends SHAwithECDSA
{

	private static final String providerName;
	private static final String algorithmName;
	
	private static Debug debug;
	private static String debugTag;


	/**************************************************************************
	 * Constructor
	 */
	public SHA1withECDSA()
			throws NoSuchAlgorithmException
	{																																																								
		// The static block has already run when any constructor executes, so strings is filled
		// before super reads entries 4 and 5.
		super(strings[4], strings[5]);
    if (debug != null)
      debug.exit(Debug.TYPE_FINE, debugTag, strings[2]);
	}
	
	private static final String[] strings;

	// Decodes the packed, XOR-masked string table, then sets up the static fields.
	static 
	{
		// Seven slots, one for each chunk decoded across both segments.
		String[] decoded = new String[7];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 13;
		int position = -1;
		int seed = 112;
		boolean lastPart = false;
		while (true)
		{
			position++;
			// position+1 is the start of the current chunk, and chunkLength gives its size; the
			// first size is 13 and each later one comes from the char in front of its chunk.
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do
			{
				int mask;
				switch (index % 7)
				{
					case 0:
						mask = 21;
						break;
					case 1:
						mask = 71;
						break;
					case 2:
						mask = 18;
						break;
					case 3:
						mask = 92;
						break;
					case 4:
						mask = 99;
						break;
					case 5:
						mask = 50;
						break;
					default:
						mask = 98;
						break;
				}
				chars[index] = (char) (chars[index] ^ (seed ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < packedLength)
			{
				chunkLength = packed.charAt(position);
				continue;
			}
			if (lastPart)
				break;
			// The second segment restarts at position -1 with a first chunk of 4 chars and a
			// different seed.
			lastPart = true;
			packed = "";
			packedLength = packed.length();
			chunkLength = 4;
			position = -1;
			seed = 116;
		}
		strings = decoded;
		providerName = strings[6];
		algorithmName = strings[0];
		debug = Debug.getInstance(strings[3]);
		debugTag = strings[1];
	}

}
