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
  private static Debug debug;
  private static String sourceClassName;
  private static Base64Encoder tracer;
  private static final String[] strings;

  private HWKeyConverter() {}

  static ECPrivateHWKey toHWKey(ECPrivateKey paramECPrivateKey, ECHWKeyAttributes paramECHWKeyAttributes)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, sourceClassName, strings[31], paramECPrivateKey, paramECHWKeyAttributes);
    }
    ECPrivateHWKey localECPrivateHWKey = null;

    BigInteger localBigInteger = paramECPrivateKey.getS();
    ECParameterSpec localECParameterSpec = paramECPrivateKey.getParams();

    EllipticCurve localECCurve = localECParameterSpec.getCurve();

    ECPoint localECPoint1 = ECPointMath.multiply(localBigInteger, localECParameterSpec.getGenerator(), localECCurve);

    ECPublicKeySpec localECPublicKeySpec = new ECPublicKeySpec(localECPoint1, localECParameterSpec);
    ECPrivateKeySpec localECPrivateKeySpec = new ECPrivateKeySpec(localBigInteger, localECParameterSpec);

    byte[] arrayOfByte1 = ECKeyBuilder.encodeKeyPair(localECPublicKeySpec, localECPrivateKeySpec, paramECHWKeyAttributes);

    KeyPairUtils localKeyPairUtils = new KeyPairUtils();
    byte[] arrayOfByte2 = localKeyPairUtils.importExternalToken(arrayOfByte1, KeyPairUtils.KeyPairAlgorithm.EC);

    try
    {
      switch (paramECHWKeyAttributes.getKeyType())
      {
      case 0:
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, sourceClassName, strings[6], strings[44]);
        }
        byte[] arrayOfByte3 = buildKeyToken(arrayOfByte2);
        localECPrivateHWKey = new ECPrivateHWKey(arrayOfByte3, localECParameterSpec, paramECHWKeyAttributes);

        break;
      case 2:
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, sourceClassName, strings[6], strings[17]);
        }
        localECPrivateHWKey = new ECPrivateHWKey(arrayOfByte1, arrayOfByte2, localECParameterSpec, paramECHWKeyAttributes);

        break;
      default:
        InternalError localInternalError = new InternalError(strings[18] + paramECHWKeyAttributes.getKeyType());

        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, sourceClassName, strings[6], localInternalError);
          debug.exit(Debug.TYPE_PUBLIC, sourceClassName, strings[6]);
        }

        throw localInternalError;
      }
    }
    catch (InvalidParameterSpecException localInvalidParameterSpecException)
    {
      InvalidKeyException localInvalidKeyException = new InvalidKeyException(strings[30], localInvalidParameterSpecException);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, sourceClassName, strings[6], localInvalidParameterSpecException);
        debug.exception(Debug.TYPE_PUBLIC, sourceClassName, strings[6], localInvalidKeyException);
        debug.exit(Debug.TYPE_PUBLIC, sourceClassName, strings[6]);
      }
      throw localInvalidKeyException;
    }

    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, sourceClassName, strings[6], localECPrivateHWKey);
    }

    return localECPrivateHWKey;
  }


  static ECPrivateKeySpec getPrivateKeySpec(ECPrivateHWKey paramECPrivateHWKey) throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, sourceClassName, strings[8], paramECPrivateHWKey);
    }
    ECPrivateKeySpec localECPrivateKeySpec = null;

    byte[] arrayOfByte = paramECPrivateHWKey.getExternalKeyToken();
    if (arrayOfByte == null) {
      InvalidKeyException localInvalidKeyException = new InvalidKeyException(strings[2]);

      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, sourceClassName, strings[9], localInvalidKeyException);
        debug.exit(Debug.TYPE_PUBLIC, sourceClassName, strings[9]);
      }
      throw localInvalidKeyException;
    }

    BigInteger localBigInteger = decodeScalar(arrayOfByte);

    localECPrivateKeySpec = new ECPrivateKeySpec(localBigInteger, paramECPrivateHWKey.getParams());

    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, sourceClassName, strings[9], localECPrivateKeySpec);
    }

    return localECPrivateKeySpec;
  }


  static ECPrivateKey toPrivateKey(ECPrivateHWKey paramECPrivateHWKey)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, sourceClassName, strings[10], paramECPrivateHWKey);
    }
    ECPrivateKey localECPrivateKey = null;

    ECPrivateKeySpec localECPrivateKeySpec = getPrivateKeySpec(paramECPrivateHWKey);

    Object localObject1 = null;
    Object localObject2 = null;
    KeyFactory localKeyFactory = null;
    try {
      localObject1 = strings[1];
      localObject2 = strings[4];

      localKeyFactory = KeyFactory.getInstance((String)localObject1, (String)localObject2);
    }
    catch (NoSuchProviderException localNoSuchProviderException) {
      localObject1 = strings[42];
      RuntimeException localRuntimeException = new RuntimeException((String)localObject1, localNoSuchProviderException);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, sourceClassName, strings[34], localNoSuchProviderException);
        debug.exception(Debug.TYPE_PUBLIC, sourceClassName, strings[34], localRuntimeException);
        debug.exit(Debug.TYPE_PUBLIC, sourceClassName, strings[34]);
      }

      throw localRuntimeException;

    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
    {
      localObject1 = strings[38];
      RuntimeException localRuntimeException = new RuntimeException((String)localObject1, localNoSuchAlgorithmException);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, sourceClassName, strings[34], localNoSuchAlgorithmException);
        debug.exception(Debug.TYPE_PUBLIC, sourceClassName, strings[34], localRuntimeException);
        debug.exit(Debug.TYPE_PUBLIC, sourceClassName, strings[34]);
      }
      throw localRuntimeException;
    }
    try
    {
      localECPrivateKey = (ECPrivateKey)localKeyFactory.generatePrivate(localECPrivateKeySpec);

    } catch (InvalidKeySpecException localInvalidKeySpecException) {
      localObject1 = strings[41];
      InvalidKeyException localInvalidKeyException = new InvalidKeyException((String)localObject1, localInvalidKeySpecException);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, sourceClassName, strings[34], localInvalidKeySpecException);
        debug.exception(Debug.TYPE_PUBLIC, sourceClassName, strings[34], localInvalidKeyException);
        debug.exit(Debug.TYPE_PUBLIC, sourceClassName, strings[34]);
      }
      throw localInvalidKeyException;
    }

    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, sourceClassName, strings[34], localECPrivateKey);
    }

    return localECPrivateKey;
  }


  /**
   * Reads the private scalar out of an external EC key token.
   */
  private static BigInteger decodeScalar(byte[] paramArrayOfByte)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(8192L, sourceClassName, strings[32], Integer.valueOf(paramArrayOfByte.length));
    }

    BigInteger localBigInteger = null;

    if (paramArrayOfByte[0] != 30) {
      InvalidKeyException localInvalidKeyException1 = new InvalidKeyException(strings[21]);

      if (debug != null) {
        debug.exception(8192L, sourceClassName, strings[5], localInvalidKeyException1);
        debug.exit(8192L, sourceClassName, strings[5]);
      }
      throw localInvalidKeyException1;
    }

    if (paramArrayOfByte[8] != 32) {
      InvalidKeyException localInvalidKeyException2 = new InvalidKeyException(strings[29]);

      if (debug != null) {
        debug.exception(8192L, sourceClassName, strings[5], localInvalidKeyException2);
        debug.exit(8192L, sourceClassName, strings[5]);
      }
      throw localInvalidKeyException2;
    }

    if (paramArrayOfByte[12] != 0) {
      InvalidKeyException localInvalidKeyException3 = new InvalidKeyException(strings[27]);

      if (debug != null) {
        debug.exception(8192L, sourceClassName, strings[5], localInvalidKeyException3);
        debug.exit(8192L, sourceClassName, strings[5]);
      }
      throw localInvalidKeyException3;
    }

    // Offsets 80..83 hold two big-endian lengths; the scalar follows the first field after offset 84.
    ByteBuffer localByteBuffer1 = ByteBuffer.allocate(2);
    localByteBuffer1.put(paramArrayOfByte[80]).put(paramArrayOfByte[81]);
    short s1 = localByteBuffer1.getShort(0);
    ByteBuffer localByteBuffer2 = ByteBuffer.allocate(2);
    localByteBuffer2.put(paramArrayOfByte[82]).put(paramArrayOfByte[83]);
    short s2 = localByteBuffer2.getShort(0);
    byte[] arrayOfByte = new byte[s2];
    System.arraycopy(paramArrayOfByte, 84 + s1, arrayOfByte, 0, s2);
    localBigInteger = new BigInteger(1, arrayOfByte);
    fillArray(arrayOfByte, (byte)32);
    if (debug != null) {
      debug.exit(8192L, sourceClassName, strings[5]);
    }

    return localBigInteger;
  }


  private static byte[] buildKeyToken(byte[] paramArrayOfByte)
  {
    if (debug != null) {
      debug.entry(8192L, sourceClassName, strings[7], paramArrayOfByte);
    }
    byte[] arrayOfByte1 = new byte[0];

    byte[] arrayOfByte2 = new byte[64];
    byte[] arrayOfByte3 = new byte[0];

    hikmNativeInteger localhikmNativeInteger1 = new hikmNativeInteger(0);
    hikmNativeInteger localhikmNativeInteger2 = new hikmNativeInteger(0);
    hikmNativeInteger localhikmNativeInteger3 = new hikmNativeInteger(0);
    hikmNativeInteger localhikmNativeInteger4 = new hikmNativeInteger(paramArrayOfByte.length);
    hikmNativeInteger localhikmNativeInteger5 = new hikmNativeInteger(0);

    HIKM localHIKM = new HIKM();

    byte[] arrayOfByte4 = LabelUtils.randomLabel().getBytes(ByteUtils.iso88591Charset);

    fillArray(arrayOfByte2, (byte)32);
    System.arraycopy(arrayOfByte4, 0, arrayOfByte2, 0, arrayOfByte4.length);

    if (debug != null) {
      debug.text(8192L, sourceClassName, strings[35], strings[11]);
    }

    if (ByteUtils.getUseNamedCharset()) {
      arrayOfByte2 = ByteUtils.conditionalIsoToNamed(arrayOfByte2);
    }

    if (debug != null) {
      String str3 = tracer.encodeBuffer(arrayOfByte1);
      str3 = "\n" + str3;
      String str4 = tracer.encodeBuffer(arrayOfByte2);
      str4 = "\n" + str4;
      String str5 = tracer.encodeBuffer(paramArrayOfByte);
      str5 = "\n" + str5;

      StringBuilder localStringBuilder = new StringBuilder();

      String str6 = localStringBuilder.append(strings[14]).append(localhikmNativeInteger1.getValue()).append(strings[40]).append(localhikmNativeInteger2.getValue()).append(strings[26])

        .append(localhikmNativeInteger3.getValue()).append(strings[28])

        .append(str3)
        .append(strings[15])

        .append(localhikmNativeInteger5.getValue())
        .append(strings[39])

        .append(str4)
        .append(strings[36])

        .append(localhikmNativeInteger4.getValue())
        .append(strings[33])

        .append(str5)
        .append("\n").toString();
      debug.text(Debug.TYPE_FINEST, sourceClassName, strings[35], str6);
    }

    try
    {
      localHIKM.CSNDKRCJ(localhikmNativeInteger1, localhikmNativeInteger2, localhikmNativeInteger3, arrayOfByte1, localhikmNativeInteger5, arrayOfByte3, arrayOfByte2, localhikmNativeInteger4, paramArrayOfByte);
    }
    catch (IllegalArgumentException localIllegalArgumentException1)
    {
      String str6 = strings[43];
      String str7 = str6 + localIllegalArgumentException1;

      RuntimeException localRuntimeException = new RuntimeException(str7, localIllegalArgumentException1);

      if (debug != null) {
        debug.exception(8192L, sourceClassName, strings[35], localIllegalArgumentException1);
        debug.exception(8192L, sourceClassName, strings[35], localRuntimeException);
        debug.exit(8192L, sourceClassName, strings[35]);
      }
      throw localRuntimeException;
    }

    if (debug != null) {
      String str3 = tracer.encodeBuffer(arrayOfByte1);
      str3 = "\n" + str3;

      StringBuilder localStringBuilder = new StringBuilder();

      String str8 = localStringBuilder.append(strings[19]).append(localhikmNativeInteger1.getValue()).append(strings[12]).append(localhikmNativeInteger2.getValue()).append(strings[16])

        .append(localhikmNativeInteger3.getValue()).append(strings[45])

        .append(str3)
        .append("\n").toString();
      debug.text(Debug.TYPE_FINEST, sourceClassName, strings[35], str8);
    }

    if (debug != null) {
      debug.text(Debug.TYPE_FINE, sourceClassName, strings[35], strings[0] + localhikmNativeInteger1 + strings[37] + localhikmNativeInteger2);
    }

    if (localhikmNativeInteger1.getValue() != 0) {
      String str9 = strings[13];
      String str11 = strings[22] + localhikmNativeInteger1.getValue() + strings[23] + localhikmNativeInteger2.getValue();

      JCECCARuntimeException localJCECCARuntimeException = new JCECCARuntimeException(1, str9, str11, localhikmNativeInteger1.getValue(), localhikmNativeInteger2.getValue());

      if (debug != null) {
        debug.exception(8192L, sourceClassName, strings[35], localJCECCARuntimeException);
        debug.exit(8192L, sourceClassName, strings[35]);
      }
      throw localJCECCARuntimeException;
    }
    if (debug != null) {
      debug.exit(8192L, sourceClassName, strings[35], arrayOfByte4);
    }

    return arrayOfByte4;
  }

  private static void fillArray(byte[] paramArrayOfByte, byte paramByte) {
    if (debug != null) {
      Object[] arrayOfObject = { Integer.valueOf(paramArrayOfByte.length), new Byte(paramByte) };
      debug.entry(8192L, sourceClassName, strings[25], arrayOfObject);
    }
    for (int i = 0; i < paramArrayOfByte.length; i++) {
      paramArrayOfByte[i] = paramByte;
    }
    if (debug != null) {
      debug.exit(8192L, sourceClassName, strings[20]);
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
      arrayOfString[(i++)] = new String(chars).intern();
      if ((k += c) < n) {
        c = str1.charAt(k);
        continue;
      }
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
    debug = Debug.getInstance(strings[24]);
    sourceClassName = strings[3];
    tracer = debug != null ? new Base64Encoder() : null;
  }
}
