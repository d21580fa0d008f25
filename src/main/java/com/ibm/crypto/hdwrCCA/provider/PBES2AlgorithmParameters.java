/*
 * Defines an AlgorithmParameters subclass that passes its SPI, provider and algorithm name
 * unchanged to the superclass and adds only entry and exit tracing. All parameter handling is left
 * to the superclass and the supplied SPI. The trace strings, the debug channel name and the class
 * name come from a four-entry table decoded once in the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.Provider;

final class PBES2AlgorithmParameters extends AlgorithmParameters {
  /**
   * Because the class is final and the constructor is protected, only code in this package can
   * call it. Tracing uses level 16384L.
   */
  protected PBES2AlgorithmParameters(AlgorithmParametersSpi paramSpi,
                                     Provider provider,
                                     String algorithm) {
    super(paramSpi, provider, algorithm);
    if (debug != null) {
      debug.entry( 16384L, className, messages[0], paramSpi, provider, algorithm);
      debug.exit( 16384L, className, messages[1]);
    }
  }
  private static Debug debug;
  private static String className;
  private static final String[] messages;
  static {
    // Decodes the message table from its packed chunks.
    String[] decoded = new String[4];
    // The decoding works like the DSA engine's table. Chars are XORed with key ^ mask using seven
    // masks cycled by index mod 7; the first part uses key 102 and length 22, the second uses key
    // 17 and length 9.
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    int chunkLength = '\u0016';
    int position = -1;
    int key = 102;
    boolean lastPart = false;
    while (true) {
      position++;
      char[] chars = packed.substring(position, position + chunkLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0:
            mask = 32;
            break;
          case 1:
            mask = 104;
            break;
          case 2:
            mask = 104;
            break;
          case 3:
            mask = 122;
            break;
          case 4:
            mask = 48;
            break;
          case 5:
            mask = 75;
            break;
          default:
            mask = 94;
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
        chunkLength = '\t';
        position = -1;
        key = 17;
        lastPart = true;
      } else {
        break;
      }
    }
    messages = decoded;
    // Entries 0 and 1 are the constructor's entry and exit trace texts, entry 2 names the debug
    // channel, and entry 3 is the class name used in traces.
    debug = Debug.getInstance(messages[2]);
    className = messages[3];
  }
}
