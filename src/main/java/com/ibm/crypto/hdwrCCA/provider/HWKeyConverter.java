/*
 * Converts EC private keys between the standard software form and hardware-backed ECPrivateHWKey
 * objects, in both directions. toHWKey derives the public point from the private scalar and
 * encodes both halves into an external token. It imports that into an internal token and then, by
 * attribute key type, either stores the internal token natively under a fresh random label or
 * keeps both tokens inside the key. The reverse path runs toPrivateKey through getPrivateKeySpec
 * and decodeScalar, which parses the scalar out of the external token, then rebuilds a key with a
 * KeyFactory. Every message, name and trace label comes from the strings table filled by the
 * static initializer, and each trace call is skipped when debug is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

final class HWKeyConverter
{
  /**
   * Null when tracing is off; every trace call in the class is guarded by a null check on it, so a
   * null value turns all tracing into no-ops.
   */
  private static Debug debug;
  private static String sourceClassName;
  /**
   * Created only when debug is non-null and used only inside debug guards, to turn byte buffers
   * into text for the finest-level traces.
   */
  private static Base64Encoder tracer;
  /**
   * Holds 46 entries set once by the static initializer; messages, method names, algorithm and
   * provider names are all indexes into it.
   */
  private static final String[] strings;

  private HWKeyConverter() {}

  static ECPrivateHWKey toHWKey(ECPrivateKey privateKey, ECHWKeyAttributes attributes)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, sourceClassName, strings[31], privateKey, attributes);
    }
    ECPrivateHWKey hwKey = null;

    BigInteger scalar = privateKey.getS();
    ECParameterSpec params = privateKey.getParams();

    EllipticCurve curve = params.getCurve();

    // Recomputing the public point as scalar times generator lets the external token carry a full
    // key pair, even though the input key exposes only its private scalar.
    ECPoint publicPoint = ECPointMath.multiply(scalar, params.getGenerator(), curve);

    ECPublicKeySpec publicKeySpec = new ECPublicKeySpec(publicPoint, params);
    ECPrivateKeySpec privateKeySpec = new ECPrivateKeySpec(scalar, params);

    // The internal token is produced from this external token, so both describe the same key pair
    // and attributes.
    byte[] externalToken = ECKeyBuilder.encodeKeyPair(publicKeySpec, privateKeySpec, attributes);

    byte[] internalToken = new KeyPairUtils().importExternalToken(externalToken, KeyPairUtils.KeyPairAlgorithm.EC);

    try
    {
      // Only key types 0 and 2 are handled; any other value reaches the default branch and throws
      // an unchecked InternalError whose message ends with that type.
      switch (attributes.getKeyType())
      {
      case 0:
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, sourceClassName, strings[6], strings[44]);
        }
        // The internal token is written to native storage under a random label, and the key object
        // is built from that label rather than from the token bytes.
        byte[] label = storeKeyToken(internalToken);
        hwKey = new ECPrivateHWKey(label, params, attributes);

        break;
      case 2:
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, sourceClassName, strings[6], strings[17]);
        }
        // Nothing is stored natively here; the key keeps both the external and the internal token
        // bytes itself.
        hwKey = new ECPrivateHWKey(externalToken, internalToken, params, attributes);

        break;
      default:
        InternalError e = new InternalError(strings[18] + attributes.getKeyType());

        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, sourceClassName, strings[6], e);
          debug.exit(Debug.TYPE_PUBLIC, sourceClassName, strings[6]);
        }

        throw e;
      }
    }
    catch (InvalidParameterSpecException e)
    {
      // The checked parameter error is wrapped so callers only see InvalidKeyException, with the
      // original kept as its cause.
      InvalidKeyException ex = new InvalidKeyException(strings[30], e);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, sourceClassName, strings[6], e);
        debug.exception(Debug.TYPE_PUBLIC, sourceClassName, strings[6], ex);
        debug.exit(Debug.TYPE_PUBLIC, sourceClassName, strings[6]);
      }
      throw ex;
    }

    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, sourceClassName, strings[6], hwKey);
    }

    return hwKey;
  }


  /**
   * Rebuilds a software private-key spec from the key's external token and its curve parameters;
   * the scalar comes from decodeScalar, so its token layout checks apply here too.
   */
  static ECPrivateKeySpec getPrivateKeySpec(ECPrivateHWKey hwKey) throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, sourceClassName, strings[8], hwKey);
    }
    ECPrivateKeySpec spec = null;

    byte[] externalToken = hwKey.getExternalKeyToken();
    // A key without an external token has no scalar to read, so it is rejected before any parsing.
    if (externalToken == null) {
      InvalidKeyException e = new InvalidKeyException(strings[2]);

      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, sourceClassName, strings[9], e);
        debug.exit(Debug.TYPE_PUBLIC, sourceClassName, strings[9]);
      }
      throw e;
    }

    BigInteger scalar = decodeScalar(externalToken);

    spec = new ECPrivateKeySpec(scalar, hwKey.getParams());

    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, sourceClassName, strings[9], spec);
    }

    return spec;
  }


  /**
   * The spec is fetched first, so a missing or malformed token fails with InvalidKeyException
   * before any provider lookup happens.
   */
  static ECPrivateKey toPrivateKey(ECPrivateHWKey hwKey)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, sourceClassName, strings[10], hwKey);
    }
    ECPrivateKey privateKey = null;

    ECPrivateKeySpec spec = getPrivateKeySpec(hwKey);

    String algorithm = null;
    String provider = null;
    KeyFactory keyFactory = null;
    // A missing provider or algorithm is an environment problem rather than a key problem, so both
    // lookup failures become unchecked RuntimeExceptions, while a spec the factory refuses stays
    // an InvalidKeyException.
    try {
      algorithm = strings[1];
      provider = strings[4];

      keyFactory = KeyFactory.getInstance(algorithm, provider);
    }
    catch (NoSuchProviderException e) {
      RuntimeException ex = new RuntimeException(strings[42], e);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, sourceClassName, strings[34], e);
        debug.exception(Debug.TYPE_PUBLIC, sourceClassName, strings[34], ex);
        debug.exit(Debug.TYPE_PUBLIC, sourceClassName, strings[34]);
      }

      throw ex;

    }
    catch (NoSuchAlgorithmException e)
    {
      RuntimeException ex = new RuntimeException(strings[38], e);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, sourceClassName, strings[34], e);
        debug.exception(Debug.TYPE_PUBLIC, sourceClassName, strings[34], ex);
        debug.exit(Debug.TYPE_PUBLIC, sourceClassName, strings[34]);
      }
      throw ex;
    }
    try
    {
      privateKey = (ECPrivateKey)keyFactory.generatePrivate(spec);

    } catch (InvalidKeySpecException e) {
      InvalidKeyException ex = new InvalidKeyException(strings[41], e);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, sourceClassName, strings[34], e);
        debug.exception(Debug.TYPE_PUBLIC, sourceClassName, strings[34], ex);
        debug.exit(Debug.TYPE_PUBLIC, sourceClassName, strings[34]);
      }
      throw ex;
    }

    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, sourceClassName, strings[34], privateKey);
    }

    return privateKey;
  }


  /**
   * Reads the private scalar out of an external EC key token.
   */
  private static BigInteger decodeScalar(byte[] externalToken)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, sourceClassName, strings[32], externalToken.length);
    }

    BigInteger scalar = null;

    // The token must hold fixed byte values at offsets 0, 8 and 12 before its length fields are
    // used; each mismatch throws InvalidKeyException with its own message, and a token shorter
    // than 13 bytes throws ArrayIndexOutOfBoundsException instead.
    if (externalToken[0] != 30) {
      InvalidKeyException e = new InvalidKeyException(strings[21]);

      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, sourceClassName, strings[5], e);
        debug.exit(Debug.TYPE_PUBLIC, sourceClassName, strings[5]);
      }
      throw e;
    }

    if (externalToken[8] != 32) {
      InvalidKeyException e = new InvalidKeyException(strings[29]);

      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, sourceClassName, strings[5], e);
        debug.exit(Debug.TYPE_PUBLIC, sourceClassName, strings[5]);
      }
      throw e;
    }

    if (externalToken[12] != 0) {
      InvalidKeyException e = new InvalidKeyException(strings[27]);

      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, sourceClassName, strings[5], e);
        debug.exit(Debug.TYPE_PUBLIC, sourceClassName, strings[5]);
      }
      throw e;
    }

    // Offsets 80..83 hold two big-endian lengths; the scalar follows the first field after offset 84.
    ByteBuffer firstLengthBytes = ByteBuffer.allocate(2);
    // ByteBuffer reads big-endian, so bytes 0x00,0x20 give 32; because the value is a signed
    // short, a high byte of 0x80 or more gives a negative length and the array allocation throws
    // NegativeArraySizeException.
    firstLengthBytes.put(externalToken[80]).put(externalToken[81]);
    short firstLength = firstLengthBytes.getShort(0);
    ByteBuffer scalarLengthBytes = ByteBuffer.allocate(2);
    scalarLengthBytes.put(externalToken[82]).put(externalToken[83]);
    short scalarLength = scalarLengthBytes.getShort(0);
    byte[] scalarBytes = new byte[scalarLength];
    // Example: with both lengths 32, the scalar is copied from offsets 116 through 147; a token
    // too short for 84 plus both lengths throws IndexOutOfBoundsException.
    System.arraycopy(externalToken, 84 + firstLength, scalarBytes, 0, scalarLength);
    // Signum 1 keeps the scalar positive even when its first byte has the high bit set, so a
    // leading 0xFF is not read as a negative number.
    scalar = new BigInteger(1, scalarBytes);
    // The temporary copy is overwritten once the BigInteger holds the value, so this buffer does
    // not keep the raw scalar bytes; the token itself is left unchanged.
    fillArray(scalarBytes, (byte)32);
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, sourceClassName, strings[5]);
    }

    return scalar;
  }


  /**
   * Hands the token to HIKM.CSNDKRCJ under a newly generated label and returns that label; the
   * call takes mutable integer holders, and the return and reason codes are read from them
   * afterwards.
   */
  private static byte[] storeKeyToken(byte[] keyToken)
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, sourceClassName, strings[7], keyToken);
    }
    byte[] exitData = new byte[0];

    byte[] keyLabel = new byte[64];
    // No exit data and no rule-array keywords are passed, so both arrays are empty and their
    // counts are zero.
    byte[] ruleArray = new byte[0];

    hikmNativeInteger returnCode = new hikmNativeInteger(0);
    hikmNativeInteger reasonCode = new hikmNativeInteger(0);
    hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
    hikmNativeInteger keyTokenLength = new hikmNativeInteger(keyToken.length);
    hikmNativeInteger ruleArrayCount = new hikmNativeInteger(0);

    HIKM hikm = new HIKM();

    byte[] label = LabelUtils.randomLabel().getBytes(ByteUtils.iso88591Charset);

    // The 64-byte label field is first filled with byte 32 and the label is copied over its front,
    // so any unused tail keeps that fill; a label longer than 64 bytes would throw
    // IndexOutOfBoundsException.
    fillArray(keyLabel, (byte)32);
    System.arraycopy(label, 0, keyLabel, 0, label.length);

    if (debug != null) {
      debug.text(Debug.TYPE_PUBLIC, sourceClassName, strings[35], strings[11]);
    }

    // When a named charset is in use, the padded field is converted before the call, while the
    // label returned at the end stays in its ISO-8859-1 form.
    if (ByteUtils.getUseNamedCharset()) {
      keyLabel = ByteUtils.conditionalIsoToNamed(keyLabel);
    }

    // The trace text encodes the whole token and label, so it is built only when tracing is on.
    if (debug != null) {
      String exitDataText = tracer.encodeBuffer(exitData);
      exitDataText = "\n" + exitDataText;
      String keyLabelText = tracer.encodeBuffer(keyLabel);
      keyLabelText = "\n" + keyLabelText;
      String keyTokenText = tracer.encodeBuffer(keyToken);
      keyTokenText = "\n" + keyTokenText;

      StringBuilder sb = new StringBuilder();

      String text = sb.append(strings[14]).append(returnCode.getValue()).append(strings[40]).append(reasonCode.getValue()).append(strings[26])

        .append(exitDataLength.getValue()).append(strings[28])

        .append(exitDataText)
        .append(strings[15])

        .append(ruleArrayCount.getValue())
        .append(strings[39])

        .append(keyLabelText)
        .append(strings[36])

        .append(keyTokenLength.getValue())
        .append(strings[33])

        .append(keyTokenText)
        .append("\n").toString();
      debug.text(Debug.TYPE_FINEST, sourceClassName, strings[35], text);
    }

    try
    {
      // An IllegalArgumentException from the native wrapper is rethrown as a RuntimeException
      // whose message includes the original exception text.
      hikm.CSNDKRCJ(returnCode, reasonCode, exitDataLength, exitData, ruleArrayCount, ruleArray, keyLabel, keyTokenLength, keyToken);
    }
    catch (IllegalArgumentException e)
    {
      String message = strings[43] + e;

      RuntimeException ex = new RuntimeException(message, e);

      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, sourceClassName, strings[35], e);
        debug.exception(Debug.TYPE_PUBLIC, sourceClassName, strings[35], ex);
        debug.exit(Debug.TYPE_PUBLIC, sourceClassName, strings[35]);
      }
      throw ex;
    }

    if (debug != null) {
      String exitDataText = tracer.encodeBuffer(exitData);
      exitDataText = "\n" + exitDataText;

      StringBuilder sb = new StringBuilder();

      String text = sb.append(strings[19]).append(returnCode.getValue()).append(strings[12]).append(reasonCode.getValue()).append(strings[16])

        .append(exitDataLength.getValue()).append(strings[45])

        .append(exitDataText)
        .append("\n").toString();
      debug.text(Debug.TYPE_FINEST, sourceClassName, strings[35], text);
    }

    if (debug != null) {
      debug.text(Debug.TYPE_FINE, sourceClassName, strings[35], strings[0] + returnCode + strings[37] + reasonCode);
    }

    // Any nonzero return code means the store failed; the verb name, return code and reason code
    // all go into the JCECCARuntimeException, so callers can inspect them.
    if (returnCode.getValue() != 0) {
      String verb = strings[13];
      String message = strings[22] + returnCode.getValue() + strings[23] + reasonCode.getValue();

      JCECCARuntimeException e = new JCECCARuntimeException(1, verb, message, returnCode.getValue(), reasonCode.getValue());

      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, sourceClassName, strings[35], e);
        debug.exit(Debug.TYPE_PUBLIC, sourceClassName, strings[35]);
      }
      throw e;
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, sourceClassName, strings[35], label);
    }

    // The caller gets the unpadded label bytes, not the 64-byte field that was passed to the
    // native call.
    return label;
  }

  /**
   * Overwrites every element in place; it both pads the label field and clears the copied scalar
   * bytes, and an empty array is left as it is.
   */
  private static void fillArray(byte[] array, byte value) {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, sourceClassName, strings[25], array.length, new Byte(value));
    }
    for (int i = 0; i < array.length; i++) {
      array[i] = value;
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, sourceClassName, strings[20]);
    }
  }


  // Decodes the packed string table, then sets up tracing.
  static
  {
    String[] arrayOfString = new String[46];
    int i = 0;
    String str1 = "";
    int n = str1.length();
    int c = 29;
    int k = -1;
    int key = 73;
    boolean secondBlock = false;
    // Each pass takes a record of c characters and XORs every character with key ^ mask, where the
    // mask cycles through seven values by the character's position; the character just after a
    // record gives the next record's length.
    while (true) {
      k++;
      char[] chars = str1.substring(k, k + c).toCharArray();
      int m = 0;
      do {
        int mask;
        switch (m % 7) {
        case 0:
          mask = 96;
          break;
        case 1:
          mask = 16;
          break;
        case 2:
          mask = 4;
          break;
        case 3:
          mask = 94;
          break;
        case 4:
          mask = 38;
          break;
        case 5:
          mask = 26;
          break;
        default:
          mask = 100;
          break;
        }
        chars[m] = (char)(chars[m] ^ (key ^ mask));
        m++;
      } while (m < chars.length);
      // intern() lets equal entries share a single String instance.
      arrayOfString[(i++)] = new String(chars).intern();
      if ((k += c) < n) {
        c = str1.charAt(k);
        continue;
      }
      // When the first source runs out, the loop restarts once with a second source, starting
      // length and key, then stops; results fill arrayOfString in order.
      if (secondBlock) {
        break;
      }
      str1 = "";
      n = str1.length();
      c = 22;
      k = -1;
      key = 91;
      secondBlock = true;
    }

    strings = arrayOfString;
    // Tracing is enabled only if Debug returns an instance for this name, and the tracer is
    // created to match, so the two are null together.
    debug = Debug.getInstance(strings[24]);
    sourceClassName = strings[3];
    tracer = debug != null ? new Base64Encoder() : null;
  }
}
