/*
 * Holds a private copy of an RSA private-key token and the hardware attributes built from a key
 * type and a mode, for use as a KeySpec. Each constructor copies the token array and replaces an
 * unsupported type with 2. The three-argument form also replaces an unsupported mode with 4, while
 * the two-argument form always uses mode 4. getToken hands out a fresh copy, but getAttributes
 * returns the stored object. Tracing runs only when the static debug instance is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.KeySpec;

public class RSAPrivateHWKeySpec implements KeySpec {

  /**
   * Set only by the constructors, and only ever handed out as a clone.
   */
  private byte[] token = null;
  /**
   * Never null after construction, since each constructor assigns it and falls back to type 2 and
   * mode 4.
   */
  private RSAKeyHWAttributes attributes = null;

  private static Debug debug;
  private static String className;
  private static final String[] strings;

  // Decodes the class's string table, then sets up tracing.
  static {
    String[] decoded = new String[8];
    int count = 0;
    String encoded = "";
    int encodedLength = "".length();
    char segmentLength = '\t';
    int position = -1;
    outer: while (true) {
      int key = 86;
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
                    // Reached once the last segment has been processed, so strings, debug and
                    // className are assigned together; every method here checks debug for null
                    // before tracing.
                    strings = decoded;
                    debug = Debug.getInstance(strings[0]);
                    className = strings[7];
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
                  segmentLength = '\u0013';
                  position = -1;
                  break;
              }
              key = 21;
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
                mask = 3;
                break;
              case 1:
                mask = 99;
                break;
              case 2:
                mask = 16;
                break;
              case 3:
                mask = 127;
                break;
              case 4:
                mask = 127;
                break;
              case 5:
                mask = 50;
                break;
              default:
                mask = 29;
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

  public byte[] getToken() {
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, strings[4]);
      // The traced value is its own clone, separate from the copy returned below.
      debug.exit(Debug.TYPE_PUBLIC, className, strings[2], token.clone());
    }

    // Cloned so that callers cannot change the stored token.
    return this.token.clone();
  }

  public RSAKeyHWAttributes getAttributes() {
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, strings[3]);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[1], this.attributes);
    }

    // Returned without copying, so the caller shares this attributes object with the spec.
    return this.attributes;
  }

  public RSAPrivateHWKeySpec(byte[] token, byte type)
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[5], token, new Byte(type));
    }

    // A null token fails here with NullPointerException, after the entry trace has run.
    this.token = token.clone();

    // Example: type 1 gives attributes (1, 4), while type 7 falls back to (2, 4); mode is fixed at
    // 4 in this form.
    if ((type == 0) || (type == 1) || (type == 2))
    {
      this.attributes = new RSAKeyHWAttributes(type, (byte)4);
    } else {
      this.attributes = new RSAKeyHWAttributes((byte)2, (byte)4);
    }

    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[6]);
  }

  public RSAPrivateHWKeySpec(byte[] token, byte type, byte mode)
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[6], token, new Byte(type), new Byte(mode));
    }

    this.token = token.clone();

    // Out-of-range values are replaced rather than rejected. For example, type 9 with mode 3 gives
    // (2, 3), and type 0 with mode 5 gives (0, 4).
    if ((type != 0) && (type != 1) && (type != 2))
    {
      type = 2;
    }
    if ((mode != 3) && (mode != 4))
    {
      mode = 4;
    }

    this.attributes = new RSAKeyHWAttributes(type, mode);

    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[6]);
  }
}
