/*
 * Provides a DSA key factory backed by hardware keys. It builds private keys from hardware key
 * specs or from a key label, builds public keys from Y, P, Q, G values or from an X.509 encoding,
 * turns keys back into specs, and translates other DSA public keys into this provider's public key
 * class. A static initializer fills a shared string table and the debug handle once, before any
 * instance exists. Each engine method reads its log and exception messages from that table by
 * index and logs only when debug is non-null. engineTranslateKey chains engineGetKeySpec and then
 * engineGeneratePublic, so a foreign key goes from key to spec to provider key.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Extends KeyFactorySpi, so callers reach these engine methods through the standard KeyFactory API
 * rather than by calling them directly.
 */
public class DSAKeyFactory extends KeyFactorySpi
{
    //-------------------------------------------------------------------------
    // NON-PUBLIC DATA
    //-------------------------------------------------------------------------

    private static Debug debug;
    /**
     * Source name passed with every debug call; it is set once from the string table in the static
     * block.
     */
    private static String debugSource;
    /**
     * Table of messages and class names shared by all methods; it has 36 slots, and every index
     * used below must stay within them.
     */
    private static final String[] strings;

    // Per-position masks used to decode the packed string table
    private static final int[] MASK = {2, 119, 29, 32, 34, 40, 22};

    /**
     * Runs once at class load; the table must be complete before debug and debugSource are read,
     * since both come from fixed slots of it.
     */
    static
    {
        String[] table = new String[36];
        // The first unpack returns the next free slot, so the second call appends its entries
        // after the first batch instead of overwriting them.
        int count = unpack("", 21, 86, table, 0);
        unpack("", 35, 19, table, count);
        strings = table;
        // debug may be null, which is why every logging call in this class is guarded by a null
        // check.
        debug = Debug.getInstance(strings[6]);
        debugSource = strings[21];
    }

    // Decodes a packed string of length-prefixed chunks into the table,
    // starting at the given index; returns the next free index.
    private static int unpack(String packed, int firstLength, int key, String[] table, int index)
    {
        int chunkLength = firstLength;
        // pos starts at -1 because each pass increments it before reading: on the first pass it
        // lands on 0, and on later passes the increment skips the length character that precedes
        // each chunk.
        int pos = -1;
        while (true)
        {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int i = 0;
            do
            {
                // Each character is XORed with the key combined with a mask picked by its position
                // modulo 7, so within a chunk the pattern repeats every seven characters; position
                // 8, for example, uses MASK[1], which is 119.
                chars[i] = (char) (chars[i] ^ (key ^ MASK[i % 7]));
                i++;
            } while (i < chars.length);
            // intern() makes equal entries share one String instance.
            table[index++] = new String(chars).intern();
            pos += chunkLength;
            // Decoding stops once the cursor reaches or passes the end of the packed text.
            if (pos >= packed.length())
            {
                return index;
            }
            // The next chunk's length is the numeric code of the character at pos, so a prefix
            // character with code 12 gives a 12-character chunk.
            chunkLength = packed.charAt(pos);
        }
    }

    //-------------------------------------------------------------------------
    // INITIALIZER
    //-------------------------------------------------------------------------
    public DSAKeyFactory()
    {
        // Logs a matching entry and exit only when debugging is on; the constructor keeps no
        // per-instance state.
        if (debug != null)
        {
            debug.entry(Debug.TYPE_FINE, debugSource,
                                    strings[10]);
            debug.exit(Debug.TYPE_FINE, debugSource,
                                     strings[5]);
        }
    }

    //-------------------------------------------------------------------------
    // PUBLIC INSTANCE METHOD OVERRIDES
    //-------------------------------------------------------------------------

    /**
    * Generates a private key from the provided key specification.
    * @param keySpec The specification (key material) of the private key.
    * @return The requested private key.
    * @throws InvalidKeySpecException If the specified key specification could
    * not be used to create the requested key.
    */
   protected PrivateKey engineGeneratePrivate(final KeySpec keySpec)
      throws InvalidKeySpecException
   {
      if (debug != null) debug.entry(Debug.TYPE_FINE, debugSource,
                                    strings[22], keySpec);
      PrivateKey pk = null;
      DSAPrivateHWKey newKey = null;
      // Accepts two spec types: a hardware private key spec, which is wrapped together with its
      // label, P, Q, G and attributes, and a key label spec, which makes the hardware generate a
      // new pair.
      if (keySpec instanceof DSAPrivateHWKeySpec)
      {
        try {
        // If construction fails with InvalidKeyException, the error is rethrown as
        // InvalidKeySpecException with the cause's text appended to a table message.
        newKey = new DSAPrivateHWKey(((DSAPrivateHWKeySpec)keySpec).getLabel(),
                                     ((DSAPrivateHWKeySpec)keySpec).getDSAParamSpec().getP(),
                                     ((DSAPrivateHWKeySpec)keySpec).getDSAParamSpec().getQ(),
                                     ((DSAPrivateHWKeySpec)keySpec).getDSAParamSpec().getG(),
                                     ((DSAPrivateHWKeySpec)keySpec).getAttributes());
        } catch (InvalidKeyException e ) {
         if (debug != null) debug.exception(Debug.TYPE_PUBLIC, debugSource,
               strings[0],e);
         throw new InvalidKeySpecException(
           strings[17]+e);
        }
      }
      else if (keySpec instanceof KeyLabelKeySpec)
      {
         // For a bare label, the domain parameters come from the cached values in
         // DSAParameterGenerator, not from the caller.
         DSAParameterSpec paramSpec = new DSAParameterSpec(
            DSAParameterGenerator.cachedValueD,
            DSAParameterGenerator.cachedValueE,
            DSAParameterGenerator.cachedValueF);
         DSAKeyHWAttributes keyAttrib = new DSAKeyHWAttributes((byte) 0,
                                                               (byte) 3);
         KeyPairUtils keyPairUtils = new KeyPairUtils();
         SecureRandom random = new SecureRandom();
         byte[] labelBytes = ((KeyLabelKeySpec)keySpec).getLabelBytes();
         try {
                // Initializes with size 512, the fresh SecureRandom and the label; an
                // InvalidParameterException becomes InvalidKeySpecException without the cause's
                // text.
                keyPairUtils.initialize(512, random, keyAttrib, labelBytes, paramSpec);
         }catch (InvalidParameterException e)
         {
            if (debug != null) debug.exception(Debug.TYPE_PUBLIC, debugSource,
                  strings[0],e);
            throw new InvalidKeySpecException(
                         strings[19]);
         }
         // The pair is fetched by the same label used to initialize it, and only its private half
         // is returned.
         KeyPair keyPair = keyPairUtils.getKeyPair(labelBytes);
                pk = keyPair.getPrivate();

         if (debug != null) debug.exit(Debug.TYPE_FINE,debugSource,
                                  strings[0],pk);

           // Because this branch returns here, the code after the if chain runs only for the
           // hardware private key spec path.
           return pk;
         }
         else
         {
           if (debug != null) debug.text(Debug.TYPE_PUBLIC, debugSource,
                  strings[0],
                  strings[20]);
           // Any other spec type is rejected, after a debug note if logging is on.
           throw new InvalidKeySpecException(
                               strings[4]);
        }
        // Reached only from the first branch, where newKey was either assigned or an exception was
        // thrown.
        pk = newKey;
        if (debug != null) debug.exit(Debug.TYPE_FINE, debugSource,
                                                strings[0], pk);
        return pk;
   }

   /**
    * Generates a public key from the provided key specification.
    * @param keySpec The specification (key material) of the public key.
    * @return The requested public key.
    * @throws InvalidKeySpecException If the specified key specification could
    * not be used to create the requested key.
    */
   protected PublicKey engineGeneratePublic(final KeySpec keySpec)
      throws InvalidKeySpecException
   {
        if (debug != null) debug.entry(Debug.TYPE_FINE, debugSource,
                                    strings[7], keySpec);
        PublicKey pk = null;
        try
        {

          // Three outcomes: a DSAPublicKeySpec yields a key built from its values, an
          // X509EncodedKeySpec yields a key parsed from its bytes, and any other type is rejected.
          if (keySpec instanceof DSAPublicKeySpec)
          {
            DSAPublicKeySpec publicKeySpec = (DSAPublicKeySpec)keySpec;
            DSAPublicKey newKey = null;

            // Get the parameters from the specification
            BigInteger p = publicKeySpec.getP();
            BigInteger q = publicKeySpec.getQ();
            BigInteger g = publicKeySpec.getG();
            BigInteger y = publicKeySpec.getY();

            // Invoke our constructor to create the key.
            try{
            // The constructor takes y first, then p, q and g.
            newKey = new DSAPublicKey(y, p, q, g);
            if (debug != null) debug.exit(Debug.TYPE_FINE, debugSource,
                                        strings[14], newKey);
            return newKey;
            } catch (Exception e) {
              // Any exception here is logged and swallowed, so control falls through to the
              // generic InvalidKeySpecException after the if chain.
              if (debug != null) debug.exception(Debug.TYPE_PUBLIC,
                    debugSource, strings[11],e);
            }
          }
          else if(keySpec instanceof X509EncodedKeySpec)
          {
            // An InvalidKeyException raised while parsing the encoding is caught by the outer
            // handler and rethrown with its text appended.
            DSAPublicKey key =
               new DSAPublicKey(((X509EncodedKeySpec)keySpec).getEncoded());
               pk = key;
               if (debug != null) debug.exit(Debug.TYPE_FINE,debugSource,
                                        strings[30],pk);
               return pk;
          }
          else
          {
             if (debug != null) debug.text(Debug.TYPE_PUBLIC, debugSource,
                  strings[11],
                  strings[3]);
             throw new InvalidKeySpecException(
                               strings[9]);
          }

          // The key could not be created from the DSAPublicKeySpec
          if (debug != null) debug.exit(Debug.TYPE_FINE,debugSource,
                                      strings[29],pk);
          // Reached only when building from the DSAPublicKeySpec values failed; the original cause
          // is not attached.
          throw new InvalidKeySpecException(strings[31]);
        } catch (InvalidKeyException e) {

          if (debug != null) debug.exception(Debug.TYPE_PUBLIC,debugSource,
                strings[11], e);

          // Converts InvalidKeyException into the checked exception type this method declares,
          // appending the cause to the message.
          throw new InvalidKeySpecException(
                strings[31]+e);
       }

   }

   /**
    * Returns a key specification of a key.
    * @param key The key whose specification is to be obtained.
    * @param keySpecClass The class of the key specification to be returned.
    * @return The requested key specification.
    * @throws InvalidKeySpecException If the specified key cannot be represented
    * by the specified key specification.
    */
   protected KeySpec engineGetKeySpec(final Key key, final Class keySpecClass)
      throws InvalidKeySpecException
   {
        if (debug != null) {debug.entry(
                                                Debug.TYPE_FINE, debugSource,
                                    strings[26],key,keySpecClass);}
        try
        {
           KeySpec keySpec = null;

           // Create a DSAPublicKeySpec for the key if a JCA public key.
           if (key instanceof java.security.interfaces.DSAPublicKey)
           {
                // Obtain classes for the supported key specifications.
                Class dsaPublicKeySpecClazz =
                                       Class.forName(
                                       strings[34]);
                // Both supported spec classes are loaded by name from table entries; a failed
                // lookup ends in the ClassNotFoundException handler at the bottom.
                Class x509EncodedKeySpecClazz =
                                     Class.forName(
                                       strings[18]);

                // isAssignableFrom is true when the requested class is the loaded class or a
                // subclass of it, and this test is made before the second class is checked.
                if (dsaPublicKeySpecClazz.isAssignableFrom(keySpecClass))
                {
                    java.security.interfaces.DSAPublicKey jKey =
                        (java.security.interfaces.DSAPublicKey)key;
                    DSAParams params = jKey.getParams();
                    // Builds the spec from the key's Y and from P, Q and G of its parameter set,
                    // then falls through to the common exit below.
                    keySpec =
                        new DSAPublicKeySpec(
                            jKey.getY(),
                            params.getP(),
                            params.getQ(),
                            params.getG());

                }
                else if (x509EncodedKeySpecClazz.
                                         isAssignableFrom(keySpecClass))
                {
                    // Uses the key's own encoding as the spec's bytes; this branch returns early.
                    keySpec = new X509EncodedKeySpec(key.getEncoded());
                    if (debug != null) debug.exit(Debug.TYPE_FINE, debugSource,
                                    strings[1], keySpec);
                    return keySpec;
                }
                else
                {
                   if (debug != null) debug.text(Debug.TYPE_PUBLIC,
                          debugSource,strings[27],
                              strings[35]);
                   // For a public key, any other requested spec class is rejected.
                   throw new InvalidKeySpecException(
                                     strings[24]);
                }
            }
            else if(key instanceof DSAPrivateHWKey)
            {
               Class dsaPrivateHWKeySpecClazz = Class.forName(
                                             strings[33]);

               if (dsaPrivateHWKeySpecClazz.isAssignableFrom(keySpecClass))
               {
                   DSAPrivateHWKey jKey = (DSAPrivateHWKey)key;
                   DSAParams params = jKey.getParams();
                   // The spec carries the key's token, a parameter spec rebuilt from P, Q and G,
                   // and the key's type.
                   keySpec = new DSAPrivateHWKeySpec(jKey.getToken(),
                                                     new DSAParameterSpec(
                                                     jKey.getParams().getP(),
                                                     jKey.getParams().getQ(),
                                                     jKey.getParams().getG()),jKey.getType());
               }else
               {
                   if (debug != null) debug.text(Debug.TYPE_PUBLIC,
                          debugSource,strings[27],
                              strings[24]);
                   throw new InvalidKeySpecException(
                                     strings[24]);
               }
            }
            else
            {
               if (debug != null) debug.text(Debug.TYPE_PUBLIC,
                  debugSource, strings[27],
                          strings[23]);
               // Keys that are neither JCA DSA public keys nor hardware private keys are rejected.
               throw new InvalidKeySpecException(
                                    strings[2]);
            }

            // Return the produced key specification
            if (debug != null) debug.exit(
                                    Debug.TYPE_FINE,debugSource,
                                    strings[27],keySpec);
            // Only the two branches that set keySpec without returning reach this point.
            return keySpec;

        } catch (ClassNotFoundException e)
        {
          if (debug != null)
          {
                debug.exception(Debug.TYPE_PUBLIC,
                                debugSource,
                                strings[27],
                                e);
            }
            // A failed class lookup is reported as InvalidKeySpecException carrying the lookup's
            // message.
            throw new InvalidKeySpecException(
                        strings[28]+
                                                                  e.getMessage());
        }
    }

    /**
    * Returns a key that shares the key material of the supplied key.
    * @param key The key whose data is to be used.
    * @return A key sharing the data of the supplied key.
    * @throws InvalidKeyException If the supplied key cannot be used in this
    * provider.
    */
    protected Key engineTranslateKey(final Key key)
        throws InvalidKeyException
    {
        if (debug != null) debug.entry(Debug.TYPE_FINE, debugSource,
                                    strings[25], key);
        Key newKey = null;
        PublicKey pk = null;
        try{
            // If a JCA DSA key then convert it to a DSAPublicKey if possible
            if (key instanceof java.security.interfaces.DSAPublicKey)
            {
              // A key that is already this provider's DSAPublicKey is returned as the same object,
              // not a copy.
              if (key instanceof DSAPublicKey)
              {
                 newKey = key;
                 if (debug!=null)debug.exit(Debug.TYPE_FINE,debugSource,
                                 strings[15],newKey);
                 return newKey;
              }
              else
              {
                // Any other JCA DSA public key is turned into a spec by engineGetKeySpec and then
                // rebuilt by engineGeneratePublic, so the result is a new provider key with the
                // same Y, P, Q and G.
                pk = engineGeneratePublic((DSAPublicKeySpec)
                                   engineGetKeySpec(key,DSAPublicKeySpec.class));

                 if(debug!=null)debug.exit(Debug.TYPE_FINE, debugSource,
                                    strings[12],pk);
                 return pk;
              }
            }
            else
            {
                if (debug != null) debug.text(Debug.TYPE_PUBLIC, debugSource,
                                strings[13],
                                        strings[16]);
                // Any key that is not a DSA public key, private keys included, is refused here;
                // throwing the spec exception lets the catch below convert it.
                throw new InvalidKeySpecException(
                                    strings[8]);
            }
        } catch (InvalidKeySpecException e)
        {
            if (debug != null) debug.exception(Debug.TYPE_PUBLIC, debugSource,
                                 strings[13],e);
            // Every InvalidKeySpecException, whether thrown here or by the two methods called
            // above, becomes the InvalidKeyException this method declares, with the original
            // message appended.
            throw new InvalidKeyException(
                            strings[32]+
                                                                   e.getMessage());
        }
    }
}
