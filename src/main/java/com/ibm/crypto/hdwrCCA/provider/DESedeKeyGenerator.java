/*
 * Generates triple-DES secret keys for the JCE key-generator framework, either in software from a
 * SecureRandom or as hardware key tokens. The three engineInit overloads only record settings in
 * instance fields: size, usage, wrapping mode, label, key-encrypting key and random source.
 * engineGenerateKey later reads those fields and takes one of three paths: random bytes with DES
 * parity, a single token from the native CSNBKGNJ call in generateKeyBytes, or a linked token pair
 * from buildKeyToken. Labeled keys are then stored through SymmetricKeyUtils.storeInCkds and
 * rebuilt from the result. The field initializers give a software 168-bit setup, so generation
 * also works before any init call.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Holds mutable per-instance configuration. Each init overload that completes assigns every
 * setting field, so a later engineGenerateKey sees only the most recent successful configuration.
 */
public final class DESedeKeyGenerator extends KeyGeneratorSpi {
  /**
   * 168 is three DES keys of 56 effective bits each. 112 is two such keys, with the first key
   * reused as the third in the software path.
   */
  private static final int DEFAULT_KEY_SIZE = 168;
  
  /**
   * Applied by engineInit(params) when the spec returns a null usage.
   */
  private static final SymmetricKeyConstants.KeyUsage DEFAULT_KEY_USAGE = SymmetricKeyConstants.KeyUsage.OP_DATA;
  
  /**
   * Null means engineGenerateKey creates a SecureRandom lazily on its first software generation.
   * The hardware branches set it to null because their keys come from the hardware calls, not from
   * this source.
   */
  private SecureRandom random = null;
  
  private int keySize = DEFAULT_KEY_SIZE;
  
  /**
   * Selects the hardware paths in engineGenerateKey. When false, the key is built from random
   * bytes.
   */
  private boolean hardwareKey = false;
  
  /**
   * Only the CKDS branch of engineInit(params) sets this to true. When true, engineGenerateKey
   * stores the new key under label and returns the labeled form.
   */
  private boolean labeled = false;
  
  private String label = null;
  
  /**
   * A non-default value makes generateKeyBytes start from a token skeleton, and makes
   * buildKeyToken add rule data through computeKeyInfo.
   */
  private byte tokenWrappingMode = CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT;
  
  /**
   * True only for the two OPEX usages, which produce a linked pair of tokens instead of one.
   */
  private boolean keyPair = false;
  
  /**
   * Null on the software path. buildKeyToken switches on it, and that is safe only because keyPair
   * is set to true only after this field has been assigned.
   */
  private SymmetricKeyConstants.KeyUsage keyUsage = null;
  
  /**
   * Can become true only in the CKDS branch, and only for the OPEX usages. It adds an extra rule
   * to the first token built in buildKeyToken.
   */
  private boolean noCvKEK = false;
  
  /**
   * Always set through checkKeyEncryptingKey, so it is non-null whenever keyPair is true. Its
   * encoded form fills the second key-encrypting-key slot in buildKeyToken.
   */
  private SecretKey keyEncryptingKey = null;
  
  private static Debug debug;
  
  private static String className;
  
  /**
   * Every message, method name and keyword in the class is looked up by position in this table.
   * debug and className are also taken from it, so the static block must run before any other use.
   */
  private static final String[] strings;
  
  // Decodes the packed string table: each chunk is XORed with a per-part mask and a rotating 7-entry key.
  static {
    // The table has room for 99 entries. count advances by one for each chunk decoded.
    String[] decoded = new String[99];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    int chunkLength = ' ';
    int position = -1;
    int mask = 118;
    boolean lastPart = false;
    // Each pass decodes one chunk. The character right after a chunk gives the length of the next
    // one, so the packed text needs no separators. When the first part runs out, the second part
    // restarts with its own first length and mask, and lastPart ends the loop after that part.
    while (true) {
      position++;
      char[] chars = packed.substring(position, position + chunkLength).toCharArray();
      int index = 0;
      do {
        int rotatingKey;
        switch (index % 7) {
          case 0:
            rotatingKey = 90;
            break;
          case 1:
            rotatingKey = 49;
            break;
          case 2:
            rotatingKey = 119;
            break;
          case 3:
            rotatingKey = 98;
            break;
          case 4:
            rotatingKey = 67;
            break;
          case 5:
            rotatingKey = 50;
            break;
          default:
            rotatingKey = 32;
            break;
        } 
        chars[index] = (char)(chars[index] ^ (mask ^ rotatingKey));
        index++;
      } while (index < chars.length);
      // Interning lets equal entries share one String instance.
      decoded[count++] = new String(chars).intern();
      position += chunkLength;
      if (position < packedLength) {
        chunkLength = packed.charAt(position);
        continue;
      } 
      if (lastPart)
        break; 
      packed = "";
      packedLength = "".length();
      chunkLength = '\b';
      position = -1;
      mask = 81;
      lastPart = true;
    } 
    // The table is assigned only after both parts are decoded. This ensures the debug and
    // className lookups below see a complete table.
    strings = decoded;
    debug = Debug.getInstance(strings[63]);
    className = strings[43];
  }
  
  /**
   * Calls IBMJCECCA.ensureInitialized at construction, so whatever provider setup it performs is
   * done before any engineInit or engineGenerateKey call.
   */
  public DESedeKeyGenerator() {
    if (debug != null)
      debug.entry(Debug.TYPE_FINE, className, strings[84]); 
    IBMJCECCA.ensureInitialized();
    if (debug != null)
      debug.exit(Debug.TYPE_FINE, className, strings[95]); 
  }
  
  /**
   * Resets every field to the software defaults: 168 bits, no hardware, no label, no usage, no
   * key-encrypting key, and the caller's random source. engineInit(int, SecureRandom) reuses this
   * reset and then replaces only the size.
   */
  @Override
  protected void engineInit(SecureRandom random) {
    if (debug != null)
      debug.entry(Debug.TYPE_FINE, className, strings[59], random); 
    this.noCvKEK = false;
    this.random = random;
    this.keySize = DEFAULT_KEY_SIZE;
    this.hardwareKey = false;
    this.tokenWrappingMode = CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT;
    this.keyPair = false;
    this.keyUsage = null;
    this.labeled = false;
    this.label = null;
    this.keyEncryptingKey = null;
    if (debug != null)
      debug.exit(Debug.TYPE_FINE, className, strings[59]); 
  }
  
  /**
   * Accepts only a CCAAlgorithmParameterSpec. A protected hardware type configures an unlabeled
   * hardware key, and the CKDS type configures a hardware key stored under the spec's label. Any
   * other type falls back to software generation with the caller's random source. The 112/168 size
   * check runs after the branch, so it applies to the software path as well.
   */
  @Override
  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
    if (debug != null)
      debug.entry(Debug.TYPE_FINE, className, strings[81], params, random); 
    if (!(params instanceof CCAAlgorithmParameterSpec)) {
      InvalidAlgorithmParameterException invalidAlgorithmParameterException = new InvalidAlgorithmParameterException(strings[40]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[59], invalidAlgorithmParameterException);
        debug.exit(Debug.TYPE_FINE, className, strings[59]);
      } 
      throw invalidAlgorithmParameterException;
    } 
    CCAAlgorithmParameterSpec ccaSpec = (CCAAlgorithmParameterSpec)params;
    int requestedKeySize = ccaSpec.getKeySize();
    // A spec size of 0 means "not given". For example, size 0 becomes 168, while 112 is passed
    // through unchanged.
    if (requestedKeySize == 0)
      requestedKeySize = DEFAULT_KEY_SIZE; 
    SymmetricKeyConstants.KeyUsage usage = ccaSpec.getKeyUsage();
    if (usage == null)
      usage = DEFAULT_KEY_USAGE; 
    byte wrappingMode = ccaSpec.getTokenWrappingMode();
    byte hwType = ccaSpec.getHwType();
    SecretKey kek = ccaSpec.getKey2KeyEncryptingKey();
    boolean noCv = ccaSpec.getNoCvKEK();
    // The noCv flag is checked here only when hwType is not CLEAR. The flag is accepted only with
    // an OPEX usage and the CKDS type. For example, OP_DATA with noCv and a CKDS type fails at the
    // first test.
    if (true == noCv && hwType != CCAAlgorithmParameterSpec.CLEAR) {
      if (usage != SymmetricKeyConstants.KeyUsage.OPEX_EXPORTER_IMPORTER && 
        usage != SymmetricKeyConstants.KeyUsage.OPEX_IMPORTER_EXPORTER) {
        InvalidParameterException invalidParameterException = new InvalidParameterException(strings[36]);
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[59], invalidParameterException);
          debug.exit(Debug.TYPE_PUBLIC, className, strings[59]);
        } 
        throw invalidParameterException;
      } 
      if (hwType != CCAAlgorithmParameterSpec.CKDS) {
        InvalidParameterException invalidParameterException = new InvalidParameterException(strings[13]);
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[59], invalidParameterException);
          debug.exit(Debug.TYPE_PUBLIC, className, strings[59]);
        } 
        throw invalidParameterException;
      } 
    } 
    // ECB or CBC token wrapping needs the enhanced wrapping capability. Without it, a plain
    // RuntimeException is thrown instead of a parameter exception.
    if (ccaSpec.isProtectedHwType()) {
      if ((wrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB || wrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC) && 
        !HardwareCapabilities.getIsEnhancedWrappingPresent()) {
        RuntimeException runtimeException = new RuntimeException(strings[69]);
        if (null != debug) {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[59], runtimeException);
          debug.exit(Debug.TYPE_FINE, className, strings[59]);
        } 
        throw runtimeException;
      } 
      // Hardware keys do not draw from a random source, so any earlier source is dropped.
      this.random = null;
      this.keySize = requestedKeySize;
      this.hardwareKey = true;
      this.tokenWrappingMode = wrappingMode;
      this.keyUsage = usage;
      this.labeled = false;
      this.label = null;
      this.noCvKEK = false;
      // The OPEX usages need exactly 112 bits, produce a token pair and need a valid
      // key-encrypting key. OP_DATA produces a single token without one. Any other usage is
      // rejected, and the message names that usage.
      switch (this.keyUsage) {
        case OPEX_EXPORTER_IMPORTER:
        case OPEX_IMPORTER_EXPORTER:
          if (requestedKeySize != 112) {
            InvalidParameterException invalidParameterException = new InvalidParameterException(strings[66]);
            if (debug != null) {
              debug.exception(Debug.TYPE_PUBLIC, className, strings[59], invalidParameterException);
              debug.exit(Debug.TYPE_FINE, className, strings[59]);
            } 
            throw invalidParameterException;
          } 
          this.keyPair = true;
          this.keyEncryptingKey = checkKeyEncryptingKey(kek);
          break;
        case OP_DATA:
          this.keyPair = false;
          this.keyEncryptingKey = null;
          break;
        default: {
            StringBuilder stringBuilder = new StringBuilder();
            InvalidParameterException invalidParameterException = new InvalidParameterException(stringBuilder.append(strings[21]).append(usage).toString());
            if (debug != null) {
              debug.exception(Debug.TYPE_PUBLIC, className, strings[59], invalidParameterException);
              debug.exit(Debug.TYPE_FINE, className, strings[59]);
            } 
            throw invalidParameterException;
          }
      } 
      // Only the three known wrapping modes pass, and each only writes a debug line. Any other
      // byte value is rejected, and the message includes that value.
      if (wrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB) {
        if (debug != null)
          debug.text(Debug.TYPE_PUBLIC, className, strings[59], strings[14]); 
      } else if (wrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC) {
        if (debug != null)
          debug.text(Debug.TYPE_PUBLIC, className, strings[59], strings[87]); 
      } else if (wrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT) {
        if (debug != null)
          debug.text(Debug.TYPE_PUBLIC, className, strings[59], strings[56]); 
      } else {
        StringBuilder stringBuilder = new StringBuilder();
        InvalidParameterException invalidParameterException = new InvalidParameterException(stringBuilder.append(strings[71]).append(wrappingMode).toString());
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[59], invalidParameterException);
          debug.exit(Debug.TYPE_FINE, className, strings[59]);
        } 
        throw invalidParameterException;
      } 
    } else if (hwType == CCAAlgorithmParameterSpec.CKDS) {
      // Mirrors the protected branch, with three differences: labeled is set, the label comes from
      // the spec, and for the OPEX usages the noCv flag is kept.
      if ((wrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB || wrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC) && 
        !HardwareCapabilities.getIsEnhancedWrappingPresent()) {
        RuntimeException runtimeException = new RuntimeException(strings[96]);
        if (null != debug) {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[59], runtimeException);
          debug.exit(Debug.TYPE_FINE, className, strings[59]);
        } 
        throw runtimeException;
      } 
      this.random = null;
      this.keySize = requestedKeySize;
      this.hardwareKey = true;
      this.tokenWrappingMode = wrappingMode;
      this.keyUsage = usage;
      this.labeled = true;
      // The label may be null or empty. The debug text below tests for both cases, but
      // engineGenerateKey passes the value to storeInCkds as it is.
      this.label = ccaSpec.getLabel();
      this.noCvKEK = false;
      switch (this.keyUsage) {
        case OPEX_EXPORTER_IMPORTER:
        case OPEX_IMPORTER_EXPORTER:
          if (requestedKeySize != 112) {
            InvalidParameterException invalidParameterException = new InvalidParameterException(strings[41]);
            if (debug != null) {
              debug.exception(Debug.TYPE_PUBLIC, className, strings[59], invalidParameterException);
              debug.exit(Debug.TYPE_FINE, className, strings[59]);
            } 
            throw invalidParameterException;
          } 
          this.keyPair = true;
          this.keyEncryptingKey = checkKeyEncryptingKey(kek);
          this.noCvKEK = noCv;
          break;
        case OP_DATA:
          this.keyPair = false;
          this.keyEncryptingKey = null;
          break;
        default: {
            StringBuilder stringBuilder = new StringBuilder();
            InvalidParameterException invalidParameterException = new InvalidParameterException(stringBuilder.append(strings[34]).append(usage).toString());
            if (debug != null) {
              debug.exception(Debug.TYPE_PUBLIC, className, strings[59], invalidParameterException);
              debug.exit(Debug.TYPE_FINE, className, strings[59]);
            } 
            throw invalidParameterException;
          }
      } 
      if (wrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB) {
        if (debug != null) {
          // The log line gets a label suffix only when a non-empty label is present. Otherwise a
          // fixed text from the table is used.
          String labelText = strings[80];
          if (null != this.label && !"".equals(this.label))
            labelText = strings[72] + this.label; 
          debug.text(Debug.TYPE_PUBLIC, className, strings[59], strings[49] + labelText);
        } 
      } else if (wrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC) {
        if (debug != null) {
          String labelText = strings[7];
          if (null != this.label && !"".equals(this.label))
            labelText = strings[28] + this.label; 
          debug.text(Debug.TYPE_PUBLIC, className, strings[59], strings[61] + labelText);
        } 
      } else if (wrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT) {
        if (debug != null) {
          String labelText = strings[7];
          if (null != this.label && !"".equals(this.label))
            labelText = strings[28] + this.label; 
          debug.text(Debug.TYPE_PUBLIC, className, strings[59], strings[6] + labelText);
        } 
      } else {
        StringBuilder stringBuilder = new StringBuilder();
        InvalidParameterException invalidParameterException = new InvalidParameterException(stringBuilder.append(strings[68]).append(wrappingMode).toString());
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[59], invalidParameterException);
          debug.exit(Debug.TYPE_FINE, className, strings[59]);
        } 
        throw invalidParameterException;
      } 
    } else {
      // Software path: the caller's random source is kept, possibly null, and every hardware
      // setting is cleared.
      this.random = random;
      this.keySize = requestedKeySize;
      this.hardwareKey = false;
      this.tokenWrappingMode = CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT;
      this.keyPair = false;
      this.keyUsage = null;
      this.labeled = false;
      this.label = null;
      this.keyEncryptingKey = null;
      this.noCvKEK = false;
      if (debug != null)
        debug.text(Debug.TYPE_PUBLIC, className, strings[59], strings[70]); 
    } 
    // For example, a spec size of 128 passes any branch that has no size rule of its own and is
    // rejected here. The OPEX cases have already required 112.
    if (requestedKeySize != 112 && requestedKeySize != 168) {
      InvalidParameterException invalidParameterException = new InvalidParameterException(strings[35]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[59], invalidParameterException);
        debug.exit(Debug.TYPE_FINE, className, strings[59]);
      } 
      throw invalidParameterException;
    } 
    if (debug != null)
      debug.exit(Debug.TYPE_FINE, className, strings[59]); 
  }
  
  /**
   * The size is validated before the reset. The reset in engineInit(random) puts keySize back to
   * 168, so the requested size has to be assigned after it.
   */
  @Override
  protected void engineInit(int keySize, SecureRandom random) {
    if (debug != null)
      debug.entry(Debug.TYPE_FINE, className, strings[59], Integer.valueOf(keySize), random); 
    if (keySize != 112 && keySize != 168) {
      InvalidParameterException invalidParameterException = new InvalidParameterException(strings[44]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[59], invalidParameterException);
        debug.exit(Debug.TYPE_FINE, className, strings[59]);
      } 
      throw invalidParameterException;
    } 
    engineInit(random);
    this.keySize = keySize;
    if (debug != null)
      debug.exit(Debug.TYPE_FINE, className, strings[59]); 
  }
  
  /**
   * Rejects a null key, a key that is not a DESedeKey, and a key whose format matches one
   * particular table entry, ignoring case. Otherwise the same instance is returned unchanged.
   */
  private static final SecretKey checkKeyEncryptingKey(SecretKey key) {
    if (debug != null)
      debug.entry(Debug.TYPE_PUBLIC, className, strings[91], key); 
    if (key == null) {
      InvalidParameterException invalidParameterException = new InvalidParameterException(strings[0]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[24], invalidParameterException);
        debug.exit(Debug.TYPE_PUBLIC, className, strings[24]);
      } 
      throw invalidParameterException;
    } 
    if (!(key instanceof DESedeKey)) {
      InvalidParameterException invalidParameterException = new InvalidParameterException(strings[15]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[24], invalidParameterException);
        debug.exit(Debug.TYPE_PUBLIC, className, strings[24]);
      } 
      throw invalidParameterException;
    } 
    if (key.getFormat().equalsIgnoreCase(strings[53])) {
      InvalidParameterException invalidParameterException = new InvalidParameterException(strings[19]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[24], invalidParameterException);
        debug.exit(Debug.TYPE_PUBLIC, className, strings[24]);
      } 
      throw invalidParameterException;
    } 
    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[24], key); 
    return key;
  }
  
  /**
   * Takes one of three paths. A hardware pair builds linked tokens, a hardware single key comes
   * from the native token call, and a software key is built from random bytes. Both hardware paths
   * may then be stored under the configured label. Failures while building a DESedeKey are
   * rethrown as RuntimeException, because this method cannot throw checked exceptions.
   */
  @Override
  protected SecretKey engineGenerateKey() {
    DESedeKey key;
    if (debug != null)
      debug.entry(Debug.TYPE_FINE, className, strings[86]); 
    if (this.hardwareKey) {
      if (this.keyPair) {
        // Builds both tokens at once, so the pair shares one generation call and stays consistent.
        KeyMaterial keyMaterial = buildKeyToken();
        byte[] keyToken = keyMaterial.getKeyToken();
        byte[] pairedKeyToken = keyMaterial.getPairedKeyToken();
        try {
          key = new DESedeKey(strings[76], keyToken, pairedKeyToken);
        } catch (InvalidKeyException invalidKeyException) {
          if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[39], invalidKeyException);
            debug.exit(Debug.TYPE_FINE, className, strings[39]);
          } 
          throw new RuntimeException(strings[31] + invalidKeyException.getMessage(), invalidKeyException);
        } finally {
          // Both token arrays are zeroed whether or not the DESedeKey constructor succeeds.
          Arrays.fill(keyToken, (byte)0);
          Arrays.fill(pairedKeyToken, (byte)0);
        } 
        // After storing, the key is rebuilt from the label returned by storeInCkds plus the paired
        // external token of the unlabeled key. This way the labeled result still carries the
        // second token.
        if (this.labeled)
          try {
            key = DESedeKey.ofLabelAndToken(SymmetricKeyUtils.storeInCkds(key, this.label), key.getPairedExternalToken());
          } catch (InvalidKeyException invalidKeyException) {
            if (debug != null) {
              debug.exception(Debug.TYPE_PUBLIC, className, strings[39], invalidKeyException);
              debug.exit(Debug.TYPE_FINE, className, strings[39]);
            } 
            throw new RuntimeException(strings[92] + invalidKeyException.getMessage(), invalidKeyException);
          }  
      } else {
        // A single hardware token. This path is used for OP_DATA usage.
        byte[] keyBytes = generateKeyBytes();
        try {
          key = new DESedeKey(strings[27], keyBytes);
        } catch (InvalidKeyException invalidKeyException) {
          if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[39], invalidKeyException);
            debug.exit(Debug.TYPE_FINE, className, strings[39]);
          } 
          throw new RuntimeException(strings[33] + invalidKeyException.getMessage(), invalidKeyException);
        } finally {
          Arrays.fill(keyBytes, (byte)0);
        } 
        if (this.labeled)
          try {
            // Any exception from storing is caught here, and the label is included in the message
            // to identify the failing entry.
            key = DESedeKey.ofLabel(SymmetricKeyUtils.storeInCkds(key, this.label));
          } catch (Exception exception) {
            if (debug != null) {
              debug.exception(Debug.TYPE_PUBLIC, className, strings[39], exception);
              debug.exit(Debug.TYPE_FINE, className, strings[39]);
            } 
            throw new RuntimeException(new StringBuilder().append(strings[20]).append(this.label).append(strings[94]).append(exception.getMessage()).toString(), exception);
          }  
      } 
    } else {
      // Creates the random source lazily, asking for a named algorithm from a named provider. If
      // either is unavailable, it falls back to the default SecureRandom. The result is kept in
      // the field, so later calls reuse it.
      if (this.random == null)
        try {
          this.random = SecureRandom.getInstance(strings[78], strings[83]);
        } catch (NoSuchAlgorithmException|NoSuchProviderException noSuchAlgorithmException) {
          if (debug != null)
            debug.exception(Debug.TYPE_PUBLIC, className, strings[39], noSuchAlgorithmException); 
          this.random = new SecureRandom();
        }  
      // 24 bytes hold three 8-byte DES keys, which is the layout the DESedeKey constructor
      // receives on both size paths.
      byte[] keyBytes = new byte[24];
      if (this.keySize == 168) {
        this.random.nextBytes(keyBytes);
        // Parity is fixed separately in each 8-byte key, at offsets 0, 8 and 16.
        DESKeyGenerator.adjustParity(keyBytes, 0);
        DESKeyGenerator.adjustParity(keyBytes, 8);
        DESKeyGenerator.adjustParity(keyBytes, 16);
      } else if (this.keySize == 112) {
        // Two random keys K1 and K2 are placed at bytes 0..15, and K1 is copied again into bytes
        // 16..23. This gives the layout K1 K2 K1, so the third key always equals the first.
        byte[] twoKeyBytes = new byte[16];
        this.random.nextBytes(twoKeyBytes);
        DESKeyGenerator.adjustParity(twoKeyBytes, 0);
        DESKeyGenerator.adjustParity(twoKeyBytes, 8);
        System.arraycopy(twoKeyBytes, 0, keyBytes, 0, twoKeyBytes.length);
        System.arraycopy(twoKeyBytes, 0, keyBytes, 16, 8);
        Arrays.fill(twoKeyBytes, (byte)0);
      } else {
        InvalidParameterException invalidParameterException = new InvalidParameterException(strings[44]);
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[39], invalidParameterException);
          debug.exit(Debug.TYPE_FINE, className, strings[39]);
        } 
        throw invalidParameterException;
      } 
      try {
        // keyBytes is zeroed in the finally block whether or not construction succeeds.
        key = new DESedeKey(keyBytes);
      } catch (InvalidKeyException invalidKeyException) {
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[39], invalidKeyException);
          debug.exit(Debug.TYPE_FINE, className, strings[39]);
        } 
        throw new RuntimeException(invalidKeyException.getMessage());
      } finally {
        Arrays.fill(keyBytes, (byte)0);
      } 
    } 
    if (debug != null)
      debug.exit(Debug.TYPE_FINE, className, strings[39], key); 
    return key;
  }
  
  /**
   * Calls the native CSNBKGNJ routine through HIKM. The output arrays are filled in place, and the
   * codes come back through the hikmNativeInteger holders. The encoder is created only when debug
   * is on, and every use of it is guarded by the same check.
   */
  private byte[] generateKeyBytes() {
    Base64Encoder encoder = null;
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, strings[85]);
      encoder = new Base64Encoder();
    } 
    HIKM hikm = new HIKM();
    hikmNativeInteger returnCode = new hikmNativeInteger(0);
    hikmNativeInteger reasonCode = new hikmNativeInteger(0);
    hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
    byte[] exitData = new byte[0];
    // Both key-encrypting-key identifiers are passed as 64 zero bytes, and the exit data is empty.
    byte[] kekIdentifier1 = new byte[64];
    byte[] kekIdentifier2 = new byte[64];
    byte[] keyForm = ByteUtils.stringToBytes(strings[37]);
    byte[] keyLength;
    // The length keyword follows keySize. Any other size is rejected before the native call.
    if (this.keySize == 168) {
      keyLength = ByteUtils.stringToBytes(strings[29]);
    } else if (this.keySize == 112) {
      keyLength = ByteUtils.stringToBytes(strings[73]);
    } else {
      InvalidParameterException invalidParameterException = new InvalidParameterException(strings[44]);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[16], invalidParameterException);
        debug.exit(Debug.TYPE_FINE, className, strings[16]);
      } 
      throw invalidParameterException;
    } 
    byte[] keyType2 = new byte[8];
    byte[] keyType1;
    byte[] generatedKey1;
    byte[] generatedKey2;
    // A non-default wrapping mode starts from a token skeleton built for that size and mode. The
    // default mode starts from 64 zero bytes. The second buffer is a clone, so the native call
    // gets two distinct arrays.
    if (this.tokenWrappingMode != CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT) {
      keyType1 = ByteUtils.stringToBytes(strings[89]);
      generatedKey1 = SymmetricKeyUtils.createKeyToken(this.keySize, this.tokenWrappingMode);
      generatedKey2 = generatedKey1.clone();
    } else {
      keyType1 = ByteUtils.stringToBytes(strings[3]);
      generatedKey1 = new byte[64];
      generatedKey2 = generatedKey1.clone();
    } 
    // At FINEST level, every input buffer is logged in Base64 before the call, and the output
    // buffers are logged after it.
    if (null != debug) {
      String exitDataText = encoder.encodeBuffer(exitData);
      String kek1Text = encoder.encodeBuffer(kekIdentifier1);
      String kek2Text = encoder.encodeBuffer(kekIdentifier2);
      String keyFormText = encoder.encodeBuffer(keyForm);
      String keyLengthText = encoder.encodeBuffer(keyLength);
      String keyType1Text = encoder.encodeBuffer(keyType1);
      String keyType2Text = encoder.encodeBuffer(keyType2);
      String generatedKey1Text = encoder.encodeBuffer(generatedKey1);
      String generatedKey2Text = encoder.encodeBuffer(generatedKey2);
      StringBuilder stringBuilder = new StringBuilder();
      String message = stringBuilder.append(strings[32]).append(exitDataLength.getValue()).append(strings[17]).append(exitDataText).append(strings[74]).append(kek1Text).append(strings[11]).append(kek2Text).append(strings[47]).append(keyFormText).append(strings[67]).append(keyLengthText).append(strings[12]).append(keyType1Text).append(strings[65]).append(keyType2Text).append(strings[10]).append(generatedKey1Text).append(strings[42]).append(generatedKey2Text).append("\n").toString();
      debug.text(Debug.TYPE_FINEST, className, strings[16], message);
    } 
    try {
      // An IllegalArgumentException from the native wrapper is rethrown as a RuntimeException
      // carrying its text.
      hikm.CSNBKGNJ(returnCode, reasonCode, exitDataLength, exitData, keyForm, keyLength, keyType1, keyType2, kekIdentifier1, kekIdentifier2, generatedKey1, generatedKey2);
    } catch (IllegalArgumentException illegalArgumentException) {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[16], illegalArgumentException);
        debug.exit(Debug.TYPE_FINE, className, strings[16]);
      } 
      throw new RuntimeException(strings[60] + illegalArgumentException);
    } 
    if (debug != null)
      debug.text(Debug.TYPE_FINE, className, strings[16], strings[38] + returnCode.getValue() + strings[88] + reasonCode.getValue()); 
    if (debug != null) {
      String exitDataText = encoder.encodeBuffer(exitData);
      String kek1Text = encoder.encodeBuffer(kekIdentifier1);
      String kek2Text = encoder.encodeBuffer(kekIdentifier2);
      String generatedKey1Text = encoder.encodeBuffer(generatedKey1);
      String generatedKey2Text = encoder.encodeBuffer(generatedKey2);
      StringBuilder stringBuilder = new StringBuilder();
      String message = stringBuilder.append(strings[22]).append(returnCode.getValue()).append(strings[46]).append(reasonCode.getValue()).append(strings[2]).append(exitDataLength.getValue()).append(strings[9]).append(exitDataText).append(strings[93]).append(kek1Text).append(strings[45]).append(kek2Text).append(strings[57]).append(generatedKey1Text).append(strings[55]).append(generatedKey2Text).append("\n").toString();
      debug.text(Debug.TYPE_FINEST, className, strings[16], message);
    } 
    // Any non-zero return code is a failure. The exception carries both the return code and the
    // reason code so callers can inspect them.
    if (returnCode.getValue() != 0) {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, className, strings[16], strings[4] + returnCode.getValue() + strings[51] + reasonCode.getValue());
        debug.exit(Debug.TYPE_FINE, className, strings[16]);
      } 
      throw new JCECCARuntimeException(1, strings[64], strings[82] + returnCode.getValue() + strings[62] + reasonCode.getValue(), returnCode.getValue(), reasonCode.getValue());
    } 
    if (debug != null)
      debug.exit(Debug.TYPE_FINE, className, strings[16], generatedKey1); 
    // Only the first output token is returned; the second buffer is discarded.
    return generatedKey1;
  }
  
  /**
   * Picks the key-type names by usage. OPEX_EXPORTER_IMPORTER gets one pair, and every other usage
   * gets the other pair; in practice that is OPEX_IMPORTER_EXPORTER, because keyPair is set only
   * for these two usages. Only the second key-encrypting-key slot is filled, from
   * keyEncryptingKey. SymmetricKeyUtils.generateKeyMaterial then returns both tokens.
   */
  private final KeyMaterial buildKeyToken() {
    if (debug != null)
      debug.entry(Debug.TYPE_PUBLIC, className, strings[26]); 
    String keyType1;
    String keyType2;
    switch (this.keyUsage) {
      case OPEX_EXPORTER_IMPORTER:
        keyType1 = strings[54];
        keyType2 = strings[1];
        break;
      default:
        keyType1 = strings[97];
        keyType2 = strings[79];
        break;
    } 
    String keyForm = strings[98];
    String keyLength;
    // Any size other than 112 gets the second length keyword. Only 112 reaches this method,
    // because the OPEX usages require it.
    if (this.keySize == 112) {
      keyLength = strings[90];
    } else {
      keyLength = strings[75];
    } 
    byte[] kekToken1 = null;
    // keyEncryptingKey is non-null here, because keyPair is set to true only together with a
    // checkKeyEncryptingKey call.
    byte[] kekToken2 = this.keyEncryptingKey.getEncoded();
    byte[] keyToken1 = null;
    byte[] keyToken2 = null;
    // The encoded token is converted only when ByteUtils reports ISO-8859-1 mode and the key's
    // format matches a specific table entry.
    if (ByteUtils.getUseIso88591() && this.keyEncryptingKey
      .getFormat().equals(strings[8]))
      kekToken2 = ByteUtils.convertNamedToIso(kekToken2); 
    // With a non-default wrapping mode or noCv, the type information moves into skeleton tokens
    // built by computeKeyInfo, and both type names are replaced by one fixed entry. The CBC rule
    // is added to both tokens, while the noCv rule goes only on the first.
    if (this.tokenWrappingMode != CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT || this.noCvKEK) {
      keyToken1 = computeKeyInfo(keyType1, strings[48], keyLength, (this.tokenWrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC), this.noCvKEK);
      keyToken2 = computeKeyInfo(keyType2, strings[25], keyLength, (this.tokenWrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC), false);
      keyType1 = strings[30];
      keyType2 = strings[30];
    } 
    KeyMaterial keyMaterial = SymmetricKeyUtils.generateKeyMaterial(keyForm, keyLength, keyType1, keyType2, kekToken1, kekToken2, keyToken1, keyToken2);
    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[18], keyMaterial); 
    return keyMaterial;
  }
  
  /**
   * Appends rule keywords and counts them for SymmetricKeyUtils.buildTokenSkeleton. The fixed
   * prefix, rule and lengthRule count as 3, and each optional flag adds one. For example, both
   * flags true gives a count of 5.
   */
  private static final byte[] computeKeyInfo(String keyType, String rule, String lengthRule, boolean addWrappingRule, boolean addNoCvRule) {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[77], keyType, rule, lengthRule, addWrappingRule, addNoCvRule);
    } 
    int ruleCount = 3;
    String ruleArray = strings[52] + rule;
    ruleArray = ruleArray + lengthRule;
    if (addWrappingRule) {
      ruleCount++;
      ruleArray = ruleArray + strings[50];
    } 
    if (addNoCvRule) {
      ruleCount++;
      ruleArray = ruleArray + strings[5];
    } 
    byte[] token = SymmetricKeyUtils.buildTokenSkeleton(keyType, ruleCount, ruleArray);
    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[23], token); 
    return token;
  }
}
