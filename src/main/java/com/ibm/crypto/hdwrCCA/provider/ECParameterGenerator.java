package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Parameter generator, generating AlgorithmParameter
 * for use with EC algorithms
 */
public final class ECParameterGenerator extends AlgorithmParameterGeneratorSpi
{
  /** Debug control */
  private static Debug debug;

  private static String debugSource;

  // Diagnostic strings, unpacked at class initialization
  private static final String[] strings;

  static {
    String[] decoded = new String[19];
    int count = 0;
    count = unpack("", '\t', 98, decoded, count);
    count = unpack("", '\u0012', 40, decoded, count);
    strings = decoded;
    debug = Debug.getInstance(strings[14]);
    debugSource = strings[8];
  }

  /** 
   * The algorithm parameters generated is stored here
   */
  private AlgorithmParameters params = null;

  /**
   * Holds the parameter specs if that constructor is used.
   */
  private AlgorithmParameterSpec spec = null;


  /**
   * Set initialization parameters for key pair generation using
   * the supported curve parameters corresponding to a given key size.
   *
   * @param keySize size of key to generate, in bits
   * @param random a Random, ignored
   *  
   * @exception InvalidParameterException when the key size is not a
   * supported size
   */
  protected void engineInit(int keySize, java.security.SecureRandom random)
  {
    if ((debug != null))
      debug.entry(Debug.TYPE_FINE, debugSource, strings[4], new Integer(keySize), random);

    params = null;
    spec = ECNamedCurve.specForKeySize(keySize);
    if (spec == null) {
      InvalidParameterException e =
          new InvalidParameterException(strings[5]);
      if ((debug != null)) {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[13], e);
        debug.exit(Debug.TYPE_FINE, debugSource, strings[13]);
      }
      throw e;
    }
    try {
      initDefaultParams();
    }
    catch (InvalidAlgorithmParameterException e) {
      spec = null;
      InvalidParameterException ipe = new InvalidParameterException(
                                                                    strings[9]
                                                                        + keySize);
      if ((debug != null)) {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[13], e);
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[13], ipe);
        debug.exit(Debug.TYPE_FINE, debugSource, strings[13]);
      }
      throw ipe;
    }

    if ((debug != null))
      debug.exit(Debug.TYPE_FINE, debugSource, strings[13]);
  }


  protected void engineInit(AlgorithmParameterSpec spec,
      java.security.SecureRandom random) throws InvalidAlgorithmParameterException
  {
    if ((debug != null))
      debug.entry(Debug.TYPE_FINE, debugSource, strings[13], spec, random);

    params = null;

    this.spec = spec;
    if (this.spec == null) {
      NullPointerException e = new NullPointerException(strings[18]);
      if ((debug != null)) {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[13], e);
        debug.exit(Debug.TYPE_FINE, debugSource, strings[13]);
      }
      throw e;
    }
    try {
      initDefaultParams();
    }
    catch (InvalidAlgorithmParameterException e) {
      this.spec = null;
      InvalidAlgorithmParameterException iape =
          new InvalidAlgorithmParameterException(strings[6], e);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[13], e);
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[13], iape);
        debug.exit(Debug.TYPE_FINE, debugSource, strings[13]);
      }
      throw iape;
    }
    if ((debug != null))
      debug.exit(Debug.TYPE_FINE, debugSource, strings[13]);
  }


  /**
   * Generate a new EC algorithm parameter set. 
   *
   * If no parameters have been generated yet, the
   * initDefaultParams() result is returned.
   *
   * @return the new EC algorithm parameter set.
   */
  protected AlgorithmParameters engineGenerateParameters()
  {
    if ((debug != null))
      debug.entry(Debug.TYPE_FINE, debugSource, strings[2]);

    try {
      if (params == null) {
        initDefaultParams();
      }
    }
    catch (InvalidAlgorithmParameterException e) {
      RuntimeException rte = new RuntimeException(strings[7], e);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[12], e);
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[12], rte);
        debug.exit(Debug.TYPE_FINE, debugSource, strings[12]);
      }
      throw rte;
    }
    if (debug != null)
      debug.exit(Debug.TYPE_FINE, debugSource, strings[12], params);
    return params;
  }


  /**
   * Generate parameters for the current "spec", or for the
   * default named curve if no spec is set, and store them.
   *
   * @exception InvalidAlgorithmParameterException if the
   *    parameters cannot be initialized.
   */
  private void initDefaultParams() throws InvalidAlgorithmParameterException
  {
    if ((debug != null))
      debug.entry(Debug.TYPE_FINE, debugSource, strings[15]);

    InvalidAlgorithmParameterException iape;
    AlgorithmParameters ap = null;
    AlgorithmParameterSpec tempSpec = (spec != null) ? spec : ECNamedCurve
        .getParameterSpec(ECNamedCurve.CurveType.NISTPRIME, 256);
    try {
      ap = AlgorithmParameters.getInstance(strings[11], strings[0]);
      ap.init(tempSpec);
      params = ap;
      if (debug != null)
        debug.text(Debug.TYPE_PUBLIC, debugSource, strings[17], strings[10]
            + params);
    }
    catch (NoSuchAlgorithmException nsae) {
      // Not expected => throw hard
      params = null;
      RuntimeException rte = new RuntimeException(strings[16], nsae);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[17], nsae);
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[17], rte);
        debug.exit(Debug.TYPE_FINE, debugSource, strings[17]);
      }
      throw rte;
    }
    catch (NoSuchProviderException nspe) {
      // Not expected => throw hard
      params = null;
      RuntimeException rte = new RuntimeException(strings[1], nspe);
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[17], nspe);
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[17], rte);
        debug.exit(Debug.TYPE_FINE, debugSource, strings[17]);
      }
      throw rte;
    }
    catch (InvalidParameterSpecException ipse) {
      params = null;
      iape = new InvalidAlgorithmParameterException(ipse.getMessage(), ipse);
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugSource, strings[17], strings[3]);
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[17], ipse);
        debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[17], iape);
        debug.exit(Debug.TYPE_FINE, debugSource, strings[17]);
      }
      throw iape;
    }

    if ((debug != null))
      debug.exit(Debug.TYPE_FINE, debugSource, strings[17]);
  }

  /**
   * Unpacks length-prefixed entries from a packed string into the
   * given array, starting at index count; the first entry's length
   * is given, every later one is preceded by a length character.
   * Returns the next free index.
   */
  private static int unpack(String packed, int firstLength, int key,
      String[] out, int count) {
    int length = firstLength;
    int pos = -1;
    while (true) {
      pos++;
      out[count++] = decode(packed.substring(pos, pos + length), key);
      pos += length;
      if (pos >= packed.length()) {
        return count;
      }
      length = packed.charAt(pos);
    }
  }

  private static String decode(String s, int key) {
    char[] chars = s.toCharArray();
    for (int x=0; x < chars.length; x++) {
      int mask;
      switch(x % 7) {
        case 0: mask = 0x06; break;
        case 1: mask = 0x25; break;
        case 2: mask = 0x77; break;
        case 3: mask = 0x1c; break;
        case 4: mask = 0x72; break;
        case 5: mask = 0x75; break;
        default: mask = 0x78;
      }
      chars[x] ^= key ^ mask;
    }
    return new String(chars).intern();
  }
}
