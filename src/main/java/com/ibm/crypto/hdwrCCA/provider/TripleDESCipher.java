/*
 * Checks a Triple DES key and keeps its raw bytes for the inherited DesCipher code. A static
 * initializer first builds the message table, which supplies the debug component name, the class
 * and method names used in traces, the accepted algorithm and format names, and the exception
 * texts. initKey runs its checks in order: null key, algorithm name, format, encoded bytes, then
 * length. It stores the bytes only if all of them pass. initKeyWithParams passes straight through
 * to initKey, and every trace call is skipped when no Debug instance was obtained.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

/**
 * TripleDES cipher that validates and keeps a raw 24-byte key.
 */

class TripleDESCipher extends DesCipher implements DESConstants
{
  private static Debug debug = null;
  private static String sourceName = null;
  private static final String[] messages;

  // Decodes the message table from length-prefixed, XOR-masked chunks
  static {
    // Holds 18 entries, filled in decode order; count is the index of the next free slot.
    String[] decoded = new String[18];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    // Only the first chunk's length is fixed here; each later length is read from the char just
    // before that chunk.
    int chunkLength = 4;
    int key = 122;
    boolean lastPart = false;
    int pos = -1;

    while (true)
    {
      // Steps past the length char; pos starts at -1 so the first chunk begins at index 0.
      pos++;
      char[] chars = data.substring(pos, pos + chunkLength).toCharArray();

      for (int k = 0; k < chars.length; k++)
      {
        int mask;
        switch (k % 7)
        {
          case 0:
            mask = 88;
            break;
          case 1:
            mask = 90;
            break;
          case 2:
            mask = 90;
            break;
          case 3:
            mask = 108;
            break;
          case 4:
            mask = 77;
            break;
          case 5:
            mask = 15;
            break;
          default:
            mask = 63;
            break;
        }
        // The mask depends on the char's position within the chunk (k % 7), so the same char
        // decodes differently at different positions.
        chars[k] = (char) (chars[k] ^ (key ^ mask));
      }

      decoded[count++] = new String(chars).intern();
      pos += chunkLength;
      // Another length char means another chunk; otherwise the loop switches once to the second
      // block, then stops.
      if (pos < dataLength)
      {
        chunkLength = data.charAt(pos);
        continue;
      }

      if (lastPart)
        break;

      // continue with the second encoded block
      data = "";
      dataLength = data.length();
      chunkLength = 11;
      pos = -1;
      // The second block uses its own XOR key and first chunk length.
      key = 24;
      lastPart = true;
    }

    messages = decoded;
    debug = Debug.getInstance(messages[10]);
    sourceName = messages[6];
  }

  TripleDESCipher()
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_PUBLIC, sourceName, messages[16]);
      debug.exit(Debug.TYPE_PUBLIC, sourceName, messages[15]);
    }
  }

  /**
   * Validates the key and keeps its encoded bytes.
   */
  @Override
  void initKey(Key key) throws InvalidKeyException
  {
    final String sourceMethod = messages[8];

    if (debug != null)
      debug.entry(Debug.TYPE_PUBLIC, sourceName, messages[0], key);

    // Rejected before any method is called on the key.
    if (key == null)
      throw new InvalidKeyException(messages[5]);

    // do we know how to handle it?
    if (!(key.getAlgorithm().equalsIgnoreCase(messages[11]))
        && (!key.getAlgorithm().equalsIgnoreCase(messages[1])))
    {
      if (debug != null)
        debug.text(Debug.TYPE_PUBLIC, sourceName, sourceMethod, messages[3]);
      throw new InvalidKeyException(messages[12]);
    }

    // do we know how to handle the format?
    if (!key.getFormat().equalsIgnoreCase(messages[4]))
    {
      if (debug != null)
        debug.text(Debug.TYPE_PUBLIC, sourceName, sourceMethod, messages[7]);
      throw new InvalidKeyException(messages[13]);
    }

    byte[] keyBytes = key.getEncoded();

    // do we have the necessary information?
    if (keyBytes == null)
    {
      if (debug != null)
        debug.text(Debug.TYPE_PUBLIC, sourceName, sourceMethod, messages[17]);
      throw new InvalidKeyException(messages[9]);
    }

    // is the key length valid
    if (keyBytes.length != 24)
    {
      if (debug != null)
        debug.text(Debug.TYPE_PUBLIC, sourceName, sourceMethod, messages[14]);
      throw new InvalidKeyException(messages[2]);
    }

    // Assigned only after every check passes, so a rejected key leaves the earlier key in place.
    this.keyBytes = keyBytes;
    // Cleared so no schedule built from the previous key stays alongside the new bytes.
    keySchedule = null;

    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, sourceName, sourceMethod);
  }

  /**
   * Validates the key and keeps its encoded bytes; the parameters are not
   * used.
   */
  @Override
  void initKeyWithParams(Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException
  {
    final String sourceMethod = messages[8];

    if (debug != null)
      debug
          .entry(Debug.TYPE_PUBLIC, sourceName, sourceMethod, key, params);

    // params is never read; all validation happens in initKey.
    initKey(key);

    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, sourceName, sourceMethod);
  }
}
