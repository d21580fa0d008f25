/*
 * Reads two vendor-defined attributes from the PKCS#11 object behind a key: a Boolean flag and a
 * text label. isSensitive and getKeyLabel share one pattern: log entry, fetch the key's object,
 * read the attribute, replace a read failure with a default, then log exit. Logging goes through a
 * static Debug instance that may be null. Its name, the class name and the method names all come
 * from a string table built once in the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11Key;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;

/**
 * Common code to handle hardware key attributes.
 */
final class HardwareKeyAttributes
{

    // Vendor-defined attribute holding the key's Boolean flag
    static final int BOOL_ATTR_ID = 0x80000006;
    // Vendor-defined attribute holding the key's label
    static final int LABEL_ATTR_ID = 0x80000009;

    // Hide this ctor because this utility class is not intended
    // for instantiation.
    private HardwareKeyAttributes()
    {
    }

  static  boolean isSensitive(PKCS11Key key) 
  {

    try {
      if (debug != null) {
        debug.entry(Debug.TYPE_PUBLIC, className, strings[4], key);
      }

    Boolean sensitive = false;

    // With no object behind the key, no attribute is read and the default false is returned.
    PKCS11Object o = key.getObject();
    if ( o != null ) 
    {
      try 
      {
        // Any PKCS11Exception from the read is absorbed by the catch below, so callers see false
        // rather than an exception.
        sensitive = (Boolean)o.getAttributeValue(BOOL_ATTR_ID);
      }
      catch (PKCS11Exception e) 
      {
        // An attribute that cannot be read counts as false.
        sensitive = false;
      }


    }

    try 
    {
      if (debug != null) {
        debug.exit(Debug.TYPE_PUBLIC, className, strings[1], sensitive);
      }

    return sensitive;

            } catch (PKCS11Exception e) 
            {
                throw passThrough(e);
            }

        } catch (PKCS11Exception e) {
            throw passThrough(e);
        }
    }

  static  String getKeyLabel(PKCS11Key key) 
  {

    try {
      if (debug != null) {
        debug.entry(Debug.TYPE_PUBLIC, className, strings[0], key);
      }

    String label = null;

    // With no object behind the key, the method returns null.
    PKCS11Object o = key.getObject();
    if ( o != null ) 
    {
      try 
      {
        label = (String)o.getAttributeValue(LABEL_ATTR_ID);
        // Appends an entry from the string table to the label read from the device.
        label = label + strings[2];
      }
      catch (PKCS11Exception e) 
      {
        // A label that cannot be read is returned as null.
        label = null;
      }
    }

    try 
    {
      if (debug != null) {
        debug.exit(Debug.TYPE_PUBLIC, className, strings[5], label);
      }

    return label;

            } catch (PKCS11Exception e) 
            {
                throw passThrough(e);
            }

        } catch (PKCS11Exception e) {
            throw passThrough(e);
        }
    }

    /**
     * Returns the same exception, so a caught exception is rethrown unchanged.
     */
    private static PKCS11Exception passThrough(PKCS11Exception e) {
        return e;
    }

    private static final String sourceName;

    private static Debug debug;

    private static String className;

private static final String[] strings;

// Decodes the class's string table.
static
{
  // Holds eight entries, filled in order by two passes over packed text with different keys and
  // starting chunk lengths.
  String[] decoded = new String[8];
  int count = 0;
  String packed = "";
  int packedLength = packed.length();
  char chunkLength = '\u0011';
  int pos = -1;
  int key = 24;
  boolean lastPart = false;
  while (true)
    {
      pos++;
      // Each chunk's length is the character just before it, and each character is XORed with the
      // key mixed with one of seven masks chosen by position.
      char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
      int j = 0;
      do
      {
        int mask;
        switch (j % 7)
        {
        case 0:
          mask = 7;
          break;
        case 1:
          mask = 4;
          break;
        case 2:
          mask = 93;
          break;
        case 3:
          mask = 93;
          break;
        case 4:
          mask = 63;
          break;
        case 5:
          mask = 88;
          break;
        default:
          mask = 64;
          break;
        }
        chars[j] = (char) (chars[j] ^ (key ^ mask));
        j++;
      } while (j < chars.length);
      decoded[count++] = new String(chars).intern();
      pos += chunkLength;
      if (pos < packedLength)
      {
        chunkLength = packed.charAt(pos);
      } else if (lastPart)
      {
        break;
      } else
      {
        packed = "";
        packedLength = packed.length();
        chunkLength = '\t';
        pos = -1;
        key = 28;
        lastPart = true;
      }
    }
  // Must run before the lines below, because sourceName, debug and className are read from this
  // table.
  strings = decoded;
  sourceName = strings[3];
  debug = Debug.getInstance(strings[6]);
  className = strings[7];
}

}
