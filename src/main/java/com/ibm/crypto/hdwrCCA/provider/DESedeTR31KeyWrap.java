/*
 * Wraps and unwraps DES and triple-DES secret keys as TR-31 key blocks through native hardware
 * calls, using a triple-DES key-encrypting key supplied at init. An engineInit overload sets the
 * mode and the key-encrypting key. When a CCAAlgorithmParameterSpec is given, it also sets the key
 * usage, storage type, label and TR-31 optional data blocks; engineWrap or engineUnwrap then reads
 * that instance state. Wrapping first turns any optional blocks into one native-built byte area
 * through loadOptionalData, then passes the keys and rule words to CSNBT31XJ. Unwrapping calls
 * CSNBT31IJ and builds a DESKey or DESedeKey, which can be stored under a label. Calling wrap or
 * unwrap before init throws IllegalStateException, and a nonzero native return code becomes a
 * JCECCARuntimeException.
 */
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
  /**
   * Null when tracing is off; every trace call is guarded by a null check, so with it null no
   * trace strings or Base64 encodings are built.
   */
  private static Debug debug;
  private static String debugSource;
  
  /**
   * Single native interface object created in the static block and shared by all instances for the
   * three TR-31 calls.
   */
  private static final HIKM hikm;
  
  /**
   * Key field length passed to the native wrap call when the key being wrapped is a DESKey.
   */
  private static final int desKeyLength = 16;
  /**
   * Key field length passed to the native wrap call when the key being wrapped is a DESedeKey.
   */
  private static final int desedeKeyLength = 32;
  
  /**
   * Stays UNINITIALIZED until an engineInit succeeds; engineWrap requires WRAP and engineUnwrap
   * requires UNWRAP, so calling either before init throws IllegalStateException.
   */
  private CipherState cipherState = CipherState.UNINITIALIZED;
  /**
   * Key-encrypting key; engineInit stores only a DESedeKey here, which engineWrap and engineUnwrap
   * rely on when they cast it.
   */
  private Key key = null;
  /**
   * Checked after unwrapping: CKDS makes engineUnwrap store the new key under label and return a
   * key rebuilt from the stored result.
   */
  private SymmetricKeyConstants.KeyType keyType = DEFAULT_KEY_TYPE;
  private String label = null;
  /**
   * Chooses the rule words sent to the native calls; after any init it is non-null, defaulting to
   * OP_CIPHER.
   */
  private SymmetricKeyConstants.KeyUsage keyUsage = null;
  /**
   * Number of TR-31 optional data blocks; when it is above zero, engineWrap calls
   * loadOptionalData.
   */
  private int optionalDataCount = 0;
  private TR31OptionalDataBlock[] optionalDataBlocks = null;
  /**
   * Native-built optional block area that is passed to the wrap call, with its filled length
   * below; loadOptionalData sets it, or engineWrap sets it to an empty array when there are no
   * blocks.
   */
  private byte[] optionalData = null;
  private int optionalDataLength = 0;
  /**
   * Static and shared by all instances; wrap, unwrap and loadOptionalData create it anew when
   * tracing is on, and it is used only to Base64-encode buffers for trace text.
   */
  private static Base64Encoder encoder = null;
  /**
   * Message and trace text table filled by the static block; members refer to its entries by
   * index.
   */
  private static final String[] strings;
  
  /**
   * Makes sure the provider is initialized, then refuses to build an instance of any class the
   * provider does not verify, throwing SecurityException.
   */
  public DESedeTR31KeyWrap()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugSource, strings[99]);
    }
    IBMJCECCA.ensureInitialized();
    if (!IBMJCECCA.isVerifiedClass(getClass()))
    {
      SecurityException e = new SecurityException(strings[147]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[1], e);
        debug.exit(Debug.TYPE_FINE, debugSource, strings[1]);
      }
      throw e;
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, strings[1]);
    }
  }
  
  /**
   * Always throws UnsupportedOperationException, because this key wrap cipher reports no block
   * size.
   */
  @Override
  protected int engineGetBlockSize()
  {
    UnsupportedOperationException e = new UnsupportedOperationException(strings[114]);
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugSource, strings[43]);
      debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[21], e);
      
      debug.exit(Debug.TYPE_FINE, debugSource, strings[21]);
    }
    throw e;
  }
  
  @Override
  protected int engineGetOutputSize(int inputLen)
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugSource, strings[121], inputLen);
    }
    // Matches the buffers the native calls fill: unwrap writes into a 64-byte key buffer and wrap
    // into a 9992-byte key block buffer. Any other state, including before init, gives 9992. The
    // input length is not used.
    int outputSize = CipherState.UNWRAP == this.cipherState ? 64 : 9992;
    
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, strings[57], outputSize);
    }
    return outputSize;
  }
  
  @Override
  protected int engineGetKeySize(Key key)
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugSource, strings[29], key);
    }
    // Ignores the key argument. Returns the policy's maximum key length for the algorithm named by
    // a table entry, or 128 if that algorithm is unknown.
    int maxKeySize = 128;
    try
    {
      maxKeySize = Cipher.getMaxAllowedKeyLength(strings[96]);
    }
    catch (NoSuchAlgorithmException e)
    {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[118], e);
      }
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, strings[118], maxKeySize);
    }
    return maxKeySize;
  }
  
  @Override
  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugSource, strings[80], opmode, key, random);
    }
    try
    {
      // With params null, checkInitParams returns before any InvalidAlgorithmParameterException
      // can be thrown, so the empty catch never runs; the mode, null key and key format are still
      // checked.
      checkInitParams(opmode, key, null);
    }
    catch (InvalidAlgorithmParameterException e) {}
    // Only a triple-DES key can serve as the key-encrypting key; DES keys are refused here.
    if (!(key instanceof DESedeKey))
    {
      InvalidKeyException e = new InvalidKeyException(strings[85]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[148], e);
        debug.exit(Debug.TYPE_FINE, debugSource, strings[148]);
      }
      throw e;
    }
    // checkInitParams has already limited opmode to WRAP_MODE or UNWRAP_MODE, so anything other
    // than wrap means unwrap.
    this.cipherState = opmode == Cipher.WRAP_MODE ? CipherState.WRAP : CipherState.UNWRAP;
    
    this.key = key;
    
    // Resets every setting that an earlier init with parameters may have left, so a reused
    // instance wraps with the default usage and no optional blocks.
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
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugSource, strings[49], opmode, key, params, random);
    }
    // Runs first, so the cast of params below can only see null or a CCAAlgorithmParameterSpec.
    checkInitParams(opmode, key, params);
    if (!(key instanceof DESedeKey))
    {
      InvalidKeyException e = new InvalidKeyException(strings[58]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[25], e);
        debug.exit(Debug.TYPE_FINE, debugSource, strings[25]);
      }
      throw e;
    }
    this.cipherState = opmode == Cipher.WRAP_MODE ? CipherState.WRAP : CipherState.UNWRAP;
    
    this.key = key;
    
    // Defaults are set before the spec is read, so a null spec, or a spec with missing values,
    // falls back to them.
    this.keyType = DEFAULT_KEY_TYPE;
    this.label = null;
    this.keyUsage = SymmetricKeyConstants.KeyUsage.OP_CIPHER;
    this.optionalDataCount = 0;
    this.optionalDataBlocks = new TR31OptionalDataBlock[this.optionalDataCount];
    this.optionalData = null;
    this.optionalDataLength = 0;
    
    CCAAlgorithmParameterSpec spec = (CCAAlgorithmParameterSpec)params;
    if (spec != null)
    {
      // An unknown hardware type falls back to DEFAULT_KEY_TYPE.
      this.keyType = SymmetricKeyConstants.KeyType.fromHwType(spec.getHwType(), DEFAULT_KEY_TYPE);
      this.label = spec.getLabel();
      this.keyUsage = spec.getKeyUsage();
      if (null == this.keyUsage) {
        this.keyUsage = SymmetricKeyConstants.KeyUsage.OP_CIPHER;
      }
      TR31OptionalDataBlock[] blocks = spec.getTR31OptionalDataBlocks();
      if (null != blocks)
      {
        this.optionalDataCount = blocks.length;
        
        // Collects every optional data block whose ID is not exactly two characters long
        StringBuilder invalidIds = new StringBuilder();
        int invalidCount = 0;
        // An ID of exactly two characters passes, and a null ID counts as length zero. Each
        // failing ID is appended, followed by a table separator and its index, with another table
        // separator between entries. For IDs "AB", "C" and null at indexes 0, 1 and 2, the last
        // two are listed and invalidCount ends at 2.
        for (int j = 0; j < this.optionalDataCount; j++)
        {
          String id = blocks[j].getOptDataID();
          int idLength = 0;
          if (null != id) {
            idLength = id.length();
          }
          if (2 == idLength) {
            continue;
          }
          if (0 < invalidCount) {
            invalidIds.append(strings[146]);
          }
          invalidIds.append(id);
          invalidIds.append(strings[113]);
          invalidIds.append(j);
          invalidIds.append("");
          
          invalidCount++;
        }
        if (0 < invalidCount)
        {
          String invalidIdText = invalidIds.toString();
          InvalidParameterException e = null;
          // One failing ID and several failing IDs get different message prefixes; the exception
          // is thrown before the blocks are stored.
          if (1 < invalidCount) {
            e = new InvalidParameterException(strings[3] + invalidIdText);
          } else if (1 == invalidCount) {
            e = new InvalidParameterException(strings[22] + invalidIdText);
          }
          if (debug != null)
          {
            debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[25], e);
            
            debug.exit(Debug.TYPE_FINE, debugSource, strings[25]);
          }
          throw e;
        }
        // Blocks are kept only after every ID has passed; their data is turned into native form
        // later, at wrap time.
        this.optionalDataBlocks = blocks;
      }
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, strings[25]);
    }
  }
  
  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugSource, strings[129], opmode, key, params, random);
    }
    // A null AlgorithmParameters object leaves spec null, which the delegated init treats as no
    // parameters.
    CCAAlgorithmParameterSpec spec = null;
    if (params != null) {
      try
      {
        // Parameters that cannot yield a CCAAlgorithmParameterSpec are reported as
        // InvalidAlgorithmParameterException, which wraps the original cause.
        spec = params.getParameterSpec(CCAAlgorithmParameterSpec.class);
      }
      catch (InvalidParameterSpecException e)
      {
        InvalidAlgorithmParameterException ex = new InvalidAlgorithmParameterException(strings[88], e);
        if (debug != null)
        {
          debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[39], ex);
          
          debug.exit(Debug.TYPE_FINE, debugSource, strings[39]);
        }
        throw ex;
      }
    }
    // All checks and state changes happen in the spec-based overload.
    engineInit(opmode, key, spec, random);
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, strings[39]);
    }
  }
  
  @Override
  protected byte[] engineWrap(Key keyToWrap)
    throws InvalidKeyException
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugSource, strings[144], keyToWrap);
      encoder = new Base64Encoder();
    }
    // Checks run in this order: null key, refused key format, then init state; so a null key is
    // reported even on an uninitialized instance.
    if (keyToWrap == null)
    {
      NullPointerException e = new NullPointerException(strings[69]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[141], e);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[141]);
      }
      throw e;
    }
    if (keyToWrap.getFormat().equals(strings[145]))
    {
      InvalidKeyException e = new InvalidKeyException(strings[17]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[141], e);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[141]);
      }
      throw e;
    }
    if (this.cipherState != CipherState.WRAP)
    {
      IllegalStateException e = new IllegalStateException(strings[123]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[141], e);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[141]);
      }
      throw e;
    }
    int keyLength;
    byte[] sourceKey;
    // The key being wrapped goes to the hardware either as its token or, when its format matches a
    // table entry, as its label string put into a table pattern. DES keys give a key field length
    // of 16 and triple-DES keys 32; any other key type is refused.
    if ((keyToWrap instanceof DESKey))
    {
      DESKey desKey = (DESKey)keyToWrap;
      
      keyLength = desKeyLength;
      if (desKey.getFormat().equalsIgnoreCase(strings[67])) {
        sourceKey = ByteUtils.stringToBytes(String.format(strings[13], desKey.getLabelString()));
      } else {
        sourceKey = desKey.getToken();
      }
    }
    else if ((keyToWrap instanceof DESedeKey))
    {
      DESedeKey desedeKey = (DESedeKey)keyToWrap;
      
      keyLength = desedeKeyLength;
      if (desedeKey.getFormat().equalsIgnoreCase(strings[46])) {
        sourceKey = ByteUtils.stringToBytes(String.format(strings[93], desedeKey.getLabelString()));
      } else {
        sourceKey = desedeKey.getToken();
      }
    }
    else
    {
      InvalidKeyException e = new InvalidKeyException(strings[108]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[141], e);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[141]);
      }
      throw e;
    }
    // Must run before optBlocksLength is built below, because loadOptionalData sets
    // optionalDataLength. With no blocks, optionalDataLength stays zero from init and an empty
    // array is passed.
    if (0 < this.optionalDataCount) {
      loadOptionalData();
    } else {
      this.optionalData = new byte[0];
    }
    hikmNativeInteger optBlocksLength = new hikmNativeInteger(this.optionalDataLength);
    hikmNativeInteger returnCode = new hikmNativeInteger(0);
    hikmNativeInteger reasonCode = new hikmNativeInteger(0);
    byte[] exitData = new byte[0];
    hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
    int ruleCount = 0;
    StringBuilder rules = new StringBuilder();
    // Rule words are appended and counted: one leading word, then two more for OP_CIPHER or
    // OP_DATA. For any other usage, one word is added plus one that tells OP_EXPORTER apart from
    // the rest, then one closing word. Every path gives a count of 4; for example, OP_IMPORTER
    // appends entries 127, 132, 51 and 38.
    rules.append(strings[127]);
    ruleCount++;
    if ((this.keyUsage.equals(SymmetricKeyConstants.KeyUsage.OP_CIPHER)) || 
      (this.keyUsage.equals(SymmetricKeyConstants.KeyUsage.OP_DATA)))
    {
      rules.append(strings[82]);
      ruleCount++;
      rules.append(strings[109]);
      ruleCount++;
    }
    else
    {
      rules.append(strings[132]);
      ruleCount++;
      if (this.keyUsage.equals(SymmetricKeyConstants.KeyUsage.OP_EXPORTER))
      {
        rules.append(strings[111]);
        ruleCount++;
      }
      else
      {
        rules.append(strings[51]);
        ruleCount++;
      }
    }
    rules.append(strings[38]);
    ruleCount++;
    byte[] ruleArray = ByteUtils.stringToBytes(rules.toString());
    hikmNativeInteger ruleArrayCount = new hikmNativeInteger(ruleCount);
    
    byte[] keyVersionNumber = ByteUtils.stringToBytes(strings[23]);
    
    hikmNativeInteger keyFieldLength = new hikmNativeInteger(keyLength);
    
    hikmNativeInteger sourceKeyLength = new hikmNativeInteger(sourceKey.length);
    
    // Wrapping uses only the wrap key-encrypting key, so the unwrap key slot is sent empty with
    // length zero.
    byte[] unwrapKek = new byte[0];
    hikmNativeInteger unwrapKekLength = new hikmNativeInteger(unwrapKek.length);
    
    // The cast holds because engineInit stores only DESedeKey instances; a key in the matching
    // format is passed as its formatted label, otherwise as its token.
    DESedeKey kek = (DESedeKey)this.key;
    byte[] wrapKek;
    if (kek.getFormat().equalsIgnoreCase(strings[46])) {
      wrapKek = ByteUtils.stringToBytes(String.format(strings[93], kek.getLabelString()));
    } else {
      wrapKek = kek.getToken();
    }
    hikmNativeInteger wrapKekLength = new hikmNativeInteger(wrapKek.length);
    
    // The native call receives the buffer capacity in keyBlockLength and writes back the length it
    // actually used, which is read below.
    byte[] keyBlockBuffer = new byte[9992];
    
    hikmNativeInteger keyBlockLength = new hikmNativeInteger(9992);
    // Trace text is built from the inputs only when tracing is on, the only case in which the
    // Base64 encoder was just created.
    if (null != debug)
    {
      String ruleArrayText = encoder.encodeBuffer(ruleArray);
      String keyVersionText = encoder.encodeBuffer(keyVersionNumber);
      String sourceKeyText = encoder.encodeBuffer(sourceKey);
      String unwrapKekText = strings[71];
      String wrapKekText = encoder.encodeBuffer(wrapKek);
      String optBlocksText = strings[139];
      if ((null != this.optionalData) && (0 < this.optionalData.length)) {
        optBlocksText = encoder.encodeBuffer(this.optionalData);
      }
      String traceText = new StringBuilder().append(strings[149]).append(returnCode.getValue()).append(strings[10]).append(reasonCode.getValue()).append(strings[9]).append(ruleArrayCount.getValue()).append(strings[34]).append(ruleArrayText).append(strings[64]).append(keyVersionText).append(strings[101]).append(keyFieldLength.getValue()).append(strings[77]).append(sourceKeyLength.getValue()).append(strings[41]).append(sourceKeyText).append(strings[53]).append(unwrapKekLength.getValue()).append(strings[135]).append(unwrapKekText).append(strings[106]).append(wrapKekLength.getValue()).append(strings[52]).append(wrapKekText).append(strings[116]).append(optBlocksLength.getValue()).append(strings[5]).append(optBlocksText).append(strings[142]).append(keyBlockLength.getValue()).append("\n").toString();
      
      debug.text(Debug.TYPE_FINEST, debugSource, strings[141], traceText);
    }
    try
    {
      // Exceptions thrown by the native layer itself become RuntimeException; a hardware failure
      // is instead reported through returnCode and reasonCode, which are checked further down.
      hikm.CSNBT31XJ(returnCode, reasonCode, exitDataLength, exitData, ruleArrayCount, ruleArray, keyVersionNumber, keyFieldLength, sourceKeyLength, sourceKey, unwrapKekLength, unwrapKek, wrapKekLength, wrapKek, optBlocksLength, this.optionalData, keyBlockLength, keyBlockBuffer);
    }
    catch (Exception e)
    {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[141], e);
      }
      throw new RuntimeException(strings[91] + e);
    }
    if (debug != null) {
      debug.text(Debug.TYPE_FINE, debugSource, strings[141], strings[7] + returnCode.getValue() + strings[140] + reasonCode.getValue());
    }
    // Copies only the used prefix of the 9992-byte buffer, so the result has exactly the length
    // the hardware reported.
    int blockLength = keyBlockLength.getValue();
    
    byte[] keyBlock = new byte[blockLength];
    for (int n = 0; n < blockLength; n++) {
      keyBlock[n] = keyBlockBuffer[n];
    }
    if (null != debug)
    {
      String exitDataText = strings[139];
      if (0 < exitDataLength.getValue()) {
        exitDataText = encoder.encodeBuffer(exitData);
      }
      String keyBlockText = strings[139];
      if (0 < blockLength) {
        keyBlockText = encoder.encodeBuffer(keyBlock);
      }
      String resultText = new StringBuilder().append(strings[60]).append(returnCode.getValue()).append(strings[37]).append(reasonCode.getValue()).append(strings[62]).append(exitDataLength.getValue()).append(strings[128]).append(exitDataText).append(strings[95]).append(blockLength).append(strings[120]).append(keyBlockText).append("\n").toString();
      
      debug.text(Debug.TYPE_FINEST, debugSource, strings[141], resultText);
    }
    // Any nonzero return code counts as failure, and both codes are carried in the exception; the
    // key block is not returned.
    if (returnCode.getValue() != 0)
    {
      JCECCARuntimeException e = new JCECCARuntimeException(1, strings[42], new StringBuilder(strings[59]).append(returnCode.getValue()).append(strings[20]).append(reasonCode.getValue()).toString(), returnCode.getValue(), reasonCode.getValue());
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[141], e);
        
        debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[141]);
      }
      throw e;
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, strings[141], keyBlock);
    }
    return keyBlock;
  }
  
  @Override
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
    throws InvalidKeyException
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugSource, strings[74], wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
      
      encoder = new Base64Encoder();
    }
    // Argument checks run in this order: null block, empty block, algorithm name not among four
    // accepted table entries, key type other than SECRET_KEY, and only then the init state.
    if (wrappedKey == null)
    {
      NullPointerException e = new NullPointerException(strings[122]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[11], e);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[11]);
      }
      throw e;
    }
    if (0 == wrappedKey.length)
    {
      InvalidKeyException e = new InvalidKeyException(strings[81]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[11], e);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[11]);
      }
      throw e;
    }
    if ((!strings[18].equalsIgnoreCase(wrappedKeyAlgorithm)) && (!strings[40].equalsIgnoreCase(wrappedKeyAlgorithm)) && (!strings[70].equalsIgnoreCase(wrappedKeyAlgorithm)) && (!strings[35].equalsIgnoreCase(wrappedKeyAlgorithm)))
    {
      InvalidKeyException e = new InvalidKeyException(strings[133]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[11], e);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[11]);
      }
      throw e;
    }
    if (wrappedKeyType != Cipher.SECRET_KEY)
    {
      InvalidKeyException e = new InvalidKeyException(strings[107]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[11], e);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[11]);
      }
      throw e;
    }
    if (this.cipherState != CipherState.UNWRAP)
    {
      IllegalStateException e = new IllegalStateException(strings[90]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[11], e);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[11]);
      }
      throw e;
    }
    hikmNativeInteger returnCode = new hikmNativeInteger(0);
    hikmNativeInteger reasonCode = new hikmNativeInteger(0);
    byte[] exitData = new byte[0];
    hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
    int ruleCount = 0;
    StringBuilder rules = new StringBuilder();
    // One leading rule word, plus one more only for OP_EXPORTER or OP_IMPORTER; any other usage
    // sends a count of 1, and those two usages send 2.
    rules.append(strings[32]);
    ruleCount++;
    if (this.keyUsage.equals(SymmetricKeyConstants.KeyUsage.OP_EXPORTER))
    {
      rules.append(strings[130]);
      ruleCount++;
    }
    else if (this.keyUsage.equals(SymmetricKeyConstants.KeyUsage.OP_IMPORTER))
    {
      rules.append(strings[84]);
      ruleCount++;
    }
    byte[] ruleArray = ByteUtils.stringToBytes(rules.toString());
    hikmNativeInteger ruleArrayCount = new hikmNativeInteger(ruleCount);
    
    // The whole given array is the key block, and its length is taken as is.
    hikmNativeInteger keyBlockLength = new hikmNativeInteger(wrappedKey.length);
    
    // The cast holds because init stores only DESedeKey instances; the key goes to the unwrap slot
    // as its formatted label or as its token.
    DESedeKey kek = (DESedeKey)this.key;
    byte[] unwrapKek;
    if (kek.getFormat().equalsIgnoreCase(strings[46])) {
      unwrapKek = ByteUtils.stringToBytes(String.format(strings[93], kek.getLabelString()));
    } else {
      unwrapKek = kek.getToken();
    }
    hikmNativeInteger unwrapKekLength = new hikmNativeInteger(unwrapKek.length);
    
    // Unwrapping uses only the unwrap key slot, so the wrap slot is sent empty with length zero.
    byte[] wrapKek = new byte[0];
    hikmNativeInteger wrapKekLength = new hikmNativeInteger(wrapKek.length);
    
    // Fixed 64-byte output buffer, matching what engineGetOutputSize reports for unwrap;
    // outputKeyLength carries this capacity into the call.
    byte[] outputKey = new byte[64];
    
    hikmNativeInteger outputKeyLength = new hikmNativeInteger(outputKey.length);
    
    // Values filled by the native call; this method reads them only for trace text.
    hikmNativeInteger numOptBlocks = new hikmNativeInteger(0);
    hikmNativeInteger cvSource = new hikmNativeInteger(0);
    hikmNativeInteger protectionMethod = new hikmNativeInteger(0);
    if (null != debug)
    {
      String ruleArrayText = encoder.encodeBuffer(ruleArray);
      String unwrapKekText = encoder.encodeBuffer(unwrapKek);
      String wrapKekText = strings[139];
      String keyBlockText = encoder.encodeBuffer(wrappedKey);
      
      String outputKeyText = encoder.encodeBuffer(outputKey);
      
      String traceText = new StringBuilder().append(strings[100]).append(returnCode.getValue()).append(strings[119]).append(reasonCode.getValue()).append(strings[44]).append(ruleArrayCount.getValue()).append(strings[73]).append(ruleArrayText).append(strings[61]).append(keyBlockLength.getValue()).append(strings[83]).append(keyBlockText).append(strings[24]).append(unwrapKekLength.getValue()).append(strings[125]).append(unwrapKekText).append(strings[92]).append(wrapKekLength.getValue()).append(strings[31]).append(wrapKekText).append(strings[137]).append(outputKeyLength.getValue()).append(strings[14]).append(outputKeyText).append("\n").toString();
      
      debug.text(Debug.TYPE_FINEST, debugSource, strings[11], traceText);
    }
    try
    {
      // An exception thrown by the call becomes RuntimeException; a hardware-level failure shows
      // up in returnCode, which is checked after the trace.
      hikm.CSNBT31IJ(returnCode, reasonCode, exitDataLength, exitData, ruleArrayCount, ruleArray, keyBlockLength, wrappedKey, unwrapKekLength, unwrapKek, wrapKekLength, wrapKek, outputKeyLength, outputKey, numOptBlocks, cvSource, protectionMethod);
    }
    catch (Exception e)
    {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[11], e);
      }
      throw new RuntimeException(strings[98] + e);
    }
    if (debug != null) {
      debug.text(Debug.TYPE_FINE, debugSource, strings[11], strings[27] + returnCode.getValue() + strings[55] + reasonCode.getValue());
    }
    if (null != debug)
    {
      String exitDataText = strings[139];
      if (0 < exitDataLength.getValue()) {
        exitDataText = encoder.encodeBuffer(exitData);
      }
      int keyLength = outputKeyLength.getValue();
      String outputKeyText = strings[139];
      if (0 < keyLength) {
        outputKeyText = encoder.encodeBuffer(outputKey);
      }
      String resultText = new StringBuilder().append(strings[104]).append(returnCode.getValue()).append(strings[94]).append(reasonCode.getValue()).append(strings[54]).append(exitDataLength.getValue()).append(strings[87]).append(exitDataText).append(strings[103]).append(outputKeyLength.getValue()).append(strings[45]).append(outputKeyText).append(strings[19]).append(numOptBlocks.getValue()).append(strings[6]).append(cvSource.getValue()).append(strings[30]).append(protectionMethod.getValue()).append("\n").toString();
      
      debug.text(Debug.TYPE_FINEST, debugSource, strings[11], resultText);
    }
    // A nonzero return code stops here, before any key object is built.
    if (returnCode.getValue() != 0)
    {
      JCECCARuntimeException e = new JCECCARuntimeException(1, strings[68], new StringBuilder(strings[112]).append(returnCode.getValue()).append(strings[56]).append(reasonCode.getValue()).toString(), returnCode.getValue(), reasonCode.getValue());
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[11], e);
        
        debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[11]);
      }
      throw e;
    }
    SecretKey secretKey;
    // One table entry selects a single DES key; every other accepted algorithm name yields a
    // triple-DES key.
    if (strings[136].equalsIgnoreCase(wrappedKeyAlgorithm)) {
      try
      {
        secretKey = new DESKey(strings[36], outputKey);
        // For CKDS storage, the new key is stored under the label set at init and replaced by a
        // key built from what storeInCkds returns.
        if (this.keyType == SymmetricKeyConstants.KeyType.CKDS) {
          secretKey = DESKey.fromString(SymmetricKeyUtils.storeInCkds(secretKey, this.label));
        }
      }
      finally
      {
        // Zeroes the local output buffer whether or not building or storing the key succeeded.
        Arrays.fill(outputKey, (byte)0);
      }
    } else {
      try
      {
        secretKey = new DESedeKey(strings[105], outputKey);
        if (this.keyType == SymmetricKeyConstants.KeyType.CKDS) {
          secretKey = DESedeKey.ofLabel(SymmetricKeyUtils.storeInCkds(secretKey, this.label));
        }
      }
      finally
      {
        Arrays.fill(outputKey, (byte)0);
      }
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, strings[11], secretKey);
    }
    return secretKey;
  }
  
  /**
   * Holds the checks shared by both spec-based and key-only init, in this order: mode, null key,
   * key format, and then, only when params is not null, the spec type and its contents. It throws
   * before any state changes, because callers set fields only after it returns.
   */
  private void checkInitParams(int opmode, Key key, AlgorithmParameterSpec params)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugSource, strings[138]);
    }
    // Plain encrypt and decrypt modes are not supported by a key wrap cipher
    if ((opmode == Cipher.ENCRYPT_MODE) || (opmode == Cipher.DECRYPT_MODE))
    {
      UnsupportedOperationException e = new UnsupportedOperationException(strings[124]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[4], e);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[4]);
      }
      throw e;
    }
    // After the check above, only WRAP_MODE and UNWRAP_MODE pass; any other value is reported
    // together with the mode number.
    if ((opmode != Cipher.WRAP_MODE) && (opmode != Cipher.UNWRAP_MODE))
    {
      InvalidParameterException e = new InvalidParameterException(strings[97] + opmode);
      
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[4], e);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[4]);
      }
      throw e;
    }
    if (key == null)
    {
      NullPointerException e = new NullPointerException(strings[48]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[4], e);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[4]);
      }
      throw e;
    }
    // A key whose format equals a specific table entry is refused as a key-encrypting key.
    if (key.getFormat().equals(strings[8]))
    {
      InvalidKeyException e = new InvalidKeyException(strings[143]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[4], e);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[4]);
      }
      throw e;
    }
    if (params == null)
    {
      if (debug != null) {
        debug.exit(Debug.TYPE_FINE, debugSource, strings[4]);
      }
      return;
    }
    if (!(params instanceof CCAAlgorithmParameterSpec))
    {
      InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(strings[110]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[4], e);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[4]);
      }
      throw e;
    }
    CCAAlgorithmParameterSpec spec = (CCAAlgorithmParameterSpec)params;
    // A spec whose getNoCvKEK flag is set is refused.
    if (spec.getNoCvKEK())
    {
      InvalidParameterException e = new InvalidParameterException(strings[26]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[4], e);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[4]);
      }
      throw e;
    }
    // A null usage is allowed and becomes OP_CIPHER during init; a non-null usage must be one of
    // the standard usages.
    SymmetricKeyConstants.KeyUsage usage = spec.getKeyUsage();
    if ((usage != null) && (!SymmetricKeyConstants.KeyUsage.standardUsages().contains(usage)))
    {
      InvalidParameterException e = new InvalidParameterException(strings[86]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[4], e);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[4]);
      }
      throw e;
    }
    // Only unwrap refuses a spec whose hardware type maps to CLEAR; an unknown hardware type maps
    // to null here and passes.
    if ((opmode == Cipher.UNWRAP_MODE) && 
      (SymmetricKeyConstants.KeyType.fromHwType(spec.getHwType(), null) == SymmetricKeyConstants.KeyType.CLEAR))
    {
      InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(strings[89]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[4], e);
        
        debug.exit(Debug.TYPE_FINE, debugSource, strings[4]);
      }
      throw e;
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, strings[4]);
    }
  }
  
  /**
   * Builds the TR-31 optional block area by calling CSNBT31OJ once per stored block, in array
   * order. Every call receives the same 9992-byte buffer, filled-length holder and block-count
   * holder, so each call builds on what earlier calls left. At the end, optionalData holds just
   * the filled prefix and optionalDataLength holds its size. A failing call stops the loop and
   * reports the index of the failing block.
   */
  private void loadOptionalData()
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugSource, strings[76]);
      encoder = new Base64Encoder();
    }
    byte[] optBlocks = new byte[9992];
    
    hikmNativeInteger ruleArrayCount = new hikmNativeInteger(0);
    byte[] ruleArray = new byte[0];
    byte[] exitData = new byte[0];
    hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
    // Capacity of the shared buffer, sent unchanged on every call.
    hikmNativeInteger optBlocksBufferLength = new hikmNativeInteger(optBlocks.length);
    
    hikmNativeInteger numOptBlocks = new hikmNativeInteger(0);
    hikmNativeInteger optBlocksLength = new hikmNativeInteger(0);
    for (int i = 0; i < this.optionalDataCount; i++)
    {
      hikmNativeInteger returnCode = new hikmNativeInteger(0);
      hikmNativeInteger reasonCode = new hikmNativeInteger(0);
      // The ID and data text of block i are turned into bytes; init has already checked that each
      // ID is two characters long.
      byte[] optBlockId = ByteUtils.stringToBytes(this.optionalDataBlocks[i].getOptDataID());
      byte[] optBlockData = ByteUtils.stringToBytes(this.optionalDataBlocks[i].getOptData());
      hikmNativeInteger optBlockDataLength = new hikmNativeInteger(optBlockData.length);
      if (null != debug)
      {
        String ruleArrayText = strings[139];
        if (null != ruleArray) {
          ruleArrayText = encoder.encodeBuffer(ruleArray);
        }
        String optBlocksText = strings[139];
        int filledLength = optBlocksLength.getValue();
        if (0 < filledLength)
        {
          byte[] filledBlocks = new byte[filledLength];
          for (int k = 0; k < filledLength; k++) {
            filledBlocks[k] = optBlocks[k];
          }
          optBlocksText = encoder.encodeBuffer(filledBlocks);
        }
        String optBlockIdText = strings[139];
        if (null != optBlockId) {
          optBlockIdText = encoder.encodeBuffer(optBlockId);
        }
        String optBlockDataText = strings[139];
        if (null != optBlockData) {
          optBlockDataText = encoder.encodeBuffer(optBlockData);
        }
        String traceText = new StringBuilder().append(strings[65]).append(returnCode.getValue()).append(strings[119]).append(reasonCode.getValue()).append(strings[44]).append(ruleArrayCount.getValue()).append(strings[73]).append(ruleArrayText).append(strings[79]).append(optBlocksBufferLength.getValue()).append(strings[15]).append(numOptBlocks.getValue()).append(strings[0]).append(optBlocksLength.getValue()).append(strings[78]).append(optBlocksText).append(strings[63]).append(optBlockIdText).append(strings[33]).append(optBlockDataLength.getValue()).append(strings[2]).append(optBlockDataText).append("\n").toString();
        
        debug.text(Debug.TYPE_FINEST, debugSource, strings[50], traceText);
      }
      try
      {
        hikm.CSNBT31OJ(returnCode, reasonCode, exitDataLength, exitData, ruleArrayCount, ruleArray, optBlocksBufferLength, optBlocksLength, optBlocks, numOptBlocks, optBlockId, optBlockDataLength, optBlockData);
      }
      catch (Exception e)
      {
        if (debug != null)
        {
          debug.text(Debug.TYPE_FINE, debugSource, strings[50], strings[131] + i);
          
          debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[50], e);
        }
        // The failing block's index is traced before this exception; a nonzero return code below
        // also puts the index into the message.
        throw new RuntimeException(strings[134] + e);
      }
      if (debug != null) {
        debug.text(Debug.TYPE_FINE, debugSource, strings[50], strings[47] + returnCode.getValue() + strings[55] + reasonCode.getValue());
      }
      if (null != debug)
      {
        String optBlocksText = strings[139];
        int filledLength = optBlocksLength.getValue();
        if (0 < filledLength)
        {
          byte[] filledBlocks = new byte[filledLength];
          for (int k = 0; k < filledLength; k++) {
            filledBlocks[k] = optBlocks[k];
          }
          optBlocksText = encoder.encodeBuffer(filledBlocks);
        }
        String resultText = new StringBuilder().append(strings[66]).append(returnCode.getValue()).append(strings[119]).append(reasonCode.getValue()).append(strings[16]).append(optBlocksBufferLength.getValue()).append(strings[75]).append(numOptBlocks.getValue()).append(strings[72]).append(optBlocksLength.getValue()).append(strings[117]).append(optBlocksText).append("\n").toString();
        
        debug.text(Debug.TYPE_FINEST, debugSource, strings[50], resultText);
      }
      if (returnCode.getValue() != 0)
      {
        JCECCARuntimeException e = new JCECCARuntimeException(1, strings[126], new StringBuilder(strings[12]).append(returnCode.getValue()).append(strings[56]).append(reasonCode.getValue()).append(strings[28]).append(i).toString(), returnCode.getValue(), reasonCode.getValue());
        if (debug != null)
        {
          debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[50], e);
          
          debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[50]);
        }
        throw e;
      }
    }
    // Reads the filled length left by the last call and keeps only that many bytes of the shared
    // buffer.
    int filledLength = optBlocksLength.getValue();
    this.optionalDataLength = filledLength;
    this.optionalData = new byte[filledLength];
    for (int k = 0; k < this.optionalDataLength; k++) {
      this.optionalData[k] = optBlocks[k];
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugSource, strings[50]);
    }
  }
  
  // Decodes the string table: two encoded blocks of length-prefixed segments, XOR-ed with a rotating key
  static
  {
    // 150 slots filled in order across both passes, so the entries from the first pass take the
    // lowest indexes.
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
        // Each character is XOR-ed with one of seven values chosen by its position modulo 7,
        // further combined with 1 in this pass and with 51 in the second pass.
        arrayOfChar[n] = ((char)(arrayOfChar[n] ^ (1 ^ i1)));
        n++;
      } while (n < arrayOfChar.length);
      // intern makes equal entries share one String instance.
      arrayOfString[(i++)] = new String(arrayOfChar).intern();
      m += k;
      // Ends the pass once the read position reaches the end of the encoded text; otherwise the
      // character at that position gives the length of the next segment.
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
    // strings must be assigned before the lines below, because the debug lookup and the source
    // name both use table entries.
    strings = arrayOfString;
    hikm = new HIKM();
    debug = Debug.getInstance(strings[115]);
    debugSource = strings[102];
  }
}
