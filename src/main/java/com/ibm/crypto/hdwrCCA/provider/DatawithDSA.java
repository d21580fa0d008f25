/*
 * Implements a DSA signature engine that gathers every message byte in memory and passes the whole
 * message to a Crypto object in a single call at sign or verify time. engineInitSign accepts only
 * a DSAPrivateHWKey and keeps its token. engineInitVerify takes a DSAPublicKey of this package
 * directly, or rebuilds one from the encoding of a standard DSA public key, and keeps its token.
 * Both init calls set the state and clear the buffered count. engineUpdate appends to a growable
 * buffer, and engineSign or engineVerify consume the buffered bytes and reset the count. Parameter
 * get and set always throw, and all trace text comes from a table built once in the static
 * initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

public class DatawithDSA extends SignatureSpi {

  /**
   * These values index stateNames in toString, so they must stay 0, 1 and 2 in the same order as
   * the array built in the static initializer.
   */
  private static final int STATE_UNINITIALIZED = 0,
                           STATE_SIGN = 1,
                           STATE_VERIFY = 2;

  private int state = STATE_UNINITIALIZED;

  /**
   * Each token is replaced only by its init method and survives sign and verify calls, so repeated
   * operations reuse the same key until the next init.
   */
  private byte[] signToken,
                 verifyToken;

  private static final int BUFFER_SIZE = 256;

  /**
   * Only the first bufferedLength bytes of buffer are passed to Crypto; the count is reset by both
   * init methods and after each sign or verify.
   */
  private int bufferedLength = 0;
  private byte[] buffer = new byte[BUFFER_SIZE];

  public DatawithDSA()
  throws NoSuchAlgorithmException, NoSuchProviderException {

    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, messages[24]);
    }

    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, messages[28]);
    }
  }

  @Override
  protected Object engineGetParameter(String param)
  throws UnsupportedOperationException {

    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, messages[25], param);
      debug.text(Debug.TYPE_PUBLIC, className, messages[6],
                 messages[9]);
    }
    throw new UnsupportedOperationException();
  }

  @Override
  protected void engineInitSign(PrivateKey key)
  throws InvalidKeyException {

    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, messages[15], key);
    }
    // A null key fails instanceof, so it is rejected like any other key type, and the state and
    // token stay unchanged.
    if (key instanceof DSAPrivateHWKey) {

      state = STATE_SIGN;
      DSAPrivateHWKey hwKey = (DSAPrivateHWKey) key;
      signToken = hwKey.getToken();
      // Clearing the count discards any bytes buffered before this init.
      bufferedLength = 0;
    } else {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, className, messages[3], messages[27]+
                   key+messages[12]);
      }
      throw new InvalidKeyException(messages[2]+key);
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, messages[3]);
    }
  }

  /**
   * This version of the call accepts any suitable public key;
   * it may use the encoded key if it cannot use the supplied
   * one directly.
   *
   * @param key the public key for verification.
   */

  @Override
  protected void engineInitVerify(PublicKey key)
  throws InvalidKeyException {

    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, messages[29], key);
    }
    // A null key matches neither branch and reaches the InvalidKeyException.
    if (key instanceof DSAPublicKey) {

      state = STATE_VERIFY;
      verifyToken = ((DSAPublicKey)key).getToken();
      bufferedLength = 0;
    } else if (key instanceof java.security.interfaces.DSAPublicKey) {
      // A standard DSA public key is turned into this package's DSAPublicKey through its encoded
      // form, so only its token is used afterwards.
      DSAPublicKey hwkey =
          new DSAPublicKey(key.getEncoded());
      state = STATE_VERIFY;
      verifyToken = hwkey.getToken();
      bufferedLength = 0;
    } else {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, className, messages[8],
                   messages[5]+key+messages[4]);
      }
      if (debug != null) {
        debug.exit(Debug.TYPE_FINE, className, messages[8]);
      }
      throw new InvalidKeyException(messages[0]+key);
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, messages[8]);
    }
  }

  @Override
  protected void engineSetParameter(String param, Object value)
  throws UnsupportedOperationException {

    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, messages[26], param, value);
      debug.text(Debug.TYPE_PUBLIC, className, messages[21],
                 messages[11]);
    }
    throw new UnsupportedOperationException();
  }

  @Override
  protected byte[] engineSign()
  throws SignatureException {

    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, messages[13]);
    }
    Crypto crypto = new Crypto();
    // The signature covers buffer bytes 0 to bufferedLength-1, using the token stored by
    // engineInitSign.
    byte[] signBytes =
        crypto.sign(signToken, buffer, 0, bufferedLength, Crypto.Algorithm.DSA, false, new String());
    // If sign throws, this line is skipped and the buffered data remains for the next attempt.
    bufferedLength = 0;
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, messages[19], signBytes);
    }
    return signBytes;
  }

  @Override
  protected void engineUpdate(byte value)
  throws SignatureException {

    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, messages[16], new Byte(value));
    }

    // Growth happens when storing this byte would fill the last slot. With 255 bytes already in a
    // 256-byte buffer, 256 equals 255+1, so a 511-byte buffer is made, the 255 bytes are copied,
    // and the new byte goes to index 255.
    if (buffer.length == bufferedLength + 1) {
      // Buffer is too small, so extend it.
      byte[] newBuffer = new byte[bufferedLength+BUFFER_SIZE];
      System.arraycopy(buffer, 0, newBuffer, 0, bufferedLength);
      buffer = newBuffer;
    }
    buffer[bufferedLength] = value;
    bufferedLength++;

    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, messages[10]);
    }
  }

  @Override
  protected void engineUpdate( byte[] input, int offset, int length )
  throws SignatureException {

    if (debug != null) {
      Object[] params = {input, new Integer(offset), new Integer(length)};
      debug.entry(Debug.TYPE_FINE, className, messages[10], params);
    }
    // Growth happens when the new bytes would reach or pass capacity. With 200 bytes buffered and
    // 100 incoming, 256 <= 300, so the new size is 200+100+256 = 556.
    if (buffer.length <= (bufferedLength + length)) {

      // Extend the buffer.
      byte[] newBuffer = new byte[bufferedLength+length+BUFFER_SIZE];
      System.arraycopy(buffer, 0, newBuffer, 0, bufferedLength);
      buffer = newBuffer;
    }
    // Bad offset or length makes arraycopy throw before bufferedLength changes.
    System.arraycopy(input, offset, buffer, bufferedLength, length);
    bufferedLength += length;
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, messages[10]);
    }
  }

  @Override
  protected boolean engineVerify( byte[] signature )
  throws SignatureException {

    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, messages[20], signature);
    }
    Crypto crypto = new Crypto();
    // The entire signature array is checked against the buffered bytes using the token from
    // engineInitVerify.
    boolean verified =
        crypto.verify(verifyToken, buffer, 0, bufferedLength, signature, 0, signature.length, Crypto.Algorithm.DSA, false, new String());
    // The count is reset for both true and false results, but not when verify throws.
    bufferedLength = 0;
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className, messages[31], new Boolean(verified));
    }
    return verified;
  }

  /**
   * Returns a string representation of the signature engine.
   *
   * @return a string containing the current state of the signature engine.
   */

  @Override
  public String toString() {

    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, messages[30]);
    }
    StringBuffer result = new StringBuffer(128);
    result.append(messages[18]);
    result.append(stateNames[state]);
    result.append(')');
    // In the uninitialized state the method returns early, so no exit trace is written.
    if (state == STATE_UNINITIALIZED) {
      return result.toString();
    }
    result.append("\n");
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, className,
                 messages[22], result.toString());
    }
    return result.toString();
  }

  private static final String[] stateNames;

  /**
   * Every trace call checks debug for null first, so tracing is skipped when no instance was set.
   */
  static private Debug debug;
  static private String className;
  static private final String[] messages;
  static {
    // Decodes the message table from its packed chunks.
    String[] decoded = new String[32];
    // Each chunk is decoded by XORing every char with key ^ mask, with the mask chosen by index
    // mod 7 from seven fixed values. The char after each chunk holds the next chunk's length. The
    // first packed string is read with key 2 and an initial length of 22; the second uses key 79
    // and an initial length of 8. The total number of chunks must not exceed the 32 slots.
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    int chunkLength = '\u0016';
    int position = -1;
    int key = 2;
    boolean lastPart = false;
    while (true) {
      // Incrementing here skips the length char read at the end of the previous pass; on the first
      // pass it moves -1 to 0.
      position++;
      char[] chars = packed.substring(position, position + chunkLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0:
            mask = 99;
            break;
          case 1:
            mask = 101;
            break;
          case 2:
            mask = 35;
            break;
          case 3:
            mask = 120;
            break;
          case 4:
            mask = 126;
            break;
          case 5:
            mask = 14;
            break;
          default:
            mask = 64;
            break;
        }
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      position += chunkLength;
      if (position < packedLength) {
        chunkLength = packed.charAt(position);
      } else if (!lastPart) {
        packed = "";
        packedLength = packed.length();
        chunkLength = '\b';
        position = -1;
        key = 79;
        lastPart = true;
      } else {
        break;
      }
    }
    messages = decoded;
    // The order must match STATE_UNINITIALIZED, STATE_SIGN and STATE_VERIFY.
    stateNames = new String[] { messages[17], messages[1], messages[7] };
    debug = Debug.getInstance(messages[23]);
    className = messages[14];
  }
}
