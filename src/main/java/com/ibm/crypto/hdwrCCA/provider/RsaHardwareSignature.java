/*
 * Implements an RSA signature engine that hashes the caller's data with a MessageDigest and hands
 * the finished digest, plus a key token, to a Crypto object that does the RSA step. engineInitSign
 * and engineInitVerify must run first: they pick the signing or verifying token from the key and
 * reset the digest. The update methods only feed the digest, and engineSign or engineVerify finish
 * it. On one specific sign failure, engineSign imports the key's external token once and caches it
 * in importedToken. Later signs then use that cached token until the next engineInitSign clears
 * it.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateKey;

class RsaHardwareSignature extends SignatureSpi {

  /**
   * Signing token taken from the key; for a PKCS11 key it holds the key label's bytes instead.
   */
  private byte[] token;
  /**
   * External form of a hardware key, kept only so engineSign can import it on retry; null for the
   * other key kinds.
   */
  private byte[] externalToken;
  /**
   * Token imported by engineSign's retry path; when non-null it takes priority over token for
   * signing.
   */
  private byte[] importedToken;
  private byte[] verifyToken;
  /**
   * Created once in the constructor and shared by signing and verifying; digest() and reset()
   * return it to a fresh state between operations.
   */
  private MessageDigest digest;
  private String providerName = null;

  // stored but not otherwise used
  private String signatureName = null;

  private String digestName = null;


  static private com.ibm.crypto.hdwrCCA.provider.Debug debug;
  static private String className;

  /**
   * Filled by the static initializer; STRINGS is not set until the last chunk has been decoded, so
   * it is null before that.
   */
  private static final String[] STRINGS;

  // Decodes the class's string table and sets up the debug fields.
  static {
    // Holds 38 slots; each decoded chunk goes into the next one, in order, through count.
    String[] decoded = new String[38];
    int count = 0;
    String encoded = "";
    int encodedLength = ""
        .length();
    // Gives the length of the first chunk; each later chunk's length is read from the character
    // that follows the previous chunk.
    char chunkLength = '@';
    int position = -1;
    outer: while (true) {
      // First pass key; the second pass restarts with key 85 and stage 0, and the end of that pass
      // publishes the table.
      int key = 34;
      position++;
      String chunk = encoded.substring(position, position + chunkLength);
      int stage = -1;
      while (true) {
        int currentStage = stage;
        int stageCopy = stage;
        char[] chars = chunk.toCharArray();
        int charCount = chars.length;
        int index = 0;
        int limit = charCount;
        char[] buffer = chars;
        int currentKey = key;
        int pending;
        if (charCount <= 1) {
          pending = 0;
        } else {
          pending = 1;
        }
        while (true) {
          if (pending != 0) {
            int limitCopy = limit;
            char[] bufferCopy = buffer;
            int keyCopy = currentKey;
            limit = limitCopy;
            if (limitCopy <= index) {
              String value = new String(buffer).intern();
              int finalLimit = limit;
              switch (currentStage) {
                case 0:
                  {
                    decoded[count++] = value;
                    if ((position += chunkLength) < encodedLength) {
                      chunkLength = encoded.charAt(position);
                      break;
                    }
                    STRINGS = decoded;
                    String[] strings = STRINGS;
                    debug = com.ibm.crypto.hdwrCCA.provider.Debug.getInstance(strings[37]);
                    className = strings[16];
                    break outer;
                  }
                default:
                  decoded[count++] = value;
                  if ((position += chunkLength) < encodedLength) {
                    chunkLength = encoded.charAt(position);
                    continue outer;
                  }
                  encoded = "";
                  encodedLength = ""
                      .length();
                  chunkLength = 'K';
                  position = -1;
                  break;
              }
              key = 85;
              position++;
              chunk = encoded.substring(position, position + chunkLength);
              stage = 0;
              break;
            }
            pending = 0;
            continue;
          }
          int keyValue = currentKey;
          char[] target = buffer;
          int charIndex = index;
          while (true) {
            char[] targetChars = target;
            int slot = charIndex;
            int xorKey = keyValue;
            char original = target[charIndex];
            int mask;
            // Each character is XORed with the pass key combined with one of seven masks, chosen
            // by position modulo 7.
            switch (index % 7) {
              case 0:
                mask = 107;
                break;
              case 1:
                mask = 14;
                break;
              case 2:
                mask = 28;
                break;
              case 3:
                mask = 30;
                break;
              case 4:
                mask = 26;
                break;
              case 5:
                mask = 58;
                break;
              default:
                mask = 115;
                break;
            }
            targetChars[slot] = (char) (original ^ (xorKey ^ mask));
            index++;
            if (currentKey != 0) {
              pending = 1;
              break;
            }
            keyValue = currentKey;
            target = buffer;
            charIndex = currentKey;
          }
        }
      }
    }
  }

  /**
   * Every argument is stored as given; the digest name picks the hash algorithm, and
   * NoSuchAlgorithmException or NoSuchProviderException from getInstance propagate to the caller.
   */
  RsaHardwareSignature(String signatureArg, String providerName, String digestArg) throws NoSuchAlgorithmException, NoSuchProviderException {
    if (debug != null) {
      Object[] logEntryData = { signatureArg,
        providerName, digestArg };
      debug.entry(Debug.TYPE_FINE, className, STRINGS[3], logEntryData);
    }

    this.providerName = providerName;
    signatureName = signatureArg;
    digestName = digestArg;

    // Two providers are checked in turn to see whether they are registered, and the digest comes
    // from the provider tied to the first match. Otherwise a third name is used; all names come
    // from the string table.
    if (Security.getProvider(STRINGS[12]) != null) {
      digest = MessageDigest.getInstance(digestName, STRINGS[29]);
    } else if (Security.getProvider(STRINGS[17]) != null) {
      digest = MessageDigest.getInstance(digestName, STRINGS[19]);
    } else {
      digest = MessageDigest.getInstance(digestName, STRINGS[28]);
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, STRINGS[11]);
    }
  }

  @Override
  protected void engineSetParameter(String param, Object value)
  throws UnsupportedOperationException {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, STRINGS[34], param, value);
      debug.text(Debug.TYPE_PUBLIC, className, STRINGS[27],
      STRINGS[23]);
    }
    // Parameters are not supported at all; the call is logged and then always fails.
    throw new UnsupportedOperationException();
  }

  @Override
  protected Object engineGetParameter(String param)
  throws UnsupportedOperationException {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, STRINGS[10], param);
      debug.text(Debug.TYPE_PUBLIC, className, STRINGS[4],
      STRINGS[18]);
    }
    // Always throws, just like engineSetParameter.
    throw new UnsupportedOperationException();
  }

  @Override
  protected void engineInitSign(PrivateKey key)
  throws InvalidKeyException {

    if (debug != null)
      debug.entry(Debug.TYPE_FINE, className, STRINGS[13], key);

    if (key instanceof RSAPrivateHWKey) {
      // This is an RSAPrivateHWKey object
      token = ((RSAPrivateHWKey)key).getToken();
      externalToken = ((RSAPrivateHWKey)key).getExternalKeyToken();
      // Cleared so that a token imported for an earlier key is never used to sign with this one.
      importedToken = null;

      digest.reset();
    } else if (key instanceof PKCS11RSAPrivateKey && Boolean.TRUE.equals(((PKCS11RSAPrivateKey) key).getSensitive())) {
      if (!HardwareKeyAttributes.isSensitive((PKCS11RSAPrivateKey) key)) {
        InvalidKeyException ike = new InvalidKeyException(STRINGS[35]);
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[30], ike);
          debug.exit(Debug.TYPE_FINE, className, STRINGS[30]);
        }
        throw ike;
      }
      String keyLabel = HardwareKeyAttributes.getKeyLabel((PKCS11RSAPrivateKey) key);
      if (keyLabel == null) {
        InvalidKeyException ike = new InvalidKeyException(STRINGS[0]);
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[30], ike);
          debug.exit(Debug.TYPE_FINE, className, STRINGS[30]);
        }
        throw ike;
      }
      // ISO-8859-1 maps each label character to one byte. externalToken is null here, so
      // engineSign's import retry can never apply to this kind of key.
      token = keyLabel.getBytes(StandardCharsets.ISO_8859_1);
      externalToken = null;
      importedToken = null;

      digest.reset();
    } else if (key instanceof RSAPrivateKey) {
      // This is a RSAPrivateKey object
      //
      // For this case we will try and construct an RSAPrivateHWKey Object

      if (debug != null)
      debug.text(Debug.TYPE_PUBLIC, className, STRINGS[30],
        STRINGS[26]);

      try {
        // Converts a software RSA key into a hardware token from its encoded form; any failure is
        // wrapped in an InvalidKeyException with the original cause attached.
        token = (new RSAPrivateHWKey(key.getEncoded())).getToken();
        externalToken = null;

        importedToken = null;

        digest.reset();
      }
      catch (Exception e) {
        InvalidKeyException ike = new InvalidKeyException(e.getMessage(), e);

        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[30], e);
          debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[30],
            ike);
          debug.exit(Debug.TYPE_FINE, className, STRINGS[30]);
        }

        throw ike;
      }
    } else {
      // This is an invalid object
      InvalidKeyException ike = new InvalidKeyException(STRINGS[15] + key);

      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[30], ike);
        debug.exit(Debug.TYPE_FINE, className, STRINGS[30]);
      }

      throw ike;
    }

    if (debug != null)
      debug.exit(Debug.TYPE_FINE, className, STRINGS[30]);
  }

  @Override
  protected void engineInitVerify(PublicKey key)
  throws InvalidKeyException {
    if (debug != null)
      debug.entry(Debug.TYPE_FINE, className, STRINGS[21], key);

    // The package's own RSAPublicKey is tested before the standard interface, so its token is used
    // directly without being re-encoded.
    if (key instanceof RSAPublicKey) {
      // This is a RSAPublicKey object
      verifyToken = ((RSAPublicKey)key).getToken();

      digest.reset();
    } else if (key instanceof java.security.interfaces.RSAPublicKey) {
      // This is a java.security.interfaces.RSAPublicKey object
      //
      // For this case we will try and construct an RSAPublicKey Object

      verifyToken = (new RSAPublicKey(key.getEncoded())).getToken();

      digest.reset();
    } else {
      // This is an invalid object
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, className, STRINGS[20], STRINGS[8] + key + STRINGS[14]);
        debug.exit(Debug.TYPE_FINE, className, STRINGS[20]);
      }
      // verifyToken is not touched on this path, so it keeps the value from any earlier successful
      // init.
      throw new InvalidKeyException(STRINGS[9] + key);
    }

    if (debug != null)
      debug.exit(Debug.TYPE_FINE, className, STRINGS[20]);
  }

  @Override
  protected void engineUpdate(byte arg) throws SignatureException {
    if (debug != null)
      debug.entry(Debug.TYPE_FINE, className, STRINGS[2], new Byte(arg));

    // Only accumulates into the digest; nothing is signed or verified until engineSign or
    // engineVerify.
    digest.update(arg);

    if (debug != null)
      debug.exit(Debug.TYPE_FINE, className, STRINGS[33]);
  }

  @Override
  protected void engineUpdate(byte[] buf, int offset, int len)
  throws SignatureException {

    if (debug != null) {
      Object[] logEntryData = { buf,
        new Integer(offset),
        new Integer(len) };
      debug.entry(Debug.TYPE_FINE, className, STRINGS[33], logEntryData);
    }

    digest.update(buf, offset, len);

    if (debug != null)
      debug.exit(Debug.TYPE_FINE, className, STRINGS[33]);
  }

  @Override
  protected byte[] engineSign() throws SignatureException {
    if (debug != null)
      debug.entry(Debug.TYPE_FINE, className, STRINGS[31]);

    // digest() also resets the digest, so the next sign starts from empty input with no extra
    // reset needed.
    byte digestArray[] = digest.digest();

    if (debug != null) {
      System.err.print(STRINGS[24]);
      // Bytes are printed as signed decimals, so 0xFF appears as -1.
      for (int i = 0; i < digestArray.length; i++)
      System.err.print(digestArray[i] + " ");
    }

    byte[] retArray = null;
    Crypto c = new Crypto();

    try {
      // importedToken is set only by an earlier retry in this method since the last
      // engineInitSign.
      if (importedToken != null)
      retArray = c.sign(importedToken,
        digestArray,
        0,
        digestArray.length,
        Crypto.Algorithm.RSA,
        true,
        providerName);
      else
      retArray = c.sign(token,
        digestArray,
        0,
        digestArray.length,
        Crypto.Algorithm.RSA,
        true,
        providerName);
    }
    catch (JCECCARuntimeException jcer) {
      // Only return code 8 together with reason code 48 leads to the import retry; any other
      // JCECCARuntimeException is rethrown. With an external token present, a 100-byte token is
      // imported and retried, while a 64-byte token is rethrown.
      if (jcer.getReturnCode() == 8 && jcer.getReasonCode() == 48) {
        if (externalToken != null && token.length > 64) {
          if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[25], jcer);
            debug.text(Debug.TYPE_FINE, className, STRINGS[25],
                STRINGS[1]);
            debug.text(Debug.TYPE_FINE, className, STRINGS[25],
                STRINGS[36]);
          }

          KeyPairUtils keyGen = new KeyPairUtils();
          // The imported token is cached in the field, so later signs skip the failing first
          // attempt; an exception from the import or the second sign is not caught here.
          importedToken = keyGen.importExternalToken(externalToken,
              KeyPairUtils.KeyPairAlgorithm.RSA);

          retArray = c.sign(importedToken, digestArray, 0, digestArray.length,
              Crypto.Algorithm.RSA, true, providerName);
        } else {
          throw jcer;
        }
      } else {
        throw jcer;
      }
    }
    if (debug != null)
      debug.entry(Debug.TYPE_FINE, className, STRINGS[25], retArray);

    return retArray;
  }

  @Override
  protected boolean engineVerify(byte[] sigBytes)
  throws SignatureException {
    if (debug != null)
      debug.entry(Debug.TYPE_FINE, className, STRINGS[32], sigBytes);

    // Resets the digest as well, so the engine can verify again right after this call.
    byte digestArray[] = digest.digest();

    if (debug != null) {
      String outString = new String(STRINGS[6]);

      for (int i = 0; i < digestArray.length; i++)
      outString += digestArray[i] + " ";

      debug.text(Debug.TYPE_PUBLIC, className, STRINGS[22], outString);
    }

    // The Crypto object compares the finished digest against the whole signature array using the
    // token set by engineInitVerify.
    boolean retVal = new Crypto().verify(verifyToken,
      digestArray,
      0,
      digestArray.length,
      sigBytes,
      0,
      sigBytes.length,
      Crypto.Algorithm.RSA,
      true,
      providerName);

    if (debug != null) {
      debug.text(Debug.TYPE_PUBLIC, className, STRINGS[22],
      STRINGS[5] + verifyToken.toString());
      debug.text(Debug.TYPE_PUBLIC, className, STRINGS[22],
      STRINGS[7] + verifyToken.length);
      debug.exit(Debug.TYPE_FINE, className, STRINGS[22], retVal);
    }

    return retVal;
  }
}
