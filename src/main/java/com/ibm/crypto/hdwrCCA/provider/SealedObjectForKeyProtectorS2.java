/*
 * Seals a serializable object, or copies an existing one, and rebuilds its parameters as PBES2
 * parameters for HmacSHA1 with AES-128. The provider used for them is looked up once at class
 * load. If no parameters are stored, getParameters returns null and logs that case. A failed
 * construction or decoding is logged. Static fields, including the debug handle and provider, come
 * from the string table built in the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SealedObject;

final class SealedObjectForKeyProtectorS2
  extends SealedObject
{
  private static Debug debug;
  private static String className;
  /**
   * Security.getProvider returns null when no provider with that name is installed.
   */
  private static Provider prod;
  
  protected SealedObjectForKeyProtectorS2(Serializable object, Cipher cipher)
    throws IOException, IllegalBlockSizeException
  {
    super(object, cipher);
    if (debug != null)
    {
      debug.entry(16384L, className, strings[5], object, cipher);
      debug.exit(16384L, className, strings[5]);
    }
  }
  
  protected SealedObjectForKeyProtectorS2(SealedObject sealedObject)
  {
    super(sealedObject);
    if (debug != null)
    {
      debug.entry(16384L, className, strings[7], sealedObject);
      debug.exit(16384L, className, strings[5]);
    }
  }
  
  protected AlgorithmParameters getParameters()
  {
    if (debug != null)
    {
      debug.entry(16384L, className, strings[1]);
      // Logs the no-parameters case separately before returning null.
      if (this.encodedParams == null) {
        debug.text(16384L, className, strings[9], strings[4]);
      }
    }
    AlgorithmParameters params = null;
    if (this.encodedParams == null)
    {
      params = null;
    }
    else
    {
      try
      {
        // Passes the provider resolved at class load. A NoSuchAlgorithmException from here is
        // caught below and leaves params null.
        params = new PBES2AlgorithmParameters(new PBES2Parameters.HmacSHA1AndAES_128(), prod, strings[2]);
        
        // Decodes the stored bytes into the new parameters object.
        params.init(this.encodedParams);
      }
      catch (NoSuchAlgorithmException e)
      {
        if (debug != null) {
          debug.exception(16384L, className, strings[9], e);
        }
      }
      catch (IOException e)
      {
        if (debug != null) {
          debug.exception(16384L, className, strings[9], e);
        }
      }
    }
    if (debug != null) {
      debug.exit(16384L, className, strings[9], params);
    }
    return params;
  }
  
  private static final String pbeAlgo;
  private static final String[] strings;
  
  // Decodes the class's string table, then sets up the static fields.
  static
  {
    // Ten entries, filled in order across two passes.
    String[] decoded = new String[10];
    int count = 0;
    String encoded = "";
    int length = "".length();
    int segmentLength = 9;
    int mask = 124;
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
        // Each character is XORed with mask ^ key, where the key repeats every seven characters.
        switch (j % 7)
        {
        case 0: 
          key = 36; break;
        case 1: 
          key = 23; break;
        case 2: 
          key = 38; break;
        case 3: 
          key = 11; break;
        case 4: 
          key = 26; break;
        case 5: 
          key = 87; break;
        default: 
          key = 34; break;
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
      // Ends after the second pass; the first pass switches to a new source and a new mask.
      if (secondPart) {
        break;
      }
      encoded = "";
      length = "".length();
      segmentLength = 9;
      mask = 54;
      pos = -1;
      secondPart = true;
    }
    strings = decoded;
    pbeAlgo = strings[3];
    debug = Debug.getInstance(strings[0]);
    className = strings[6];
    // Resolved once here and shared by every instance's getParameters call.
    prod = Security.getProvider(strings[8]);
  }
}
