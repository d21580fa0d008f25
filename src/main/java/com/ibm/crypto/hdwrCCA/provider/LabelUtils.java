package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;

public final class LabelUtils
{
  private static Debug debug;
  private static String className;
  private static Base64Encoder encoder;
  private static final String[] strings;

  static
  {
    String[] decoded = new String[23];
    int count = 0;
    // Each batch is a run of encoded strings; every string after the first is prefixed by its length
    String[] packedBatches = { "", "" };
    int[] firstLengths = { '9', '\u0017' };
    int[] batchKeys = { 83, 69 };
    for (int batch = 0; batch < packedBatches.length; batch++)
    {
      String packed = packedBatches[batch];
      int pos = 0;
      int partLength = firstLengths[batch];
      while (true)
      {
        decoded[count++] = decodeString(packed.substring(pos, pos + partLength), batchKeys[batch]);
        pos += partLength;
        if (pos >= packed.length())
          break;
        partLength = packed.charAt(pos);
        pos++;
      }
    }
    strings = decoded;
    debug = Debug.getInstance(strings[10]);
    className = strings[8];
    encoder = debug != null ? new Base64Encoder() : null;
  }

  /**
   * Decodes one entry of the string table by XOR-ing each character with the batch key
   * combined with a position-dependent mask.
   */
  private static String decodeString(String part, int xorKey)
  {
    char[] chars = part.toCharArray();
    int i = 0;
    do
    {
      int mask;
      switch (i % 7)
      {
        case 0:
          mask = 7;
          break;
        case 1:
          mask = 114;
          break;
        case 2:
          mask = 40;
          break;
        case 3:
          mask = 123;
          break;
        case 4:
          mask = 4;
          break;
        case 5:
          mask = 84;
          break;
        default:
          mask = 52;
          break;
      }
      chars[i] = (char) (chars[i] ^ (xorKey ^ mask));
      i++;
    }
    while (i < chars.length);
    return new String(chars).intern();
  }

  /**
   * Generates a random label.
   * <p>
   * A label generated using this method is 64 bytes long. It holds the decimal digits of a
   * 24-byte secure random number (at most 62 of them), overwritten by the prefix "IBM4758",
   * with a '.' in every 9th position starting at index 8 (a space if that position is the
   * last digit), padded with spaces.
   * 
   * @return A random string label.
   */
  protected static String randomLabel()
  {
    byte[] padding = new byte[64];
    byte[] buffer = new byte[24];
    if (debug != null)
      debug.entry(Debug.TYPE_PUBLIC, className, strings[7]);
    SecureRandom rand;
    try
    {
      rand = SecureRandom.getInstance(strings[11], strings[4]);
    } catch (NoSuchAlgorithmException | NoSuchProviderException e)
    {
      if (debug != null)
        debug.exception(Debug.TYPE_PUBLIC, className, strings[13], e);
      rand = new SecureRandom();
    }
    rand.nextBytes(buffer);

    BigInteger labelInteger = new BigInteger(1, buffer);
    String labelString = labelInteger.toString();
    byte[] labelBytes = labelString.getBytes(ByteUtils.iso88591Charset);
    int len = labelString.length();
    if (len > 62)
      len = 62;
    Arrays.fill(padding, (byte) 32);
    System.arraycopy(labelBytes, 0, padding, 0, len);
    padding[0] = 73;
    padding[1] = 66;
    padding[2] = 77;
    padding[3] = 52;
    padding[4] = 55;
    padding[5] = 53;
    padding[6] = 56;

    int j = 8;
    while (j < len)
    {
      if (j == len - 1) {
        padding[j] = 32;
      } else {
        padding[j] = 46;
      }
      j += 9;
    }
    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[13], padding);
    return new String(padding, ByteUtils.iso88591Charset);
  }

  /**
   * Tests if the specified label is valid for the given charset.
   * A valid label is 64 bytes long and its first byte is above 0x40 for
   * {@code ByteUtils.namedCharset}, or above 0x20 and not 0xFF for
   * {@code ByteUtils.iso88591Charset}.
   * 
   * @param label
   *            Byte array representation of the label to test
   * @param charset
   *            The charset used to decode the byte array into a string representation of the
   *            String.
   * @return true if the specified label is a valid label or false if not.
   */
  protected static boolean isValidLabel(byte[] label, Charset charset)
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[16],
            strings[22] + charset.displayName() + strings[1] + encoder.encodeBuffer(label));
    }
    if (label == null) {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, className, strings[2], strings[9]);
        debug.exit(Debug.TYPE_PUBLIC, className, strings[2], false);
      }
      return false;
    }
    if (label.length != 64) {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, className, strings[2], strings[18] + label.length + strings[6]);
        debug.exit(Debug.TYPE_PUBLIC, className, strings[2], false);
      }
      return false;
    }
    if (charset.equals(ByteUtils.namedCharset) && (label[0] & 0xFF) > 64) {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, className, strings[2], strings[20] + charset.displayName() + "");
        debug.exit(Debug.TYPE_PUBLIC, className, strings[2], true);
      }
      return true;
    }
    if (charset.equals(ByteUtils.iso88591Charset) && (label[0] & 0xFF) > 32 && (label[0] & 0xFF) != 255) {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, className, strings[2], strings[12] + charset.displayName() + "");
        debug.exit(Debug.TYPE_PUBLIC, className, strings[2], true);
      }
      return true;
    }
    if (debug != null) {
      debug.text(Debug.TYPE_PUBLIC, className, strings[2], strings[14] + charset.displayName() + strings[0]);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[2], false);
    }
    return false;
  }

  /**
   * Pads the label to 64 bytes, using 0x40 for {@code ByteUtils.namedCharset}
   * or 0x20 for {@code ByteUtils.iso88591Charset}.
   * A label that is already 64 bytes long is returned as a copy; a longer label
   * or an unsupported charset causes a RuntimeException.
   * 
   * @param label
   *            Byte array representation of a label.
   * @param charset
   *            The charset used to decode the byte array into a string representation of the
   *            String.
   * @return Byte array containing the specified label and the appropriate padding.
   */
  protected static byte[] padLabel(byte[] label, Charset charset)
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[15], label);
    }
    if (label.length == 64) {
      byte[] copy = label.clone();
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, className, strings[19], strings[5]);
        debug.exit(Debug.TYPE_PUBLIC, className, strings[19], label);
      }
      return copy;
    }

    if (label.length < 64) {
      byte[] paddedLabel = new byte[64];
      if (charset.equals(ByteUtils.namedCharset)) {
        Arrays.fill(paddedLabel, (byte) 64);
      } else if (charset.equals(ByteUtils.iso88591Charset)) {
        Arrays.fill(paddedLabel, (byte) 32);
      } else {
        RuntimeException e = new RuntimeException(strings[21]);
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[19], e);
          debug.exit(Debug.TYPE_PUBLIC, className, strings[19]);
        }
        throw e;
      }

      System.arraycopy(label, 0, paddedLabel, 0, label.length);
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, className, strings[19], strings[3]);
        debug.exit(Debug.TYPE_PUBLIC, className, strings[19], paddedLabel);
      }
      return paddedLabel;
    }

    RuntimeException e = new RuntimeException(strings[17]);
    if (debug != null) {
      debug.exception(Debug.TYPE_PUBLIC, className, strings[19], e);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[19]);
    }
    throw e;
  }
}
