package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * AESKeyWrap
 *
 * <p>Wraps and unwraps AES, DES and DESede keys under an AES key.
 */
public final class AESKeyWrap
  extends SymmetricKeyWrap
{
  private static Debug debug;
  private static String className;
  private static final String[] stringTable;
  private CipherState cipherState = CipherState.UNINITIALIZED;
  private Key key = null;
  private SymmetricKeyConstants.KeyType keyType = DEFAULT_KEY_TYPE;
  
  private String label = null;
  

  private static final int BLOCK_SIZE = 16;
  

  public AESKeyWrap()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, stringTable[22]);
    }
    
    IBMJCECCA.ensureInitialized();
    if (!IBMJCECCA.isVerifiedClass(getClass())) {
      SecurityException localSecurityException = new SecurityException(stringTable[1]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[7], localSecurityException);
        debug.exit(Debug.TYPE_FINE, className, stringTable[7]);
      }
      throw localSecurityException;
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, stringTable[7]);
    }
  }
  

  @Override
  protected int engineGetBlockSize()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, stringTable[48]);
      debug.exit(Debug.TYPE_FINE, className, stringTable[51], 16);
    }
    
    return 16;
  }
  

  private static final int WRAP_OUTPUT_SIZE = 900;
  

  private static final int UNWRAP_OUTPUT_SIZE = 725;
  

  @Override
  protected int engineGetOutputSize(int paramInt)
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, stringTable[43], Integer.valueOf(paramInt));
    }
    
    int i = 900;
    if (cipherState == CipherState.UNWRAP) {
      i = 725;
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, stringTable[33], i);
    }
    
    return i;
  }
  

  @Override
  protected int engineGetKeySize(Key paramKey)
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, stringTable[11], paramKey);
    }
    int i = 128;
    
    try
    {
      i = Cipher.getMaxAllowedKeyLength(stringTable[45]);
    } catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[14], localNoSuchAlgorithmException);
      }
    }
    
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, stringTable[14], i);
    }
    
    return i;
  }
  

  @Override
  protected void engineInit(int paramInt, Key paramKey, SecureRandom paramSecureRandom)
    throws InvalidKeyException
  {
    if (debug != null) {
      Object[] arrayOfObject = { Integer.valueOf(paramInt), paramKey, paramSecureRandom };
      debug.entry(Debug.TYPE_FINE, className, stringTable[29], arrayOfObject);
    }
    
    try
    {
      validateInit(paramInt, paramKey, null, paramSecureRandom);
    }
    catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException) {}
    
    if (!(paramKey instanceof AESKey)) {
      InvalidKeyException localInvalidKeyException = new InvalidKeyException(stringTable[44]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[40], localInvalidKeyException);
        debug.exit(Debug.TYPE_FINE, className, stringTable[40]);
      }
      throw localInvalidKeyException;
    }
    
    CipherState localCipherState = CipherState.UNWRAP;
    if (paramInt == 3) {
      localCipherState = CipherState.WRAP;
    }
    cipherState = localCipherState;
    key = paramKey;
    keyType = DEFAULT_KEY_TYPE;
    label = null;
    
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, stringTable[40]);
    }
  }
  

  @Override
  protected void engineInit(int paramInt, Key paramKey, AlgorithmParameterSpec paramAlgorithmParameterSpec, SecureRandom paramSecureRandom)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (debug != null) {
      Object[] arrayOfObject = { Integer.valueOf(paramInt), paramKey, paramAlgorithmParameterSpec, paramSecureRandom };
      debug.entry(Debug.TYPE_FINE, className, stringTable[40], arrayOfObject);
    }
    
    validateInit(paramInt, paramKey, paramAlgorithmParameterSpec, paramSecureRandom);
    
    if (!(paramKey instanceof AESKey)) {
      InvalidKeyException localInvalidKeyException = new InvalidKeyException(stringTable[37]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[40], localInvalidKeyException);
        debug.exit(Debug.TYPE_FINE, className, stringTable[40]);
      }
      throw localInvalidKeyException;
    }
    
    CipherState localCipherState = CipherState.UNWRAP;
    if (paramInt == 3) {
      localCipherState = CipherState.WRAP;
    }
    cipherState = localCipherState;
    key = paramKey;
    keyType = DEFAULT_KEY_TYPE;
    label = null;
    
    CCAAlgorithmParameterSpec localCCAAlgorithmParameterSpec = (CCAAlgorithmParameterSpec)paramAlgorithmParameterSpec;
    if (localCCAAlgorithmParameterSpec != null) {
      keyType = SymmetricKeyConstants.KeyType.fromHwType(localCCAAlgorithmParameterSpec.getHwType(), DEFAULT_KEY_TYPE);
      label = localCCAAlgorithmParameterSpec.getLabel();
    }
    
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, stringTable[40]);
    }
  }
  

  @Override
  protected void engineInit(int paramInt, Key paramKey, AlgorithmParameters paramAlgorithmParameters, SecureRandom paramSecureRandom)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (debug != null) {
      Object[] arrayOfObject = { Integer.valueOf(paramInt), paramKey, paramAlgorithmParameters, paramSecureRandom };
      debug.entry(Debug.TYPE_FINE, className, stringTable[40], arrayOfObject);
    }
    
    CCAAlgorithmParameterSpec localCCAAlgorithmParameterSpec = null;
    if (paramAlgorithmParameters != null) {
      try {
        localCCAAlgorithmParameterSpec = paramAlgorithmParameters.getParameterSpec(CCAAlgorithmParameterSpec.class);
      }
      catch (InvalidParameterSpecException localInvalidParameterSpecException) {
        InvalidAlgorithmParameterException localInvalidAlgorithmParameterException = new InvalidAlgorithmParameterException(stringTable[16], localInvalidParameterSpecException);
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className, stringTable[40], localInvalidAlgorithmParameterException);
          debug.exit(Debug.TYPE_FINE, className, stringTable[40]);
        }
        throw localInvalidAlgorithmParameterException;
      }
    }
    
    validateInit(paramInt, paramKey, localCCAAlgorithmParameterSpec, paramSecureRandom);
    
    if (!(paramKey instanceof AESKey)) {
      InvalidKeyException localInvalidKeyException = new InvalidKeyException(stringTable[37]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[40], localInvalidKeyException);
        debug.exit(Debug.TYPE_FINE, className, stringTable[40]);
      }
      throw localInvalidKeyException;
    }
    
    CipherState localCipherState = CipherState.UNWRAP;
    if (paramInt == 3) {
      localCipherState = CipherState.WRAP;
    }
    cipherState = localCipherState;
    key = paramKey;
    keyType = DEFAULT_KEY_TYPE;
    label = null;
    
    if (localCCAAlgorithmParameterSpec != null) {
      keyType = SymmetricKeyConstants.KeyType.fromHwType(localCCAAlgorithmParameterSpec.getHwType(), DEFAULT_KEY_TYPE);
      label = localCCAAlgorithmParameterSpec.getLabel();
    }
    
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, stringTable[40]);
    }
  }
  

  @Override
  protected byte[] engineWrap(Key paramKey)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, stringTable[28], paramKey);
    }
    
    if (paramKey == null) {
      NullPointerException localNullPointerException1 = new NullPointerException(stringTable[25]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[38], localNullPointerException1);
        debug.exit(Debug.TYPE_FINE, className, stringTable[38]);
      }
      throw localNullPointerException1;
    }
    
    String str = paramKey.getFormat();
    if (str.equals(stringTable[31])) {
      InvalidKeyException localInvalidKeyException1 = new InvalidKeyException(stringTable[4]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[38], localInvalidKeyException1);
        debug.exit(Debug.TYPE_FINE, className, stringTable[38]);
      }
      throw localInvalidKeyException1;
    }
    
    if (cipherState != CipherState.WRAP) {
      IllegalStateException localIllegalStateException = new IllegalStateException(stringTable[49]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[38], localIllegalStateException);
        debug.exit(Debug.TYPE_FINE, className, stringTable[38]);
      }
      throw localIllegalStateException;
    }
    
    byte[] arrayOfByte = null;
    if ((paramKey instanceof AESKey)) {
      arrayOfByte = wrapAesKey((SecretKey)paramKey);
    }
    else if (((paramKey instanceof DESKey)) || ((paramKey instanceof DESedeKey)))
    {
      arrayOfByte = wrapDesKey((SecretKey)paramKey);
    }
    else {
      InvalidKeyException localInvalidKeyException = new InvalidKeyException(stringTable[41]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[38], localInvalidKeyException);
        debug.exit(Debug.TYPE_FINE, className, stringTable[38]);
      }
      throw localInvalidKeyException;
    }
    
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, stringTable[38], arrayOfByte);
    }
    
    return arrayOfByte;
  }
  

  private final byte[] wrapAesKey(SecretKey paramSecretKey)
  {
    if (debug != null) {
      debug.entry(8192L, className, stringTable[42], paramSecretKey);
    }
    byte[] arrayOfByte1 = null;
    
    if (paramSecretKey.getFormat().equals(stringTable[10])) {
      try {
        arrayOfByte1 = SymmetricKeyUtils.getKeyBytes(paramSecretKey);
      }
      catch (InvalidKeyException localInvalidKeyException) {
        if (debug != null) {
          debug.exception(8192L, className, stringTable[21], localInvalidKeyException);
        }
      }
    }
    else {
      arrayOfByte1 = paramSecretKey.getEncoded();
    }
    
    if (SymmetricKeyUtils.needsConversionBeforeWrap(arrayOfByte1)) {
      byte[] arrayOfByte2 = SymmetricKeyUtils.convertBeforeWrap(arrayOfByte1);
      
      Arrays.fill(arrayOfByte1, (byte)0);
      
      arrayOfByte1 = arrayOfByte2;
    }
    String str = stringTable[26];
    byte[] arrayOfByte3 = key.getEncoded();
    
    if ((ByteUtils.getUseIso88591()) && (key.getFormat().equals(stringTable[10])))
    {
      arrayOfByte3 = ByteUtils.convertNamedToIso(arrayOfByte3);
    }
    
    byte[] arrayOfByte4 = SymmetricKeyUtils.wrapKey(2, str, arrayOfByte1, arrayOfByte3);
    
    if (debug != null) {
      debug.exit(8192L, className, stringTable[21], arrayOfByte4);
    }
    
    return arrayOfByte4;
  }
  

  private final byte[] wrapDesKey(SecretKey paramSecretKey)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(8192L, className, stringTable[5], paramSecretKey);
    }
    if (!HardwareCapabilities.getIsHCR77A1OrLaterPresent()) {
      InvalidKeyException localInvalidKeyException = new InvalidKeyException(stringTable[34]);
      if (debug != null) {
        debug.exception(8192L, className, stringTable[0], localInvalidKeyException);
        debug.exit(8192L, className, stringTable[0]);
      }
      throw localInvalidKeyException;
    }
    
    String str = stringTable[36];
    byte[] arrayOfByte1 = paramSecretKey.getEncoded();
    byte[] arrayOfByte2 = key.getEncoded();
    
    if (ByteUtils.getUseIso88591()) {
      if (paramSecretKey.getFormat().equals(stringTable[12])) {
        arrayOfByte1 = ByteUtils.convertNamedToIso(arrayOfByte1);
      }
      if (key.getFormat().equals(stringTable[10])) {
        arrayOfByte2 = ByteUtils.convertNamedToIso(arrayOfByte2);
      }
    }
    
    byte[] arrayOfByte3 = SymmetricKeyUtils.wrapKey(2, str, arrayOfByte1, arrayOfByte2);
    
    if (debug != null) {
      debug.exit(8192L, className, stringTable[0], arrayOfByte3);
    }
    
    return arrayOfByte3;
  }
  

  @Override
  protected Key engineUnwrap(byte[] paramArrayOfByte, String paramString, int paramInt)
    throws InvalidKeyException
  {
    if (debug != null) {
      Object[] arrayOfObject = { paramArrayOfByte, paramString, Integer.valueOf(paramInt) };
      debug.entry(Debug.TYPE_FINE, className, stringTable[20], arrayOfObject);
    }
    
    if (paramArrayOfByte == null) {
      NullPointerException localNullPointerException = new NullPointerException(stringTable[23]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[46], localNullPointerException);
        debug.exit(Debug.TYPE_FINE, className, stringTable[46]);
      }
      throw localNullPointerException;
    }
    
    if (paramInt != 3) {
      InvalidKeyException localInvalidKeyException1 = new InvalidKeyException(stringTable[8]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[46], localInvalidKeyException1);
        debug.exit(Debug.TYPE_FINE, className, stringTable[46]);
      }
      throw localInvalidKeyException1;
    }
    
    if (cipherState != CipherState.UNWRAP) {
      IllegalStateException localIllegalStateException = new IllegalStateException(stringTable[52]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[46], localIllegalStateException);
        debug.exit(Debug.TYPE_FINE, className, stringTable[46]);
      }
      throw localIllegalStateException;
    }
    
    SecretKey localSecretKey = null;
    byte[] arrayOfByte1;
    if (stringTable[27]
      .equalsIgnoreCase(paramString))
    {
      arrayOfByte1 = unwrapAesKey(paramArrayOfByte);
      try {
        localSecretKey = new AESKey(stringTable[3], arrayOfByte1);
        if (keyType == SymmetricKeyConstants.KeyType.CKDS) {
          localSecretKey = AESKey.fromLabelString(SymmetricKeyUtils.storeInCkds(localSecretKey, label));
        }
      }
      finally {
        Arrays.fill(arrayOfByte1, (byte) 0);
      }
    }
    else if (stringTable[32]
      .equalsIgnoreCase(paramString))
    {
      arrayOfByte1 = unwrapDesKey(paramArrayOfByte);
      try {
        localSecretKey = new DESKey(stringTable[17], arrayOfByte1);
        if (keyType == SymmetricKeyConstants.KeyType.CKDS) {
          localSecretKey = DESKey.fromString(SymmetricKeyUtils.storeInCkds(localSecretKey, label));
        }
      }
      finally {
        Arrays.fill(arrayOfByte1, (byte) 0);
      }
    }
    else if ((stringTable[18]
      .equalsIgnoreCase(paramString)) || (stringTable[30]
      .equalsIgnoreCase(paramString)) || (stringTable[9]
      .equalsIgnoreCase(paramString))) {
      arrayOfByte1 = unwrapDesKey(paramArrayOfByte);
      try {
        localSecretKey = new DESedeKey(stringTable[17], arrayOfByte1);
        if (keyType == SymmetricKeyConstants.KeyType.CKDS) {
          localSecretKey = DESedeKey.ofLabel(SymmetricKeyUtils.storeInCkds(localSecretKey, label));
        }
      }
      finally {
        Arrays.fill(arrayOfByte1, (byte) 0);
      }
    }
    else {
      InvalidKeyException localInvalidKeyException2 = new InvalidKeyException(stringTable[24]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[46], localInvalidKeyException2);
        debug.exit(Debug.TYPE_FINE, className, stringTable[46]);
      }
      throw localInvalidKeyException2;
    }
    
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, stringTable[46], localSecretKey);
    }
    
    return localSecretKey;
  }
  

  private final byte[] unwrapAesKey(byte[] paramArrayOfByte)
  {
    if (debug != null) {
      debug.entry(8192L, className, stringTable[19], paramArrayOfByte);
    }
    
    String str = stringTable[39];
    byte[] arrayOfByte1 = key.getEncoded();
    
    if ((ByteUtils.getUseIso88591()) && (key.getFormat().equals(stringTable[10])))
    {
      arrayOfByte1 = ByteUtils.convertNamedToIso(arrayOfByte1);
    }
    
    byte[] arrayOfByte2 = SymmetricKeyUtils.unwrapKey(2, str, paramArrayOfByte, arrayOfByte1);
    
    if (SymmetricKeyUtils.needsConversionAfterUnwrap(arrayOfByte2)) {
      byte[] arrayOfByte3 = SymmetricKeyUtils.convertAfterUnwrap(arrayOfByte2);
      
      Arrays.fill(arrayOfByte2, (byte)0);
      
      arrayOfByte2 = arrayOfByte3;
    }
    if (debug != null) {
      debug.exit(8192L, className, stringTable[6], arrayOfByte2);
    }
    
    return arrayOfByte2;
  }
  

  private final byte[] unwrapDesKey(byte[] paramArrayOfByte)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(8192L, className, stringTable[2], paramArrayOfByte);
    }
    if (!HardwareCapabilities.getIsHCR77A1OrLaterPresent()) {
      InvalidKeyException localInvalidKeyException = new InvalidKeyException(stringTable[47]);
      if (debug != null) {
        debug.exception(8192L, className, stringTable[15], localInvalidKeyException);
        debug.exit(8192L, className, stringTable[15]);
      }
      throw localInvalidKeyException;
    }
    
    String str = stringTable[50];
    byte[] arrayOfByte1 = key.getEncoded();
    
    if ((ByteUtils.getUseIso88591()) && (key.getFormat().equals(stringTable[10])))
    {
      arrayOfByte1 = ByteUtils.convertNamedToIso(arrayOfByte1);
    }
    
    byte[] arrayOfByte2 = SymmetricKeyUtils.unwrapKey(2, str, paramArrayOfByte, arrayOfByte1);
    
    if (debug != null) {
      debug.exit(8192L, className, stringTable[15], arrayOfByte2);
    }
    
    return arrayOfByte2;
  }

  // Decodes the string table: two encoded parts made of length-prefixed chunks,
  // each character XORed with the part's seed and a key that cycles every 7 characters
  static
  {
    String[] strings = new String[53];
    
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    int chunkLength = 10;
    int pos = -1;
    int seed = 57;
    boolean lastPart = false;
    while (true)
    {
      pos++;
      char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
      int n = 0;
      do {
        int mask;
        switch (n % 7)
        {
        case 0: 
          mask = 88;
          break;
        case 1: 
          mask = 29;
          break;
        case 2: 
          mask = 125;
          break;
        case 3: 
          mask = 98;
          break;
        case 4: 
          mask = 111;
          break;
        case 5: 
          mask = 123;
          break;
        default: 
          mask = 25;
          break;
        }
        chars[n] = ((char)(chars[n] ^ (seed ^ mask)));
        n++;
      } while (n < chars.length);
      strings[(count++)] = new String(chars).intern();
      
      if ((pos += chunkLength) < encodedLength) {
        chunkLength = encoded.charAt(pos);
        continue;
      }
      if (lastPart) {
        break;
      }
      encoded = "";
      encodedLength = encoded.length();
      chunkLength = 18;
      pos = -1;
      seed = 3;
      lastPart = true;
    }
    stringTable = strings;
    debug = Debug.getInstance(stringTable[13]);
    className = stringTable[35];
  }
}
