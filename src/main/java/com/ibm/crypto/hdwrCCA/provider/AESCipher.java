package com.ibm.crypto.hdwrCCA.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES cipher that validates and keeps a raw AES key and enciphers whole
 * 16-byte blocks under it, one by one (ECB), with the JDK's AES.
 */

class AESCipher extends SymmetricCipher
{
  private static final int blockSize = 16;

  byte[] keyBytes = null;

  // the JDK's AES under keyBytes, one per direction, set up at first use
  private Cipher encryptor = null;
  private Cipher decryptor = null;

  private static Debug debug = null;
  private static String sourceName = null;
  private static final String[] messages;

  // Decodes the message table from length-prefixed, XOR-masked chunks
  static {
    String[] decoded = new String[23];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    int chunkLength = 17;
    int key = 19;
    boolean lastPart = false;
    int pos = -1;

    while (true)
    {
      pos++;
      char[] chars = data.substring(pos, pos + chunkLength).toCharArray();

      for (int k = 0; k < chars.length; k++)
      {
        int mask;
        switch (k % 7)
        {
          case 0:
            mask = 16;
            break;
          case 1:
            mask = 33;
            break;
          case 2:
            mask = 75;
            break;
          case 3:
            mask = 85;
            break;
          case 4:
            mask = 3;
            break;
          case 5:
            mask = 94;
            break;
          default:
            mask = 4;
            break;
        }
        chars[k] = (char) (chars[k] ^ (key ^ mask));
      }

      decoded[count++] = new String(chars).intern();
      pos += chunkLength;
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
      chunkLength = 3;
      pos = -1;
      key = 21;
      lastPart = true;
    }

    messages = decoded;
    debug = Debug.getInstance(messages[10]);
    sourceName = messages[1];
  }

  AESCipher()
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_PUBLIC, sourceName, messages[17]);
      debug.exit(Debug.TYPE_PUBLIC, sourceName, messages[13]);
    }
  }

  /**
   * Validates the key and keeps its encoded bytes.
   */
  @Override
  void initKey(Key key) throws InvalidKeyException
  {
    final String sourceMethod = messages[15];

    if (debug != null)
      debug.entry(Debug.TYPE_PUBLIC, sourceName, sourceMethod, key);

    if (key == null)
      throw new InvalidKeyException(messages[16]);

    // do we know how to handle it?
    if (!(key.getAlgorithm().equalsIgnoreCase(messages[8])))
    {
      if (debug != null)
        debug.text(Debug.TYPE_PUBLIC, sourceName, sourceMethod, messages[14]);
      throw new InvalidKeyException(messages[4]);
    }

    // do we know how to handle the format?
    if (!key.getFormat().equalsIgnoreCase(messages[21]))
    {
      if (debug != null)
        debug.text(Debug.TYPE_PUBLIC, sourceName, sourceMethod, messages[11]);
      throw new InvalidKeyException(messages[6]);
    }

    byte[] keyBytes = key.getEncoded();

    // do we have the necessary information?
    if (keyBytes == null)
    {
      if (debug != null)
        debug.text(Debug.TYPE_PUBLIC, sourceName, sourceMethod, messages[0]);
      throw new InvalidKeyException(messages[12]);
    }

    // is the key length valid
    if ((keyBytes.length != 16) && (keyBytes.length != 24)
        && (keyBytes.length != 32))
    {
      if (debug != null)
        debug.text(Debug.TYPE_PUBLIC, sourceName, sourceMethod,
            messages[3] + keyBytes.length);
      throw new InvalidKeyException(messages[9]);
    }

    this.keyBytes = keyBytes;
    encryptor = decryptor = null;

    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, sourceName, sourceMethod);
  }

  /**
   * Validates the key and keeps its encoded bytes; the parameters are not
   * used.
   */
  @Override
  void initKeyWithParams(Key key, AlgorithmParameterSpec params) throws InvalidKeyException
  {
    if (debug != null)
      debug.entry(Debug.TYPE_PUBLIC, sourceName, messages[19], key, params);

    initKey(key);

    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, sourceName, messages[15]);
  }

  /**
   * This method returns the block length
   */
  @Override
  int getBlockSize()
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_PUBLIC, sourceName, messages[7]);
      debug.exit(Debug.TYPE_PUBLIC, sourceName, messages[22], blockSize);
    }

    return blockSize;
  }

  /**
   * This cipher uses no initialization vector.
   * 
   * @return always null.
   */
  @Override
  public byte[] getIV()
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_PUBLIC, sourceName, messages[20]);
      debug.exit(Debug.TYPE_PUBLIC, sourceName, messages[5], null);
    }
    return null;
  }

  /**
   * Enciphers the inLen bytes of input from inOff, whole 16-byte blocks, into
   * output at outOff.
   */
  @Override
  void encrypt(byte[] input, int inOff, int inLen, byte[] output, int outOff)
      throws IllegalBlockSizeException
  {
    if (inLen % blockSize != 0)
      throw new IllegalBlockSizeException(messages[18] + inLen);
    try
    {
      if (encryptor == null)
        encryptor = jdkCipher(Cipher.ENCRYPT_MODE);
      encryptor.doFinal(input, inOff, inLen, output, outOff);
    }
    catch (GeneralSecurityException e)
    {
      throw new ProviderException(e);
    }
  }

  /**
   * Deciphers the inLen bytes of input from inOff, whole 16-byte blocks, into
   * output at outOff.
   */
  @Override
  void decrypt(byte[] input, int inOff, int inLen, byte[] output, int outOff)
      throws IllegalBlockSizeException
  {
    if (inLen % blockSize != 0)
      throw new IllegalBlockSizeException(messages[2] + inLen);
    try
    {
      if (decryptor == null)
        decryptor = jdkCipher(Cipher.DECRYPT_MODE);
      decryptor.doFinal(input, inOff, inLen, output, outOff);
    }
    catch (GeneralSecurityException e)
    {
      throw new ProviderException(e);
    }
  }

  // The JDK's provider is named: a plain lookup could land on this provider's
  // own AES and loop.
  private Cipher jdkCipher(int mode) throws GeneralSecurityException
  {
    Cipher aes = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
    aes.init(mode, new SecretKeySpec(keyBytes, "AES"));
    return aes;
  }
}
