/*
 * Represents an RSA public key as an X509Key whose key bits are a DER SEQUENCE of two INTEGERs,
 * the modulus and then the public exponent, and attaches a hardware token built by KeyPairUtils.
 * There are two paths in: one builds the key bits from a modulus and exponent, the other decodes
 * an encoded key. Each path checks whether the incoming algorithm identifier is RSA-PSS and then
 * resets algid to a plain AlgIdRSA. It then initializes KeyPairUtils with the modulus bit length
 * and either RSA or RSAPSS, and finally builds the token from this finished key. parseKeyBits
 * reads the modulus and exponent back out of the key bits.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Security;

final class RSAPublicKey extends X509Key implements java.security.interfaces.RSAPublicKey, Serializable
{
  static final long serialVersionUID = 5424059953276639461L;

  /**
   * Filled either by the modulus/exponent constructor or by parseKeyBits; toString dereferences
   * both this field and publicExponent.
   */
  private BigInteger modulus;
  private BigInteger publicExponent;
  /**
   * Assigned last in each constructor from KeyPairUtils.buildKeyToken.
   */
  private byte[] token;
  private static Debug debug;
  private static String className;
  private static final String[] strings;

  // Decodes the class's string table, then sets up tracing.
  static 
  {
    String[] decoded = new String[24];
    int count = 0;
    String encoded = "";
    int encodedLength = "".length();
    char segmentLength = '\f';
    int position = -1;
    outer: while (true) {
      int key = 48;
      position++;
      String segment = encoded.substring(position, position + segmentLength);
      int phase = -1;
      while (true) {
        char[] chars = segment.toCharArray();
        int charCount = chars.length;
        int index = 0;
        boolean checkEnd = charCount > 1;
        while (true) {
          if (checkEnd) {
            if (charCount <= index) {
              String value = new String(chars).intern();
              switch (phase) {
                case 0:
                  {
                    decoded[count++] = value;
                    if ((position += segmentLength) < encodedLength) {
                      segmentLength = encoded.charAt(position);
                      break;
                    }
                    // The table, debug and className are assigned only after the final segment,
                    // and methods test debug for null before any trace call.
                    strings = decoded;
                    debug = Debug.getInstance(strings[13]);
                    className = strings[19];
                    break outer;
                  }
                default:
                  decoded[count++] = value;
                  if ((position += segmentLength) < encodedLength) {
                    segmentLength = encoded.charAt(position);
                    continue outer;
                  }
                  encoded = "";
                  encodedLength = "".length();
                  segmentLength = '\b';
                  position = -1;
                  break;
              }
              key = 64;
              position++;
              segment = encoded.substring(position, position + segmentLength);
              phase = 0;
              break;
            }
            checkEnd = false;
            continue;
          }
          int charIndex = index;
          while (true) {
            char ch = chars[charIndex];
            int mask;
            switch (index % 7) {
              case 0:
                mask = 39;
                break;
              case 1:
                mask = 111;
                break;
              case 2:
                mask = 3;
                break;
              case 3:
                mask = 86;
                break;
              case 4:
                mask = 95;
                break;
              case 5:
                mask = 103;
                break;
              default:
                mask = 99;
                break;
            }
            chars[charIndex] = (char) (ch ^ (key ^ mask));
            index++;
            if (key != 0) {
              checkEnd = true;
              break;
            }
            charIndex = key;
          }
        }
      }
    }
  }

  public RSAPublicKey(BigInteger mod, BigInteger exp) throws InvalidKeyException, InternalError
  {
    this(new AlgIdRSA(), mod, exp);
  }

  public RSAPublicKey(AlgorithmId algid, BigInteger mod, BigInteger exp)
    throws InvalidKeyException, InternalError
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[18], mod, exp);
    }
    boolean isPSS = false;
    KeyPairUtils keyPairUtils = new KeyPairUtils();
    try
    {
      // A null algid leaves isPSS false. Only an RSA-PSS OID switches the token algorithm later.
      if ((algid != null) && (algid.getOID().equals(AlgorithmId.RSAPSS_oid))) {
        isPSS = true;
      }
    }
    catch (InvalidParameterException e) {
      // wrapException throws e itself, unchanged. The throw keyword here only tells the compiler
      // this path ends.
      throw wrapException(e);
    }

    // The PSS result only affects which KeyPairUtils algorithm is used. The stored identifier is
    // always plain AlgIdRSA.
    this.algid = new AlgIdRSA();
    this.modulus = mod;
    this.publicExponent = exp;

    try
    {
      DerValue[] derValues = new DerValue[2];
      // toByteArray gives minimal two's-complement bytes. Exponent 65537 becomes 01 00 01, and a
      // modulus whose top bit is set gains a leading 00 byte so it stays positive as a DER
      // INTEGER.
      derValues[0] = new DerValue(DerValue.tag_Integer, mod.toByteArray());
      derValues[1] = new DerValue(DerValue.tag_Integer, exp.toByteArray());
      DerOutputStream out = new DerOutputStream();
      out.putSequence(derValues);
      this.key = out.toByteArray();

      // Runs only after algid and key are both set, so it sees the final identifier and key bits.
      encode();
    }
    catch (IOException e)
    {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[18], e);
      }
      // The DER failure is reported with a fixed prefix followed by the cause's message.
      throw new InvalidKeyException(strings[11] + e.getMessage());
    }

    try
    {
      KeyPairUtils.KeyPairAlgorithm algorithm = KeyPairUtils.KeyPairAlgorithm.RSA;
      if (isPSS)
      {
        algorithm = KeyPairUtils.KeyPairAlgorithm.RSAPSS;
      }
      // The key size comes from the modulus, so a 2048-bit modulus initializes with 2048.
      keyPairUtils.initialize(mod.bitLength(), null, null, null, algorithm);
    }
    catch (InvalidParameterException e) {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[18], e);
      }
      // The original exception reaches only the trace; the caller sees an InternalError with a
      // fixed message.
      throw new InternalError(strings[7]);
    }

    // Built last because it is given this whole key, after modulus, exponent, key bits and algid
    // are all in place.
    this.token = keyPairUtils.buildKeyToken(this);
    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[18]);
  }

  public RSAPublicKey(byte[] key) throws InvalidKeyException, InternalError {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[4], key);
    }
    KeyPairUtils keyPairUtils = new KeyPairUtils();
    // decode fills algid and the key bits. getModulus is read below, so modulus must already be
    // set when decode returns.
    decode(key);

    boolean isPSS = false;
    try
    {
      if ((this.algid != null) && (this.algid.getOID().equals(AlgorithmId.RSAPSS_oid))) {
        isPSS = true;
      }
    }
    catch (InvalidParameterException e) {
      throw wrapException(e);
    }

    // As in the other constructor, a detected PSS identifier only selects RSAPSS for KeyPairUtils,
    // and the stored algid becomes plain AlgIdRSA.
    this.algid = new AlgIdRSA();

    try
    {
      KeyPairUtils.KeyPairAlgorithm algorithm = KeyPairUtils.KeyPairAlgorithm.RSA;
      if (isPSS)
      {
        algorithm = KeyPairUtils.KeyPairAlgorithm.RSAPSS;
      }
      keyPairUtils.initialize(getModulus().bitLength(), null, null, null, algorithm);
    }
    catch (InvalidParameterException e)
    {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[18], e);
      }
      throw new InternalError(strings[8]);
    }

    try
    {
      this.token = keyPairUtils.buildKeyToken(this);
      if (debug != null)
        debug.exit(Debug.TYPE_PUBLIC, className, strings[18]);
    }
    catch (InvalidParameterException e) {
      // An InvalidParameterException from buildKeyToken is rethrown as is. In the other
      // constructor the same unchecked exception simply propagates without a catch.
      throw wrapException(e);
    }
  }

  @Override
  public BigInteger getModulus()
  {
    // Read once, so the traced value and the returned value are the same reference.
    BigInteger returnValue = this.modulus;

    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[1]);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[5], returnValue);
    }

    return returnValue;
  }

  @Override
  public BigInteger getPublicExponent()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[21]);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[3], this.publicExponent);
    }

    return this.publicExponent;
  }

  public byte[] getToken()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[22]);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[6], this.token);
    }

    // Returns the stored array itself, not a copy, so changes made by the caller reach this key.
    return this.token;
  }

  @Override
  public String toString()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[17]);
    }

    String keyHardwareStatus;
    // The text prefix depends only on whether either of two named providers is currently
    // registered with Security.
    if ((Security.getProvider(strings[16]) != null) || (Security.getProvider(strings[20]) != null))
    {
      keyHardwareStatus = new String(strings[2]);
    }
    else keyHardwareStatus = new String(strings[12]);

    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, strings[23]);
    }

    // Two labels separate the decimal modulus and exponent, and the result ends with a newline.
    return keyHardwareStatus + strings[9] + this.modulus.toString() + strings[10] + this.publicExponent.toString() + "\n";
  }

  protected void parseKeyBits() throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[0]);
    }
    try
    {
      DerInputStream derStream = new DerInputStream(this.key);
      // The first two elements are taken as modulus and then exponent.
      DerValue[] derValues = derStream.getSequence(2);
      this.modulus = derValues[0].getInteger();
      this.publicExponent = derValues[1].getInteger();
    }
    catch (Exception e) {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[15], e);
      }
      // Any failure, including a sequence with too few elements, is turned into
      // InvalidKeyException with the cause's message appended.
      throw new InvalidKeyException(strings[14] + e.getMessage());
    }

    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[15]);
  }

  // Rethrows the given exception unchanged, without it having to be declared.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException wrapException(Throwable thrown) throws T
  {
    // The cast is unchecked and erased, so no ClassCastException occurs. The original throwable
    // propagates, and the RuntimeException return type only lets callers write throw
    // wrapException(e).
    throw (T) thrown;
  }
}
