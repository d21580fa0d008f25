/*
 * Holds the IV for triple-DES cipher parameters behind the AlgorithmParametersSpi engine. The IV
 * comes in either as an IvParameterSpec or as a DER OCTET STRING encoding, and goes back out as an
 * IvParameterSpec, the same DER form, or base64 text. The getters assume one of the engineInit
 * methods has already set ivBytes. Every logging call is skipped when debug is null, and the
 * static block sets debug and all message texts.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public final class DESedeParameters extends AlgorithmParametersSpi
{

	/**
	 * The only instance state: the 8 IV bytes, which stay null until an engineInit call succeeds.
	 */
	private byte[] ivBytes;

	private static final String[] messages;

	private static Debug debug;

	private static String debugClassName;

	@Override
	protected void engineInit(AlgorithmParameterSpec paramSpec)
	throws InvalidParameterSpecException
	{
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugClassName, messages[17], paramSpec);
		if (!(paramSpec instanceof IvParameterSpec))
		{
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, debugClassName, messages[10], messages[2]);
			throw new InvalidParameterSpecException(messages[8]);
		}
		byte[] iv = ((IvParameterSpec)paramSpec).getIV();
		// Only 8-byte IVs pass this check, so a 16-byte spec fails here and ivBytes keeps its old
		// value.
		if (iv.length != 8)
		{
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, debugClassName, messages[10], messages[15]);
			throw new InvalidParameterSpecException(messages[6]);
		}
		// The array is cloned so that this object owns its own IV array.
		ivBytes = iv.clone();
		if (debug != null)
			debug.exit(Debug.TYPE_FINE, debugClassName, messages[10]);
	}

	@Override
	protected void engineInit(byte[] encoded)
	throws IOException
	{
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugClassName, messages[10], encoded);
		DerInputStream in;
		try
		{
			in = new DerInputStream(encoded);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			if (debug != null)
				debug.exception(Debug.TYPE_PUBLIC, debugClassName, messages[10], e);
			// An index error from a malformed buffer is turned into the IOException that this
			// method declares.
			throw new IOException(e.getMessage());
		}
		byte[] iv = in.getOctetString();
		// Trailing bytes after the octet string are rejected, so the input must be exactly one
		// encoded value.
		if (in.available() != 0)
			throw new IOException(messages[5]);
		if (iv.length != 8)
		{
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, debugClassName, messages[10], messages[6]);
			throw new IOException(messages[6]);
		}
		// Unlike the spec path, the decoded array is stored directly, without a clone.
		ivBytes = iv;
		if (debug != null)
			debug.exit(Debug.TYPE_FINE, debugClassName, messages[10]);
	}

	@Override
	protected void engineInit(byte[] encoded, String format)
	throws IOException
	{
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugClassName, messages[10], encoded, format);
		// The format argument is ignored, and every input is parsed as DER.
		engineInit(encoded);
		if (debug != null)
			debug.exit(Debug.TYPE_FINE, debugClassName, messages[10]);
	}

	@Override
	protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass)
			throws InvalidParameterSpecException
	{
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugClassName, messages[11], specClass);
		try
		{
			Class ivSpecClass = Class.forName(messages[12]);
			// specClass passes only if it is the class loaded by name above or a subtype of it; a
			// failed lookup becomes InvalidParameterSpecException below.
			if (!ivSpecClass.isAssignableFrom(specClass))
			{
				if (debug != null)
					debug.text(Debug.TYPE_PUBLIC, debugClassName, messages[0], messages[8]);
				throw new InvalidParameterSpecException(messages[8]);
			}
			if (debug != null)
				debug.exit(Debug.TYPE_FINE, debugClassName, messages[0], new IvParameterSpec(ivBytes));
			return new IvParameterSpec(ivBytes);
		}
		catch (ClassNotFoundException e)
		{
			if (debug != null)
				debug.exception(Debug.TYPE_PUBLIC, debugClassName, messages[0], e);
			throw new InvalidParameterSpecException(messages[7] + e.getMessage());
		}
	}

	@Override
	protected byte[] engineGetEncoded()
	throws IOException
	{
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugClassName, messages[14]);
		DerOutputStream out = new DerOutputStream();
		// The result is tag 0x04, length 0x08, then the 8 IV bytes, 10 bytes in all, which is the
		// form engineInit(byte[]) reads back.
		out.putOctetString(ivBytes);
		if (debug != null)
			debug.exit(Debug.TYPE_FINE, debugClassName, messages[14], out.toByteArray());
		return out.toByteArray();
	}

	@Override
	protected byte[] engineGetEncoded(String format)
	throws IOException
	{
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugClassName, messages[18], format);
		// The format is ignored, so the output is the same DER as the no-argument form.
		byte[] encoded = engineGetEncoded();
		if (debug != null)
			debug.exit(Debug.TYPE_FINE, debugClassName, messages[14], encoded);
		return encoded;
	}

	@Override
	protected String engineToString()
	{
		String str = messages[1];
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugClassName, messages[9]);
		Base64Encoder encoder = new Base64Encoder();
		// The base64 text of the IV sits between two strings from the message table.
		str = str + encoder.encodeBuffer(ivBytes);
		str = str + messages[13];
		if (debug != null)
			debug.exit(Debug.TYPE_FINE, debugClassName, messages[16], str);
		return str;
	}

	// Decodes the packed message table: each segment is prefixed by its length
	// and XOR-masked with a per-part key and a seven-entry rotating table.
	static
	{
		String[] strings = new String[19];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char segmentLength = '\u0016';
		int position = -1;
		int key = 126;
		boolean secondPart = false;
		int[] mask =
		{
			82, 46, 125, 25, 14, 90, 6
		};
		while (true)
		{
			position++;
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			int j = 0;
			do
			{
				// Each char is XORed with key ^ mask[j % 7], so j = 8 uses mask[1] again.
				chars[j] = (char)(chars[j] ^ (key ^ mask[j % 7]));
				j++;
			}
			while (j < chars.length);
			strings[count++] = new String(chars).intern();
			// The char after a segment gives the next segment's length, and the position++ at the
			// loop top steps past that char.
			if ((position += segmentLength) < packedLength)
			{
				segmentLength = packed.charAt(position);
				continue;
			}
			if (secondPart)
				break;
			// After the first part, the loop restarts on the second part with its own key and
			// first length, and the flag stops the loop after that part.
			packed = "";
			packedLength = packed.length();
			segmentLength = '\n';
			position = -1;
			key = 93;
			secondPart = true;
		}
		messages = strings;
		// Logging is set up from the message table, and a null result turns it off.
		debug = Debug.getInstance(messages[3]);
		debugClassName = messages[4];
	}
}
