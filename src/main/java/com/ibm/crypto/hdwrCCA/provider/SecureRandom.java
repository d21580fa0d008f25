/*
 * Supplies random bytes to the Java security framework as a SecureRandomSpi by requesting them
 * from an HIKM object, choosing per request between an 8192-byte block call and an 8-byte block
 * call according to HardwareCapabilities. engineNextBytes splits a request into whole blocks,
 * fills a scratch buffer block by block, then copies out the requested length. A nonzero return
 * code from a call aborts the request with a JCECCARuntimeException carrying the return and reason
 * codes. Seeding has no effect, and seed generation is refused. The strings table, the debug
 * logger and className are all set once in the static initializer, which runs before any instance
 * exists.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.SecureRandomSpi;

public final class SecureRandom

  extends SecureRandomSpi

{

  static final long serialVersionUID = 3710442104357176287L;
  private static Debug debug;
  private static String className;
  /**
   * Issues every random-number call; each instance creates its own in the constructor.
   */
  private HIKM hikm;
  /**
   * returnCode and reasonCode are holders the calls write into and that are read afterwards to
   * decide success. They persist between calls, so the trace logged before a call shows the codes
   * left by the previous call.
   */
  private hikmNativeInteger returnCode = new hikmNativeInteger(0);
  private hikmNativeInteger reasonCode = new hikmNativeInteger(0);
  /**
   * Passed to both calls together with exitDataLength, which starts at 0, and Base64-encoded into
   * the trace output around each call.
   */
  private byte[] exitData = new byte[4];
  private hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
  /**
   * Filled in the constructor from the string table and passed as the rule array to both calls.
   */
  byte[] ruleArray = null;
  /**
   * Scratch buffer sized to whole blocks and reallocated on each engineNextBytes call; because it
   * is an instance field, the synchronized method keeps two calls from filling it at once.
   */
  private byte[] temp;




  /**
   * Logging happens only when the static debug logger is non-null, a check repeated throughout the
   * class.
   */
  public SecureRandom() {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, className, strings[38]);

    }

    try {
      hikm = new HIKM();
      ruleArray = ByteUtils.stringToBytes(strings[37]);
      if (debug != null) {
        debug.exit(Debug.TYPE_FINE, className, strings[14]);
      }
    }
    catch (IllegalArgumentException excp) {
      // passException returns its argument unchanged, so this rethrows the same exception.
      throw passException(excp);
    }
  }






  /**
   * The seed is ignored; this builds the same state as the no-argument constructor.
   */
  public SecureRandom(byte[] seed) {
    this();
  }






  /**
   * Only logs the call, so a supplied seed never influences later output.
   */
  @Override
  public synchronized void engineSetSeed(byte[] seed) {
    try {
      if (debug != null) {
        debug.entry(Debug.TYPE_FINE, className, strings[7], seed);
        debug.text(Debug.TYPE_PUBLIC, className, strings[23], strings[45]);
        debug.exit(Debug.TYPE_FINE, className, strings[23]);
      }
    }
    catch (IllegalArgumentException excp) {
      throw passException(excp);
    }
  }






  @Override
  public synchronized void engineNextBytes(byte[] bytes)
      throws InternalError,
      RuntimeException {
    try {
      if (debug != null) {
        debug.entry(Debug.TYPE_FINE, className, strings[2], (bytes == null) ?
                    strings[28] : (Object)(bytes.length), bytes);
      }
    }
    catch (IllegalArgumentException excp) {
      throw passException(excp);
    }
    // A null array is rejected before any block is requested; an empty array gives zero reads and
    // returns with nothing copied.
    if (bytes == null) {
      throw new InternalError(strings[30]);
    }
    boolean use4096RNGL = com.ibm.crypto.hdwrCCA.provider.HardwareCapabilities.getIs4096RNGLSupported();
    // Block size depends on the capability check, e.g. 20 bytes with 8-byte blocks gives 2 full
    // reads plus 1 for the 4 left over, so 3 reads.
    int readBlockSize = use4096RNGL ? 8192 : 8;
    int numReadsRequired = bytes.length / readBlockSize;
    try {
      if (bytes.length % readBlockSize > 0) {
        numReadsRequired++;
      }
    }
    catch (IllegalArgumentException excp) {
      throw passException(excp);
    }
    // Holds whole blocks, e.g. 3 reads of 8 make 24 bytes, so it may be longer than the request.
    temp = new byte[numReadsRequired * readBlockSize];
    byte[] randomValue = new byte[readBlockSize];
    int remainder = bytes.length;
    int index;
    for (index = 0; index < numReadsRequired; ++index) {
      if (use4096RNGL) {
        try {
          hikmNativeInteger randomLength = null;
          // Only the final block of the large path can be short: for 10000 bytes the second read
          // asks for 10000 - 8192 = 1808, and randomValue is reallocated to that size so the copy
          // below moves just 1808 bytes.
          if (remainder >= readBlockSize) {
            randomLength = new hikmNativeInteger(readBlockSize);
          }
          else {
            randomValue = new byte[remainder];
            randomLength = new hikmNativeInteger(remainder);
          }
          if (null != debug) {
            Base64Encoder encoder = new Base64Encoder();
            String exitDataText = "\n" + encoder.encodeBuffer(exitData);
            String ruleArrayText = "\n" + encoder.encodeBuffer(ruleArray);
            String str = strings[18] + returnCode.getValue() + strings[1] +
                reasonCode.getValue() + strings[13] +
                exitDataLength.getValue() +
                strings[42] + exitDataText + strings[35] + ruleArrayText +
                strings[20] + randomLength.getValue() +
                "\n";
            debug.text(Debug.TYPE_FINEST, className, strings[10], str);
          }
          try {
            // Passes a count of 1 with the rule array and an empty byte array with a count of 0,
            // then reads randomLength bytes into randomValue.
            hikm.CSNBRNGLJ(returnCode, reasonCode, exitDataLength, exitData,
                           new hikmNativeInteger(1), ruleArray,
                           new hikmNativeInteger(0), new byte[0], randomLength,
                           randomValue);
            if (debug != null) {
              debug.text(Debug.TYPE_FINE, className, strings[10],
                         strings[5] + returnCode.getValue() +
                         strings[21] + reasonCode.getValue());
            }
          }
          catch (IllegalArgumentException excp) {
            throw passException(excp);
          }
          if (null != debug) {
            Base64Encoder encoder = new Base64Encoder();
            String exitDataText = "\n" + encoder.encodeBuffer(exitData);
            String randomValueText = "\n" + encoder.encodeBuffer(randomValue);
            String str = strings[11] + returnCode.getValue() + strings[26] +
                reasonCode.getValue() + strings[12] +
                exitDataLength.getValue() + strings[16] + exitDataText +
                strings[27] + randomLength.getValue() +
                strings[6] + randomValueText + "\n";
            debug.text(Debug.TYPE_FINEST, className, strings[10], str);
          }
          // Subtracted before the return code is checked; a failing call throws below, so the loop
          // does not continue.
          remainder -= randomLength.getValue();
        }
        catch (IllegalArgumentException excp) {
          if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[10], excp);
          }
          throw new RuntimeException(strings[31] + excp);
        }
        try {
          // A nonzero return code ends the request, with both codes carried into the exception's
          // message and fields.
          if (returnCode.getValue() != 0) {
            if (debug != null) {
              debug.text(Debug.TYPE_PUBLIC, className, strings[10],
                         strings[3] + returnCode.getValue() +
                         strings[34] + reasonCode.getValue());
            }
            throw new
                JCECCARuntimeException(1, strings[33],
                                       strings[9] + returnCode.getValue() +
                                       strings[0] + reasonCode.getValue(),
                                       returnCode.getValue(),
                                       reasonCode.getValue());
          }
        }
        catch (IllegalArgumentException excp) {
          throw passException(excp);
        }
      }
      else {
        try {
          if (null != debug) {
            Base64Encoder encoder = new Base64Encoder();
            String exitDataText = "\n" + encoder.encodeBuffer(exitData);
            String ruleArrayText = "\n" + encoder.encodeBuffer(ruleArray);
            String str = strings[43] + returnCode.getValue() + strings[26] +
                reasonCode.getValue() + strings[12] +
                exitDataLength.getValue() + strings[16] + exitDataText +
                strings[19] + ruleArrayText + "\n";
            debug.text(Debug.TYPE_FINEST, className, strings[10], str);
          }
          try {
            // The small path reuses the same 8-byte randomValue on every read and does not track
            // remainder; the final copy trims any excess.
            hikm.CSNBRNGJ(returnCode, reasonCode, exitDataLength, exitData,
                          ruleArray, randomValue);
            if (debug != null) {
              debug.text(Debug.TYPE_FINE, className, strings[10],
                         strings[39] + returnCode.getValue() +
                         strings[44] + reasonCode.getValue());
            }
          }
          catch (IllegalArgumentException excp) {
            throw passException(excp);
          }
          if (null != debug) {
            Base64Encoder encoder = new Base64Encoder();
            String exitDataText = "\n" + encoder.encodeBuffer(exitData);
            String randomValueText = "\n" + encoder.encodeBuffer(randomValue);
            String str = strings[41] + returnCode.getValue() + strings[26] +
                reasonCode.getValue() + strings[12] +
                exitDataLength.getValue() + strings[16] + exitDataText +
                strings[36] + randomValueText + "\n";
            debug.text(Debug.TYPE_FINEST, className, strings[10], str);
          }
        }
        catch (IllegalArgumentException excp) {
          if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[10], excp);
          }
          throw new RuntimeException(strings[8] + excp);
        }
        try {
          if (returnCode.getValue() != 0) {
            if (debug != null) {
              debug.text(Debug.TYPE_PUBLIC, className, strings[10],
                         strings[15] + returnCode.getValue() +
                         strings[0] + reasonCode.getValue());
            }
            throw new
                JCECCARuntimeException(1, strings[32],
                                       strings[24] + returnCode.getValue() +
                                       strings[0] + reasonCode.getValue(),
                                       returnCode.getValue(),
                                       reasonCode.getValue());
          }
        }
        catch (IllegalArgumentException excp) {
          throw passException(excp);
        }
      }
      // Each block lands at its own offset, e.g. the second block starts at 8 or at 8192.
      System.arraycopy(randomValue, 0, temp, index * readBlockSize,
                       randomValue.length);
    }
    try {
      // Copies exactly the requested length, dropping the unused tail of the last block.
      System.arraycopy(temp, 0, bytes, 0, bytes.length);
      if (debug != null) {
        debug.exit(Debug.TYPE_FINE, className, strings[10], bytes.length);
      }
    }
    catch (IllegalArgumentException excp) {
      throw passException(excp);
    }
  }






  /**
   * Logs the request and then always throws, whatever numBytes is.
   */
  @Override
  public byte[] engineGenerateSeed(int numBytes) throws
      java.lang.UnsupportedOperationException {
    try {
      if (debug != null) {
        debug.entry(Debug.TYPE_PUBLIC, className, strings[25],
                    new Integer(numBytes));
        debug.text(Debug.TYPE_PUBLIC, className, strings[22], strings[4]);
      }
    }
    catch (java.lang.UnsupportedOperationException excp) {
      throw passException(excp);
    }
    throw new java.lang.UnsupportedOperationException(strings[29]);
  }


  /**
   * Identity helper used by every catch block that rethrows.
   */
  private static RuntimeException passException(RuntimeException e) {
    return e;
  }

  private static final String[] strings;

  // Decodes the string table (two length-prefixed blocks, each XORed with its own key)
  static {
    String[] decoded = new String[46];
    int count = 0;
    String s = "";
    int len = s.length();
    int segmentLength = 12;
    int position = -1;
    int l = 57;
    boolean secondBlock = false;
    while (true) {
      position++;
      // Takes the next segment of the current block; segmentLength holds the length read from the
      // character just before it.
      char[] c = s.substring(position, position + segmentLength).toCharArray();
      int y = 0;
      do {
        int mask;
        switch (y % 7) {
          case 0:
            mask = 78;
            break;
          case 1:
            mask = 94;
            break;
          case 2:
            mask = 41;
            break;
          case 3:
            mask = 104;
            break;
          case 4:
            mask = 58;
            break;
          case 5:
            mask = 93;
            break;
          default:
            mask = 19;
        }
        // Each character is XORed with the block key l combined with one of seven masks, chosen by
        // the character's position modulo 7.
        c[y] = (char) (c[y] ^ (l ^ mask));
        y++;
      } while (y < c.length);
      decoded[count++] = new String(c).intern();
      position += segmentLength;
      if (position < len) {
        // The character after a segment gives the next segment's length, and the loop advances
        // past it on the next pass.
        segmentLength = s.charAt(position);
        continue;
      }
      if (secondBlock) {
        break;
      }
      // When the first block is used up, decoding restarts on the second block with its own
      // starting length and key; finishing the second block ends the loop.
      s = "";
      len = s.length();
      segmentLength = 15;
      position = -1;
      l = 6;
      secondBlock = true;
    }
    strings = decoded;
    // The logger and className come from the decoded table, so they are only usable after the
    // table has been filled.
    debug = Debug.getInstance(strings[17]);
    className = strings[40];
  }

}
