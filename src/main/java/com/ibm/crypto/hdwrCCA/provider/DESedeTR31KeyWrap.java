package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public final class DESedeTR31KeyWrap
  extends SymmetricKeyWrap
{
  private static Debug debug;
  private static String debugSource;
  
  private static final HIKM hikm;
  
  private static final int desKeyLength = 16;
  private static final int desedeKeyLength = 32;
  
  private CipherState cipherState = CipherState.UNINITIALIZED;
  private Key key = null;
  private SymmetricKeyConstants.KeyType keyType = DEFAULT_KEY_TYPE;
  private String label = null;
  private SymmetricKeyConstants.KeyUsage keyUsage = null;
  private int optionalDataCount = 0;
  private TR31OptionalDataBlock[] optionalDataBlocks = null;
  private byte[] optionalData = null;
  private int optionalDataLength = 0;
  private static Base64Encoder encoder = null;
  private static final String[] strings;
  
  public DESedeTR31KeyWrap()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugSource, strings[99]);
    }
    IBMJCECCA.ensureInitialized();
    if (!IBMJCECCA.isVerifiedClass(getClass()))
    {
      SecurityException localSecurityException = new SecurityException(strings[147]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[1], localSecurityException);
        debug.exit(Debug.TYPE_FINE, debugSource, strings[1]);
      }
      throw localSecurityException;
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, strings[1]);
    }
  }
  
  @Override
  protected int engineGetBlockSize()
  {
    UnsupportedOperationException localUnsupportedOperationException = new UnsupportedOperationException(strings[114]);
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugSource, strings[43]);
      debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[21], localUnsupportedOperationException);
      
      debug.exit(Debug.TYPE_FINE, debugSource, strings[21]);
    }
    throw localUnsupportedOperationException;
  }
  
  @Override
  protected int engineGetOutputSize(int paramInt)
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugSource, strings[121], Integer.valueOf(paramInt));
    }
    int i = CipherState.UNWRAP == this.cipherState ? 64 : 9992;
    
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, strings[57], i);
    }
    return i;
  }
  
  @Override
  protected int engineGetKeySize(Key paramKey)
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugSource, strings[29], paramKey);
    }
    int i = 128;
    try
    {
      i = Cipher.getMaxAllowedKeyLength(strings[96]);
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
    {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[118], localNoSuchAlgorithmException);
      }
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, strings[118], i);
    }
    return i;
  }
  
  @Override
  protected void engineInit(int paramInt, Key paramKey, SecureRandom paramSecureRandom)
    throws InvalidKeyException
  {
    if (debug != null)
    {
      Object[] arrayOfObject = new Object[] { Integer.valueOf(paramInt), paramKey, paramSecureRandom };
      debug.entry(Debug.TYPE_FINE, debugSource, strings[80], arrayOfObject);
    }
    try
    {
      checkInitParams(paramInt, paramKey, null);
    }
    catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException) {}
    if (!(paramKey instanceof DESedeKey))
    {
      InvalidKeyException localInvalidKeyException = new InvalidKeyException(strings[85]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[148], localInvalidKeyException);
        debug.exit(Debug.TYPE_FINE, debugSource, strings[148]);
      }
      throw localInvalidKeyException;
    }
    CipherState localCipherState = paramInt == 3 ? CipherState.WRAP : CipherState.UNWRAP;
    
    this.cipherState = localCipherState;
    this.key = paramKey;
    
    this.keyUsage = SymmetricKeyConstants.KeyUsage.OP_CIPHER;
    this.keyType = DEFAULT_KEY_TYPE;
    this.label = null;
    this.optionalDataCount = 0;
    this.optionalDataBlocks = new TR31OptionalDataBlock[this.optionalDataCount];
    this.optionalData = null;
    this.optionalDataLength = 0;
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, strings[148]);
    }
  }
  
  @Override
  protected void engineInit(int paramInt, Key paramKey, AlgorithmParameterSpec paramAlgorithmParameterSpec, SecureRandom paramSecureRandom)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (debug != null)
    {
      Object[] arrayOfObject = new Object[] { Integer.valueOf(paramInt), paramKey, paramAlgorithmParameterSpec, paramSecureRandom };
      debug.entry(Debug.TYPE_FINE, debugSource, strings[49], arrayOfObject);
    }
    checkInitParams(paramInt, paramKey, paramAlgorithmParameterSpec);
    if (!(paramKey instanceof DESedeKey))
    {
      InvalidKeyException localInvalidKeyException = new InvalidKeyException(strings[58]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[25], localInvalidKeyException);
        debug.exit(Debug.TYPE_FINE, debugSource, strings[25]);
      }
      throw localInvalidKeyException;
    }
    CipherState localCipherState = paramInt == 3 ? CipherState.WRAP : CipherState.UNWRAP;
    
    this.cipherState = localCipherState;
    this.key = paramKey;
    
    this.keyType = DEFAULT_KEY_TYPE;
    this.label = null;
    this.keyUsage = SymmetricKeyConstants.KeyUsage.OP_CIPHER;
    this.optionalDataCount = 0;
    this.optionalDataBlocks = new TR31OptionalDataBlock[this.optionalDataCount];
    this.optionalData = null;
    this.optionalDataLength = 0;
    
    CCAAlgorithmParameterSpec localCCAAlgorithmParameterSpec = (CCAAlgorithmParameterSpec)paramAlgorithmParameterSpec;
    byte b;
    if (localCCAAlgorithmParameterSpec != null)
    {
      b = localCCAAlgorithmParameterSpec.getHwType();
      this.keyType = SymmetricKeyConstants.KeyType.fromHwType(b, DEFAULT_KEY_TYPE);
      this.label = localCCAAlgorithmParameterSpec.getLabel();
      this.keyUsage = localCCAAlgorithmParameterSpec.getKeyUsage();
      if (null == this.keyUsage) {
        this.keyUsage = SymmetricKeyConstants.KeyUsage.OP_CIPHER;
      }
      TR31OptionalDataBlock[] arrayOfTR31OptionalDataBlock = localCCAAlgorithmParameterSpec.getTR31OptionalDataBlocks();
      if (null != arrayOfTR31OptionalDataBlock)
      {
        this.optionalDataCount = arrayOfTR31OptionalDataBlock.length;
        
        // Collects every optional data block whose ID is not exactly two characters long
        StringBuilder localStringBuilder = new StringBuilder();
        int i = 0;
        for (int j = 0; j < this.optionalDataCount; j++)
        {
          String str2 = arrayOfTR31OptionalDataBlock[j].getOptDataID();
          int k = 0;
          if (null != str2) {
            k = str2.length();
          }
          if (2 == k) {
            continue;
          }
          if (0 < i) {
            localStringBuilder.append(strings[146]);
          }
          localStringBuilder.append(str2);
          localStringBuilder.append(strings[113]);
          localStringBuilder.append(j);
          localStringBuilder.append("");
          
          i++;
        }
        if (0 < i)
        {
          String str1 = localStringBuilder.toString();
          InvalidParameterException localInvalidParameterException = null;
          if (1 < i) {
            localInvalidParameterException = new InvalidParameterException(strings[3] + str1);
          } else if (1 == i) {
            localInvalidParameterException = new InvalidParameterException(strings[22] + str1);
          }
          if (debug != null)
          {
            debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[25], localInvalidParameterException);
            
            debug.exit(Debug.TYPE_FINE, debugSource, strings[25]);
          }
          throw localInvalidParameterException;
        }
        this.optionalDataBlocks = arrayOfTR31OptionalDataBlock;
      }
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, strings[25]);
    }
  }
  
  @Override
  protected void engineInit(int paramInt, Key paramKey, AlgorithmParameters paramAlgorithmParameters, SecureRandom paramSecureRandom)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (debug != null)
    {
      Object[] arrayOfObject = new Object[] { Integer.valueOf(paramInt), paramKey, paramAlgorithmParameters, paramSecureRandom };
      debug.entry(Debug.TYPE_FINE, debugSource, strings[129], arrayOfObject);
    }
    CCAAlgorithmParameterSpec localCCAAlgorithmParameterSpec = null;
    if (paramAlgorithmParameters != null) {
      try
      {
        localCCAAlgorithmParameterSpec = (CCAAlgorithmParameterSpec)paramAlgorithmParameters.getParameterSpec(CCAAlgorithmParameterSpec.class);
      }
      catch (InvalidParameterSpecException localInvalidParameterSpecException1)
      {
        InvalidAlgorithmParameterException localInvalidAlgorithmParameterException = new InvalidAlgorithmParameterException(strings[88], localInvalidParameterSpecException1);
        if (debug != null)
        {
          debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[39], localInvalidAlgorithmParameterException);
          
          debug.exit(Debug.TYPE_FINE, debugSource, strings[39]);
        }
        throw localInvalidAlgorithmParameterException;
      }
    }
    engineInit(paramInt, paramKey, (AlgorithmParameterSpec)localCCAAlgorithmParameterSpec, paramSecureRandom);
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, strings[39]);
    }
  }
  
  @Override
  protected byte[] engineWrap(Key paramKey)
    throws InvalidKeyException
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugSource, strings[144], paramKey);
      encoder = new Base64Encoder();
    }
    if (paramKey == null)
    {
      NullPointerException localNullPointerException = new NullPointerException(strings[69]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[141], localNullPointerException);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[141]);
      }
      throw localNullPointerException;
    }
    if (paramKey.getFormat().equals(strings[145]))
    {
      InvalidKeyException localInvalidKeyException1 = new InvalidKeyException(strings[17]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[141], localInvalidKeyException1);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[141]);
      }
      throw localInvalidKeyException1;
    }
    if (this.cipherState != CipherState.WRAP)
    {
      IllegalStateException localIllegalStateException = new IllegalStateException(strings[123]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[141], localIllegalStateException);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[141]);
      }
      throw localIllegalStateException;
    }
    int j;
    byte[] arrayOfByte1;
    if ((paramKey instanceof DESKey))
    {
      DESKey localDESKey = (DESKey)paramKey;
      
      j = 16;
      if (localDESKey.getFormat().equalsIgnoreCase(strings[67])) {
        arrayOfByte1 = ByteUtils.stringToBytes(String.format(strings[13], new Object[] { localDESKey.getLabelString() }));
      } else {
        arrayOfByte1 = localDESKey.getToken();
      }
    }
    else if ((paramKey instanceof DESedeKey))
    {
      DESedeKey localDESedeKey1 = (DESedeKey)paramKey;
      
      j = 32;
      if (localDESedeKey1.getFormat().equalsIgnoreCase(strings[46])) {
        arrayOfByte1 = ByteUtils.stringToBytes(String.format(strings[93], new Object[] { localDESedeKey1.getLabelString() }));
      } else {
        arrayOfByte1 = localDESedeKey1.getToken();
      }
    }
    else
    {
      InvalidKeyException localInvalidKeyException2 = new InvalidKeyException(strings[108]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[141], localInvalidKeyException2);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[141]);
      }
      throw localInvalidKeyException2;
    }
    if (0 < this.optionalDataCount) {
      loadOptionalData();
    } else {
      this.optionalData = new byte[0];
    }
    hikmNativeInteger localHikmNativeInteger3 = new hikmNativeInteger(this.optionalDataLength);
    hikmNativeInteger localHikmNativeInteger1 = new hikmNativeInteger(0);
    hikmNativeInteger localHikmNativeInteger2 = new hikmNativeInteger(0);
    byte[] arrayOfByte4 = new byte[0];
    hikmNativeInteger localHikmNativeInteger5 = new hikmNativeInteger(0);
    int k = 0;
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append(strings[127]);
    k++;
    if ((this.keyUsage.equals(SymmetricKeyConstants.KeyUsage.OP_CIPHER)) || 
      (this.keyUsage.equals(SymmetricKeyConstants.KeyUsage.OP_DATA)))
    {
      localStringBuilder.append(strings[82]);
      k++;
      localStringBuilder.append(strings[109]);
      k++;
    }
    else
    {
      localStringBuilder.append(strings[132]);
      k++;
      if (this.keyUsage.equals(SymmetricKeyConstants.KeyUsage.OP_EXPORTER))
      {
        localStringBuilder.append(strings[111]);
        k++;
      }
      else
      {
        localStringBuilder.append(strings[51]);
        k++;
      }
    }
    localStringBuilder.append(strings[38]);
    k++;
    byte[] arrayOfByte2 = ByteUtils.stringToBytes(localStringBuilder.toString());
    hikmNativeInteger localHikmNativeInteger6 = new hikmNativeInteger(k);
    
    byte[] arrayOfByte3 = ByteUtils.stringToBytes(strings[23]);
    
    hikmNativeInteger localHikmNativeInteger7 = new hikmNativeInteger(j);
    
    hikmNativeInteger localHikmNativeInteger8 = new hikmNativeInteger(arrayOfByte1.length);
    
    byte[] arrayOfByte8 = new byte[0];
    hikmNativeInteger localHikmNativeInteger9 = new hikmNativeInteger(arrayOfByte8.length);
    
    DESedeKey localDESedeKey2 = (DESedeKey)this.key;
    byte[] arrayOfByte5;
    if (localDESedeKey2.getFormat().equalsIgnoreCase(strings[46])) {
      arrayOfByte5 = ByteUtils.stringToBytes(String.format(strings[93], new Object[] { localDESedeKey2.getLabelString() }));
    } else {
      arrayOfByte5 = localDESedeKey2.getToken();
    }
    hikmNativeInteger localHikmNativeInteger10 = new hikmNativeInteger(arrayOfByte5.length);
    
    byte[] arrayOfByte6 = new byte[9992];
    
    hikmNativeInteger localHikmNativeInteger11 = new hikmNativeInteger(9992);
    if (null != debug)
    {
      String str1 = encoder.encodeBuffer(arrayOfByte2);
      String str2 = encoder.encodeBuffer(arrayOfByte3);
      String str3 = encoder.encodeBuffer(arrayOfByte1);
      String str4 = strings[71];
      String str5 = encoder.encodeBuffer(arrayOfByte5);
      String str6 = strings[139];
      if ((null != this.optionalData) && (0 < this.optionalData.length)) {
        str6 = encoder.encodeBuffer(this.optionalData);
      }
      String str7 = new StringBuilder().append(strings[149]).append(localHikmNativeInteger1.getValue()).append(strings[10]).append(localHikmNativeInteger2.getValue()).append(strings[9]).append(localHikmNativeInteger6.getValue()).append(strings[34]).append(str1).append(strings[64]).append(str2).append(strings[101]).append(localHikmNativeInteger7.getValue()).append(strings[77]).append(localHikmNativeInteger8.getValue()).append(strings[41]).append(str3).append(strings[53]).append(localHikmNativeInteger9.getValue()).append(strings[135]).append(str4).append(strings[106]).append(localHikmNativeInteger10.getValue()).append(strings[52]).append(str5).append(strings[116]).append(localHikmNativeInteger3.getValue()).append(strings[5]).append(str6).append(strings[142]).append(localHikmNativeInteger11.getValue()).append("\n").toString();
      
      debug.text(Debug.TYPE_FINEST, debugSource, strings[141], str7);
    }
    try
    {
      hikm.CSNBT31XJ(localHikmNativeInteger1, localHikmNativeInteger2, localHikmNativeInteger5, arrayOfByte4, localHikmNativeInteger6, arrayOfByte2, arrayOfByte3, localHikmNativeInteger7, localHikmNativeInteger8, arrayOfByte1, localHikmNativeInteger9, arrayOfByte8, localHikmNativeInteger10, arrayOfByte5, localHikmNativeInteger3, this.optionalData, localHikmNativeInteger11, arrayOfByte6);
    }
    catch (Exception localException1)
    {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[141], localException1);
      }
      throw new RuntimeException(strings[91] + localException1);
    }
    if (debug != null) {
      debug.text(Debug.TYPE_FINE, debugSource, strings[141], strings[7] + localHikmNativeInteger1.getValue() + strings[140] + localHikmNativeInteger2.getValue());
    }
    int m = localHikmNativeInteger11.getValue();
    
    byte[] arrayOfByte7 = new byte[m];
    for (int n = 0; n < m; n++) {
      arrayOfByte7[n] = arrayOfByte6[n];
    }
    if (null != debug)
    {
      String str1 = strings[139];
      if (0 < localHikmNativeInteger5.getValue()) {
        str1 = encoder.encodeBuffer(arrayOfByte4);
      }
      String str2 = strings[139];
      if (0 < m) {
        str2 = encoder.encodeBuffer(arrayOfByte7);
      }
      String str3 = new StringBuilder().append(strings[60]).append(localHikmNativeInteger1.getValue()).append(strings[37]).append(localHikmNativeInteger2.getValue()).append(strings[62]).append(localHikmNativeInteger5.getValue()).append(strings[128]).append(str1).append(strings[95]).append(m).append(strings[120]).append(str2).append("\n").toString();
      
      debug.text(Debug.TYPE_FINEST, debugSource, strings[141], str3);
    }
    if (localHikmNativeInteger1.getValue() != 0)
    {
      JCECCARuntimeException localJCECCARuntimeException = new JCECCARuntimeException(1, strings[42], new StringBuilder(strings[59]).append(localHikmNativeInteger1.getValue()).append(strings[20]).append(localHikmNativeInteger2.getValue()).toString(), localHikmNativeInteger1.getValue(), localHikmNativeInteger2.getValue());
      if (debug != null)
      {
        debug.exception(8192L, debugSource, strings[141], localJCECCARuntimeException);
        
        debug.exit(8192L, debugSource, strings[141]);
      }
      throw localJCECCARuntimeException;
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, strings[141], arrayOfByte7);
    }
    return arrayOfByte7;
  }
  
  @Override
  protected Key engineUnwrap(byte[] paramArrayOfByte, String paramString, int paramInt)
    throws InvalidKeyException
  {
    if (debug != null)
    {
      Object[] arrayOfObject = new Object[] { paramArrayOfByte, paramString, Integer.valueOf(paramInt) };
      
      debug.entry(Debug.TYPE_FINE, debugSource, strings[74], arrayOfObject);
      encoder = new Base64Encoder();
    }
    if (paramArrayOfByte == null)
    {
      NullPointerException localNullPointerException = new NullPointerException(strings[122]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[11], localNullPointerException);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[11]);
      }
      throw localNullPointerException;
    }
    if (0 == paramArrayOfByte.length)
    {
      InvalidKeyException localInvalidKeyException1 = new InvalidKeyException(strings[81]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[11], localInvalidKeyException1);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[11]);
      }
      throw localInvalidKeyException1;
    }
    if ((!strings[18].equalsIgnoreCase(paramString)) && (!strings[40].equalsIgnoreCase(paramString)) && (!strings[70].equalsIgnoreCase(paramString)) && (!strings[35].equalsIgnoreCase(paramString)))
    {
      InvalidKeyException localInvalidKeyException2 = new InvalidKeyException(strings[133]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[11], localInvalidKeyException2);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[11]);
      }
      throw localInvalidKeyException2;
    }
    if (paramInt != 3)
    {
      InvalidKeyException localInvalidKeyException3 = new InvalidKeyException(strings[107]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[11], localInvalidKeyException3);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[11]);
      }
      throw localInvalidKeyException3;
    }
    if (this.cipherState != CipherState.UNWRAP)
    {
      IllegalStateException localIllegalStateException = new IllegalStateException(strings[90]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[11], localIllegalStateException);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[11]);
      }
      throw localIllegalStateException;
    }
    hikmNativeInteger localHikmNativeInteger1 = new hikmNativeInteger(0);
    hikmNativeInteger localHikmNativeInteger2 = new hikmNativeInteger(0);
    byte[] arrayOfByte3 = new byte[0];
    hikmNativeInteger localHikmNativeInteger5 = new hikmNativeInteger(0);
    int i = 0;
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append(strings[32]);
    i++;
    if (this.keyUsage.equals(SymmetricKeyConstants.KeyUsage.OP_EXPORTER))
    {
      localStringBuilder.append(strings[130]);
      i++;
    }
    else if (this.keyUsage.equals(SymmetricKeyConstants.KeyUsage.OP_IMPORTER))
    {
      localStringBuilder.append(strings[84]);
      i++;
    }
    byte[] arrayOfByte1 = ByteUtils.stringToBytes(localStringBuilder.toString());
    hikmNativeInteger localHikmNativeInteger6 = new hikmNativeInteger(i);
    
    hikmNativeInteger localHikmNativeInteger7 = new hikmNativeInteger(paramArrayOfByte.length);
    
    DESedeKey localDESedeKey = (DESedeKey)this.key;
    byte[] arrayOfByte4;
    if (localDESedeKey.getFormat().equalsIgnoreCase(strings[46])) {
      arrayOfByte4 = ByteUtils.stringToBytes(String.format(strings[93], new Object[] { localDESedeKey.getLabelString() }));
    } else {
      arrayOfByte4 = localDESedeKey.getToken();
    }
    hikmNativeInteger localHikmNativeInteger8 = new hikmNativeInteger(arrayOfByte4.length);
    
    byte[] arrayOfByte5 = new byte[0];
    hikmNativeInteger localHikmNativeInteger9 = new hikmNativeInteger(arrayOfByte5.length);
    
    byte[] arrayOfByte6 = new byte[64];
    
    hikmNativeInteger localHikmNativeInteger10 = new hikmNativeInteger(arrayOfByte6.length);
    
    hikmNativeInteger localHikmNativeInteger11 = new hikmNativeInteger(0);
    hikmNativeInteger localHikmNativeInteger12 = new hikmNativeInteger(0);
    hikmNativeInteger localHikmNativeInteger13 = new hikmNativeInteger(0);
    if (null != debug)
    {
      String str1 = encoder.encodeBuffer(arrayOfByte1);
      String str2 = encoder.encodeBuffer(arrayOfByte4);
      String str3 = strings[139];
      String str4 = encoder.encodeBuffer(paramArrayOfByte);
      
      String str5 = encoder.encodeBuffer(arrayOfByte6);
      
      String str6 = new StringBuilder().append(strings[100]).append(localHikmNativeInteger1.getValue()).append(strings[119]).append(localHikmNativeInteger2.getValue()).append(strings[44]).append(localHikmNativeInteger6.getValue()).append(strings[73]).append(str1).append(strings[61]).append(localHikmNativeInteger7.getValue()).append(strings[83]).append(str4).append(strings[24]).append(localHikmNativeInteger8.getValue()).append(strings[125]).append(str2).append(strings[92]).append(localHikmNativeInteger9.getValue()).append(strings[31]).append(str3).append(strings[137]).append(localHikmNativeInteger10.getValue()).append(strings[14]).append(str5).append("\n").toString();
      
      debug.text(Debug.TYPE_FINEST, debugSource, strings[11], str6);
    }
    try
    {
      hikm.CSNBT31IJ(localHikmNativeInteger1, localHikmNativeInteger2, localHikmNativeInteger5, arrayOfByte3, localHikmNativeInteger6, arrayOfByte1, localHikmNativeInteger7, paramArrayOfByte, localHikmNativeInteger8, arrayOfByte4, localHikmNativeInteger9, arrayOfByte5, localHikmNativeInteger10, arrayOfByte6, localHikmNativeInteger11, localHikmNativeInteger12, localHikmNativeInteger13);
    }
    catch (Exception localException)
    {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[11], localException);
      }
      throw new RuntimeException(strings[98] + localException);
    }
    if (debug != null) {
      debug.text(Debug.TYPE_FINE, debugSource, strings[11], strings[27] + localHikmNativeInteger1.getValue() + strings[55] + localHikmNativeInteger2.getValue());
    }
    if (null != debug)
    {
      String str7 = strings[139];
      if (0 < localHikmNativeInteger5.getValue()) {
        str7 = encoder.encodeBuffer(arrayOfByte3);
      }
      int j = localHikmNativeInteger10.getValue();
      String str8 = strings[139];
      if (0 < j) {
        str8 = encoder.encodeBuffer(arrayOfByte6);
      }
      String str9 = new StringBuilder().append(strings[104]).append(localHikmNativeInteger1.getValue()).append(strings[94]).append(localHikmNativeInteger2.getValue()).append(strings[54]).append(localHikmNativeInteger5.getValue()).append(strings[87]).append(str7).append(strings[103]).append(localHikmNativeInteger10.getValue()).append(strings[45]).append(str8).append(strings[19]).append(localHikmNativeInteger11.getValue()).append(strings[6]).append(localHikmNativeInteger12.getValue()).append(strings[30]).append(localHikmNativeInteger13.getValue()).append("\n").toString();
      
      debug.text(Debug.TYPE_FINEST, debugSource, strings[11], str9);
    }
    if (localHikmNativeInteger1.getValue() != 0)
    {
      JCECCARuntimeException localJCECCARuntimeException = new JCECCARuntimeException(1, strings[68], new StringBuilder(strings[112]).append(localHikmNativeInteger1.getValue()).append(strings[56]).append(localHikmNativeInteger2.getValue()).toString(), localHikmNativeInteger1.getValue(), localHikmNativeInteger2.getValue());
      if (debug != null)
      {
        debug.exception(8192L, debugSource, strings[11], localJCECCARuntimeException);
        
        debug.exit(8192L, debugSource, strings[11]);
      }
      throw localJCECCARuntimeException;
    }
    SecretKey localSecretKey;
    if (strings[136].equalsIgnoreCase(paramString)) {
      try
      {
        localSecretKey = new DESKey(strings[36], arrayOfByte6);
        if (this.keyType == SymmetricKeyConstants.KeyType.CKDS) {
          localSecretKey = DESKey.fromString(SymmetricKeyUtils.storeInCkds(localSecretKey, this.label));
        }
      }
      finally
      {
        Arrays.fill(arrayOfByte6, (byte)0);
      }
    } else {
      try
      {
        localSecretKey = new DESedeKey(strings[105], arrayOfByte6);
        if (this.keyType == SymmetricKeyConstants.KeyType.CKDS) {
          localSecretKey = DESedeKey.ofLabel(SymmetricKeyUtils.storeInCkds(localSecretKey, this.label));
        }
      }
      finally
      {
        Arrays.fill(arrayOfByte6, (byte)0);
      }
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, strings[11], localSecretKey);
    }
    return localSecretKey;
  }
  
  private void checkInitParams(int paramInt, Key paramKey, AlgorithmParameterSpec paramAlgorithmParameterSpec)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugSource, strings[138]);
    }
    // Plain encrypt and decrypt modes are not supported by a key wrap cipher
    if ((paramInt == 1) || (paramInt == 2))
    {
      UnsupportedOperationException localUnsupportedOperationException = new UnsupportedOperationException(strings[124]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[4], localUnsupportedOperationException);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[4]);
      }
      throw localUnsupportedOperationException;
    }
    if ((paramInt != 3) && (paramInt != 4))
    {
      InvalidParameterException localInvalidParameterException1 = new InvalidParameterException(strings[97] + paramInt);
      
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[4], localInvalidParameterException1);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[4]);
      }
      throw localInvalidParameterException1;
    }
    if (paramKey == null)
    {
      NullPointerException localNullPointerException = new NullPointerException(strings[48]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[4], localNullPointerException);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[4]);
      }
      throw localNullPointerException;
    }
    if (paramKey.getFormat().equals(strings[8]))
    {
      InvalidKeyException localInvalidKeyException = new InvalidKeyException(strings[143]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[4], localInvalidKeyException);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[4]);
      }
      throw localInvalidKeyException;
    }
    if (paramAlgorithmParameterSpec == null)
    {
      if (debug != null) {
        debug.exit(Debug.TYPE_FINE, debugSource, strings[4]);
      }
      return;
    }
    if (!(paramAlgorithmParameterSpec instanceof CCAAlgorithmParameterSpec))
    {
      InvalidAlgorithmParameterException localInvalidAlgorithmParameterException1 = new InvalidAlgorithmParameterException(strings[110]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[4], localInvalidAlgorithmParameterException1);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[4]);
      }
      throw localInvalidAlgorithmParameterException1;
    }
    CCAAlgorithmParameterSpec localCCAAlgorithmParameterSpec = (CCAAlgorithmParameterSpec)paramAlgorithmParameterSpec;
    if (localCCAAlgorithmParameterSpec.getNoCvKEK())
    {
      InvalidParameterException localInvalidParameterException2 = new InvalidParameterException(strings[26]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[4], localInvalidParameterException2);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[4]);
      }
      throw localInvalidParameterException2;
    }
    SymmetricKeyConstants.KeyUsage localKeyUsage = localCCAAlgorithmParameterSpec.getKeyUsage();
    if ((localKeyUsage != null) && (!SymmetricKeyConstants.KeyUsage.standardUsages().contains(localKeyUsage)))
    {
      InvalidParameterException localInvalidParameterException3 = new InvalidParameterException(strings[86]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[4], localInvalidParameterException3);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[4]);
      }
      throw localInvalidParameterException3;
    }
    if ((paramInt == 4) && 
      (SymmetricKeyConstants.KeyType.fromHwType(localCCAAlgorithmParameterSpec.getHwType(), null) == SymmetricKeyConstants.KeyType.CLEAR))
    {
      InvalidAlgorithmParameterException localInvalidAlgorithmParameterException2 = new InvalidAlgorithmParameterException(strings[89]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[4], localInvalidAlgorithmParameterException2);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[4]);
      }
      throw localInvalidAlgorithmParameterException2;
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, strings[4]);
    }
  }
  
  private void loadOptionalData()
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugSource, strings[76]);
      encoder = new Base64Encoder();
    }
    byte[] arrayOfByte1 = new byte[9992];
    
    hikmNativeInteger localHikmNativeInteger1 = new hikmNativeInteger(0);
    byte[] arrayOfByte2 = new byte[0];
    byte[] arrayOfByte3 = new byte[0];
    hikmNativeInteger localHikmNativeInteger2 = new hikmNativeInteger(0);
    hikmNativeInteger localHikmNativeInteger3 = new hikmNativeInteger(arrayOfByte1.length);
    
    hikmNativeInteger localHikmNativeInteger4 = new hikmNativeInteger(0);
    hikmNativeInteger localHikmNativeInteger5 = new hikmNativeInteger(0);
    for (int i = 0; i < this.optionalDataCount; i++)
    {
      hikmNativeInteger localHikmNativeInteger6 = new hikmNativeInteger(0);
      hikmNativeInteger localHikmNativeInteger7 = new hikmNativeInteger(0);
      byte[] arrayOfByte4 = ByteUtils.stringToBytes(this.optionalDataBlocks[i].getOptDataID());
      byte[] arrayOfByte5 = ByteUtils.stringToBytes(this.optionalDataBlocks[i].getOptData());
      hikmNativeInteger localHikmNativeInteger8 = new hikmNativeInteger(arrayOfByte5.length);
      if (null != debug)
      {
        String str1 = strings[139];
        if (null != arrayOfByte2) {
          str1 = encoder.encodeBuffer(arrayOfByte2);
        }
        String str2 = strings[139];
        int j = localHikmNativeInteger5.getValue();
        if (0 < j)
        {
          byte[] arrayOfByte6 = new byte[j];
          for (int k = 0; k < j; k++) {
            arrayOfByte6[k] = arrayOfByte1[k];
          }
          str2 = encoder.encodeBuffer(arrayOfByte6);
        }
        String str3 = strings[139];
        if (null != arrayOfByte4) {
          str3 = encoder.encodeBuffer(arrayOfByte4);
        }
        String str4 = strings[139];
        if (null != arrayOfByte5) {
          str4 = encoder.encodeBuffer(arrayOfByte5);
        }
        String str5 = new StringBuilder().append(strings[65]).append(localHikmNativeInteger6.getValue()).append(strings[119]).append(localHikmNativeInteger7.getValue()).append(strings[44]).append(localHikmNativeInteger1.getValue()).append(strings[73]).append(str1).append(strings[79]).append(localHikmNativeInteger3.getValue()).append(strings[15]).append(localHikmNativeInteger4.getValue()).append(strings[0]).append(localHikmNativeInteger5.getValue()).append(strings[78]).append(str2).append(strings[63]).append(str3).append(strings[33]).append(localHikmNativeInteger8.getValue()).append(strings[2]).append(str4).append("\n").toString();
        
        debug.text(Debug.TYPE_FINEST, debugSource, strings[50], str5);
      }
      try
      {
        hikm.CSNBT31OJ(localHikmNativeInteger6, localHikmNativeInteger7, localHikmNativeInteger2, arrayOfByte3, localHikmNativeInteger1, arrayOfByte2, localHikmNativeInteger3, localHikmNativeInteger5, arrayOfByte1, localHikmNativeInteger4, arrayOfByte4, localHikmNativeInteger8, arrayOfByte5);
      }
      catch (Exception localException2)
      {
        if (debug != null)
        {
          debug.text(Debug.TYPE_FINE, debugSource, strings[50], strings[131] + i);
          
          debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[50], localException2);
        }
        throw new RuntimeException(strings[134] + localException2);
      }
      if (debug != null) {
        debug.text(Debug.TYPE_FINE, debugSource, strings[50], strings[47] + localHikmNativeInteger6.getValue() + strings[55] + localHikmNativeInteger7.getValue());
      }
      if (null != debug)
      {
        String str1 = strings[139];
        int j = localHikmNativeInteger5.getValue();
        if (0 < j)
        {
          byte[] arrayOfByte6 = new byte[j];
          for (int k = 0; k < j; k++) {
            arrayOfByte6[k] = arrayOfByte1[k];
          }
          str1 = encoder.encodeBuffer(arrayOfByte6);
        }
        String str6 = new StringBuilder().append(strings[66]).append(localHikmNativeInteger6.getValue()).append(strings[119]).append(localHikmNativeInteger7.getValue()).append(strings[16]).append(localHikmNativeInteger3.getValue()).append(strings[75]).append(localHikmNativeInteger4.getValue()).append(strings[72]).append(localHikmNativeInteger5.getValue()).append(strings[117]).append(str1).append("\n").toString();
        
        debug.text(Debug.TYPE_FINEST, debugSource, strings[50], str6);
      }
      if (localHikmNativeInteger6.getValue() != 0)
      {
        JCECCARuntimeException localJCECCARuntimeException = new JCECCARuntimeException(1, strings[126], new StringBuilder(strings[12]).append(localHikmNativeInteger6.getValue()).append(strings[56]).append(localHikmNativeInteger7.getValue()).append(strings[28]).append(i).toString(), localHikmNativeInteger6.getValue(), localHikmNativeInteger7.getValue());
        if (debug != null)
        {
          debug.exception(8192L, debugSource, strings[50], localJCECCARuntimeException);
          
          debug.exit(8192L, debugSource, strings[50]);
        }
        throw localJCECCARuntimeException;
      }
    }
    int j = localHikmNativeInteger5.getValue();
    this.optionalDataLength = j;
    this.optionalData = new byte[j];
    for (int k = 0; k < this.optionalDataLength; k++) {
      this.optionalData[k] = arrayOfByte1[k];
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, strings[50]);
    }
  }
  
  // Decodes the string table: two encoded blocks of length-prefixed segments, XOR-ed with a rotating key
  static
  {
    String[] arrayOfString = new String[150];
    int i = 0;
    String str1 = "";
    int j = "".length();
    int k = 22;
    int m = -1;
    for (;;)
    {
      m++;
      char[] arrayOfChar = str1.substring(m, m + k).toCharArray();
      int n = 0;
      do
      {
        int i1;
        switch (n % 7)
        {
        case 0: 
          i1 = 36;
          break;
        case 1: 
          i1 = 91;
          break;
        case 2: 
          i1 = 49;
          break;
        case 3: 
          i1 = 9;
          break;
        case 4: 
          i1 = 97;
          break;
        case 5: 
          i1 = 104;
          break;
        default: 
          i1 = 54;
        }
        arrayOfChar[n] = ((char)(arrayOfChar[n] ^ (1 ^ i1)));
        n++;
      } while (n < arrayOfChar.length);
      arrayOfString[(i++)] = new String(arrayOfChar).intern();
      m += k;
      if (m >= j) {
        break;
      }
      k = str1.charAt(m);
    }
    str1 = "";
    j = "".length();
    k = 10;
    m = -1;
    for (;;)
    {
      m++;
      char[] arrayOfChar = str1.substring(m, m + k).toCharArray();
      int n = 0;
      do
      {
        int i1;
        switch (n % 7)
        {
        case 0: 
          i1 = 36;
          break;
        case 1: 
          i1 = 91;
          break;
        case 2: 
          i1 = 49;
          break;
        case 3: 
          i1 = 9;
          break;
        case 4: 
          i1 = 97;
          break;
        case 5: 
          i1 = 104;
          break;
        default: 
          i1 = 54;
        }
        arrayOfChar[n] = ((char)(arrayOfChar[n] ^ (51 ^ i1)));
        n++;
      } while (n < arrayOfChar.length);
      arrayOfString[(i++)] = new String(arrayOfChar).intern();
      m += k;
      if (m >= j) {
        break;
      }
      k = str1.charAt(m);
    }
    strings = arrayOfString;
    hikm = new HIKM();
    debug = Debug.getInstance(strings[115]);
    debugSource = strings[102];
  }
}
