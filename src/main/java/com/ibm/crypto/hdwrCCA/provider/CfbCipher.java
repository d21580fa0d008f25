/*
 * A block-cipher chaining wrapper that delegates single-block work to an inner SymmetricCipher and
 * keeps a one-block feedback register between blocks. setCipher must run first, because it fixes
 * blockSize and allocates the register. One of the init methods must then key the inner cipher and
 * load the IV into the register. encrypt and decrypt chain blocks through the register, and reset
 * reloads it from the IV. Every trace call runs only when the static Debug instance is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

class CfbCipher
extends SymmetricCipher
implements FeedbackCipher
{
  /**
   * Inner cipher that performs the per-block encrypt and decrypt; it must be set before any init,
   * encrypt or decrypt call.
   */
  private SymmetricCipher cipher;
  /**
   * Chaining state of blockSize bytes; it holds the IV after init or reset and is overwritten
   * after every block.
   */
  private byte[] register;
  private byte[] iv = null;
  /**
   * Stays -1 until setCipher succeeds; after that it is the inner cipher's block size and the
   * length of the register and the IV.
   */
  private int blockSize = -1;
  
  private static final String[] strings;
  private static final String feedback;
  private static Debug debug;
  private static String debugClassName;
  
  @Override
  public String getFeedback()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[8]);
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[9], strings[4]);
    }
    return feedback;
  }
  
  void setCipher(SymmetricCipher cipher)
    throws NoSuchAlgorithmException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[0], cipher);
    }
    // blockSize is assigned inside the test, so a cipher reporting zero or a negative size is
    // rejected here before any field but blockSize changes.
    if ((cipher == null) || ((blockSize = cipher.getBlockSize()) <= 0))
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[3], strings[24]);
      }
      throw new NoSuchAlgorithmException(strings[11]);
    }
    this.cipher = cipher;
    register = new byte[blockSize];
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[3]);
    }
  }
  
  @Override
  int getBlockSize() {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[1]);
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[6], blockSize);
    }
    return blockSize;
  }
  
  @Override
  public byte[] getIV() {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[19]);
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[7], iv);
    }
    // Returns the iv field itself rather than a copy, so changes made by a caller reach the array
    // that reset later reads.
    return iv;
  }
  
  @Override
  void initKey(Key key)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[10], key);
    }
    // The inner cipher is keyed with no parameters before a fresh IV is produced.
    cipher.initKey(key);
    
    SecureRandom random = null;
    // Tries the generator named by a table entry; if that algorithm is unavailable, the default
    // SecureRandom is used.
    try { random = SecureRandom.getInstance(strings[2]);
    }
    catch (NoSuchAlgorithmException e) {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[10], e);
      }
      random = new SecureRandom();
    }
    // A new random IV of one block is made on each keying. With blockSize 8, the IV and the
    // register both get the same 8 random bytes.
    iv = new byte[blockSize];
    random.nextBytes(iv);
    System.arraycopy(iv, 0, register, 0, blockSize);
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[10]);
    }
  }
  

  @Override
  void initKeyWithParams(Key key, AlgorithmParameterSpec params)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[18], key, params);
    }
    

    // An IvParameterSpec must carry exactly blockSize bytes. The inner cipher is then keyed
    // without the spec, since it only needs the key.
    if ((params != null) && ((params instanceof IvParameterSpec))) {
      IvParameterSpec ivps = (IvParameterSpec)params;
      iv = ivps.getIV();
      if ((iv == null) || (iv.length != blockSize))
      {
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[10], strings[16]);
        }
        throw new InvalidAlgorithmParameterException(strings[14]);
      }
      System.arraycopy(iv, 0, register, 0, blockSize);
      cipher.initKey(key);
    }
    else if ((params != null) && ((params instanceof RC5ParameterSpec))) {
      RC5ParameterSpec r5ps = (RC5ParameterSpec)params;
      iv = r5ps.getIV();
      // RC5 and RC2 specs require an 8-byte IV. The whole spec is passed to the inner cipher,
      // which may need its other settings.
      if ((iv != null) && (iv.length == 8)) {
        System.arraycopy(iv, 0, register, 0, blockSize);
      } else {
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[10], strings[21]);
        }
        throw new InvalidAlgorithmParameterException(strings[28]);
      }
      cipher.initKeyWithParams(key, params);
    }
    else if ((params != null) && ((params instanceof RC2ParameterSpec))) {
      RC2ParameterSpec r2ps = (RC2ParameterSpec)params;
      iv = r2ps.getIV();
      if ((iv != null) && (iv.length == 8)) {
        System.arraycopy(iv, 0, register, 0, blockSize);
      } else {
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[10], strings[28]);
        }
        throw new InvalidAlgorithmParameterException(strings[28]);
      }
      cipher.initKeyWithParams(key, params);
    }
    else {
      // A null spec or any other spec type is rejected, and the inner cipher is left unkeyed.
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[10], strings[23]);
      }
      throw new InvalidAlgorithmParameterException(strings[20]);
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[10]);
    }
  }
  
  @Override
  public void reset() {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[22]);
    }
    // Reloads the register from the stored IV, so the next call starts a new chain. It depends on
    // an earlier init having set iv.
    System.arraycopy(iv, 0, register, 0, blockSize);
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[12]);
    }
  }
  

  @Override
  public void encrypt(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
    throws IllegalBlockSizeException
    
  {
    // Input is consumed in whole steps of blockSize bytes from inOffset up to endOffset.
    int endOffset = inOffset + inLength;
    
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[15], in, new Integer(inOffset), new Integer(inLength), out, new Integer(outOffset));
    }
    while (inOffset < endOffset) {
      for (int i = 0; i < blockSize; i++) {
        // The block fed to the inner cipher is the plaintext XORed with the register.
        register[i] ^= in[(i + inOffset)];
      }
      cipher.encrypt(register, 0, blockSize, out, outOffset);
      
      for (int i = 0; i < blockSize; i++) {
        // The next register value is plaintext XOR ciphertext. With blockSize 8 and 16 input
        // bytes, block 2 is encrypted from P2 ^ P1 ^ C1.
        register[i] = ((byte)(in[(i + inOffset)] ^ out[(i + outOffset)]));
      }
      inOffset += blockSize;
      outOffset += blockSize;
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[25]);
    }
  }
  
  @Override
  public void decrypt(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
    throws IllegalBlockSizeException
  {
    int endOffset = inOffset + inLength;
    
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[26], in, new Integer(inOffset), new Integer(inLength), out, new Integer(outOffset));
    }
    while (inOffset < endOffset) {
      // This step undoes the inner encryption and yields the plaintext XORed with the register,
      // the value that encrypt fed to the inner cipher.
      cipher.decrypt(in, inOffset, blockSize, out, outOffset);
      
      for (int i = 0; i < blockSize; i++) {
        // XORing with the register recovers the plaintext, mirroring the first XOR in encrypt.
        out[(i + outOffset)] = ((byte)(out[(i + outOffset)] ^ register[i]));
      }
      for (int i = 0; i < blockSize; i++) {
        // The register is rebuilt as plaintext XOR ciphertext, as in encrypt, so both directions
        // stay in step block by block.
        register[i] = ((byte)(out[(i + outOffset)] ^ in[(i + inOffset)]));
      }
      
      inOffset += blockSize;
      outOffset += blockSize;
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[27]);
    }
  }
  
  // Decodes the string table: length-prefixed chunks, each XORed with a key and a 7-entry mask.
  static {
    String[] decoded = new String[29];
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    int chunkLength = 17;
    int pos = -1;
    int key = 52;
    boolean lastPart = false;
    for (;;)
    {
      pos++;
      String chunk = encoded.substring(pos, pos + chunkLength);
      char[] chars = chunk.toCharArray();
      int i = 0;
      do {
        int mask;
        switch (i % 7) {
        case 0: 
          mask = 108;
          break;
        case 1: 
          mask = 25;
          break;
        case 2: 
          mask = 106;
          break;
        case 3: 
          mask = 69;
          break;
        case 4: 
          mask = 79;
          break;
        case 5: 
          mask = 3;
          break;
        default: 
          mask = 127;
          break;
        }
        chars[i] = (char)(chars[i] ^ (key ^ mask));
        i++;
      } while (i < chars.length);
      decoded[(count++)] = new String(chars).intern();
      
      pos += chunkLength;
      if (pos < encodedLength) {
        chunkLength = encoded.charAt(pos);
      } else if (!lastPart) {
        encoded = "";
        encodedLength = encoded.length();
        chunkLength = 7;
        pos = -1;
        key = 4;
        lastPart = true;
      } else {
        break;
      }
    }
    // The decoded table supplies the feedback name, the name used to look up the Debug instance
    // and the class name passed to trace calls. It is built once when the class loads.
    strings = decoded;
    
    feedback = strings[17];
    
    debug = Debug.getInstance(strings[5]);
    
    debugClassName = strings[13];
  }
}
