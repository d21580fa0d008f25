/*
 * Turns RSA key specifications into this provider's key objects and back, with a nested subclass
 * that does the same for RSA-PSS. The constructor fixes an algorithm identifier, an algorithm name
 * and a KeyPairUtils algorithm, and every later call reuses them. Public specs become RSAPublicKey
 * objects. Private specs are either wrapped as an existing hardware token, fetched by label
 * through KeyPairUtils, or parsed by a software KeyFactory and then imported through
 * KeyPairUtils.generatePrivateHWKey. engineGetKeySpec does the reverse, and engineTranslateKey
 * chains the two directions. The static initializer fills the shared message table before any
 * instance exists.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11PrivateKey;
import com.ibm.security.rsa.RSAUtil;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

public class RSAKeyFactory
  extends KeyFactorySpi
{
  /**
   * Shared table of 45 strings filled by the static initializer; every exception text, trace
   * label, provider name and algorithm name in the class is read from it by a fixed index.
   */
  private static final String[] messages;
  private static String debugTag;
  /**
   * Every trace call first checks this field for null, so a null value turns all tracing off
   * without changing results.
   */
  private static Debug debug;
  /**
   * Attached to each public key and each wrapped hardware private key this factory builds.
   */
  private AlgorithmId algorithmId;
  /**
   * Paired with providerName to get the software KeyFactory that parses private key material
   * before it is imported.
   */
  private String algorithmName;
  /**
   * Passed to every KeyPairUtils.initialize call, so label lookups and imports follow the
   * factory's RSA or RSA-PSS setting.
   */
  private KeyPairUtils.KeyPairAlgorithm keyPairAlgorithm;
  /**
   * Instance field initializers run after the static block, so the message table is already filled
   * when this is read.
   */
  private String providerName = messages[5];
  
  /**
   * The no-argument form always configures plain RSA.
   */
  public RSAKeyFactory()
  {
    this(RSAUtil.KeyType.RSA);
  }
  
  /**
   * Only RSAUtil.KeyType.PSS selects the PSS setup; any other value, null included, takes the
   * plain RSA branch.
   */
  public RSAKeyFactory(RSAUtil.KeyType keyType)
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, messages[37]);
    }
    if (keyType == RSAUtil.KeyType.PSS)
    {
      this.keyPairAlgorithm = KeyPairUtils.KeyPairAlgorithm.RSAPSS;
      this.algorithmId = RSAUtil.createAlgorithmId(RSAUtil.KeyType.PSS, null);
      this.algorithmName = messages[20];
    }
    else
    {
      this.keyPairAlgorithm = KeyPairUtils.KeyPairAlgorithm.RSA;
      this.algorithmId = new AlgIdRSA();
      this.algorithmName = messages[39];
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, debugTag, messages[35]);
    }
  }
  
  /**
   * Dispatches on the concrete spec class; an InvalidKeyException from building or fetching the
   * key is rethrown as InvalidKeySpecException with the original message appended.
   */
  @Override
  protected PublicKey engineGeneratePublic(KeySpec keySpec)
    throws InvalidKeySpecException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, messages[14], keySpec);
    }
    try
    {
      PublicKey publicKey;
      if ((keySpec instanceof RSAPublicKeySpec))
      {
        RSAPublicKeySpec publicKeySpec = (RSAPublicKeySpec)keySpec;
        publicKey = new RSAPublicKey(this.algorithmId, publicKeySpec.getModulus(), publicKeySpec.getPublicExponent());
        if (debug != null) {
          debug.exit(Debug.TYPE_FINE, debugTag, messages[1], publicKey);
        }
      }
      else if ((keySpec instanceof KeyLabelKeySpec))
      {
        // Label branch: nothing new is created; the existing key pair stored under the label is
        // fetched and its public half returned.
        KeyPairUtils keyPairUtils = new KeyPairUtils();
        RSAKeyHWAttributes attributes = new RSAKeyHWAttributes((byte)0, (byte)4);
        byte[] labelBytes = ((KeyLabelKeySpec)keySpec).getLabelString().getBytes(ByteUtils.iso88591Charset);
        byte[] label = new byte[64];
        // the label is padded with blanks to 64 bytes
        Arrays.fill(label, (byte)32);
        // The label must encode to at most 64 ISO-8859-1 bytes, or arraycopy throws
        // IndexOutOfBoundsException; a label "ABC" gives 3 bytes followed by 61 blanks.
        System.arraycopy(labelBytes, 0, label, 0, labelBytes.length);
        // initialize must run before getKeyPair; it receives the padded label and this factory's
        // algorithm.
        keyPairUtils.initialize(0, null, attributes, label, this.keyPairAlgorithm);
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, debugTag, messages[1], messages[22] + new String(label, ByteUtils.iso88591Charset));
        }
        KeyPair keyPair = keyPairUtils.getKeyPair(label);
        if (debug != null) {
          debug.exit(Debug.TYPE_FINE, debugTag, messages[1], keyPair.getPublic());
        }
        publicKey = keyPair.getPublic();
      }
      else if ((keySpec instanceof X509EncodedKeySpec))
      {
        // The RSAPublicKey constructor parses the encoded bytes itself and reports bad input as
        // InvalidKeyException, which the catch below converts.
        publicKey = new RSAPublicKey(((X509EncodedKeySpec)keySpec).getEncoded());
        if (debug != null) {
          debug.exit(Debug.TYPE_FINE, debugTag, messages[1], publicKey);
        }
      }
      else
      {
        if (debug != null)
        {
          debug.text(Debug.TYPE_PUBLIC, debugTag, messages[1], messages[32]);
          debug.exit(Debug.TYPE_FINE, debugTag, messages[1]);
        }
        throw new InvalidKeySpecException(messages[21]);
      }
      return publicKey;
    }
    catch (InvalidKeyException e)
    {
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugTag, messages[1], e);
        debug.exit(Debug.TYPE_FINE, debugTag, messages[1]);
      }
      throw new InvalidKeySpecException(messages[25] + e.getMessage());
    }
  }
  
  /**
   * CRT and plain private specs share the lower branch; hardware-token, label and PKCS#8 specs are
   * each handled in the upper branch, and any other spec class is rejected.
   */
  @Override
  protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
    throws InvalidKeySpecException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, messages[8], keySpec);
    }
    if ((!(keySpec instanceof RSAPrivateCrtKeySpec)) && (!(keySpec instanceof RSAPrivateKeySpec)))
    {
      if ((keySpec instanceof RSAPrivateHWKeySpec))
      {
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, debugTag, messages[17], messages[4]);
        }
        RSAPrivateHWKeySpec hwKeySpec = (RSAPrivateHWKeySpec)keySpec;
        try
        {
          // Wraps the token and attributes already held by the spec; no KeyPairUtils call is made
          // on this path.
          return new RSAPrivateHWKey(this.algorithmId, hwKeySpec.getToken(), hwKeySpec.getAttributes());
        }
        catch (InvalidKeyException e)
        {
          if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, debugTag, messages[17], e);
          }
          throw new InvalidKeySpecException(messages[2] + e.getMessage());
        }
      }
      else if ((keySpec instanceof KeyLabelKeySpec))
      {
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, debugTag, messages[17], messages[38]);
        }
        KeyPairUtils keyPairUtils = new KeyPairUtils();
        RSAKeyHWAttributes attributes = new RSAKeyHWAttributes((byte)0, (byte)4);
        // Unlike the public-key label path, the label bytes here come from convertNamedToIso and
        // are not padded to 64 bytes in this method.
        byte[] label = ByteUtils.convertNamedToIso(((KeyLabelKeySpec)keySpec).getLabelBytes());
        keyPairUtils.initialize(0, null, attributes, label, this.keyPairAlgorithm);
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, debugTag, messages[1], messages[9] + new String(label, ByteUtils.iso88591Charset));
        }
        KeyPair keyPair = keyPairUtils.getKeyPair(label);
        if (debug != null) {
          debug.exit(Debug.TYPE_FINE, debugTag, messages[17], keyPair.getPrivate());
        }
        return keyPair.getPrivate();
      }
      else if ((keySpec instanceof PKCS8EncodedKeySpec))
      {
        try
        {
          // The software factory only parses the encoding; the resulting key is then handed to
          // KeyPairUtils for import.
          KeyFactory keyFactory = KeyFactory.getInstance(this.algorithmName, this.providerName);
          PrivateKey softwareKey = keyFactory.generatePrivate((PKCS8EncodedKeySpec)keySpec);
          BigInteger modulus = ((RSAPrivateKey)softwareKey).getModulus();
          // A PKCS#8 private key is not read for its public exponent here, so 65537 is assumed for
          // the public half.
          BigInteger publicExponent = BigInteger.valueOf(65537L);
          PublicKey publicKey = keyFactory.generatePublic(new RSAPublicKeySpec(modulus, publicExponent));
          KeyPairUtils keyPairUtils = new KeyPairUtils();
          // Import paths build attributes with first value 2, while the label lookups use 0.
          RSAKeyHWAttributes attributes = new RSAKeyHWAttributes((byte)2, (byte)4);
          // The key size is the modulus bit length, so a 2048-bit modulus gives 2048.
          keyPairUtils.initialize(modulus.bitLength(), null, attributes, null, this.keyPairAlgorithm);
          // generatePrivateHWKey takes both halves: the public key built above and the parsed
          // software private key.
          return (RSAPrivateHWKey)keyPairUtils.generatePrivateHWKey(publicKey, softwareKey);
        }
        catch (NoSuchAlgorithmException e)
        {
          if (debug != null)
          {
            debug.text(Debug.TYPE_PUBLIC, debugTag, messages[17], messages[11]);
            debug.exit(Debug.TYPE_FINE, debugTag, messages[17]);
          }
          throw new InvalidKeySpecException(messages[23]);
        }
        catch (NoSuchProviderException e)
        {
          if (debug != null)
          {
            debug.text(Debug.TYPE_PUBLIC, debugTag, messages[17], messages[34]);
            debug.exit(Debug.TYPE_FINE, debugTag, messages[17]);
          }
          throw new InvalidKeySpecException(messages[7]);
        }
      }
      else
      {
        if (debug != null)
        {
          debug.text(Debug.TYPE_PUBLIC, debugTag, messages[17], messages[31]);
          debug.exit(Debug.TYPE_FINE, debugTag, messages[17]);
        }
        throw new InvalidKeySpecException(messages[41]);
      }
    }
    else
    {
      try
      {
        BigInteger modulus;
        PublicKey publicKey;
        PrivateKey softwareKey;
        if ((keySpec instanceof RSAPrivateCrtKeySpec))
        {
          if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, debugTag, messages[17], messages[43]);
          }
          modulus = ((RSAPrivateCrtKeySpec)keySpec).getModulus();
          KeyFactory keyFactory = KeyFactory.getInstance(this.algorithmName, this.providerName);
          // The CRT spec carries its own public exponent, so it is used directly instead of an
          // assumed value.
          publicKey = keyFactory.generatePublic(new RSAPublicKeySpec(((RSAPrivateCrtKeySpec)keySpec).getModulus(), ((RSAPrivateCrtKeySpec)keySpec).getPublicExponent()));
          // The same spec is parsed by the software factory, so malformed components are rejected
          // there before import.
          softwareKey = keyFactory.generatePrivate(keySpec);
        }
        else
        {
          if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, debugTag, messages[17], messages[19]);
          }
          modulus = ((RSAPrivateKeySpec)keySpec).getModulus();
          // the spec carries no public exponent, so 65537 is assumed
          BigInteger publicExponent = BigInteger.valueOf(65537L);
          KeyFactory keyFactory = KeyFactory.getInstance(this.algorithmName, this.providerName);
          publicKey = keyFactory.generatePublic(new RSAPublicKeySpec(((RSAPrivateKeySpec)keySpec).getModulus(), publicExponent));
          softwareKey = keyFactory.generatePrivate(keySpec);
        }
        KeyPairUtils keyPairUtils = new KeyPairUtils();
        byte[] modulusBytes = modulus.toByteArray();
        int keySize;
        if (modulusBytes[0] > 127) {
          keySize = modulusBytes.length * 8;
        } else {
          keySize = modulus.bitLength();
        }
        RSAKeyHWAttributes attributes = new RSAKeyHWAttributes((byte)2, (byte)4);
        keyPairUtils.initialize(keySize, null, attributes, null, this.keyPairAlgorithm);
        return (RSAPrivateHWKey)keyPairUtils.generatePrivateHWKey(publicKey, softwareKey);
      }
      catch (NoSuchAlgorithmException e)
      {
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, debugTag, messages[17], e);
        }
        throw new InvalidKeySpecException(messages[10] + e.getMessage());
      }
      catch (NoSuchProviderException e)
      {
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, debugTag, messages[17], e);
        }
        throw new InvalidKeySpecException(messages[2] + e.getMessage());
      }
    }
  }
  
  /**
   * Requested classes are matched with isAssignableFrom in a fixed order; asking for KeySpec.class
   * with a public key returns an RSAPublicKeySpec, because that check comes first.
   */
  @Override
  protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec)
    throws InvalidKeySpecException
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, debugTag, messages[3], key, keySpec);
    }
    if ((key instanceof java.security.interfaces.RSAPublicKey))
    {
      if (keySpec.isAssignableFrom(RSAPublicKeySpec.class))
      {
        java.security.interfaces.RSAPublicKey rsaPublicKey = (java.security.interfaces.RSAPublicKey)key;
        RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent());
        if (debug != null) {
          debug.exit(Debug.TYPE_FINE, debugTag, messages[28], publicKeySpec);
        }
        return keySpec.cast(publicKeySpec);
      }
      if (keySpec.isAssignableFrom(X509EncodedKeySpec.class))
      {
        // The spec simply wraps whatever the key's own getEncoded returns.
        X509EncodedKeySpec encodedKeySpec = new X509EncodedKeySpec(key.getEncoded());
        if (debug != null) {
          debug.exit(Debug.TYPE_FINE, debugTag, messages[28], encodedKeySpec);
        }
        return keySpec.cast(encodedKeySpec);
      }
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugTag, messages[28], messages[21]);
      }
      throw new InvalidKeySpecException(messages[21]);
    }
    // Private keys of any class other than RSAPrivateHWKey fall through to the final rejection.
    if ((key instanceof RSAPrivateHWKey))
    {
      if (keySpec.isAssignableFrom(RSAPrivateHWKeySpec.class))
      {
        RSAPrivateHWKey hwKey = (RSAPrivateHWKey)key;
        // The spec is rebuilt from the key's token, type and usage, so it can be passed back to
        // engineGeneratePrivate.
        RSAPrivateHWKeySpec hwKeySpec = new RSAPrivateHWKeySpec(hwKey.getToken(), hwKey.getType(), hwKey.getUsage());
        if (debug != null) {
          debug.exit(Debug.TYPE_FINE, debugTag, messages[28], hwKeySpec);
        }
        return keySpec.cast(hwKeySpec);
      }
      if (keySpec.isAssignableFrom(RSAPrivateCrtKeySpec.class))
      {
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, debugTag, messages[28], messages[13]);
        }
        // Only keys whose external token passes the checks in toCrtKeySpec can yield CRT
        // components.
        RSAPrivateCrtKeySpec crtKeySpec = toCrtKeySpec((RSAPrivateHWKey)key);
        if (debug != null) {
          debug.exit(Debug.TYPE_FINE, debugTag, messages[28], crtKeySpec);
        }
        return keySpec.cast(crtKeySpec);
      }
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugTag, messages[28], messages[21]);
      }
      throw new InvalidKeySpecException(messages[21]);
    }
    if (debug != null) {
      debug.text(Debug.TYPE_PUBLIC, debugTag, messages[28], messages[18]);
    }
    throw new InvalidKeySpecException(messages[40]);
  }
  
  /**
   * Keys already of this provider's classes are returned unchanged; other RSA public keys and CRT
   * private keys are copied through specs and rebuilt; anything else is rejected. Every
   * InvalidKeySpecException raised on the way leaves as an InvalidKeyException keeping it as the
   * cause.
   */
  @Override
  protected Key engineTranslateKey(Key key)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, messages[6], key);
    }
    try
    {
      if ((key instanceof java.security.interfaces.RSAPublicKey))
      {
        if ((key instanceof RSAPublicKey))
        {
          if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, messages[24], key);
          }
          return key;
        }
        // Round trip through engineGetKeySpec and engineGeneratePublic, giving an RSAPublicKey
        // with this factory's algorithm identifier.
        PublicKey publicKey = engineGeneratePublic(engineGetKeySpec(key, RSAPublicKeySpec.class));
        if (debug != null) {
          debug.exit(Debug.TYPE_FINE, debugTag, messages[24], publicKey);
        }
        return publicKey;
      }
      else if ((key instanceof RSAPrivateCrtKey))
      {
        if ((key instanceof RSAPrivateHWKey))
        {
          if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, messages[24], key);
          }
          return key;
        }
        // Boolean.TRUE.equals treats a null sensitivity flag as not sensitive; a sensitive key is
        // refused before any of its components is read.
        if (((key instanceof PKCS11PrivateKey)) && (Boolean.TRUE.equals(((PKCS11PrivateKey)key).getSensitive())))
        {
          InvalidKeyException keyException = new InvalidKeyException(messages[44]);
          if (debug != null)
          {
            debug.exception(Debug.TYPE_PUBLIC, debugTag, messages[24], keyException);
            debug.exit(Debug.TYPE_FINE, debugTag, messages[24]);
          }
          throw keyException;
        }
        RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey)key;
        // All eight CRT components are copied, so the import path uses the key's own public
        // exponent rather than 65537.
        RSAPrivateCrtKeySpec crtKeySpec = new RSAPrivateCrtKeySpec(crtKey.getModulus(), crtKey.getPublicExponent(), crtKey.getPrivateExponent(), crtKey.getPrimeP(), crtKey.getPrimeQ(), crtKey.getPrimeExponentP(), crtKey.getPrimeExponentQ(), crtKey.getCrtCoefficient());
        PrivateKey privateKey = engineGeneratePrivate(crtKeySpec);
        if (debug != null) {
          debug.exit(Debug.TYPE_FINE, debugTag, messages[24], privateKey);
        }
        return privateKey;
      }
      else
      {
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, debugTag, messages[24], messages[29]);
        }
        // Thrown inside the try, so the catch below delivers it to callers as InvalidKeyException.
        throw new InvalidKeySpecException(messages[21]);
      }
    }
    catch (InvalidKeySpecException e)
    {
      InvalidKeyException keyException = new InvalidKeyException(messages[27] + e.getMessage(), e);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugTag, messages[24], e);
        debug.exception(Debug.TYPE_PUBLIC, debugTag, messages[24], keyException);
        debug.exit(Debug.TYPE_FINE, debugTag, messages[24]);
      }
      throw keyException;
    }
  }
  
  /**
   * Recovers CRT components from a hardware key in stages: it checks the key type, the presence of
   * an external token and the byte at index 8, then parses the token with CrtToken. Each failure,
   * including a parse IOException or a null result, becomes an InvalidKeySpecException.
   */
  private RSAPrivateCrtKeySpec toCrtKeySpec(RSAPrivateHWKey hwKey)
    throws InvalidKeySpecException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, debugTag, messages[16], hwKey);
    }
    // Only keys whose type is 2 are accepted.
    if (hwKey.getType() != 2)
    {
      InvalidKeySpecException typeException = new InvalidKeySpecException(messages[12]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugTag, messages[36], typeException);
        debug.exit(Debug.TYPE_FINE, debugTag, messages[36]);
      }
      throw typeException;
    }
    byte[] externalKeyToken = hwKey.getExternalKeyToken();
    if (externalKeyToken == null)
    {
      InvalidKeySpecException tokenException = new InvalidKeySpecException(messages[0]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugTag, messages[36], tokenException);
        debug.exit(Debug.TYPE_FINE, debugTag, messages[36]);
      }
      throw tokenException;
    }
    // The byte at index 8 of the token must equal 8 before parsing is attempted.
    if (externalKeyToken[8] != 8)
    {
      InvalidKeySpecException formatException = new InvalidKeySpecException(messages[33]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugTag, messages[36], formatException);
        debug.exit(Debug.TYPE_FINE, debugTag, messages[36]);
      }
      throw formatException;
    }
    CrtToken crtToken = new CrtToken(externalKeyToken, null);
    RSAPrivateCrtKeySpec crtKeySpec;
    try
    {
      crtKeySpec = crtToken.getKeySpec();
    }
    catch (IOException e)
    {
      // The IOException is kept as the cause so the parse error stays visible to callers.
      InvalidKeySpecException parseException = new InvalidKeySpecException(messages[15], e);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, debugTag, messages[36], e);
        debug.exception(Debug.TYPE_PUBLIC, debugTag, messages[36], parseException);
        debug.exit(Debug.TYPE_FINE, debugTag, messages[36]);
      }
      throw parseException;
    }
    if (crtKeySpec != null)
    {
      if (debug != null) {
        debug.exit(Debug.TYPE_FINE, debugTag, messages[36], crtKeySpec);
      }
      return crtKeySpec;
    }
    InvalidKeySpecException missingException = new InvalidKeySpecException(messages[42]);
    if (debug != null)
    {
      debug.exception(Debug.TYPE_PUBLIC, debugTag, messages[36], missingException);
      debug.exit(Debug.TYPE_FINE, debugTag, messages[36]);
    }
    throw missingException;
  }
  
  /**
   * Identical behaviour to the outer class, but the constructor selects the RSA-PSS algorithm
   * identifier, name and key pair algorithm.
   */
  public static final class PSS
    extends RSAKeyFactory
  {
    public PSS()
    {
      super(RSAUtil.KeyType.PSS);
    }
  }

  /**
   * Builds the message table before any other static use. Each segment is unmasked character by
   * character, and the character that follows a segment gives the next segment's length. When the
   * first group runs out, the loop restarts on the second group with its own starting length and
   * key, and it stops when the second group runs out.
   */
  static
  {
    String[] decoded = new String[45];
    int count = 0;
    // the messages are stored as two groups of length-prefixed segments, each masked with its own group key
    String data = "";
    int dataLength = data.length();
    int segmentLength = 'Z';
    int groupKey = 1;
    int position = -1;
    for (;;)
    {
      // position starts at -1, so the first segment begins at index 0; on later passes the
      // increment skips the length character just read.
      position++;
      char[] chars = data.substring(position, position + segmentLength).toCharArray();
      int index = 0;
      do
      {
        int mask;
        // The mask depends only on the character's index within its segment and repeats every 7
        // characters.
        switch (index % 7)
        {
        case 0: 
          mask = 30;
          break;
        case 1: 
          mask = 101;
          break;
        case 2: 
          mask = 125;
          break;
        case 3: 
          mask = 57;
          break;
        case 4: 
          mask = 92;
          break;
        case 5: 
          mask = 115;
          break;
        default: 
          mask = 108;
        }
        // Each character is XORed with both the group key and the cyclic mask.
        chars[index] = ((char)(chars[index] ^ groupKey ^ mask));
        index++;
      } while (index < chars.length);
      // The decoded strings are interned, and count advances once per segment, giving the fixed
      // indexes the rest of the class uses.
      decoded[count++] = new String(chars).intern();
      position += segmentLength;
      if (position < dataLength)
      {
        // A char is read as a number here, so the length prefix can be any value a single
        // character holds.
        segmentLength = data.charAt(position);
      }
      else if (groupKey == 1)
      {
        // Switching groups resets the data, the first segment length, the start position and the
        // key together; the loop relies on all four changing at once.
        data = "";
        dataLength = data.length();
        segmentLength = '\u001a';
        position = -1;
        groupKey = 38;
      }
      else
      {
        // Reached only once the second group's data is used up.
        break;
      }
    }
    // The table is published only after every segment has been decoded.
    messages = decoded;
    // Both the debug instance and the trace tag are looked up through entries of the finished
    // table, so they must be set after it is assigned.
    debug = Debug.getInstance(messages[30]);
    debugTag = messages[26];
  }
}
