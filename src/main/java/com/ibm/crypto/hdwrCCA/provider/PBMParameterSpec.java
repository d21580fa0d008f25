/*
 * Holds the inputs for a password-based MAC: a salt, a one-way function id, an iteration count and
 * a MAC algorithm id. The constructor checks all four before storing any of them, and it throws
 * IllegalArgumentException on the first one that fails. The salt is copied on the way in and on
 * the way out. Each method reports entry and exit to a tracer only when the static debug field is
 * non-null. The messages and names it uses come from a table built once by the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.x509.AlgorithmId;

import java.security.spec.AlgorithmParameterSpec;

public class PBMParameterSpec
implements AlgorithmParameterSpec
{
  /**
   * This is a private copy. Callers only ever receive clones of it.
   */
  private byte[] salt;
  private AlgorithmId owf;
  /**
   * Zero is accepted and only negative values are rejected.
   */
  private int iterationCount;
  private AlgorithmId mac;

  //Debug
  static private Debug debug;
  /**
   * This is set by the static initializer from an entry in the string table.
   */
  static private String debugSource = null;

  public PBMParameterSpec(byte[] salt, AlgorithmId owf, int iterationCount,
    AlgorithmId mac)
  {
    if(debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugSource, lookupStrings[12],
        salt, owf, new Integer(iterationCount), mac);
    }

    // The checks run in the order salt, owf, count, mac, so a call with several bad arguments
    // reports only the first one.
    if(salt == null) {
      if(debug != null)
        debug.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10],
          lookupStrings[15]);
      throw new IllegalArgumentException(lookupStrings[5]);
    }
    if(owf == null) {
      if(debug != null)
        debug.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10],
          lookupStrings[20]);
      throw new IllegalArgumentException(lookupStrings[13]);
    }
    if(iterationCount < 0) {
      if(debug != null)
        debug.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10],
          lookupStrings[11]);
      throw new IllegalArgumentException(lookupStrings[6]);
    }
    if(mac == null) {
      if(debug != null)
        debug.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10],
          lookupStrings[2]);
      throw new IllegalArgumentException(lookupStrings[19]);
    }
    // Cloning means later edits to the caller's array cannot change this spec.
    this.salt = salt.clone();
    this.owf = owf;
    this.iterationCount = iterationCount;
    this.mac = mac;

    if(debug != null) 
      debug.exit(Debug.TYPE_PUBLIC, debugSource, lookupStrings[10],
        lookupStrings[16]);
  }

  public byte[] getSalt()
  {
    if(debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugSource, lookupStrings[1]);
      // The trace receives its own clone, separate from the array that is returned.
      debug.exit(Debug.TYPE_PUBLIC, debugSource, lookupStrings[4], salt.clone());
    }

    // A new array is returned on each call, so a caller can modify it without affecting this
    // object.
    return(salt.clone());
  }  

  public AlgorithmId getOwf()
  {
    if(debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugSource, lookupStrings[9]);
      debug.exit(Debug.TYPE_PUBLIC, debugSource, lookupStrings[8], owf);
    }

    // Unlike the salt, the same AlgorithmId reference passed to the constructor is returned.
    return(owf);
  }

  public int getIterationCount()
  {
    if(debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugSource, lookupStrings[0]);
      debug.exit(Debug.TYPE_PUBLIC, debugSource, lookupStrings[17],
        iterationCount);
    }

    return(iterationCount);
  }

  public AlgorithmId getMac()
  {
    if(debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugSource, lookupStrings[3]);
      debug.exit(Debug.TYPE_PUBLIC, debugSource, lookupStrings[7], mac);
    }

    return(mac);
  }
  
  // String table, decoded once when the class is loaded
  private static final String lookupStrings[];

  /**
   * The table must be filled before debug and debugSource are assigned, since both are read from
   * its entries.
   */
  static
  {
    String strings[] = new String[21];
    int    count         = 0;
    String encoded       = "";
    int    encodedLength = encoded.length();
    int    position      = -1;
    int    currentLength = 17;
    int    xorKey        = 125;
    boolean secondBlock  = false;

    for (;;)
    {
      position++;
      char decodeBuffer[] = encoded.substring(position, position + currentLength).toCharArray();

      // the first character is always decoded, even for an empty chunk
      int charIndex = 0;
      do
      {
        // Each character is XORed with xorKey combined with a constant chosen by its index mod 7,
        // so the pattern repeats every seven characters; for example, index 8 takes case 1.
        switch (charIndex % 7)
        {
        case 1:
          decodeBuffer[charIndex] ^= xorKey ^ (char) 113;
          break;
        case 2:
          decodeBuffer[charIndex] ^= xorKey ^ (char) 110;
          break;
        case 5:
          decodeBuffer[charIndex] ^= xorKey ^ (char) 46;
          break;
        case 3:
          decodeBuffer[charIndex] ^= xorKey ^ (char) 18;
          break;
        case 4:
          decodeBuffer[charIndex] ^= xorKey ^ (char) 74;
          break;
        case 0:
          decodeBuffer[charIndex] ^= xorKey ^ (char) 19;
          break;
        case 6:
        default:
          decodeBuffer[charIndex] ^= xorKey ^ (char) 87;
          break;
        }
        charIndex++;
      } while (charIndex < decodeBuffer.length);

      // Interning lets equal entries share one String instance.
      strings[count++] = new String(decodeBuffer).intern();

      // This moves onto the length character, and the increment at the top of the loop then steps
      // past it.
      position += currentLength;
      if (position < encodedLength)
      {
        // the character after each chunk holds the next chunk's length
        currentLength = (int) encoded.charAt(position);
      }
      else if (!secondBlock)
      {
        // continue with the second encoded block, which uses another key
        encoded = "";
        encodedLength = encoded.length();
        currentLength = 17;
        // Starting from -1 means the loop's increment lands on index 0 of the new block.
        position = -1;
        xorKey = 70;
        secondBlock = true;
      }
      else
      {
        // The loop stops once the second block is used up.
        break;
      }
    }

    lookupStrings = strings;
    debug = Debug.getInstance(lookupStrings[14]);
    debugSource = lookupStrings[18];
  }
}
