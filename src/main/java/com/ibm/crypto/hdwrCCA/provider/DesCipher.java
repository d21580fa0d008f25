/*
 * Implements DES on single 8-byte blocks for the symmetric cipher framework. initKey checks the
 * key and copies its 8 bytes, and it clears any old schedule. encrypt and decrypt then have
 * prepareKeySchedule and computeSubkeys build a schedule for the direction they need, and
 * cryptBlocks runs the block through the rounds. The static initializer first fills a string
 * table, which supplies debug names, messages and packed data. It then unpacks the two S-box
 * tables and the key permutation table from that data with extractBits. The flag decrypting
 * records which direction the current schedule serves, and the lsbf helpers convert between
 * little-endian bytes and ints.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
* DES cipher implementation working on single 8-byte blocks.
*/

class DesCipher extends SymmetricCipher implements DESConstants {

   // key schedule
   protected int keySchedule[] = null;

   // cached copy of the key bytes
   // (used to prepare the key schedule)
   byte keyBytes[] = null;

   // whether the key schedule was computed for decryption
   protected boolean decrypting = false;

   /* Debug ability for tracing routines */
   private static Debug debug;
   private static String debugClassName;

   // combined S-box / P-permutation tables
   private static int [] spTableA;
   private static int [] spTableB;
   // key schedule permutation table
   private static int [] permTable;

   /**
    * Filled once by the static initializer and indexed by fixed positions: some entries are method
    * names and texts for tracing and exceptions, and entries 7, 17 and 25 are the packed sources
    * for spTableA, spTableB and permTable.
    */
   private static final String strings[];

   /**
    * The string table must be decoded first, because the debug setup and all three table
    * unpackings below read from it.
    */
   static
   {
      /* decode the packed string table: each segment is prefixed by its length */
      String[] decoded = new String[40];
      int count = 0;
      String packed = "";
      int packedLength = packed.length();
      int segmentLength = 7;
      // pos starts at -1 because the loop begins with pos++, so the first segment is read from
      // index 0; later the same pos++ steps over the length character that precedes each segment.
      int pos = -1;
      int xorKey = 33;
      boolean lastPart = false;
      while (true)
      {
         pos++;
         char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
         int n = 0;
         do
         {
            int mix;
            // Each character is XORed with xorKey combined with one of seven constants chosen by
            // its position mod 7; for example position 8 gives 8 % 7 = 1, so mix 122 and, with
            // xorKey 33, a XOR value of 33 ^ 122 = 91.
            switch (n % 7)
            {
               case 0:
                  mix = 1;
                  break;
               case 1:
                  mix = 122;
                  break;
               case 2:
                  mix = 39;
                  break;
               case 3:
                  mix = 118;
                  break;
               case 4:
                  mix = 77;
                  break;
               case 5:
                  mix = 102;
                  break;
               default:
                  mix = 7;
                  break;
            }
            chars[n] = (char) (chars[n] ^ (xorKey ^ mix));
            n++;
         }
         while (n < chars.length);
         decoded[count++] = new String(chars).intern();
         pos += segmentLength;
         // When more packed data follows, the character at pos gives the length of the next
         // segment.
         if (pos < packedLength)
         {
            segmentLength = packed.charAt(pos);
            continue;
         }
         // Two passes are made: after the first packed string is used up, a second string is
         // decoded with segment length 8 and xorKey 10, and its segments are appended after the
         // first ones.
         if (lastPart)
         {
            break;
         }
         lastPart = true;
         packed = "";
         packedLength = packed.length();
         segmentLength = 8;
         pos = -1;
         xorKey = 10;
      }
      strings = decoded;

      debug = Debug.getInstance(strings[19]);
      debugClassName = strings[27];

      /* unpack the S-box tables: each table byte lane is encoded as
       * value bytes followed by 64-bit masks of the entries that get it */
      spTableA = new int[256];
      spTableB = new int[256];
      String packedTable = strings[7];
      String packedTableB = strings[17];
      int[] table = spTableA;
      while (true)
      {
         int bitPos = 0;
         int maskBit = 63;
         int repeat = 0;
         int value = 0;
         long mask = 0L;
         int shift = 3;
         do
         {
            int entry = 0;
            do
            {
               if (mask == 0L)
               {
                  value = extractBits(packedTable, bitPos, 8) & 0xff;
                  bitPos += 8;
                  if (value == 0)
                  {
                     entry += 64;
                     // The continue jumps to the do-while test, so with mask still zero the next
                     // pass reads another value byte.
                     continue;
                  }
                  if (value == 255)
                  {
                     repeat = 2;
                     continue;
                  }
                  for (int b = 0; b < 8; b++)
                  {
                     mask = mask << 8 | extractBits(packedTable, bitPos, 8) & 0xff;
                     bitPos += 8;
                  }
               }
               if ((mask & 1L << maskBit) != 0L)
               {
                  // For example, value 0x12 in lane 3 with the mask bit of entry 0 set ORs
                  // 0x12000000 into table[0].
                  table[entry] |= value << shift * 8;
               }
               entry++;
               if (--maskBit < 0)
               {
                  maskBit = 63;
                  mask = 0L;
                  // Rewinding by 64 makes the same group take the next value/mask pair; with
                  // repeat set to 2 the group is visited three times.
                  if (repeat > 0)
                  {
                     repeat--;
                     entry -= 64;
                  }
               }
            }
            while (entry < 256);
         }
         while (--shift >= 0);
         // The loop runs twice: once filling spTableA and once filling spTableB, then it stops.
         if (table != spTableA)
         {
            break;
         }
         table = spTableB;
         packedTable = packedTableB;
      }

      /* unpack the key schedule permutation table from 6-bit bit positions */
      permTable = new int[512];
      String packedPerm = strings[25];
      int bit = 0;
      int base = 0;
      int bitGroup = 0;
      do
      {
         byte target = extractBits(packedPerm, bitGroup * 6, 6);
         if (target != 32)
         {
            int index = 0;
            do
            {
               if ((1 << bit & index) != 0)
               {
                  permTable[base + index] |= 1 << target;
               }
            }
            while (++index < 64);
            if ((bit = (bit + 1) % 6) == 0)
            {
               base += 64;
            }
         }
      }
      while (++bitGroup < 56);
   }

   @Override
   int getBlockSize ()
   {
      // The block size is always 8, whether or not tracing is enabled.
      if (debug != null)
      {
         debug.entry (Debug.TYPE_PUBLIC,
                 debugClassName, strings[33]);
         debug.exit(Debug.TYPE_PUBLIC,
            debugClassName, strings[2], 8);
      }
      return 8;
   }

   // validates the key and caches its raw bytes for prepareKeySchedule
   @Override
   void initKey(
         Key key )
      throws InvalidKeyException
   {
      byte[] encoded;

      if (debug != null)
      {
         debug.entry( Debug.TYPE_PUBLIC, debugClassName, strings[14],
                      key );
      }
      if (key == null)
      {
         if (debug != null)
         {
            debug.text( Debug.TYPE_PUBLIC, debugClassName, strings[20],
                        strings[18] );
         }
         throw new InvalidKeyException( strings[26] );
      }
      // The algorithm name and the format are matched without regard to case against fixed entries
      // of the string table.
      if (!key.getAlgorithm().equalsIgnoreCase( strings[6] ))
      {
         if (debug != null)
         {
            debug.text( Debug.TYPE_PUBLIC, debugClassName, strings[20],
                        strings[37] );
         }
         throw new InvalidKeyException( strings[39] );
      }
      if (!key.getFormat().equalsIgnoreCase( strings[5] ))
      {
         if (debug != null)
         {
            debug.text( Debug.TYPE_PUBLIC, debugClassName, strings[20],
                        strings[30] );
         }
         throw new InvalidKeyException( strings[15] );
      }
      encoded = key.getEncoded();
      if (encoded == null)
      {
         if (debug != null)
         {
            debug.text( Debug.TYPE_PUBLIC, debugClassName, strings[20],
                        strings[22] );
         }
         throw new InvalidKeyException( strings[24] );
      }
      // Only keys of exactly 8 bytes pass, so computeSubkeys always sees k_num = 8.
      if (encoded.length != 8)
      {
         if (debug != null)
         {
            debug.text( Debug.TYPE_PUBLIC, debugClassName, strings[20],
                        strings[8] );
         }
         throw new InvalidKeyException( strings[10] );
      }

      // cache a copy of the raw key bytes
      keyBytes = new byte[encoded.length];
      // keyBytes gets its own array, filled from the encoded bytes.
      System.arraycopy(encoded, 0, keyBytes, 0, encoded.length);
      // Clearing the schedule forces the next encrypt or decrypt to rebuild it from the new bytes;
      // otherwise the previous key's schedule would still be used.
      keySchedule = null;

      if (debug != null)
      {
         debug.exit( Debug.TYPE_PUBLIC, debugClassName, strings[20] );
      }
   }

   // the parameters are not used for DES
   @Override
   void initKeyWithParams(
         Key key,
         AlgorithmParameterSpec params )
      throws InvalidKeyException
   {
      if (debug != null)
      {
         debug.entry( Debug.TYPE_PUBLIC, debugClassName, strings[20],
                      key, params );
      }
   
      // The parameters are only traced; all of the checks and the caching happen in initKey.
      initKey( key );
      if (debug != null)
      {
         debug.exit( Debug.TYPE_PUBLIC, debugClassName, strings[20] );
      }
   }

   @Override
   void encrypt(
         byte[] in,
         int inOffset,
         int inLen,
         byte[] out,
         int outOffset )
      throws IllegalBlockSizeException
   {
      // Requires initKey to have run, since the schedule is built from keyBytes. The schedule is
      // rebuilt when it is missing or was built for decryption, so alternating encrypt and decrypt
      // calls rebuild it each time.
      if (keySchedule == null || decrypting) prepareKeySchedule( true );
      if (debug != null)
      {
         debug.entry( Debug.TYPE_PUBLIC, debugClassName, strings[21],
                      in, new Integer(inOffset), new Integer(inLen),
                      out, new Integer(outOffset) );
      }

      // Only a length of exactly 8 is accepted; the schedule has already been prepared by then.
      if (inLen != 8)
      {
         if (debug != null)
         {
            debug.text( Debug.TYPE_PUBLIC, debugClassName, strings[0],
                        strings[16] + inLen );
         }
         throw new IllegalBlockSizeException( strings[16] + inLen );
      }

      // After prepareKeySchedule(true), decrypting is false, so the flag passed is true; the real
      // direction comes from the order in which computeSubkeys stored the round keys.
      cryptBlocks( !decrypting, in, inOffset, out, outOffset );

      if (debug != null)
      {
         debug.exit( Debug.TYPE_PUBLIC, debugClassName, strings[0] );
      }
   }

   @Override
   void decrypt(
         byte[] in,
         int inOffset,
         int inLen,
         byte[] out,
         int outOffset )
      throws IllegalBlockSizeException
   {
      // Mirrors encrypt: the schedule is rebuilt unless it is the one in reversed order built for
      // decryption.
      if (keySchedule == null || !decrypting) prepareKeySchedule( false );
      if (debug != null)
      {
         debug.entry( Debug.TYPE_PUBLIC, debugClassName, strings[36],
                      in, new Integer(inOffset), new Integer(inLen),
                      out, new Integer(outOffset) );
      }

      if (inLen != 8)
      {
         if (debug != null)
         {
            debug.text( Debug.TYPE_PUBLIC, debugClassName, strings[11],
                        strings[29] + inLen );
         }
         throw new IllegalBlockSizeException( strings[16] + inLen );
      }

      cryptBlocks( !decrypting, in, inOffset, out, outOffset );

      if (debug != null)
      {
         debug.exit( Debug.TYPE_PUBLIC, debugClassName, strings[11] );
      }
    }

    /**
    * Runs one 8-byte block through the cipher using the current key
    * schedule. The direction is given by the order of the key schedule;
    * 'encrypting' is only traced. One full DES pass is made for every
    * 32 key schedule entries.
    */
   private void cryptBlocks(
                  boolean encrypting,
                  byte[] in, int inOffset,
                  byte[] out, int outOffset )
    {
      try
      {
         /* localize references for speed optimization */
         int spea [] = spTableA;
         int speb [] = spTableB;
         int skey [] = keySchedule;
         // For an 8-byte key the schedule holds 32 ints, 2 per round for 16 rounds, so exactly one
         // full pass is made.
         int skey_num = skey.length;

         int inPtr = inOffset;

         if (debug != null)
         {
            debug.entry( Debug.TYPE_PUBLIC, debugClassName, strings[3],
                         new Boolean(encrypting), in, new Integer(inOffset), out,
                         new Integer(outOffset) );
         }

         // The loop body covers 8 bytes, so it runs once per call.
         while (inPtr < (inOffset + 8))
         {
            int left, right, tempLeft, t;

            /* read the next block into 'left' and 'right' */
            left = lsbf( in, inPtr );
            right = lsbf( in, inPtr+4 );
            inPtr += 8;

            // passEnd marks the end of the 32-entry slice of the schedule used in the current
            // pass.
            int passEnd = 32;
            do
            {
               /* perform the initial permutation */
               t = (right >>> 4 ^ left) & 0x0f0f0f0f;
               left ^= t;
               right ^= t << 4;

               t = (left >>> 16 ^ right) & 0x0000ffff;
               right ^= t;
               left ^= t << 16;

               t = (right >>> 2 ^ left) & 0x33333333;
               left ^= t;
               right ^= t << 2;

               t = (left >>> 8 ^ right) & 0x00ff00ff;
               right ^= t;
               left ^= t << 8;

               t = (right >>> 1 ^ left) & 0x55555555;
               left ^= t;
               right ^= t << 1;

               // Both halves are rotated left by one bit and swapped; the right rotations after
               // the rounds undo the rotation.
               tempLeft = right << 1 | right >>> 31;
               right = left << 1 | left >>> 31;
               left = tempLeft;

               /* 16 rounds, two per iteration */
               for (int n = passEnd - 32; n < passEnd; n += 4)
               {
                  // The ORed constants force index bits so that each 256-entry table splits into
                  // four 64-entry quarters, one per S-box: masks 0x3f, 0x7f, 0xbf and 0xff select
                  // the quarters starting at 0x00, 0x40, 0x80 and 0xc0. For example, lo byte 1 of
                  // 0x15 becomes 0x95.
                  int x = right ^ skey[n + 1];
                  int hi = x >>> 4 | x << 28 | 0xc040c040;
                  int lo = right ^ skey[n] | 0x80008000;
                  left ^= spea[hi & 0x7f] | spea[hi >>> 8 & 0xff] | speb[hi >>> 16 & 0x7f] | speb[hi >>> 24]
                        | spea[lo & 0x3f] | spea[lo >>> 8 & 0xbf] | speb[lo >>> 16 & 0x3f] | speb[lo >>> 24 & 0xbf];

                  // The second round updates right from the new left, so the halves alternate
                  // without an explicit swap.
                  x = left ^ skey[n + 3];
                  hi = x >>> 4 | x << 28 | 0xc040c040;
                  lo = left ^ skey[n + 2] | 0x80008000;
                  right ^= spea[hi & 0x7f] | spea[hi >>> 8 & 0xff] | speb[hi >>> 16 & 0x7f] | speb[hi >>> 24]
                        | spea[lo & 0x3f] | spea[lo >>> 8 & 0xbf] | speb[lo >>> 16 & 0x3f] | speb[lo >>> 24 & 0xbf];
               }

               left = left >>> 1 | left << 31;
               right = right >>> 1 | right << 31;

               /* perform the final permutation */
               t = (right >>> 1 ^ left) & 0x55555555;
               left ^= t;
               right ^= t << 1;

               t = (left >>> 8 ^ right) & 0x00ff00ff;
               right ^= t;
               left ^= t << 8;

               t = (right >>> 2 ^ left) & 0x33333333;
               left ^= t;
               right ^= t << 2;

               t = (left >>> 16 ^ right) & 0x0000ffff;
               right ^= t;
               left ^= t << 16;

               t = (right >>> 4 ^ left) & 0x0f0f0f0f;
               left ^= t;
               right ^= t << 4;

               passEnd += 32;
            }
            while (passEnd <= skey_num);

            // With a null output array the block is still computed, but nothing is written.
            if ( out != null )
            {
               lsbf( left, out, outOffset, 4 );
               lsbf( right, out, outOffset+4, 4 );

               outOffset += 8;
            }
         }
      }
      catch (Exception ex)
      {
         // Whatever fails inside the block, such as an index past the end of an array, reaches the
         // caller as a NullPointerException.
         if (debug != null)
         {
            debug.exception( Debug.TYPE_PUBLIC, debugClassName, strings[35], 
                             ex );
         }
         throw new NullPointerException();
      }

      if (debug != null)
      {
         debug.exit( Debug.TYPE_PUBLIC, debugClassName, strings[35] );
      }
   }

   /**
    * Prepare the key schedule from the cached key bytes.
    */
   protected void prepareKeySchedule( boolean encrypting )
   {
      if (debug != null)
      {
         debug.entry( Debug.TYPE_PUBLIC, debugClassName, strings[9],
                      new Boolean (encrypting) );
      }

      keySchedule = computeSubkeys( encrypting );
      // decrypting is set only after the schedule is built; encrypt and decrypt compare it against
      // the direction they need.
      decrypting = !encrypting;

      if (debug != null)
      {
         debug.exit( Debug.TYPE_PUBLIC, debugClassName, strings[4] );
      }
   }

   /**
    * Compute the key schedule from the cached key bytes --
    * the key must already have been set by initKey.
    * The round order alternates for each further 8-byte key block.
    */
   private int[] computeSubkeys( boolean encrypting )
   {
      /* localize references for speed optimization */
      int [] pTable = permTable;

      // With the 8-byte key from initKey, key gets 32 ints, two per round.
      int k_num = keyBytes.length;
      int [] key = new int [k_num * 4];
      int k_ptr = 0;
      boolean roundOrder = encrypting;
   
      if (debug != null)
      {
         debug.entry( Debug.TYPE_PUBLIC, debugClassName, strings[1], 
                      new Boolean(  encrypting ) );
      }

      do
      {
         int left, right, t;

         /* read the low-endian bytes into left & right */
         left = lsbf( keyBytes, k_ptr );
         right = lsbf( keyBytes, k_ptr+4 );

         /* perform the initial permutation */
         t = (right >>> 4 ^ left) & 0x0f0f0f0f;
         left ^= t;
         right ^= t << 4;

         // The shift by 18 swaps bits within one half: the bits under 0xcccc0000 trade places with
         // those under 0x3333.
         t = (left << 18 ^ left) & 0xcccc0000;
         left ^= t ^ t >>> 18;

         t = (right << 18 ^ right) & 0xcccc0000;
         right ^= t ^ t >>> 18;

         t = (right >>> 1 ^ left) & 0x55555555;
         left ^= t;
         right ^= t << 1;

         t = (left >>> 8 ^ right) & 0x00ff00ff;
         right ^= t;
         left ^= t << 8;

         t = (right >>> 1 ^ left) & 0x55555555;
         left ^= t;
         right ^= t << 1;

         /* split into the two 28-bit halves */
         int dHalf = right << 16 & 0x00ff0000
                 | right & 0x0000ff00
                 | right >> 16 & 0x000000ff
                 | left >> 4 & 0x0f000000;
         int cHalf = left & 0x0fffffff;

         for (int round = 0; round < 16; round++)
         {
            /*
             * 32508: binary 0111111011111100
             * gives the rotation shift for each round
             */
            int shiftrate = (32508 >> round & 1) == 1 ? 2 : 1;

            // Rotates the 28-bit half right; for example cHalf = 1 with a shift of 1 becomes
            // 0x08000000.
            cHalf = (cHalf >>> shiftrate | cHalf << 28 - shiftrate) & 0x0fffffff;
            // Groups 0-3 each take 6 bits of C. Bits 8, 17, 21 and 24 are skipped, so 24 of the 28
            // bits are used.
            int subA = pTable[cHalf & 0x3f]
                    | pTable[0x40 | cHalf >> 6 & 3 | cHalf >> 7 & 0x3c]
                    | pTable[0x80 | cHalf >> 13 & 0xf | cHalf >> 14 & 0x30]
                    | pTable[0xc0 | cHalf >> 20 & 1 | cHalf >> 21 & 6 | cHalf >> 22 & 0x38];

            dHalf = (dHalf >>> shiftrate | dHalf << 28 - shiftrate) & 0x0fffffff;
            // Groups 4-7 take 6 bits each from D, skipping bits 6, 9, 14 and 25.
            int subB = pTable[0x100 | dHalf & 0x3f]
                    | pTable[0x140 | dHalf >> 7 & 3 | dHalf >> 8 & 0x3c]
                    | pTable[0x180 | dHalf >> 15 & 0x3f]
                    | pTable[0x1c0 | dHalf >> 21 & 0xf | dHalf >> 22 & 0x30];

            // With the single 8-byte block, the block offset is 0 in both directions. roundOrder
            // starts equal to encrypting, so encryption stores round r at 2r and decryption at
            // 2(15 - r); for example decryption round 0 goes to index 30.
            int idx = (encrypting ? k_ptr : k_num - k_ptr - 8) * 4
                    + (roundOrder ? round : 15 - round) * 2;
            key[idx] = subB << 16 | subA & 0xffff;
            int rest = subA >>> 16 | subB & ~0xffff;
            // The odd word is rotated left by 4 so that the right rotation of x in cryptBlocks
            // restores these bits while it rotates the data half.
            key[idx + 1] = rest << 4 | rest >>> 28;
         }

         // The order flips for each further 8-byte key block.
         roundOrder = !roundOrder;
         k_ptr += 8;
      }
      while (k_ptr < k_num);
   
      if (debug != null)
      {
         debug.exit( Debug.TYPE_PUBLIC, debugClassName, strings[12], key );
      }
   
      return key;
   }

   // Returns 'length' bits starting at bit 'offset' of a string
   // that packs 7 bits into each character.
   private static byte extractBits( String pc, int offset,
                                    int length )
   {
      byte hBits;
      byte lBits;
      int iByte;
      int iBit;
   
      if (debug != null)
      {
         Object[] objArray ={pc.getBytes(), new Integer(offset), 
                     new Integer(length)};
         debug.entry( 8192L, debugClassName, strings[13], objArray );
      }

      // Each character supplies 7 bits; hBits keeps the 7 - iBit bits left in the starting
      // character.
      hBits = (byte) ((byte)pc.charAt(iByte = offset/7) & (0x7F >>>
                        (iBit = offset%7)) );
      // iBit now counts the bits still missing. For offset 10 and length 8, 4 bits come from
      // character 1 and the top 4 of character 2's 7 bits are appended.
      if ( (iBit=length-(7-iBit)) > 0)
      {
         lBits = (byte)( hBits << iBit |(byte)pc.charAt(iByte+1)>>>(7-iBit) );
         if (debug != null)
         {
            debug.exit( 8192L, debugClassName, strings[38], lBits );
         }
         return lBits;
      }
      // A negative count means too many bits were taken, so the extra low bits are shifted out.
      if (iBit < 0)
      {
         lBits = ((byte) (hBits >>> -iBit));
         if (debug != null)
         {
            debug.exit( 8192L, debugClassName, strings[32], lBits );
         }
         return lBits;
      }

      if (debug != null)
      {
         debug.exit( 8192L, debugClassName, strings[32], hBits );
      }
      // The result is a byte, so 8-bit reads can be negative; the S-box unpacking masks them with
      // 0xff.
      return hBits;
   }

   // reads a little-endian int from 'b' at 'off'
   public static int lsbf( final byte [] b, final int off )
   {
      if (debug != null)
      {
         debug.entry( Debug.TYPE_PUBLIC, debugClassName, strings[23],
                      b, new Integer( off ) );
      }

      // For example the bytes 01 02 03 04 give 0x04030201.
      final int val = b[off]&0xff | ((b[off+1]&0xff) << 8) |
                 ((b[off+2]&0xff) << 16) | ((b[off+3]&0xff) << 24);
      
      if (debug != null)
      {
         debug.exit( Debug.TYPE_PUBLIC, debugClassName, strings[23],
                     val );
      }
      return val;
   }

   // writes the low 'len' bytes of 'data' into 'b' at 'off', least significant first
   public static void lsbf( int data, byte[] b, int off, int len )
   {
      int i = 0;
      if (debug != null)
      {
         debug.entry( Debug.TYPE_PUBLIC, debugClassName, strings[31],
                      new Integer(data), b, new Integer(off),
                      new Integer(len) );
      }

      // Inverse of the reader: 0x04030201 with len 4 writes 01 02 03 04.
      do
      {
         b[off+i] = (byte)(data >>> i * 8);
      }
      while (++i < len);
      
      if (debug != null)
      {
         debug.exit( Debug.TYPE_PUBLIC, debugClassName, strings[23] );
      }
   }

   @Override
   public byte[] getIV()
   {
      if (debug != null)
      {
         debug.entry( Debug.TYPE_PUBLIC, debugClassName, strings[34] );
         debug.exit( Debug.TYPE_PUBLIC, debugClassName, strings[28], 
                     null );                                   
      }
      
      // No IV is used for this single-block cipher, so the result is always null.
      return null;
      
   }
}
