/*
 * Checks and stores the inputs for PKCS #5 password-based key derivation, and hands them back
 * through getters. The constructor validates each argument in a fixed order and throws
 * IllegalArgumentException on the first one that fails, so no instance exists with bad fields. All
 * messages and trace names come from the shared encodedStrings table by index. Each trace call is
 * skipped while debug is null. The password is held in a private copy that finalize blanks out.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.KeySpec;
import java.util.Arrays;

/**
 * Key specification holding the password, salt, iteration count, key length
 * and encryption function used for PKCS #5 password-based key derivation.
 */

public class PKCS5DerivedKeySpec
implements KeySpec
{
    /**
     * Private copy of the caller's array, so later changes to the caller's array do not reach it.
     * getPassword hands out copies, and finalize overwrites it.
     */
    private char[] password;
    /**
     * The caller's array is stored as passed. Its length is checked against the encryption
     * function: exactly 8 bytes for three functions, at least 8 for all others.
     */
    private byte[] salt;
    private int iterationCount;
    /**
     * Only upper bounds are checked, and they depend on the function. Zero and negative values
     * pass the constructor.
     */
    private int keyLength;
    private String encryptionFunction;

   /**
    * Tracer shared by all instances. Every trace call below first tests it for null.
    */
   private static Debug debug;
   private static String sourceClass;
   /**
    * Table filled once in the static block. Messages, method names and function names are all
    * looked up by fixed index, so the order of its entries must not change.
    */
   private static final String[] encodedStrings;
   static
   {
      String[] strings = new String[38];
      int encodingIndex = 0;
      String encodedString = "";
      int len = encodedString.length();
      char delta = 25;
      int loc = -1;
      int mult = 49;
      boolean secondPart = false;
      // Each chunk is XOR-decoded; the character after a chunk gives the next chunk's length.
      while (true) {
         loc++;
         String temp = encodedString.substring(loc, loc + delta);
         char[] oldChars = temp.toCharArray();
         int off = 0;
         do {
            oldChars[off] = (char)(oldChars[off] ^ (mult ^ (off%7 == 0 ? 26 : off%7 == 1 ? 28 : off%7 == 2 ? 18 : off%7 == 3 ? 117 : off%7 == 4 ? 126 : off%7 == 5 ? 71 : 123)));
            off++;
         } while (off < oldChars.length);
         strings[(encodingIndex++)] = new String(oldChars).intern();
         loc += delta;
         if (loc < len) {
            delta = encodedString.charAt(loc);
            continue;
         }
         if (secondPart)
            break;
         // switch to the second encoded block, which uses another key
         encodedString = "";
         len = encodedString.length();
         delta = 25;
         loc = -1;
         mult = 64;
         secondPart = true;
      }
      // The table must be complete before debug and sourceClass read entries 16 and 3 from it.
      encodedStrings = strings;
      debug = Debug.getInstance(encodedStrings[16]);
      sourceClass = encodedStrings[3];
   }

   /**
    * The order of checks matters. Password comes first, because cloning a null array would throw
    * NullPointerException instead. The function comes next, because the salt and key-length rules
    * compare against it.
    */
   public PKCS5DerivedKeySpec(char[] password,
                              byte[] salt, 
                              int iterationCount,
                              int keyLength,
                              String encryptionFunction)
   {
      if (debug != null)
         debug.entry(Debug.TYPE_PUBLIC, sourceClass,
            encodedStrings[28],
            new Object[] 
            { 
               password,
               salt,
               new Integer(iterationCount),
               new Integer(keyLength),
               encryptionFunction
            });

      // Both null and an empty array are rejected, so a stored password always has at least one
      // character.
      if(password == null || password.length == 0)
      {
         if (debug != null)
            debug.text(Debug.TYPE_PUBLIC, sourceClass,
                       encodedStrings[1],
                       encodedStrings[35]);
         throw new IllegalArgumentException(encodedStrings[17]);
      }

      // clone password to prevent subsequent modification
      this.password = password.clone();

      // An empty string is rejected as well as null. After this point encryptionFunction is
      // non-null, so the equals calls below cannot fail.
      if(encryptionFunction == null || encryptionFunction.length() == 0)
      {
         if (debug != null)
            debug.text(Debug.TYPE_PUBLIC, sourceClass,
                       encodedStrings[1],
                       encodedStrings[0]);
         throw new IllegalArgumentException(encodedStrings[36]);
      }
      else
         this.encryptionFunction = new String(encryptionFunction);

      if(salt == null)
      {
         if (debug != null)
            debug.text(Debug.TYPE_PUBLIC, sourceClass,
                       encodedStrings[1],
                       encodedStrings[10]);
         throw new IllegalArgumentException(encodedStrings[11]);
      }
      // Example: a 16-byte salt is rejected for the three functions at entries 34, 12 and 31, but
      // accepted for any other function, which only needs 8 or more bytes.
      if(encryptionFunction.equals(encodedStrings[34]) ||
         encryptionFunction.equals(encodedStrings[12]) ||
         encryptionFunction.equals(encodedStrings[31]))
      {
         // these functions require a salt of exactly 8 bytes
         if(salt.length != 8)
         {
            if (debug != null)
               debug.text(Debug.TYPE_PUBLIC, sourceClass,
                          encodedStrings[1],
                          encodedStrings[21]);

            throw new IllegalArgumentException(encodedStrings[7]);
         }
      }
      // reject salt that is less than 8-byte in length
      else if(salt.length < 8)
      {
         if (debug != null)
            debug.text(Debug.TYPE_PUBLIC, sourceClass,
                       encodedStrings[1],
                       encodedStrings[26]);
         throw new IllegalArgumentException(encodedStrings[6]);
      }
      this.salt = salt;

      // Zero and negative counts are rejected, so a stored count is at least 1.
      if(iterationCount < 1)
      {
         if (debug != null)
            debug.text(Debug.TYPE_PUBLIC, sourceClass,
                       encodedStrings[1],
                       encodedStrings[24]);
         throw new IllegalArgumentException(encodedStrings[9]);
      }
      this.iterationCount = iterationCount;

      // Caps key length by function. Example: a length of 24 fails here for entries 19 and 23,
      // which allow at most 16. It fails the next check for entry 37, which allows at most 20. For
      // any other function it passes, since 24 is within the general limit of 29.
      if((keyLength > 16)&&(encryptionFunction.equals(encodedStrings[19]) ||
                            encryptionFunction.equals(encodedStrings[23])))
      {
         if (debug != null)
            debug.text(Debug.TYPE_PUBLIC, sourceClass,
                       encodedStrings[1],
                       encodedStrings[18]+keyLength+encodedStrings[30]+encryptionFunction+"");

          throw new IllegalArgumentException(encodedStrings[14]+keyLength+encodedStrings[2]+encryptionFunction+"");
      }
      if( (keyLength > 20) && (encryptionFunction.equals(encodedStrings[37])) )
      {
         if (debug != null)
            debug.text(Debug.TYPE_PUBLIC, sourceClass,
                       encodedStrings[1],
                       encodedStrings[14]+keyLength+encodedStrings[2]+encryptionFunction+"");
         throw new IllegalArgumentException(encodedStrings[14]+keyLength+encodedStrings[2]+encryptionFunction+"");
      }
      // General ceiling for every function: 30 or more is rejected even when the function-specific
      // checks passed.
      if(keyLength > 29)
      {
         if (debug != null)
            debug.text(Debug.TYPE_PUBLIC, sourceClass,
                       encodedStrings[1],
                       encodedStrings[14]+keyLength+encodedStrings[2]+encryptionFunction+"");
         throw new IllegalArgumentException(encodedStrings[14]+keyLength+encodedStrings[2]+encryptionFunction+"");
      }
      this.keyLength = keyLength;
      if (debug != null)
         debug.exit(Debug.TYPE_PUBLIC, sourceClass, encodedStrings[1]);
   }

   /**
    * Returns a new copy on each call, so callers can clear or change the result without touching
    * the stored password.
    */
   public final char[] getPassword()
   {
      if (debug != null)
      {
         debug.entry(Debug.TYPE_PUBLIC, sourceClass, encodedStrings[22]);
         debug.exit(Debug.TYPE_PUBLIC, sourceClass, encodedStrings[27], 
			password.clone());
      }
                                      // clone password to prevent
                                      // subsequent modification
      return password.clone();  
   }

   /**
    * Returns a copy of the stored array, so changes to the result do not reach this spec.
    */
   public final byte[] getSalt()
   {
      if (debug != null)
      {
         debug.entry(Debug.TYPE_PUBLIC, sourceClass,
            encodedStrings[32]);
         debug.exit(Debug.TYPE_PUBLIC, sourceClass,
            encodedStrings[32], salt.clone());
      }
      return salt.clone();    // clone salt to prevent
                                       // subsequent modification
   }

   public final int getIterationCount()
   {
      if (debug != null)
      {
         debug.entry(Debug.TYPE_PUBLIC, sourceClass,
            encodedStrings[25]);
         debug.exit(Debug.TYPE_PUBLIC, sourceClass,
            encodedStrings[32], iterationCount);
      }
      return iterationCount;
   }

   public final int getKeyLength()
   {
      if (debug != null)
      {
         debug.entry(Debug.TYPE_PUBLIC, sourceClass,
            encodedStrings[4]);
         debug.exit(Debug.TYPE_PUBLIC, sourceClass,
            encodedStrings[20], keyLength);
      }
      return keyLength;
   }
   /**
    * Returns null in every case. No algorithm field is kept.
    */
   public final String getAlgorithm() 
   {
      if (debug != null)
      {
         debug.entry(Debug.TYPE_PUBLIC, sourceClass,
            encodedStrings[13]);
         debug.exit(Debug.TYPE_PUBLIC, sourceClass, encodedStrings[15], null);
      }
	   return null;
   }
   /**
    * Returns a new String equal to the stored function name.
    */
   public final String getEncryptionFunction()
   {
      if (debug != null)
      {
         debug.entry(Debug.TYPE_PUBLIC, sourceClass,
            encodedStrings[5]);
         debug.exit(Debug.TYPE_PUBLIC, sourceClass,
            encodedStrings[29], new String(this.encryptionFunction));
      }
      return new String(this.encryptionFunction);
   }
   @Override
   protected void finalize()
   {
      // Runs only if the garbage collector finalizes this object, and tracing happens only when
      // debug is set.
      if (debug != null)
      {
         debug.entry(Debug.TYPE_PUBLIC, sourceClass,
            encodedStrings[33]);
         debug.exit(Debug.TYPE_PUBLIC, sourceClass, encodedStrings[8]);
      }
      if(password != null)
      {
         // Overwrites each character with a space before dropping the reference, so the password
         // text does not stay in this array. The null check guards against a second run after
         // password has been set to null.
         Arrays.fill(password, ' ');
         password = null;
      }
   }
}
