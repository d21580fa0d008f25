/*
 * Provides an AlgorithmParameters whose only behavior beyond the superclass is a traced
 * constructor: it passes the SPI, provider and algorithm unchanged to the protected superclass
 * constructor. It then records entry and exit through Debug when tracing is on. The static
 * initializer decodes the string table before any constructor can run, because the trace labels
 * are read from it.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.Provider;

final class HdwrAlgorithmParameters extends AlgorithmParameters
{
  private static Debug debug     = null;
  private static String componentName        = "";
  private static final String[] STRINGS;

  /**
   * Debug and componentName are assigned only after STRINGS is filled, since both read from it.
   */
  static
  {
    String[] strings = new String[4];
    int count = decodeStrings(strings, 0, "", '\u0016', 83);
    decodeStrings(strings, count, "", '!', 107);
    STRINGS = strings;
    debug = Debug.getInstance(STRINGS[1]);
    componentName = STRINGS[2];
  }

  // Decodes one pool of XOR-masked strings into out, starting at count, and returns the new count.
  // The first segment has the given length; each later segment is preceded by its length char.
  private static int decodeStrings(String[] out, int count, String pool, int firstLength, int poolKey)
  {
    int pos = 0;
    int length = firstLength;
    while (true) {
      char[] chars = pool.substring(pos, pos + length).toCharArray();
      int j = 0;
      do {
        chars[j] = (char) (chars[j] ^ (poolKey ^ mask(j)));
        j++;
      } while (j < chars.length);
      out[count++] = new String(chars).intern();
      pos += length;
      if (pos >= pool.length())
        return count;
      length = pool.charAt(pos);
      pos++;
    }
  }

  /**
   * The mask depends on index % 7; for example, index 8 gives 1 and mask 87.
   */
  private static int mask(int index)
  {
    switch (index % 7) {
      case 0:
        return 97;
      case 1:
        return 87;
      case 2:
        return 123;
      case 3:
        return 107;
      case 4:
        return 40;
      case 5:
        return 30;
      default:
        return 42;
    }
  }

  protected HdwrAlgorithmParameters(AlgorithmParametersSpi paramSpi, Provider provider, String algorithm)
  {
    // The superclass call must come first, so tracing happens only after the object is
    // constructed.
    super(paramSpi, provider, algorithm);
    if (debug != null) {
      // The flag 16384L is passed as the trace type together with all three constructor arguments.
      debug.entry(16384L, componentName, STRINGS[3], paramSpi, provider, algorithm);
      debug.exit(16384L, componentName, STRINGS[0]);
    }
  }
}
