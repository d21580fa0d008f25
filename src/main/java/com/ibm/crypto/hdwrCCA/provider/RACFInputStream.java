/*
 * Builds an in-memory, serialized keystore image from the certificates and keys of one RACF
 * keyring, and serves that image as a read-only, in-memory InputStream. The constructor calls
 * loadEntries, which queries RACF and calls getEntry for each alias. getEntry turns each record
 * into a trusted-certificate entry or a hardware-key entry whose key token is protected with the
 * password. loadEntries then tries to extend each key entry's one-certificate chain into a full
 * chain. The constructor writes a header, the entries and an optional password-seeded digest into
 * ba, and the read methods advance current through that array. All message, algorithm and provider
 * strings come from a table decoded once, when the class is loaded.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * RACFInputStream
 *
 * A subclass of InputStream that reads from a specified keyring in
 * the RACF keystore.
 *
 **/

public class RACFInputStream extends InputStream {

   /**
    * Magic number written right after the header string; with VERSION_1 and the entry count it
    * forms the fixed prefix of the serialized image.
    */
   private static final int JCERACFKS_MAGIC = 306006735;

   // String constants
   private static final String EYE_CATCHER;

   /**
    * Format version written immediately after the magic number.
    */
   private static final int VERSION_1 = 1;

   /**
    * Entries returned by loadEntries, serialized in this order, which follows Hashtable key order
    * rather than keyring order.
    */
   Vector entries = null;
   /**
    * Receives the serialized bytes; ba is copied from it before the stream is closed.
    */
   ByteArrayOutputStream baos = null;
   /**
    * Writes the image into baos, through a DigestOutputStream when a password digest is in use.
    */
   ObjectOutputStream oos = null;
   /**
    * Complete serialized image that every read method serves from; it stays null when no keyring
    * name is given, and the constructor then throws.
    */
   byte [] ba = null;
   /**
    * Ranges from 0 to ba.length; every read advances it and nothing moves it back, since reset is
    * refused.
    */
   int current = 0; // The current position in the byte [] to read from

   /**
    * Set by the constructor before loadEntries runs, because getEntry parses every certificate
    * with it.
    */
   CertificateFactory  cf = null;

   /*
   **********************************************************************
   Debug support
   **********************************************************************
   */

   private static Debug debug;

   /**
    * Name passed to every Debug call; set from the string table in the static initializer.
    */
   private static String className;

   // Encoded string table, decoded once when the class is loaded.
   private static final String[] strings;

   // Per-position masks applied together with the block key.
   private static final int[] STRING_MASKS = {51, 8, 21, 56, 122, 23, 53};

   static {
      // Two encoded blocks fill one 92-slot table, the second starting at the index returned by
      // the first so the slots are contiguous; EYE_CATCHER, debug and className are read from it
      // only afterwards, and the helpers below treat a null debug as debugging off.
      String[] table = new String[92];
      int count = decodeStrings(table, 0, "", 2, 32);
      decodeStrings(table, count, "", 12, 47);
      strings = table;
      EYE_CATCHER = strings[77];
      debug = Debug.getInstance(strings[82]);
      className = strings[13];
   }

   /*
   * Decode one block of length-prefixed strings into table, starting at
   * index count. Returns the index after the last decoded string.
   */
   private static int decodeStrings(String[] table, int count, String block, int firstLength, int key)
   {
      // Each char at position i of a string is XORed with key ^ STRING_MASKS[i % 7], so the masks
      // repeat every seven chars; e.g. with key 32 the first char is XORed with 32 ^ 51 = 19, and
      // so is the eighth. firstLength gives the first string's length, and each later length is
      // read from the single char that precedes the string.
      int length = firstLength;
      int pos = 0;

      while (true) {
         char[] chars = block.substring(pos, pos + length).toCharArray();
         for (int i = 0; i < chars.length; i++)
            chars[i] = (char) (chars[i] ^ (key ^ STRING_MASKS[i % 7]));
         table[count++] = new String(chars).intern();

         // There is no end marker; decoding stops when pos reaches the block length, so a block
         // ends right after its last string.
         pos += length;
         if (pos >= block.length())
            return count;

         // Each following string is preceded by its length.
         length = block.charAt(pos++);
      }
   }

   /*
   * Debug helper routines; each does nothing when debugging is off.
   */
   private static void dbgText(String func, String msg) {
      // Every helper re-tests debug, so logging costs one null check when it is off; argument
      // expressions are still built by the caller, which is why some callers add their own debug
      // != null test around costly messages.
      if (debug != null)
         debug.text(Debug.TYPE_PUBLIC, className, func, msg);
   }

   private static void dbgException(String func, Exception e) {
      if (debug != null)
         debug.exception(Debug.TYPE_PUBLIC, className, func, e);
   }

   private static void dbgEntry(String func)
   {
      if (debug != null)
         debug.entry(Debug.TYPE_PUBLIC, className, func);
   }

   private static void dbgEntry(String func, Object args [])
   {
      if (debug != null)
         debug.entry(Debug.TYPE_PUBLIC, className, func, args);
   }

   private static void dbgExit(String func, Object result)
   {
      if (debug != null)
         debug.exit(Debug.TYPE_PUBLIC, className, func, result);
   }

   private static void dbgExit(String func, int result)
   {
      if (debug != null)
         debug.exit(Debug.TYPE_PUBLIC, className, func, result);
   }

   private static void dbgExit(String func)
   {
      if (debug != null)
         debug.exit(Debug.TYPE_PUBLIC, className, func);
   }

   /**
    * offset is the number of bytes per output line, not a start position. Each line gets a
    * four-hex-digit position, the bytes in two-digit hex with a space after every fourth, then the
    * printable bytes as characters; when charsOnly is true the position, separator and character
    * column are left out, so only hex remains.
    */
   static String formatHexDump(byte [] buffer, int offset, boolean charsOnly)
   { String result = new String();

      // Positions stay four digits because of the extra high bit; e.g. i = 32 gives 0x10000 | 0x20
      // = "10020", and substring(1, 5) keeps "0020". The same trick with 256 makes byte 0x0a print
      // as "0a".
      for (int i = 0; i < buffer.length; i++)
      {
         // Lay down the offset value at the start of every line.
         if (i % offset == 0 && !charsOnly)
            result = result.concat
               ((Integer.toHexString(0x10000 | (i & 0xffff)).substring(1, 5) +
                 strings[27]));

         // Lay down the hex value.
         result = result.concat(Integer.toHexString(256 | (0xff & buffer[i])).substring(1, 3));

         // Separate every 4 bytes.
         if (i > 1 && (i + 1) % 4 == 0)
            result = result.concat(" ");

         // At the end of a line, lay down char equivalent of bytes.
         if (i % offset == offset - 1 || i == buffer.length - 1)
         {
             // On a short last line the missing hex columns are padded so the text lines up; e.g.
             // offset 16 and a 5-byte buffer end at i = 4, so j runs 12 down to 2, adding 11
             // fillers plus a space at j = 12, 8 and 4. On a full line j starts at 1 and adds
             // nothing.
             for (int j = offset-(i % offset); j > 1; j--) {
                 result = result.concat(strings[34]);
                 if (j % 4 == 0) {
                     result = result.concat(" ");
                 }
             }

            if (!charsOnly) {
               result = result.concat(strings[80]);
            }

            // Lay down the char equivalent of the bytes of this line,
            // which may be a partial line at the end of the buffer.
            for (int ix2 = i/offset*offset,
                           ix3 = (buffer.length < i + 1 ? buffer.length: i + 1);
                           ix2 < ix3 & !charsOnly;
                           ix2++) {

                // The do-while(false) lets break skip appending the byte itself when it is outside
                // the printable range.
                do {
                    // Only printable ASCII (0x20 to 0x7e) is shown as is.
                    if (buffer[ix2] < 0x20 || buffer[ix2] > 0x7e) {
                        result = result.concat("");
                        break;
                    }

                    result = result.concat(String.valueOf((char) buffer[ix2]));
                } while (false);
            }

            // Carriage Return
            result = result.concat("\n");
         }
      }

      // Carriage Return
      result = result.concat("\n");

      return result;
   } //formatHexDump

   /*
   **********************************************************************
   Constructors
   **********************************************************************
   */

   /**
    * Construct a stream that reads the keyring named keyringName from
    * the RACF keystore.
    **/

   public RACFInputStream(String userID, String keyringName, char password []) throws IOException {

      // Order matters here: the digest must exist before the ObjectOutputStream wraps it, and cf
      // must be set before loadEntries, since getEntry parses certificates with it.
      dbgEntry(strings[69],
              (new Object [] {userID, keyringName}));

      // Fails with an unchecked exception, before any RACF query, unless ByteUtils reports named
      // charset use.
      if (!ByteUtils.getUseNamedCharset())
      {
         throw new UnsupportedOperationException(strings[53]);
      }

      MessageDigest md = null;

      // A null password becomes a fixed default from the table; a given one is cloned, so later
      // changes to the caller's array do not affect the digest or the key protection.
      if (password == null)
         password = strings[71].toCharArray();
      else
         password = password.clone();

      String userIDCaps = null;

      // Upper-cased for the RACF query; a null user ID stays null and is passed on as is.
      if (userID != null)
         userIDCaps = userID.toUpperCase();

      // Without a keyring name nothing is built, ba stays null and the check below throws.
      if (keyringName != null) {
         baos = new ByteArrayOutputStream();

         if (password != null) {
            try {
               // Any failure here, including a missing digest algorithm, is rethrown as an
               // IOException that keeps the cause.
               md = createDigest(password);
            } catch (Exception e) {

                dbgException(strings[73], e);

                IOException ioe = new IOException(e.getMessage(), e);

                throw ioe;
            }
         }

         try {
            // Certificate factory type comes from the table; a failure to get it is rewrapped as
            // an IOException.
            cf = CertificateFactory.getInstance(strings[58]);
         } catch (Exception e) {

            dbgException(strings[73], e);

            IOException ioe = new IOException(e.getMessage(), e);

            throw ioe;
         }

         // When a digest is used, every byte that reaches baos also updates md, which createDigest
         // has already fed with the password.
         if (password != null)
            oos = new ObjectOutputStream(new DigestOutputStream(baos, md));
         else
            oos = new ObjectOutputStream(baos);

         // A failure while loading throws an IOException out of the constructor, so no partial
         // image is kept.
         entries = loadEntries(userIDCaps, keyringName, password);

         // Image layout: a header string, the magic number, the version, the entry count, each
         // entry object in Vector order, then the digest bytes when a password digest is used.
         oos.writeObject(strings[81]);
         oos.writeInt(JCERACFKS_MAGIC);
         oos.writeInt(VERSION_1);
         oos.writeInt(entries.size());

         for (int i = 0; i < entries.size(); i++) {
             oos.writeObject(entries.elementAt(i));
         }

         if (password != null) {
            // digest() finishes and resets md; its bytes are appended after the last entry.
            byte digest[] = md.digest();
            oos.write(digest);
         }

         // flush pushes ObjectOutputStream's buffered data into baos before the copy; without it
         // the copied image could be cut short.
         oos.flush();
         this.ba = baos.toByteArray();
         oos.close();
      }
      if (this.ba == null) {
         dbgText(strings[73], strings[87]);
         throw new IOException(strings[1]);
      }

      dbgExit(strings[73]);
   }

   /**
    * Reads bytes from the stream into b.
    **/

   @Override
   public int read(byte [] b)
    throws IOException
   {
       // Same as read(b, 0, b.length); a null b fails at b.length.
       dbgEntry(strings[19], new Object [] {b});

      return read(b,0,b.length);
   }

   /**
    * Reads up to len bytes of data from the input stream into
    * an array of bytes.
    **/

   @Override
   public int read(byte [] b, int off, int len)
    throws IOException
   {
      dbgEntry(strings[19], new Object [] {b, new Integer(off), new Integer(len)});

      if (b.length < len)
         return -1;
      // Never copy past the end of the encoded data.
      if (len > 0 && current >= ba.length)
         return -1;
      // Clips len to what remains; e.g. with 100 bytes and current at 90, a request for 32 copies
      // 10, leaves current at 100, and the next call returns -1. A len of 0 returns 0 without
      // moving.
      if (len > ba.length - current)
         len = ba.length - current;
      // off is not checked here; System.arraycopy throws IndexOutOfBoundsException when off + len
      // exceeds b.length.
      System.arraycopy(ba, current, b, off, len);
      current += len;

      dbgExit(strings[19], len);

      return len;
   }

   /**
    * Read the next byte of data from the input stream.
    * The byte is returned as an integer between 0 and 255.
    **/

   @Override
   public int read()
    throws IOException
   {
      dbgEntry(strings[24]);

      if (current >= ba.length) {
         return -1;
      }
      else {
         // Masking with 0xff returns byte 0xFF as 255, so -1 is returned only at the true end of
         // the data.
         int retval = (0xff & ba[current]);
         current++;

         dbgExit(strings[19], retval);

         return retval;
      }

   }


   /**
    * Returns the number of bytes that can be read without blocking.
    **/

   @Override
   public int available() {
      // Exact count of unread bytes; all data is already in memory, so a read never blocks.
      return (ba.length-current);
   }

   /**
    * Tests if this input stream supports the mark and reset methods.
    **/

   @Override
   public boolean markSupported() {
      return (false);
   }

   /**
    * Close this stream.
    **/

   @Override
   public void close()
    throws IOException
   {
      // Closing a ByteArrayOutputStream has no effect, and reads use ba, so data can still be read
      // after close.
      baos.close();
   }

   /**
    * Marks the current position in this input stream.
    **/

   @Override
   public synchronized void mark(int readlimit) {}

   /**
    * Repositioning is not supported; always throws.
    **/

   @Override
   public synchronized void reset()
    throws IOException
   {
      // Always throws, in line with markSupported returning false; mark records nothing.
      throw new IOException(strings[17]);
   }

   //------------------------------------------------------------------------

   /*
   * Load all entries from the specified keyRing.
   * A null password is OK.
   * A Vector of the entries whose certificates were loaded is returned.
   * If there are no entries available then a zero length Vector is
   * returned. Should the RACF query fail, or a chain could not be
   * built for lack of a valid algorithm parameter, then an IOException
   * is thrown.
   *
   * If a chain can be built for a key entry, the other certificates
   * will be in the chain, with the root as the final certificate.
   */

   private Vector loadEntries(String userc, String keyRing, char password[])
      throws IOException
   {
      // entries holds everything getEntry produced; verifiedEntries is what is returned once chain
      // building is done.
      Vector entries = new Vector();
      Vector verifiedEntries = new Vector();

      Object [] args = { userc, keyRing};

      dbgEntry(strings[30], args);

      //create a new RACF query object
      RACF racf = new RACF();
      // RACF query tracing follows this class's debug state.
      if (debug != null)
         racf.setDebug(true);

      //ask for all of the certs in the keyring.
      int rc = 0;

      try {
         // Any exception from the RACF query becomes an IOException with the cause attached.
         rc = racf.getRecords(userc, strings[46],keyRing);
      } catch (Exception e) {

         dbgException(strings[12], e);
         IOException ioe = new IOException(e.getMessage(), e);

         throw ioe;
      }

      // Return codes up to 8 still come with a table of entries;
      // a higher one means the query failed.
      if (rc <= 8) {

         // Hashtable key order is unspecified, so the order of entries in the image need not match
         // the keyring.
         Hashtable racfTable = racf.getRACFHashtable();

         Enumeration e = racfTable.keys();

         // Unpack the returned information into certificates.

         while (e.hasMoreElements()) {
            String alias = (String)e.nextElement();

            dbgText(strings[12], strings[68] + alias);

            // getEntry returns null only when an alias has no record or no certificate; those
            // aliases are skipped, while any other failure throws out of the whole load.
            Object entry = getEntry(racfTable, alias, password);

            if (entry != null)
               entries.addElement(entry);
            else
               dbgText(strings[12], strings[2] + alias + strings[8]);
         }
      }
      else {
         // A return code above 8 throws an IOException without a message.
         IOException ioe = new IOException();
         dbgException(strings[12], ioe);
         throw ioe;
      }

      CertChainBuilder builder = null;
      HashSet anchors = null;
      ArrayList potentialCerts = null;

      // The pool holds the first certificate of each key entry plus each trusted certificate;
      // trusted certificates also become TrustAnchors with no name constraints.
      try {
         potentialCerts = new ArrayList();
         anchors = new HashSet();

         // Collect the certificates chains can be built from, and the
         // trusted certificates as anchors.
         Enumeration e = entries.elements();
         while (e.hasMoreElements()) {
            Object ent = e.nextElement();
            if (ent instanceof HWKeyEntryRACF) {
               if (debug != null) {
                  dbgText(strings[12], strings[35] + ((HWKeyEntryRACF)ent).chain[0].getClass().getName());
                  dbgText(strings[12], strings[62] + ((HWKeyEntryRACF)ent).alias);
               }
               potentialCerts.add(((HWKeyEntryRACF)ent).chain[0]);
            }
            else if (ent instanceof TrustedCertEntryRACF) {
               if (debug != null) {
                  dbgText(strings[12], strings[26] + ((TrustedCertEntryRACF)ent).cert.getClass().getName());
                  dbgText(strings[12], strings[91] + ((TrustedCertEntryRACF)ent).alias);
               }

               anchors.add(new TrustAnchor((X509Certificate)((TrustedCertEntryRACF)ent).cert, null));
               potentialCerts.add(((TrustedCertEntryRACF)ent).cert);
            }

         }

         // Second pass: the chain builder reads the whole pool, so the pool must be complete
         // before any chain is built.
         e = entries.elements();
         while (e.hasMoreElements()) {
            Object ent = e.nextElement();
            if (ent instanceof HWKeyEntryRACF) {
               if (debug != null)
                  dbgText(strings[12], strings[36] + ((HWKeyEntryRACF)ent).alias);
               try {
                  X509Certificate entCert = (X509Certificate)((HWKeyEntryRACF)ent).chain[0];
                  builder = new CertChainBuilder();
                  // When no chain can be built, the CertificateException is caught below and the
                  // entry keeps its single certificate.
                  builder.build(entCert,potentialCerts);
                  if (builder != null) {
                     //complete chain.  Replace certificate array with the chain obtained from builder.
                     List intermediates = builder.getIntermediates();
                     ((HWKeyEntryRACF)ent).chain = new X509Certificate[intermediates.size()+1];
                     // The new chain holds the intermediates in builder order and the root last;
                     // e.g. two intermediates give a three-slot array with the root at index 2.
                     int whichCert = 0;
                     Iterator it = intermediates.iterator();
                     while (it.hasNext()) {
                         ((HWKeyEntryRACF)ent).chain[whichCert++] = (X509Certificate)it.next();
                     }
                     ((HWKeyEntryRACF)ent).chain[whichCert] = builder.getRoot();
                     if (debug != null)
                        dbgText(strings[12], strings[23] + ((HWKeyEntryRACF)ent).alias);
                  }
                  else {
                     if (debug != null)
                        dbgText(strings[12], strings[45] + ((HWKeyEntryRACF)ent).alias);
                  }
               } catch (CertificateException ce) {
                  //could not build a chain for this cert; the entry is kept as is.

                  if (debug != null) {
                     dbgException(strings[12], ce);
                     dbgText(strings[12], strings[39] + ce.getMessage());
                  }
                  if (debug != null)
                     dbgText(strings[12], strings[45] + ((HWKeyEntryRACF)ent).alias);
               }
               // Key entries are kept whether or not a chain was built.
               verifiedEntries.addElement(ent);
            }
            else if (ent instanceof TrustedCertEntryRACF) {
               if (debug != null)
                  dbgText(strings[12], strings[50] + ((TrustedCertEntryRACF)ent).alias);
               verifiedEntries.addElement(ent);
            }
         }  //while
      } catch (InvalidAlgorithmParameterException e) {
         // An InvalidAlgorithmParameterException aborts the whole load with a fixed message; any
         // other exception is rewrapped with its own message.
         if (debug != null) {
            dbgException(strings[12], e);
            dbgText(strings[12], strings[42]);
         }
         throw new IOException(strings[40], e);
      } catch (Exception e) {
         if (debug != null) {
            dbgException(strings[12], e);

            dbgText(strings[12], e.getMessage());
         }
         throw new IOException(e.getMessage(), e);
      }

      dbgExit(strings[12], verifiedEntries);

      return verifiedEntries;

   }//loadEntries

   // Format a byte array into hex.
   String toHexDump(byte [] buffer)
   {
     // Produces a header with the byte count, then 16 bytes per line in hex with a space after
     // each group of four, ending each line with the same bytes as ISO-8859-1 text.
     StringBuffer dumpBuffer = new StringBuffer(100 + buffer.length);
     String tmpString = strings[67];

     dumpBuffer.append(strings[78] + buffer.length +
                       strings[70]);

     for (int i = 0; i < buffer.length; i++) {
       byte tmpByte = (new Byte(buffer [i])).byteValue();
       int tmpInt = 0xff & (int) tmpByte;

       if (tmpInt < 0x10)
         dumpBuffer.append(("" + Integer.toHexString(tmpInt)));
       else
         dumpBuffer.append(Integer.toHexString(tmpInt));

       // The text for a full line covers bytes i-15 through i.
       if (i % 16 == 15) {
         dumpBuffer.append(strings[38]+
                           new String(buffer,i-15,16,
                                      ByteUtils.iso88591Charset)
                           + strings[63]);
       } else if (i+1 == buffer.length) {
         // Padding for a short last line starts at index (i%16)*2 + (i%16)/4 of tmpString, e.g.
         // i%16 = 5 gives 11; the text then covers the (i%16)+1 bytes of that line, 6 in this
         // example.
         dumpBuffer.append(tmpString.substring(((i%16)*2)+(i%16)/4));
         dumpBuffer.append(new String(buffer,i-(i%16),(i%16)+1,
                                      ByteUtils.iso88591Charset)
                           + strings[0]);
       } else if (i % 4 == 3) {
         dumpBuffer.append(" ");
       }

     } //end for loop

     return dumpBuffer.toString();

   } //toHexDump




   /**
    * Turns one RACF record into a TrustedCertEntryRACF (usage 2) or an HWKeyEntryRACF (usage 8).
    * It throws IOException for any other usage, a zero key length or an unsupported key type, and
    * returns null only when the alias has no record or the record has no certificate. It relies on
    * cf, which the constructor sets before loadEntries.
    */
   public Object getEntry(Hashtable racfTable, String alias, char password[]) throws IOException {

      Object entry = null;
      X509Certificate cert = null;
      RACFObject racfobj = null;
      byte encodedCert[];

      if (debug != null)
         debug.entry(Debug.TYPE_PUBLIC, className, strings[21], racfTable, alias);

      // A null password is replaced by a fixed default from the table before any key token is
      // protected with it.
      if (password == null)
         password = strings[41].toCharArray();

      racfobj = (RACFObject) racfTable.get(alias);

      if (racfobj == null) {
         dbgText(strings[83], strings[51] + alias);
         dbgExit(strings[20], null);
         return null;
      }

      encodedCert = racfobj.getCert();

      if (encodedCert == null) {
         dbgText(strings[83], strings[31]  + alias);
         dbgExit(strings[6], null);
         return null;
      }

      try {
         // Any parse failure, including a ClassCastException when the result is not X.509, becomes
         // an IOException.
         cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(encodedCert));
      }
      catch (Exception e) {
         if (debug != null) {
            dbgText(strings[83], strings[66] + e.toString() + strings[88]);
            dbgException(strings[83], e);
         }

         IOException ioe = new IOException(e.getMessage(), e);
         throw ioe;
      }

      if (debug != null) {
         dbgText(strings[83], strings[65] + alias + strings[59]);
         dbgText(strings[83], strings[65] + alias +
                   strings[32] + racfobj.getUsage());
      }

      // A trusted entry stores the alias, owner and certificate, with its date set to the current
      // time rather than taken from RACF.
      if (racfobj.getUsage() == 2) {
         // it's a trusted cert
         dbgText(strings[83], strings[65] + alias +
                   strings[15]);

         entry = new TrustedCertEntryRACF();
         ((TrustedCertEntryRACF)entry).alias = new String(alias);
         ((TrustedCertEntryRACF)entry).certOwner = racfobj.getCertOwner();
         ((TrustedCertEntryRACF)entry).date = new Date();
         ((TrustedCertEntryRACF)entry).cert = cert;

         dbgExit(strings[28], entry);
         return entry;
      }
      else
      if (racfobj.getUsage() == 8) {
         // A private-key record with no key data fails the whole load rather than being skipped.
         if (racfobj.getKeyLength() == 0) {
            dbgText(strings[83], strings[22] +
                          alias + strings[55]);
            throw new IOException(strings[52] + alias + strings[56]);
         }
         else {
            dbgText(strings[83], strings[65] + alias +
                         strings[47]);

            byte key[] = null;

            // Key types 2 and 3 carry an RSA hardware key token, converted by
            // ByteUtils.convertNamedToIso before use. The KeyFactory provider depends on whether
            // the provider named in the table is registered, and the result must be an
            // RSAPrivateHWKey.
            if ((racfobj.getKeyType() == 2) ||
                (racfobj.getKeyType() == 3)) {

               if (debug != null)
                  dbgText(strings[83], strings[65] + alias +
                            strings[90] +
                            racfobj.getKeyType() + strings[49]);

                // Needed to create the Java PrivateKey object.
                key = ByteUtils.convertNamedToIso(racfobj.getKey());

               entry = new HWKeyEntryRACF();
               ((HWKeyEntryRACF)entry).date = new Date();
               ((HWKeyEntryRACF)entry).alias = new String(alias);
               ((HWKeyEntryRACF)entry).certOwner = racfobj.getCertOwner();
               ((HWKeyEntryRACF)entry).chain = new X509Certificate[1];
               ((HWKeyEntryRACF)entry).chain[0] = cert;
               ((HWKeyEntryRACF)entry).keyType = racfobj.getKeyType();

               // For token-based keys only the password-protected token and the key attributes are
               // kept; no external token or encoded private key is stored.
               try {

                  RSAPrivateHWKeySpec hwSpec =
                     new RSAPrivateHWKeySpec(key,
                                             (byte)0);

                  PrivateKey hwKey = null;

                  // Choose the KeyFactory provider by which provider
                  // is registered.
                  if (Security.getProvider(strings[61])
                      == null)
                    hwKey = KeyFactory.getInstance
                      (strings[3],
                       strings[14]).generatePrivate(hwSpec);
                  else
                    hwKey =
                      KeyFactory.getInstance(strings[10],
                                             strings[61]).generatePrivate(hwSpec);

                  KeyProtector protector = new KeyProtector(password);

                  ((HWKeyEntryRACF)entry).encToken = protector.protectToken
                     (((RSAPrivateHWKey)hwKey).getToken());

                  ((HWKeyEntryRACF)entry).keyAttribs = new RSAPSSKeyHWAttributes(((RSAPrivateHWKey)hwKey).getType(),
                                                                                 ((RSAPrivateHWKey)hwKey).getUsage());

                  ((HWKeyEntryRACF)entry).externalKeyToken = null;
                  ((HWKeyEntryRACF)entry).encodedPrivateKey = null;
               }
               catch (Exception e) {
                  dbgException(strings[83], e);

                  IOException ioe = new IOException(e.getMessage(),
                                                    e);
                  throw ioe;
               }
            }
            else if (racfobj.getKeyType() == 9) {

               // Key type 9 carries an EC hardware key token, also converted with
               // ByteUtils.convertNamedToIso.
               if (debug != null)
                  dbgText(strings[83], strings[65] + alias +
                            strings[54] +
                            racfobj.getKeyType() + strings[43]);

               byte keyData[] = null;

               // Needed to create the Java PrivateKey object.
               keyData = ByteUtils.convertNamedToIso(racfobj.getKey());

               entry = new HWKeyEntryRACF();
               ((HWKeyEntryRACF)entry).date = new Date();
               ((HWKeyEntryRACF)entry).alias = new String(alias);
               ((HWKeyEntryRACF)entry).certOwner = racfobj.getCertOwner();
               ((HWKeyEntryRACF)entry).chain = new X509Certificate[1];
               ((HWKeyEntryRACF)entry).chain[0] = cert;
               ((HWKeyEntryRACF)entry).keyType = racfobj.getKeyType();

               try
               {
                 // Curve parameters come from the certificate's public key, so the certificate
                 // must hold an EC key; otherwise the cast fails and is rethrown as an
                 // IOException.
                 ECParameterSpec params =
                   ((java.security.interfaces.ECPublicKey) cert.getPublicKey()).getParams();

                 ECPrivateHWKeySpec  hwSpec =
                                      new ECPrivateHWKeySpec(keyData,
                                                             params,
                                                             (byte)0);

                 ECPrivateHWKey hwKey = (ECPrivateHWKey)
                   KeyFactory.getInstance(strings[29],
                                          strings[61]).generatePrivate(hwSpec);

                 ((HWKeyEntryRACF)entry).encToken = new KeyProtector(password).protectToken
                   (hwKey.getToken());

                 ((HWKeyEntryRACF)entry).keyAttribs = new ECHWKeyAttributes(hwKey.getType(),
                                                                            hwKey.getUsage());

                 ((HWKeyEntryRACF)entry).externalKeyToken = null;
                 ((HWKeyEntryRACF)entry).encodedPrivateKey = null;
               }
               catch (Exception e) {
                 IOException ioe = new IOException(e.getMessage(),
                                                   e);
                 if (debug != null) {
                    dbgException(strings[83], e);
                    dbgException(strings[83], ioe);
                    dbgExit(strings[83]);
                 }

                 throw ioe;
               }
            }
            else if (racfobj.getKeyType() == 1)
            {
               // Key type 1 is a clear PKCS#8 key. A hardware key is built from it, and the entry
               // stores the protected token, the protected external token when one exists, and the
               // protected PKCS#8 bytes.
               dbgText(strings[83], strings[65] + alias +
                         strings[60]);

               try {
                  entry = new HWKeyEntryRACF();
                  ((HWKeyEntryRACF)entry).date = new Date();
                  ((HWKeyEntryRACF)entry).alias = new String(alias);
                  ((HWKeyEntryRACF)entry).certOwner = racfobj.getCertOwner();
                  ((HWKeyEntryRACF)entry).chain = new X509Certificate[1];
                  ((HWKeyEntryRACF)entry).chain[0] = cert;
                  ((HWKeyEntryRACF)entry).keyType = racfobj.getKeyType();

                  PKCS8EncodedKeySpec plainSpec = new PKCS8EncodedKeySpec(racfobj.getKey());

                  PrivateKey                          pk = null;
                  KeyPairUtils                        kpu = null;
                  KeyPairUtils.KeyPairAlgorithm       keyAlg;

                  try {
                      // Only a GeneralSecurityException triggers the RSA-PSS fallback through
                      // another provider; keyAlg records which factory succeeded and later selects
                      // the attribute class.
                      pk = KeyFactory.getInstance(strings[7], strings[11])
                          .generatePrivate(plainSpec);
                      keyAlg = KeyPairUtils.KeyPairAlgorithm.RSA;
                  } catch (GeneralSecurityException nsaex) {
                      // Fall back to RSAPSS.
                      pk = KeyFactory.getInstance
                          (strings[57],
                           strings[79]).generatePrivate(plainSpec);
                      keyAlg = KeyPairUtils.KeyPairAlgorithm.RSAPSS;
                  }

                  // The hardware key is sized by the private exponent's bit length; e.g. an
                  // exponent whose highest set bit is bit 2047 gives 2048.
                  kpu = new KeyPairUtils();

                  // Based on the algorithm and information from the RSAPrivateKey object,
                  // set up the HW key attributes.
                  kpu.initialize(((RSAPrivateKey)pk).getPrivateExponent().bitLength(),
                                 null,
                                 new RSAKeyHWAttributes((byte)2,
                                                        (byte)4),
                                 null,
                                 keyAlg);

                  // Generate the HW key
                  RSAPrivateHWKey hwKey = (RSAPrivateHWKey) kpu.generatePrivateHWKey(cert.getPublicKey(),
                                                                                    pk);

                  // Derive the attribute by algorithm.
                  ((HWKeyEntryRACF)entry).keyAttribs = keyAlg == KeyPairUtils.KeyPairAlgorithm.RSAPSS ? new RSAPSSKeyHWAttributes(hwKey.getType(),
                                                                                                                 hwKey.getUsage()) :  new RSAKeyHWAttributes(hwKey.getType(),
                                                                                                                                                       hwKey.getUsage());

                  KeyProtector protector = new KeyProtector(password);

                  ((HWKeyEntryRACF)entry).encToken = protector.protectToken
                        (hwKey.getToken());

                  // Check for an optional external key token.
                  byte extKeyTok[] = hwKey.getExternalKeyToken();

                  // The external token is optional; when absent the field is set to null
                  // explicitly.
                  if (extKeyTok != null) {
                     dbgText(strings[83], strings[85]);

                     ((HWKeyEntryRACF)entry).externalKeyToken = protector.protectToken(extKeyTok);
                  } else {
                     dbgText(strings[83], strings[44]);
                     ((HWKeyEntryRACF)entry).externalKeyToken = null;
                  }

                  ((HWKeyEntryRACF)entry).encodedPrivateKey =
                        protector.protectToken(racfobj.getKey());
              } catch (Exception e) {
                  if (debug != null) {
                      dbgText(strings[83], strings[9] + e.toString() +
                                 strings[5]);

                      dbgException(strings[83], e);
                  }
                  IOException ioe =
                      new IOException(e.getMessage(),
                                      e);
                  throw ioe;
              }
             } else
                  if (racfobj.getKeyType() == 7) {

               // Key type 7 is a clear PKCS#8 EC key, given directly to the KeyFactory of the
               // table-named provider, which must return an ECPrivateHWKey; the entry then stores
               // the same protected fields as type 1.
               dbgText(strings[83], strings[65] + alias +
                         strings[74]);

               try
               {
                 entry = new HWKeyEntryRACF();
                 ((HWKeyEntryRACF)entry).date = new Date();
                 ((HWKeyEntryRACF)entry).alias = new String(alias);
                 ((HWKeyEntryRACF)entry).certOwner = racfobj.getCertOwner();
                 ((HWKeyEntryRACF)entry).chain = new X509Certificate[1];
                 ((HWKeyEntryRACF)entry).chain[0] = cert;
                 ((HWKeyEntryRACF)entry).keyType = racfobj.getKeyType();

                 PKCS8EncodedKeySpec plainSpec = new PKCS8EncodedKeySpec(racfobj.getKey());

                 ECPrivateHWKey hwKey = (ECPrivateHWKey)
                   KeyFactory.getInstance(strings[89],
                                          strings[61]).generatePrivate(plainSpec);

                 ((HWKeyEntryRACF)entry).keyAttribs = new ECHWKeyAttributes(hwKey.getType(),
                                                                            hwKey.getUsage());

                 KeyProtector protector = new KeyProtector(password);

                 ((HWKeyEntryRACF)entry).encToken = protector.protectToken
                   (hwKey.getToken());

                 // Check for an optional external key token.
                 byte extKeyTok[] = hwKey.getExternalKeyToken();

                 if (extKeyTok != null) {
                   dbgText(strings[83], strings[76]);

                   ((HWKeyEntryRACF)entry).externalKeyToken = protector.protectToken(extKeyTok);
                 }
                 else {
                   dbgText(strings[83], strings[84]);
                   ((HWKeyEntryRACF)entry).externalKeyToken = null;
                 }

                 ((HWKeyEntryRACF)entry).encodedPrivateKey = protector.protectToken(racfobj.getKey());
               }
               catch (Exception e) {
                 IOException ioe = new IOException(e.getMessage(),
                                                   e);
                 if (debug != null) {
                    dbgText(strings[83], strings[9] + e.toString() +
                                strings[64]);

                    dbgException(strings[83], e);
                    dbgException(strings[83], ioe);
                    dbgExit(strings[83]);
                 }

                 throw ioe;
               }
            } else
                if ((racfobj.getKeyType() == 4)  ||
                      (racfobj.getKeyType() == 6)) {
                  // Key types 4 and 6 are rejected with their own message, failing the whole load.
                  String msg = strings[52] +
                         alias +
                         strings[86];
                  IOException ioe = new IOException(msg);
                  if (debug != null) {
                      dbgException(strings[83], ioe);
                      dbgExit(strings[83]);
                  }
                  throw ioe;
            } else
                  if ((racfobj.getKeyType() == 14) ||
                      (racfobj.getKeyType() == 11) ||
                      (racfobj.getKeyType() == 13)) {
                  // Key types 14, 11 and 13 share a separate rejection message.
                  String msg = strings[52] +
                         alias +
                         strings[16];
                  IOException ioe = new IOException(msg);
                  if (debug != null) {
                      dbgException(strings[83], ioe);
                      dbgExit(strings[83]);
                  }
                  throw ioe;
            } else
            {
                // Any other key type is rejected with a general message.
                String msg = strings[52] +
                         alias +
                         strings[72];
                IOException ioe = new IOException(msg);
                if (debug != null) {
                    dbgException(strings[83], ioe);
                    dbgExit(strings[83]);
                }

                throw ioe;
            }

            // Reached only for key types 1, 2, 3, 7 and 9; every other path above returns or
            // throws.
            dbgExit(strings[83], entry);
            return entry;
         } //else private key
      } //else not trusted cert
      else {
         // Any usage other than 2 or 8 fails the load.
         String msg = strings[75] + alias +
         strings[33];
         IOException ioe = new IOException(msg);
         if (debug != null) {
            dbgException(strings[83], ioe);
            dbgExit(strings[83]);
         }
         throw ioe;
      }

   }

   private MessageDigest createDigest(char []password)
      throws NoSuchAlgorithmException
   {

      // When the provider named in the table is not registered, a different algorithm and provider
      // pair is used. A NoSuchProviderException falls back to any provider of the second algorithm
      // name, and a NoSuchAlgorithmException goes to the caller.
      MessageDigest md;

      try
      {
         if (Security.getProvider(strings[48]) == null)
            md = MessageDigest.getInstance(strings[18],
                                           strings[4]);
         else
            md = MessageDigest.getInstance(strings[37],
                                           strings[61]);
      } catch (NoSuchProviderException e)
      {
        md = MessageDigest.getInstance(strings[37]);
      }
      // Each char becomes two bytes, high byte first; e.g. 'A' (0x0041) gives 0x00, 0x41, so a
      // 5-char password yields 10 bytes.
      byte passwordBytes[] = new byte[2*password.length];

      for (int i = 0, j = 0; i < password.length; i++)
      {
         //store character as Big Endian
         passwordBytes[j++] = (byte)(password[i] >> 8);
         passwordBytes[j++] = (byte)(password[i]);
      }

      //create digest of password

      md.update(passwordBytes);
      // The byte copy of the password is zeroed right after hashing so it does not linger in this
      // array.
      for (int k = 0; k < passwordBytes.length; k++)
         passwordBytes[k] = 0;
      // A fixed string, UTF-8 encoded, is hashed after the password; the DigestOutputStream then
      // feeds the image bytes into the same digest.
      md.update(strings[25].getBytes(
         ByteUtils.utf8Charset));

      return md;
   }

}  //end RACFInputStream.
