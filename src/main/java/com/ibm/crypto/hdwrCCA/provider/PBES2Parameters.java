package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

abstract class PBES2Parameters
  extends AlgorithmParametersSpi
{
  private static Debug debug;
  private static String debugModule;
  private static final int[] pbkdf2OidBytes;
  private static final int[] pbes2OidBytes;
  private static final int[] hmacSha1OidBytes;
  private static final int[] hmacSha224OidBytes;
  private static final int[] hmacSha256OidBytes;
  private static final int[] hmacSha384OidBytes;
  private static final int[] hmacSha512OidBytes;
  private static final int[] aes128CbcOidBytes;
  private static ObjectIdentifier pbkdf2Oid;
  private static ObjectIdentifier pbes2Oid;
  private static ObjectIdentifier hmacSha1Oid;
  private static ObjectIdentifier hmacSha224Oid;
  private static ObjectIdentifier hmacSha256Oid;
  private static ObjectIdentifier hmacSha384Oid;
  private static ObjectIdentifier hmacSha512Oid;
  private static ObjectIdentifier aes128CbcOid;
  private String algorithmName = null;
  private byte[] salt = null;
  private int iterationCount = 0;
  private AlgorithmParameterSpec paramSpec = null;
  private ObjectIdentifier prfOid = hmacSha1Oid;
  private ObjectIdentifier encryptionOid = null;
  private int keySize = -1;
  private static final String[] strings;
  
  PBES2Parameters() {}
  
  protected PBES2Parameters(String name)
    throws NoSuchAlgorithmException
  {
    if (debug != null) {
      debug.entry(16384L, debugModule, strings[40], name);
    }
    algorithmName = name;
    if ((!name.startsWith(strings[11])) || (name.indexOf(strings[13], 8) <= 0))
    {
      NoSuchAlgorithmException invalidName = new NoSuchAlgorithmException(strings[21] + name);
      if (debug != null)
      {
        debug.text(16384L, debugModule, strings[0], strings[50] + name);
        debug.exception(16384L, debugModule, strings[0], invalidName);
      }
      throw invalidName;
    }
    String prfName = name.substring(7, name.indexOf(strings[13], 8));
    name = name.substring(name.indexOf(strings[13], 8) + 3);
    int index;
    if ((index = name.indexOf(strings[42])) > 0)
    {
      keySize = Integer.parseInt(name.substring(0, index));
      name = name.substring(index + 3);
    }
    else if ((index = name.indexOf('_')) > 0)
    {
      int end;
      if ((end = name.indexOf('/', index + 1)) > 0) {
        keySize = Integer.parseInt(name.substring(index + 1, end));
      } else {
        keySize = Integer.parseInt(name.substring(index + 1));
      }
      name = name.substring(0, index);
    }
    int prfIndex = -1;
    switch (prfName.hashCode())
    {
    case 1752946092: 
      if (prfName.equals(strings[28])) {
        prfIndex = 0;
      }
      break;
    case 954017038: 
      if (prfName.equals(strings[12])) {
        prfIndex = 2;
      }
      break;
    case 954018090: 
      if (prfName.equals(strings[10])) {
        prfIndex = 3;
      }
      break;
    case 954019793: 
      if (prfName.equals(strings[8])) {
        prfIndex = 4;
      }
      break;
    case 954016943: 
      if (prfName.equals(strings[43])) {
        prfIndex = 1;
      }
      break;
    default: 
      break;
    }
    switch (prfIndex)
    {
    case 0: 
      prfOid = hmacSha1Oid;
      break;
    case 1: 
      prfOid = hmacSha224Oid;
      break;
    case 2: 
      prfOid = hmacSha256Oid;
      break;
    case 3: 
      prfOid = hmacSha384Oid;
      break;
    case 4: 
      prfOid = hmacSha512Oid;
      break;
    default: 
      NoSuchAlgorithmException invalidPrf = new NoSuchAlgorithmException(strings[50] + prfName);
      if (debug != null)
      {
        debug.text(16384L, debugModule, strings[0], strings[50] + prfName);
        debug.exception(16384L, debugModule, strings[0], invalidPrf);
      }
      throw invalidPrf;
    }
    if (!name.equals(strings[7]))
    {
      NoSuchAlgorithmException unsupported = new NoSuchAlgorithmException(strings[47] + name);
      if (debug != null)
      {
        debug.text(16384L, debugModule, strings[0], strings[47] + name);
        debug.exception(16384L, debugModule, strings[0], unsupported);
      }
      throw unsupported;
    }
    switch (keySize)
    {
    case 128: 
      encryptionOid = aes128CbcOid;
      break;
    default: 
      NoSuchAlgorithmException badKeySize = new NoSuchAlgorithmException(strings[25] + keySize + strings[41] + name);
      if (debug != null)
      {
        debug.text(16384L, debugModule, strings[0], strings[47] + keySize + strings[52] + name);
        debug.exception(16384L, debugModule, strings[0], badKeySize);
      }
      throw badKeySize;
    }
    if (debug != null) {
      debug.exit(16384L, debugModule, strings[0]);
    }
  }
  
  @Override
  protected void engineInit(AlgorithmParameterSpec spec)
    throws InvalidParameterSpecException
  {
    if (debug != null) {
      debug.entry(16384L, debugModule, strings[31], spec);
    }
    if (!(spec instanceof PBEParameterSpec))
    {
      InvalidParameterSpecException exception = new InvalidParameterSpecException(strings[44]);
      if (debug != null)
      {
        debug.text(16384L, debugModule, strings[31], strings[9]);
        debug.exception(16384L, debugModule, strings[31], exception);
      }
      throw exception;
    }
    salt = ((PBEParameterSpec)spec).getSalt().clone();
    iterationCount = ((PBEParameterSpec)spec).getIterationCount();
    paramSpec = ((PBEParameterSpec)spec).getParameterSpec();
    if (debug != null) {
      debug.exit(16384L, debugModule, strings[31]);
    }
  }
  
  @Override
  protected void engineInit(byte[] encoded)
    throws IOException
  {
    if (debug != null) {
      debug.entry(16384L, debugModule, strings[55]);
    }
    DerValue value = new DerValue(encoded);
    IOException exception;
    if (value.getTag() != 48)
    {
      exception = new IOException(strings[24]);
      if (debug != null)
      {
        debug.text(16384L, debugModule, strings[31], strings[16]);
        debug.exception(16384L, debugModule, strings[31], exception);
      }
      throw exception;
    }
    if (!pbes2Oid.equals(value.getData().getOID()))
    {
      exception = new IOException(strings[6]);
      if (debug != null)
      {
        debug.text(16384L, debugModule, strings[31], strings[34]);
        debug.exception(16384L, debugModule, strings[31], exception);
      }
      throw exception;
    }
    if (value.getTag() != 48)
    {
      exception = new IOException(strings[16]);
      if (debug != null)
      {
        debug.text(16384L, debugModule, strings[31], strings[16]);
        debug.exception(16384L, debugModule, strings[31], exception);
      }
      throw exception;
    }
    DerValue params = value.getData().getDerValue();
    if (params.getTag() != 48)
    {
      exception = new IOException(strings[16]);
      if (debug != null)
      {
        debug.text(16384L, debugModule, strings[31], strings[16]);
        debug.exception(16384L, debugModule, strings[31], exception);
      }
      throw exception;
    }
    String kdfName = parseKdfParams(params.getData().getDerValue());
    if (params.getTag() != 48)
    {
      exception = new IOException(strings[16]);
      if (debug != null)
      {
        debug.text(16384L, debugModule, strings[31], strings[16]);
        debug.exception(16384L, debugModule, strings[31], exception);
      }
      throw exception;
    }
    String cipherName = parseCipherParams(params.getData().getDerValue());
    algorithmName = (strings[18] + kdfName + strings[17] + cipherName);
    if (debug != null) {
      debug.exit(16384L, debugModule, strings[31]);
    }
  }
  
  private String parseKdfParams(DerValue value)
    throws IOException
  {
    if (debug != null) {
      debug.entry(16384L, debugModule, strings[2]);
    }
    String prfName = strings[38];
    IOException exception;
    if (!pbkdf2Oid.equals(value.getData().getOID()))
    {
      exception = new IOException(strings[3]);
      if (debug != null)
      {
        debug.text(16384L, debugModule, strings[15], strings[46]);
        debug.exception(16384L, debugModule, strings[15], exception);
      }
      throw exception;
    }
    if (value.getTag() != 48)
    {
      exception = new IOException(strings[16]);
      if (debug != null)
      {
        debug.text(16384L, debugModule, strings[15], strings[16]);
        debug.exception(16384L, debugModule, strings[15], exception);
      }
      throw exception;
    }
    DerValue params = value.getData().getDerValue();
    if (params.getTag() != 48)
    {
      exception = new IOException(strings[16]);
      if (debug != null)
      {
        debug.text(16384L, debugModule, strings[15], strings[16]);
        debug.exception(16384L, debugModule, strings[15], exception);
      }
      throw exception;
    }
    DerValue saltValue = params.getData().getDerValue();
    if (saltValue.getTag() != 4)
    {
      exception = new IOException(strings[36]);
      if (debug != null)
      {
        debug.text(16384L, debugModule, strings[15], strings[26]);
        debug.exception(16384L, debugModule, strings[15], exception);
      }
      throw exception;
    }
    salt = saltValue.getOctetString();
    iterationCount = params.getData().getInteger().intValue();
    // keyLength and prf are optional, told apart by their tags; prf defaults to HmacSHA1
    DerValue keyLengthValue = (params.getData().available() != 0) ? params.getData().getDerValue() : null;
    DerValue prfValue = keyLengthValue;
    if ((keyLengthValue != null) && (keyLengthValue.getTag() == 2)) {
      keySize = (keyLengthValue.getInteger().intValue() * 8);
      prfValue = (params.getData().available() != 0) ? params.getData().getDerValue() : null;
    }
    if ((prfValue != null) && (prfValue.getTag() == 48))
    {
      prfOid = prfValue.getData().getOID();
      if (hmacSha1Oid.equals(prfOid)) {
        prfName = strings[38];
      } else if (hmacSha224Oid.equals(prfOid)) {
        prfName = strings[37];
      } else if (hmacSha256Oid.equals(prfOid)) {
        prfName = strings[53];
      } else if (hmacSha384Oid.equals(prfOid)) {
        prfName = strings[30];
      } else if (hmacSha512Oid.equals(prfOid)) {
        prfName = strings[51];
      } else {
        exception = new IOException(strings[54]);
        if (debug != null)
        {
          debug.text(16384L, debugModule, strings[15], strings[20]);
          debug.exception(16384L, debugModule, strings[15], exception);
        }
        throw exception;
      }
      if ((prfValue.getData().available() != 0) && (prfValue.getData().getDerValue().getTag() != 5))
      {
        exception = new IOException(strings[5]);
        if (debug != null)
        {
          debug.text(16384L, debugModule, strings[15], strings[33]);
          debug.exception(16384L, debugModule, strings[15], exception);
        }
        throw exception;
      }
    }
    if (debug != null) {
      debug.exit(16384L, debugModule, strings[15], prfName);
    }
    return prfName;
  }
  
  private String parseCipherParams(DerValue value)
    throws IOException
  {
    if (debug != null) {
      debug.entry(16384L, debugModule, strings[39]);
    }
    encryptionOid = value.getData().getOID();
    String cipherName;
    if (aes128CbcOid.equals(encryptionOid))
    {
      cipherName = strings[35];
      paramSpec = new IvParameterSpec(value.getData().getOctetString());
      keySize = 128;
    }
    else
    {
      IOException exception = new IOException(strings[29]);
      if (debug != null)
      {
        debug.text(16384L, debugModule, strings[49], strings[23]);
        debug.exception(16384L, debugModule, strings[49], exception);
      }
      throw exception;
    }
    if (debug != null) {
      debug.exit(16384L, debugModule, strings[49], cipherName);
    }
    return cipherName;
  }
  
  @Override
  protected void engineInit(byte[] encoded, String format)
    throws IOException
  {
    engineInit(encoded);
  }
  
  @Override
  protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> specClass)
    throws InvalidParameterSpecException
  {
    if (PBEParameterSpec.class.isAssignableFrom(specClass)) {
      return specClass.cast(new PBEParameterSpec(salt, iterationCount, paramSpec));
    }
    InvalidParameterSpecException exception = new InvalidParameterSpecException(strings[9]);
    if (debug != null)
    {
      debug.text(16384L, debugModule, strings[19], strings[9]);
      debug.exception(16384L, debugModule, strings[19], exception);
    }
    throw exception;
  }
  
  @Override
  protected byte[] engineGetEncoded()
    throws IOException
  {
    if (debug != null) {
      debug.entry(16384L, debugModule, strings[14]);
    }
    DerOutputStream encoded = new DerOutputStream();
    DerOutputStream pbes2 = new DerOutputStream();
    pbes2.putOID(pbes2Oid);
    DerOutputStream pbes2Params = new DerOutputStream();
    DerOutputStream kdf = new DerOutputStream();
    kdf.putOID(pbkdf2Oid);
    DerOutputStream kdfParams = new DerOutputStream();
    kdfParams.putOctetString(salt);
    kdfParams.putInteger(iterationCount);
    kdfParams.putInteger(keySize / 8);
    DerOutputStream prf = new DerOutputStream();
    prf.putOID(prfOid);
    prf.putNull();
    kdfParams.write((byte)48, prf);
    kdf.write((byte)48, kdfParams);
    pbes2Params.write((byte)48, kdf);
    DerOutputStream cipher = new DerOutputStream();
    cipher.putOID(encryptionOid);
    if ((paramSpec != null) && ((paramSpec instanceof IvParameterSpec))) {
      cipher.putOctetString(((IvParameterSpec)paramSpec).getIV());
    } else {
      IOException exception = new IOException(strings[45]);
      if (debug != null)
      {
        debug.text(16384L, debugModule, strings[4], strings[48]);
        debug.exception(16384L, debugModule, strings[19], exception);
      }
      throw exception;
    }
    pbes2Params.write((byte)48, cipher);
    pbes2.write((byte)48, pbes2Params);
    encoded.write((byte)48, pbes2);
    if (debug != null) {
      debug.exit(16384L, debugModule, strings[1]);
    }
    return encoded.toByteArray();
  }
  
  @Override
  protected byte[] engineGetEncoded(String format)
    throws IOException
  {
    return engineGetEncoded();
  }
  
  @Override
  protected String engineToString()
  {
    if (debug != null) {
      debug.exit(16384L, debugModule, strings[22], algorithmName);
    }
    return algorithmName;
  }
  
  static
  {
    // Decodes the string table: each segment is preceded by its length and XOR-masked
    String[] decoded = new String[56];
    int count = 0;
    String data = "";
    int dataLength = "".length();
    char segmentLength = '\u000f';
    int position = -1;
    int xorKey = 70;
    boolean secondPart = false;
    while (true)
    {
      position++;
      char[] chars = data.substring(position, position + segmentLength).toCharArray();
      int index = 0;
      do
      {
        int mask;
        switch (index % 7)
        {
        case 0: 
          mask = 97; break;
        case 1: 
          mask = 112; break;
        case 2: 
          mask = 90; break;
        case 3: 
          mask = 50; break;
        case 4: 
          mask = 19; break;
        case 5: 
          mask = 15; break;
        default: 
          mask = 115; break;
        }
        chars[index] = ((char)(chars[index] ^ (xorKey ^ mask)));
        index++;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      if ((position += segmentLength) < dataLength)
      {
        segmentLength = data.charAt(position);
        continue;
      }
      if (secondPart) {
        break;
      }
      data = "";
      dataLength = "".length();
      segmentLength = 'b';
      position = -1;
      xorKey = 43;
      secondPart = true;
    }
    strings = decoded;
    
    debug = Debug.getInstance(strings[27]);
    debugModule = strings[32];
    pbkdf2OidBytes = new int[] {};
    
    pbes2OidBytes = new int[] {};
    
    hmacSha1OidBytes = new int[] {};
    
    hmacSha224OidBytes = new int[] {};
    
    hmacSha256OidBytes = new int[] {};
    
    hmacSha384OidBytes = new int[] {};
    
    hmacSha512OidBytes = new int[] {};
    
    aes128CbcOidBytes = new int[] {};
    try
    {
      pbkdf2Oid = new ObjectIdentifier(pbkdf2OidBytes);
      pbes2Oid = new ObjectIdentifier(pbes2OidBytes);
      hmacSha1Oid = new ObjectIdentifier(hmacSha1OidBytes);
      hmacSha224Oid = new ObjectIdentifier(hmacSha224OidBytes);
      hmacSha256Oid = new ObjectIdentifier(hmacSha256OidBytes);
      hmacSha384Oid = new ObjectIdentifier(hmacSha384OidBytes);
      hmacSha512Oid = new ObjectIdentifier(hmacSha512OidBytes);
      aes128CbcOid = new ObjectIdentifier(aes128CbcOidBytes);
    }
    catch (IOException e) {}
  }
  
  public static final class General
    extends PBES2Parameters
  {
    private static final String[] strings;
    
    public General()
      throws NoSuchAlgorithmException
    {
      if (PBES2Parameters.debug != null) {
        PBES2Parameters.debug.exit(16384L, PBES2Parameters.debugModule + strings[0], strings[1]);
      }
    }
    
    static
    {
      String[] decoded = new String[2];
      int count = 0;
      String data = "";
      int dataLength = "".length();
      char segmentLength = '\b';
      int position = -1;
      while (true)
      {
        position++;
        char[] chars = data.substring(position, position + segmentLength).toCharArray();
        int index = 0;
        do
        {
          int mask;
          switch (index % 7)
          {
          case 0: 
            mask = 60; break;
          case 1: 
            mask = 82; break;
          case 2: 
            mask = 30; break;
          case 3: 
            mask = 123; break;
          case 4: 
            mask = 108; break;
          case 5: 
            mask = 127; break;
          default: 
            mask = 54; break;
          }
          chars[index] = ((char)(chars[index] ^ (68 ^ mask)));
          index++;
        } while (index < chars.length);
        decoded[count++] = new String(chars).intern();
        if ((position += segmentLength) >= dataLength) {
          break;
        }
        segmentLength = data.charAt(position);
      }
      strings = decoded;
    }
  }
  
  public static final class HmacSHA1AndAES_128
    extends PBES2Parameters
  {
    private static final String[] strings;
    
    public HmacSHA1AndAES_128()
      throws NoSuchAlgorithmException
    {
      super(strings[1]);
      if (PBES2Parameters.debug != null) {
        PBES2Parameters.debug.exit(16384L, PBES2Parameters.debugModule + strings[2], strings[0]);
      }
    }
    
    static
    {
      String[] decoded = new String[3];
      int count = 0;
      String data = "";
      int dataLength = "".length();
      char segmentLength = '\u0012';
      int position = -1;
      while (true)
      {
        position++;
        char[] chars = data.substring(position, position + segmentLength).toCharArray();
        int index = 0;
        do
        {
          int mask;
          switch (index % 7)
          {
          case 0: 
            mask = 18; break;
          case 1: 
            mask = 87; break;
          case 2: 
            mask = 47; break;
          case 3: 
            mask = 122; break;
          case 4: 
            mask = 19; break;
          case 5: 
            mask = 82; break;
          default: 
            mask = 99; break;
          }
          chars[index] = ((char)(chars[index] ^ (42 ^ mask)));
          index++;
        } while (index < chars.length);
        decoded[count++] = new String(chars).intern();
        if ((position += segmentLength) >= dataLength) {
          break;
        }
        segmentLength = data.charAt(position);
      }
      strings = decoded;
    }
  }
}
