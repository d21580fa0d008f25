/*
 * Implements a Cipher engine that wraps AES, DES and DESede keys under an AES key-encrypting key,
 * and unwraps them back into key objects, handing the cryptographic work to SymmetricKeyUtils. One
 * of the three engineInit overloads must run first. It records WRAP or UNWRAP state and the AES
 * key-encrypting key, and it takes a key type and label when a CCAAlgorithmParameterSpec is
 * supplied. engineWrap and engineUnwrap check that state, then dispatch on the key class or
 * algorithm name to private helpers that read the key-encrypting key from the shared key field.
 * Messages, trace names, format and algorithm names and rule arrays come from a string table built
 * in the static initializer.
 */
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
  /**
   * Assigned in the static initializer; every trace call is guarded by a null check, so the class
   * runs unchanged when no tracer is returned.
   */
  private static Debug debug;
  private static String className;
  /**
   * Looked up by fixed index throughout the class, so reordering entries changes which message,
   * format name, algorithm name or rule array each call site gets.
   */
  private static final String[] stringTable;
  /**
   * Starts UNINITIALIZED, so engineWrap and engineUnwrap throw IllegalStateException until an
   * engineInit overload has set WRAP or UNWRAP.
   */
  private CipherState cipherState = CipherState.UNINITIALIZED;
  /**
   * The AES key-encrypting key from the last init; the private wrap and unwrap helpers read it
   * directly, separate from the key passed to them.
   */
  private Key key = null;
  /**
   * Only engineUnwrap reads this: CKDS makes each unwrapped key get stored under label and
   * returned as a label-based key object.
   */
  private SymmetricKeyConstants.KeyType keyType = DEFAULT_KEY_TYPE;
  
  /**
   * Passed to storeInCkds during unwrap; null unless the last init supplied a spec.
   */
  private String label = null;
  

  /**
   * Reported by engineGetBlockSize; no method here splits data by it.
   */
  private static final int BLOCK_SIZE = 16;
  

  public AESKeyWrap()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, stringTable[22]);
    }
    
    // Runs before the class check so the provider is set up first; an unverified class throws
    // SecurityException and no instance is returned.
    IBMJCECCA.ensureInitialized();
    if (!IBMJCECCA.isVerifiedClass(getClass())) {
      SecurityException e = new SecurityException(stringTable[1]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[7], e);
        debug.exit(Debug.TYPE_FINE, className, stringTable[7]);
      }
      throw e;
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
      debug.exit(Debug.TYPE_FINE, className, stringTable[51], BLOCK_SIZE);
    }
    
    return BLOCK_SIZE;
  }
  

  /**
   * Fixed size reported for wrap and for an uninitialized cipher, whatever the input length.
   */
  private static final int WRAP_OUTPUT_SIZE = 900;
  

  /**
   * Fixed size reported only while the cipher is in UNWRAP state.
   */
  private static final int UNWRAP_OUTPUT_SIZE = 725;
  

  @Override
  protected int engineGetOutputSize(int inputLen)
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, stringTable[43], inputLen);
    }
    
    // inputLen is ignored; for example, a WRAP-mode cipher asked about 32 bytes returns 900, and
    // an UNWRAP-mode one returns 725.
    int outputSize = WRAP_OUTPUT_SIZE;
    if (cipherState == CipherState.UNWRAP) {
      outputSize = UNWRAP_OUTPUT_SIZE;
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, stringTable[33], outputSize);
    }
    
    return outputSize;
  }
  

  @Override
  protected int engineGetKeySize(Key key)
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, stringTable[11], key);
    }
    // Fallback returned when the algorithm lookup below throws NoSuchAlgorithmException; the key
    // argument never affects the result.
    int maxKeySize = 128;
    
    try
    {
      maxKeySize = Cipher.getMaxAllowedKeyLength(stringTable[45]);
    } catch (NoSuchAlgorithmException e) {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[14], e);
      }
    }
    
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, stringTable[14], maxKeySize);
    }
    
    return maxKeySize;
  }
  

  @Override
  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, stringTable[29], opmode, key, random);
    }
    
    try
    {
      // Only InvalidAlgorithmParameterException is discarded here, since this overload has no
      // parameters to report; other exceptions from validateInit still propagate.
      validateInit(opmode, key, null, random);
    }
    catch (InvalidAlgorithmParameterException e) {}
    
    // Checked after validateInit, so its errors take precedence; any non-AES key-encrypting key is
    // rejected before state changes.
    if (!(key instanceof AESKey)) {
      InvalidKeyException e = new InvalidKeyException(stringTable[44]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[40], e);
        debug.exit(Debug.TYPE_FINE, className, stringTable[40]);
      }
      throw e;
    }
    
    // Any opmode other than WRAP_MODE that passes validation is treated as unwrap.
    CipherState state = CipherState.UNWRAP;
    if (opmode == Cipher.WRAP_MODE) {
      state = CipherState.WRAP;
    }
    cipherState = state;
    this.key = key;
    // Resetting keyType and label keeps settings from an earlier init with a spec from carrying
    // over into this one.
    keyType = DEFAULT_KEY_TYPE;
    label = null;
    
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, stringTable[40]);
    }
  }
  

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, stringTable[40], opmode, key, params, random);
    }
    
    validateInit(opmode, key, params, random);
    
    if (!(key instanceof AESKey)) {
      InvalidKeyException e = new InvalidKeyException(stringTable[37]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[40], e);
        debug.exit(Debug.TYPE_FINE, className, stringTable[40]);
      }
      throw e;
    }
    
    CipherState state = CipherState.UNWRAP;
    if (opmode == Cipher.WRAP_MODE) {
      state = CipherState.WRAP;
    }
    cipherState = state;
    this.key = key;
    keyType = DEFAULT_KEY_TYPE;
    label = null;
    
    // A non-null params of another type would fail this cast unless validateInit has already
    // rejected it.
    CCAAlgorithmParameterSpec spec = (CCAAlgorithmParameterSpec)params;
    if (spec != null) {
      // The hardware type in the spec selects the key type, falling back to DEFAULT_KEY_TYPE when
      // fromHwType gives no match.
      keyType = SymmetricKeyConstants.KeyType.fromHwType(spec.getHwType(), DEFAULT_KEY_TYPE);
      label = spec.getLabel();
    }
    
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, stringTable[40]);
    }
  }
  

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, stringTable[40], opmode, key, params, random);
    }
    
    CCAAlgorithmParameterSpec spec = null;
    // Null params leaves spec null, which then behaves like the plain init: default key type and
    // no label.
    if (params != null) {
      try {
        spec = params.getParameterSpec(CCAAlgorithmParameterSpec.class);
      }
      catch (InvalidParameterSpecException e) {
        InvalidAlgorithmParameterException ex = new InvalidAlgorithmParameterException(stringTable[16], e);
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className, stringTable[40], ex);
          debug.exit(Debug.TYPE_FINE, className, stringTable[40]);
        }
        throw ex;
      }
    }
    
    // The extracted spec, not the AlgorithmParameters object, is what gets validated.
    validateInit(opmode, key, spec, random);
    
    if (!(key instanceof AESKey)) {
      InvalidKeyException e = new InvalidKeyException(stringTable[37]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[40], e);
        debug.exit(Debug.TYPE_FINE, className, stringTable[40]);
      }
      throw e;
    }
    
    CipherState state = CipherState.UNWRAP;
    if (opmode == Cipher.WRAP_MODE) {
      state = CipherState.WRAP;
    }
    cipherState = state;
    this.key = key;
    keyType = DEFAULT_KEY_TYPE;
    label = null;
    
    if (spec != null) {
      keyType = SymmetricKeyConstants.KeyType.fromHwType(spec.getHwType(), DEFAULT_KEY_TYPE);
      label = spec.getLabel();
    }
    
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, stringTable[40]);
    }
  }
  

  @Override
  protected byte[] engineWrap(Key key)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, stringTable[28], key);
    }
    
    if (key == null) {
      NullPointerException e = new NullPointerException(stringTable[25]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[38], e);
        debug.exit(Debug.TYPE_FINE, className, stringTable[38]);
      }
      throw e;
    }
    
    // A key whose format matches this table entry is refused before the state check, so such a key
    // reports InvalidKeyException even on an uninitialized cipher.
    String format = key.getFormat();
    if (format.equals(stringTable[31])) {
      InvalidKeyException e = new InvalidKeyException(stringTable[4]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[38], e);
        debug.exit(Debug.TYPE_FINE, className, stringTable[38]);
      }
      throw e;
    }
    
    // State is checked after the key checks; a null or refused key is reported first.
    if (cipherState != CipherState.WRAP) {
      IllegalStateException e = new IllegalStateException(stringTable[49]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[38], e);
        debug.exit(Debug.TYPE_FINE, className, stringTable[38]);
      }
      throw e;
    }
    
    byte[] wrapped = null;
    // Dispatch is by key class: AESKey goes to the AES helper, DESKey and DESedeKey share the DES
    // helper, and any other class is refused.
    if ((key instanceof AESKey)) {
      wrapped = wrapAesKey((SecretKey)key);
    }
    else if (((key instanceof DESKey)) || ((key instanceof DESedeKey)))
    {
      wrapped = wrapDesKey((SecretKey)key);
    }
    else {
      InvalidKeyException e = new InvalidKeyException(stringTable[41]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[38], e);
        debug.exit(Debug.TYPE_FINE, className, stringTable[38]);
      }
      throw e;
    }
    
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, stringTable[38], wrapped);
    }
    
    return wrapped;
  }
  

  private final byte[] wrapAesKey(SecretKey keyToWrap)
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[42], keyToWrap);
    }
    byte[] keyBytes = null;
    
    // Keys in this format get their bytes through SymmetricKeyUtils.getKeyBytes; other formats use
    // getEncoded. A failure here is only traced.
    if (keyToWrap.getFormat().equals(stringTable[10])) {
      try {
        keyBytes = SymmetricKeyUtils.getKeyBytes(keyToWrap);
      }
      catch (InvalidKeyException e) {
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className, stringTable[21], e);
        }
      }
    }
    else {
      keyBytes = keyToWrap.getEncoded();
    }
    
    // When a conversion is needed, the old buffer is zeroed once the converted copy exists, so
    // only the converted bytes remain live.
    if (SymmetricKeyUtils.needsConversionBeforeWrap(keyBytes)) {
      byte[] converted = SymmetricKeyUtils.convertBeforeWrap(keyBytes);
      
      Arrays.fill(keyBytes, (byte)0);
      
      keyBytes = converted;
    }
    String ruleArray = stringTable[26];
    // The key-encrypting key comes from the field set by engineInit, not from the key being
    // wrapped.
    byte[] kekBytes = key.getEncoded();
    
    // The ISO-8859-1 conversion applies only when the global flag is on and the key-encrypting key
    // has the format from table entry 10.
    if ((ByteUtils.getUseIso88591()) && (key.getFormat().equals(stringTable[10])))
    {
      kekBytes = ByteUtils.convertNamedToIso(kekBytes);
    }
    
    // Wrap and unwrap helpers all pass the same first argument and differ only in the rule array
    // taken from the table.
    byte[] wrapped = SymmetricKeyUtils.wrapKey(2, ruleArray, keyBytes, kekBytes);
    
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, stringTable[21], wrapped);
    }
    
    return wrapped;
  }
  

  private final byte[] wrapDesKey(SecretKey keyToWrap)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[5], keyToWrap);
    }
    // DES and DESede wrapping requires the hardware capability reported here; without it
    // InvalidKeyException is thrown before any key bytes are read.
    if (!HardwareCapabilities.getIsHCR77A1OrLaterPresent()) {
      InvalidKeyException e = new InvalidKeyException(stringTable[34]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[0], e);
        debug.exit(Debug.TYPE_PUBLIC, className, stringTable[0]);
      }
      throw e;
    }
    
    String ruleArray = stringTable[36];
    byte[] keyBytes = keyToWrap.getEncoded();
    byte[] kekBytes = key.getEncoded();
    
    // Each key is converted under its own format test: the wrapped key against entry 12 and the
    // key-encrypting key against entry 10.
    if (ByteUtils.getUseIso88591()) {
      if (keyToWrap.getFormat().equals(stringTable[12])) {
        keyBytes = ByteUtils.convertNamedToIso(keyBytes);
      }
      if (key.getFormat().equals(stringTable[10])) {
        kekBytes = ByteUtils.convertNamedToIso(kekBytes);
      }
    }
    
    byte[] wrapped = SymmetricKeyUtils.wrapKey(2, ruleArray, keyBytes, kekBytes);
    
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, stringTable[0], wrapped);
    }
    
    return wrapped;
  }
  

  @Override
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, stringTable[20], wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
    }
    
    if (wrappedKey == null) {
      NullPointerException e = new NullPointerException(stringTable[23]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[46], e);
        debug.exit(Debug.TYPE_FINE, className, stringTable[46]);
      }
      throw e;
    }
    
    // Only Cipher.SECRET_KEY is accepted; public and private key types are refused before the
    // state check.
    if (wrappedKeyType != Cipher.SECRET_KEY) {
      InvalidKeyException e = new InvalidKeyException(stringTable[8]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[46], e);
        debug.exit(Debug.TYPE_FINE, className, stringTable[46]);
      }
      throw e;
    }
    
    // Runs after the input checks, so a null buffer or wrong key type is reported first even on an
    // uninitialized cipher.
    if (cipherState != CipherState.UNWRAP) {
      IllegalStateException e = new IllegalStateException(stringTable[52]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[46], e);
        debug.exit(Debug.TYPE_FINE, className, stringTable[46]);
      }
      throw e;
    }
    
    SecretKey secretKey = null;
    byte[] keyBytes;
    // Algorithm names match case-insensitively; AES, DES and the three DESede names each choose
    // which helper runs and which key class is built.
    if (stringTable[27]
      .equalsIgnoreCase(wrappedKeyAlgorithm))
    {
      keyBytes = unwrapAesKey(wrappedKey);
      try {
        secretKey = new AESKey(stringTable[3], keyBytes);
        // With CKDS, the clear key is stored under label and the returned object refers to the
        // stored entry by label.
        if (keyType == SymmetricKeyConstants.KeyType.CKDS) {
          secretKey = AESKey.fromLabelString(SymmetricKeyUtils.storeInCkds(secretKey, label));
        }
      }
      finally {
        // The clear key bytes are zeroed in finally, whether key construction or storage succeeds
        // or throws.
        Arrays.fill(keyBytes, (byte) 0);
      }
    }
    else if (stringTable[32]
      .equalsIgnoreCase(wrappedKeyAlgorithm))
    {
      keyBytes = unwrapDesKey(wrappedKey);
      try {
        secretKey = new DESKey(stringTable[17], keyBytes);
        if (keyType == SymmetricKeyConstants.KeyType.CKDS) {
          secretKey = DESKey.fromString(SymmetricKeyUtils.storeInCkds(secretKey, label));
        }
      }
      finally {
        Arrays.fill(keyBytes, (byte) 0);
      }
    }
    else if ((stringTable[18]
      .equalsIgnoreCase(wrappedKeyAlgorithm)) || (stringTable[30]
      .equalsIgnoreCase(wrappedKeyAlgorithm)) || (stringTable[9]
      .equalsIgnoreCase(wrappedKeyAlgorithm))) {
      keyBytes = unwrapDesKey(wrappedKey);
      try {
        secretKey = new DESedeKey(stringTable[17], keyBytes);
        if (keyType == SymmetricKeyConstants.KeyType.CKDS) {
          secretKey = DESedeKey.ofLabel(SymmetricKeyUtils.storeInCkds(secretKey, label));
        }
      }
      finally {
        Arrays.fill(keyBytes, (byte) 0);
      }
    }
    else {
      InvalidKeyException e = new InvalidKeyException(stringTable[24]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[46], e);
        debug.exit(Debug.TYPE_FINE, className, stringTable[46]);
      }
      throw e;
    }
    
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, stringTable[46], secretKey);
    }
    
    return secretKey;
  }
  

  private final byte[] unwrapAesKey(byte[] wrappedKey)
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[19], wrappedKey);
    }
    
    String ruleArray = stringTable[39];
    // As in wrapping, the key-encrypting key is the field from engineInit, converted under the
    // same ISO-8859-1 condition.
    byte[] kekBytes = key.getEncoded();
    
    if ((ByteUtils.getUseIso88591()) && (key.getFormat().equals(stringTable[10])))
    {
      kekBytes = ByteUtils.convertNamedToIso(kekBytes);
    }
    
    byte[] keyBytes = SymmetricKeyUtils.unwrapKey(2, ruleArray, wrappedKey, kekBytes);
    
    // This is the reverse of the conversion step in wrapAesKey; the intermediate buffer is zeroed
    // once the converted copy exists.
    if (SymmetricKeyUtils.needsConversionAfterUnwrap(keyBytes)) {
      byte[] converted = SymmetricKeyUtils.convertAfterUnwrap(keyBytes);
      
      Arrays.fill(keyBytes, (byte)0);
      
      keyBytes = converted;
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, stringTable[6], keyBytes);
    }
    
    return keyBytes;
  }
  

  private final byte[] unwrapDesKey(byte[] wrappedKey)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, stringTable[2], wrappedKey);
    }
    // Checked first, so on hardware without the capability no unwrap call is attempted.
    if (!HardwareCapabilities.getIsHCR77A1OrLaterPresent()) {
      InvalidKeyException e = new InvalidKeyException(stringTable[47]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, stringTable[15], e);
        debug.exit(Debug.TYPE_PUBLIC, className, stringTable[15]);
      }
      throw e;
    }
    
    String ruleArray = stringTable[50];
    byte[] kekBytes = key.getEncoded();
    
    if ((ByteUtils.getUseIso88591()) && (key.getFormat().equals(stringTable[10])))
    {
      kekBytes = ByteUtils.convertNamedToIso(kekBytes);
    }
    
    // Unlike the AES path, the result is returned with no post-unwrap conversion.
    byte[] keyBytes = SymmetricKeyUtils.unwrapKey(2, ruleArray, wrappedKey, kekBytes);
    
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, stringTable[15], keyBytes);
    }
    
    return keyBytes;
  }

  // Decodes the string table: two encoded parts made of length-prefixed chunks,
  // each character XORed with the part's seed and a key that cycles every 7 characters
  static
  {
    // The array size must cover every index used in the class, up to 52.
    String[] strings = new String[53];
    
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    // Length of the first chunk; each later chunk length is read from the character just after the
    // previous chunk.
    int chunkLength = 10;
    int pos = -1;
    int seed = 57;
    boolean lastPart = false;
    while (true)
    {
      pos++;
      // pos was advanced past the length character, so the substring begins at the chunk's first
      // encoded character.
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
        // The mask depends on the character's position within its chunk, since n restarts at 0 for
        // every chunk.
        chars[n] = ((char)(chars[n] ^ (seed ^ mask)));
        n++;
      } while (n < chars.length);
      // Strings are stored in decoding order, so the first chunk of the first part becomes index
      // 0.
      strings[(count++)] = new String(chars).intern();
      
      // While characters remain in the current part, the next one gives the next chunk's length.
      if ((pos += chunkLength) < encodedLength) {
        chunkLength = encoded.charAt(pos);
        continue;
      }
      // After the second part is used up the loop ends; after the first, it switches to the second
      // part.
      if (lastPart) {
        break;
      }
      // Switching parts resets pos to -1 and sets a new first chunk length and seed, so the second
      // part decodes with its own seed.
      encoded = "";
      encodedLength = encoded.length();
      chunkLength = 18;
      pos = -1;
      seed = 3;
      lastPart = true;
    }
    // debug and className are set only after the table is complete, since both take their values
    // from it.
    stringTable = strings;
    debug = Debug.getInstance(stringTable[13]);
    className = stringTable[35];
  }
}
