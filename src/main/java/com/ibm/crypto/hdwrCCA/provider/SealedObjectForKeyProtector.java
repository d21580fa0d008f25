/*
 * Seals a serializable object with a cipher, or copies an existing sealed object, and rebuilds the
 * cipher's algorithm parameters from the encoded parameters stored with it. getParameters tries
 * one algorithm/provider pair, falls back to a second pair when the provider is missing, and then
 * initializes the result from the stored bytes. A failed lookup is logged and leaves the result
 * null. The static initializer fills the string table before debug and className are set, and
 * every debug call runs only when Debug.getInstance returned non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SealedObject;

final class SealedObjectForKeyProtector
  extends SealedObject
{
  /**
   * Fixed serialization version; changing it breaks deserialization of instances already written.
   */
  static final long serialVersionUID = -2260082526561564432L;
  private static Debug debug;
  private static String className;
  
  SealedObjectForKeyProtector(Serializable object, Cipher cipher)
    throws IOException, IllegalBlockSizeException
  {
    // SealedObject serializes and encrypts the object with the supplied cipher, which must already
    // be initialized, and keeps that cipher's encoded parameters.
    super(object, cipher);
    if (debug != null)
    {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[7], object, cipher);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[7]);
    }
  }
  
  SealedObjectForKeyProtector(SealedObject sealedObject)
  {
    // Copies the encrypted content and parameter bytes of an existing sealed object.
    super(sealedObject);
    if (debug != null)
    {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[0], sealedObject);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[7]);
    }
  }
  
  AlgorithmParameters getParameters()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[8]);
    }
    AlgorithmParameters params = null;
    // Stays null when the sealing cipher supplied no parameters, so there is nothing to rebuild.
    if (this.encodedParams == null)
    {
      params = null;
    }
    else
    {
      try
      {
        try
        {
          // The inner catch handles only a missing provider here; if the fallback pair fails too,
          // the outer catches log it and params stays null.
          params = AlgorithmParameters.getInstance(strings[9], strings[1]);
        }
        catch (NoSuchProviderException e)
        {
          // fall back to the alternative algorithm/provider pair
          params = AlgorithmParameters.getInstance(strings[6], strings[4]);
        }
        // Decodes the stored bytes into the instance just obtained.
        params.init(this.encodedParams);
      }
      catch (NoSuchProviderException e)
      {
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[5], e);
        }
      }
      catch (NoSuchAlgorithmException e)
      {
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[5], e);
        }
      }
      catch (IOException e)
      {
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[5], e);
        }
      }
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, strings[5], params);
    }
    return params;
  }
  
  private static final String[] strings;
  
  // Decodes the class's string table, then sets up the debug fields.
  static
  {
    // Holds ten entries, filled in order by count across both passes.
    String[] decoded = new String[10];
    int count = 0;
    String encoded = "";
    int length = "".length();
    int segmentLength = 27;
    int mask = 61;
    boolean secondPart = false;
    int pos = -1;
    while (true)
    {
      pos++;
      char[] chars = encoded.substring(pos, pos + segmentLength).toCharArray();
      int j = 0;
      do
      {
        int key;
        // The key repeats every seven characters, and each character is XORed with mask ^ key, so
        // applying the same step again restores the input.
        switch (j % 7)
        {
        case 0: 
          key = 15; break;
        case 1: 
          key = 19; break;
        case 2: 
          key = 36; break;
        case 3: 
          key = 126; break;
        case 4: 
          key = 96; break;
        case 5: 
          key = 15; break;
        default: 
          key = 121; break;
        }
        chars[j] = ((char)(chars[j] ^ (mask ^ key)));
        j++;
      } while (j < chars.length);
      decoded[(count++)] = new String(chars).intern();
      pos += segmentLength;
      if (pos < length)
      {
        // the next segment's length follows the current segment
        segmentLength = encoded.charAt(pos);
        continue;
      }
      // Two passes run: after the first, the segment length and mask are reset and the second
      // source is read, and then the loop ends.
      if (secondPart) {
        break;
      }
      encoded = "";
      length = "".length();
      segmentLength = 13;
      mask = 68;
      pos = -1;
      secondPart = true;
    }
    strings = decoded;
    // Must follow the assignment of strings, because both static fields are taken from the table.
    debug = Debug.getInstance(strings[3]);
    className = strings[2];
  }
}
