package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public final class DESParameters
  extends AlgorithmParametersSpi
{
  private static Debug debug;
  private byte[] iv;
  private static String sourceClass;
  
  @Override
  protected void engineInit(AlgorithmParameterSpec paramAlgorithmParameterSpec)
    throws InvalidParameterSpecException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, sourceClass, messages[6], paramAlgorithmParameterSpec);
    }
    if (!(paramAlgorithmParameterSpec instanceof IvParameterSpec))
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, sourceClass, messages[6], messages[15]);
      }
      throw new InvalidParameterSpecException(messages[8]);
    }
    byte[] arrayOfByte = ((IvParameterSpec)paramAlgorithmParameterSpec).getIV();
    if (arrayOfByte.length != 8)
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, sourceClass, messages[6], messages[19]);
      }
      throw new InvalidParameterSpecException(messages[10]);
    }
    this.iv = ((byte[])arrayOfByte.clone());
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, sourceClass, messages[6]);
    }
  }
  
  @Override
  protected void engineInit(byte[] paramArrayOfByte)
    throws IOException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, sourceClass, messages[6], paramArrayOfByte);
    }
    DerInputStream localDerInputStream = null;
    try
    {
      localDerInputStream = new DerInputStream(paramArrayOfByte);
    }
    catch (ArrayIndexOutOfBoundsException localArrayIndexOutOfBoundsException)
    {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, sourceClass, messages[6], localArrayIndexOutOfBoundsException);
      }
      throw new IOException(localArrayIndexOutOfBoundsException.getMessage());
    }
    byte[] arrayOfByte = localDerInputStream.getOctetString();
    if (localDerInputStream.available() != 0)
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, sourceClass, messages[6], messages[2]);
      }
      throw new IOException(messages[5]);
    }
    if (arrayOfByte.length != 8)
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, sourceClass, messages[6], messages[10]);
      }
      throw new IOException(messages[10]);
    }
    this.iv = arrayOfByte;
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, sourceClass, messages[6]);
    }
  }
  
  @Override
  protected void engineInit(byte[] paramArrayOfByte, String paramString)
    throws IOException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, sourceClass, messages[11], paramArrayOfByte, paramString);
    }
    engineInit(paramArrayOfByte);
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, sourceClass, messages[6]);
    }
  }
  
  @Override
  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramClass)
    throws InvalidParameterSpecException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, sourceClass, messages[4], paramClass);
    }
    try
    {
      Class localClass1 = Class.forName(messages[17]);
      if (localClass1.isAssignableFrom(paramClass))
      {
        if (debug != null) {
          debug.exit(Debug.TYPE_FINE, sourceClass, messages[12], new IvParameterSpec(this.iv));
        }
        return new IvParameterSpec(this.iv);
      }
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, sourceClass, messages[12], messages[8]);
      }
      throw new InvalidParameterSpecException(messages[8]);
    }
    catch (ClassNotFoundException localClassNotFoundException)
    {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, sourceClass, messages[12], localClassNotFoundException);
      }
      throw new InvalidParameterSpecException(messages[9] + localClassNotFoundException.getMessage());
    }
  }
  
  @Override
  protected byte[] engineGetEncoded()
    throws IOException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, sourceClass, messages[13]);
    }
    DerOutputStream localDerOutputStream = new DerOutputStream();
    localDerOutputStream.putOctetString(this.iv);
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, sourceClass, messages[13], localDerOutputStream.toByteArray());
    }
    return localDerOutputStream.toByteArray();
  }
  
  @Override
  protected byte[] engineGetEncoded(String paramString)
    throws IOException
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, sourceClass, messages[18], paramString);
      debug.exit(Debug.TYPE_FINE, sourceClass, messages[13], engineGetEncoded());
    }
    return engineGetEncoded();
  }
  
  @Override
  protected String engineToString()
  {
    String str = messages[3];
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, sourceClass, messages[1]);
    }
    Base64Encoder localBase64Encoder = new Base64Encoder();
    str = str + localBase64Encoder.encodeBuffer(this.iv);
    str = str + messages[14];
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, sourceClass, messages[7], str);
    }
    return str;
  }
  
  // Decodes the length-prefixed, XOR-masked string table in two passes.
  static
  {
    String[] arrayOfString = new String[20];
    int i = 0;
    String packed = "";
    int packedLength = packed.length();
    int chunkLength = 9;
    int offset = -1;
    int seed = 55;
    boolean secondPart = false;
    while (true)
    {
      offset++;
      char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
      int index = 0;
      do
      {
        int key;
        switch (index % 7)
        {
        case 0: 
          key = 83;
          break;
        case 1: 
          key = 69;
          break;
        case 2: 
          key = 25;
          break;
        case 3: 
          key = 89;
          break;
        case 4: 
          key = 125;
          break;
        case 5: 
          key = 30;
          break;
        default: 
          key = 21;
        }
        chars[index] = ((char)(chars[index] ^ (seed ^ key)));
        index++;
      } while (index < chars.length);
      arrayOfString[i++] = new String(chars).intern();
      offset += chunkLength;
      if (offset < packedLength)
      {
        chunkLength = packed.charAt(offset);
        continue;
      }
      if (secondPart) {
        break;
      }
      secondPart = true;
      packed = "";
      packedLength = packed.length();
      chunkLength = 16;
      offset = -1;
      seed = 101;
    }
    messages = arrayOfString;
    debug = Debug.getInstance(arrayOfString[0]);
    sourceClass = arrayOfString[16];
  }
  
  private static final String[] messages;
}
