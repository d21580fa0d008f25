package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class DCNP extends CipherSpi
{
  private static Debug debug       = null;
  private DESCipher cipher = null;
  private static final String[] STRINGS;

  static
  {
    String[] strings = new String[4];
    int count = decodeStrings(strings, 0, "", '\u0006', 1);
    decodeStrings(strings, count, "", '\t', 98);
    STRINGS = strings;
    debug = Debug.getInstance(STRINGS[2]);
  }

  // Decodes one pool of XOR-masked strings into out, starting at count, and returns the new count.
  // The first segment has the given length; each later segment is preceded by its length char.
  private static int decodeStrings(String[] out, int count, String pool, int firstLength, int poolKey)
  {
    int pos = 0;
    int length = firstLength;
    while (true) {
      char[] chars = pool.substring(pos, pos + length).toCharArray();
      int j = 0;
      do {
        chars[j] = (char) (chars[j] ^ (poolKey ^ mask(j)));
        j++;
      } while (j < chars.length);
      out[count++] = new String(chars).intern();
      pos += length;
      if (pos >= pool.length())
        return count;
      length = pool.charAt(pos);
      pos++;
    }
  }

  private static int mask(int index)
  {
    switch (index % 7) {
      case 0:
        return 81;
      case 1:
        return 70;
      case 2:
        return 73;
      case 3:
        return 126;
      case 4:
        return 93;
      case 5:
        return 19;
      default:
        return 53;
    }
  }

  public DCNP()
  {
    try {
      this.cipher = new DESCipher(STRINGS[3], STRINGS[1]);
    } catch (Exception e) {
      System.out.println(String.format(STRINGS[0], e.getClass().getName(), e.getMessage()));
      if (null != debug)
        e.printStackTrace();
    }
  }

  @Override
  protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
  {
    this.cipher.engineSetMode(mode);
  }

  @Override
  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
  {
    this.cipher.engineSetPadding(padding);
  }

  @Override
  protected int engineGetBlockSize()
  {
    return 8;
  }

  @Override
  protected int engineGetOutputSize(int inputLen)
  {
    return this.cipher.engineGetOutputSize(inputLen);
  }

  @Override
  protected byte[] engineGetIV()
  {
    return this.cipher.engineGetIV();
  }

  @Override
  protected AlgorithmParameters engineGetParameters()
  {
    return this.cipher.engineGetParameters();
  }

  @Override
  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    this.cipher.engineInit(opmode, key, random);
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    this.cipher.engineInit(opmode, key, params, random);
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    this.cipher.engineInit(opmode, key, params, random);
  }

  @Override
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
  {
    return this.cipher.engineUpdate(input, inputOffset, inputLen);
  }

  @Override
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException
  {
    return this.cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
  }

  @Override
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    return this.cipher.engineDoFinal(input, inputOffset, inputLen);
  }

  @Override
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
  {
    return this.cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
  }

  @Override
  protected int engineGetKeySize(Key key)
  {
    return this.cipher.engineGetKeySize(key);
  }

  @Override
  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    return this.cipher.engineWrap(key);
  }

  @Override
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    return this.cipher.engineUnwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
  }
}
