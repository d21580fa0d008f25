/*
 * Holds a password-based secret key as one byte per printable ASCII character, built from a
 * PBEKeySpec, PKCS5DerivedKeySpec or SecretKeySpec. The constructor pulls characters out of the
 * spec, rejects any outside space to tilde, copies them into the key bytes and blanks the
 * character array. Accessors hand out copies, while equals and hashCode combine the algorithm name
 * with the key bytes. Deserialization restores both fields and defaults the name, and finalize
 * zeroes the bytes. Messages and names come from a string table decoded at class load, and every
 * trace call is skipped when debug is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

class PBEKey
  implements SecretKey
{
  /**
   * One byte per password character, each between 0x20 and 0x7E; getEncoded hands out copies and
   * finalize zeroes it.
   */
  private byte[] key;
  /**
   * Algorithm name supplied by the caller; readObject falls back to strings[2] when the stream
   * holds none.
   */
  private String type;
  static final long serialVersionUID = 6550714301310581595L;
  
  /**
   * Filled by the static initializer; all diagnostics, the format name and the trace names index
   * into it.
   */
  private static final String[] strings;
  private static Debug debug;
  private static String className;

  public PBEKey(KeySpec spec, String type)
    throws InvalidKeySpecException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[21], spec, type);
    }
    // A null spec fails all three instanceof tests, so it is rejected here too.
    if (!(spec instanceof PBEKeySpec) && !(spec instanceof PKCS5DerivedKeySpec) && !(spec instanceof SecretKeySpec)) {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, className, strings[3], strings[4]);
      }
      throw new InvalidKeySpecException(strings[26]);
    }
    char[] password = null;
    if ((spec instanceof PBEKeySpec)) {
      password = ((PBEKeySpec)spec).getPassword();
    }
    if ((spec instanceof PKCS5DerivedKeySpec)) {
      password = ((PKCS5DerivedKeySpec)spec).getPassword();
    }
    if ((spec instanceof SecretKeySpec)) {
      byte[] encoded = ((SecretKeySpec)spec).getEncoded();
      // The encoded bytes become characters so that the same null and range checks below cover
      // this spec type.
      password = new String(encoded, ByteUtils.iso88591Charset).toCharArray();
    }
    if (password == null) {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, className, strings[3], strings[31]);
      }
      throw new InvalidKeySpecException(strings[16]);
    }
    // only printable ASCII characters are accepted
    for (int i = 0; i < password.length; i++) {
      // Only 0x20 (space) through 0x7E ('~') pass: a tab (0x09) fails this test, 'é' (0xE9) fails
      // the next one. An empty password passes and gives a zero-length key.
      if (password[i] < ' ') {
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, className, strings[3], strings[7]);
        }
        throw new InvalidKeySpecException(strings[0]);
      }
      if (password[i] > '~') {
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, className, strings[3], strings[7]);
        }
        throw new InvalidKeySpecException(strings[0]);
      }
    }
    this.key = new byte[password.length];
    for (int j = 0; j < password.length; j++) {
      // Every character is already at most 0x7E, so the mask leaves the value unchanged: 'a'
      // (0x61) becomes byte 0x61.
      this.key[j] = ((byte)(password[j] & 0x7F));
    }
    // Blanks the characters once they are copied into the key bytes.
    Arrays.fill(password, ' ');
    this.type = type;
    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[3]);
  }

  public byte[] getEncoded()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[13]);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[17], (byte[])this.key.clone());
    }
    // Each call returns a fresh array, so a caller may clear it without touching this key.
    return (byte[])this.key.clone();
  }

  public String getAlgorithm()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[8]);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[9], this.type);
    }
    return this.type;
  }

  public String getFormat()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[23]);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[30], strings[25]);
    }
    // The format name is a fixed table entry and does not depend on the key.
    return strings[20];
  }

  public int hashCode()
  {
    int hash = 0;
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[5]);
    }

    // Each byte is weighted by its position, so the byte at index 0 adds nothing: for bytes
    // {0x61,0x62,0x63} the sum is 98*1 + 99*2 = 296, which is then XORed with the hash of the
    // lower-cased algorithm name.
    for (int j = 1; j < this.key.length; j++) {
      hash += this.key[j] * j;
    }
    hash ^= getAlgorithm().toLowerCase().hashCode();
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, strings[22], hash);
    }
    return hash;
  }

  public boolean equals(Object other)
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[10]);
    }

    if (other == this) {
      if (debug != null) {
        debug.exit(Debug.TYPE_PUBLIC, className, strings[12], true);
      }
      return true;
    }

    if (!(other instanceof SecretKey)) {
      if (debug != null) {
        debug.exit(Debug.TYPE_PUBLIC, className, strings[18], false);
      }
      return false;
    }

    SecretKey otherKey = (SecretKey)other;
    // The names pass if they match ignoring case, or the other name upper-cased equals
    // strings[11], or this type is strings[2] and the other name upper-cased starts with it.
    // Otherwise the other key's bytes are never read.
    if (!otherKey.getAlgorithm().equalsIgnoreCase(this.type) && !otherKey.getAlgorithm().toUpperCase().equals(strings[11]))
    {
      if (!this.type.equals(strings[2]) || !otherKey.getAlgorithm().toUpperCase().startsWith(strings[2]))
      {
        if (debug != null) {
          debug.exit(Debug.TYPE_PUBLIC, className, strings[27], false);
        }
        return false;
      }
    }
    byte[] otherEncoded = otherKey.getEncoded();
    boolean result = Arrays.equals(this.key, otherEncoded);
    // Zeroes the copy obtained from the other key once the comparison is done.
    Arrays.fill(otherEncoded, (byte)0);

    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, strings[14], result);
    }

    return result;
  }

  private void readObject(ObjectInputStream stream)
    throws IOException, ClassNotFoundException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[28], stream);
    }
    ObjectInputStream.GetField fields = stream.readFields();
    this.key = ((byte[])fields.get(strings[24], null));
    // The key is cloned so this object does not share the array read from the stream.
    this.key = ((byte[])this.key.clone());
    this.type = ((String)fields.get(strings[6], null));
    if (this.type == null) {
      this.type = strings[2];
    }
    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[29]);
  }

  protected void finalize()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[19]);
    }

    // The null check makes a second call harmless.
    if (this.key != null) {
      Arrays.fill(this.key, (byte)0);
      this.key = null;
    }

    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[1]);
  }

  // XOR-decodes one chunk of the packed string table with the given seed
  private static String decode(String chunk, int seed)
  {
    // Each character is XORed with the seed XORed with a mask that repeats every seven positions.
    // With seed 125, position 8 (8 % 7 = 1) uses mask 87, giving 125 ^ 87 = 42. The result is
    // interned.
    char[] chars = chunk.toCharArray();
    int index = 0;
    do {
      int mask;
      switch (index % 7) {
      case 0:
        mask = 37; break;
      case 1:
        mask = 87; break;
      case 2:
        mask = 7; break;
      case 3:
        mask = 17; break;
      case 4:
        mask = 39; break;
      case 5:
        mask = 87; break;
      default:
        mask = 63; break;
      }
      chars[index] = (char)(chars[index] ^ (seed ^ mask));
      index++;
    } while (index < chars.length);
    return new String(chars).intern();
  }

  static {
    // count carries over between the two blocks, so the second block's entries follow the first
    // block's in the same array.
    String[] decoded = new String[33];
    int count = 0;

    // first packed block: length-prefixed chunks, first chunk has length 21
    String packed = "";
    int packedLength = packed.length();
    int chunkLength = 21;
    int pos = -1;
    do {
      // After the first chunk, each chunk is preceded by one character holding its length. The
      // first chunk spans 0..20, the length character sits at 21, and this increment moves the
      // next chunk's start to 22.
      pos++;
      decoded[count++] = decode(packed.substring(pos, pos + chunkLength), 125);
      pos += chunkLength;
      if (pos < packedLength) {
        chunkLength = packed.charAt(pos);
      }
    } while (pos < packedLength);

    // second packed block: first chunk has length 14
    packed = "";
    packedLength = packed.length();
    chunkLength = 14;
    pos = -1;
    do {
      pos++;
      decoded[count++] = decode(packed.substring(pos, pos + chunkLength), 81);
      pos += chunkLength;
      if (pos < packedLength) {
        chunkLength = packed.charAt(pos);
      }
    } while (pos < packedLength);

    strings = decoded;
    // Must come after strings is assigned, because the debug name and className are read from the
    // table.
    debug = Debug.getInstance(strings[15]);
    className = strings[32];
  }
}
