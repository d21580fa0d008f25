/*
 * Generates RSA or RSA-PSS key pairs through KeyPairUtils, with an upper size limit that depends
 * on what HardwareCapabilities reports. The constructor fixes the algorithm and the maximum key
 * size. Either initialize method checks a key size and then records the size, attributes, label
 * and random source in shared fields. generateKeyPair passes that recorded state to a new
 * KeyPairUtils builder, and it also works with no initialize call by falling back to defaults.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.rsa.RSAUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.AlgorithmParameterSpec;

public class RSAKeyPairGenerator extends KeyPairGenerator
{
    /**
     * Used as is when generateKeyPair runs before any initialize call.
     */
    private int keySize = 1024; 
    java.security.SecureRandom          random = null;
    private RSAKeyHWAttributes   attributes = null;
    /**
     * Null means no label is passed to the builder.
     */
    private byte[]        labelBytes;

    private boolean rng4096Supported = false; 
    /**
     * Raised to 4096 by the constructor only when the hardware check succeeds.
     */
    private int maxKeySize = 2048;

    private static Debug debug;
    private static String debugName;

    private KeyPairUtils.KeyPairAlgorithm algorithm;
    private static final String[] lookupStrings;
    /**
     * Fills the 18-entry table that supplies the debug name and every message below, decoding it
     * once when the class loads.
     */
    static
    {
        String[] primary = new String[18];
        int primaryIdx = 0;

        // two packed blocks, each with the length of its first entry and its own key;
        // every further entry is preceded by its length character
        String[] lookupData = { "", "" };
        int[] firstLengths = { '!', '\u0013' };
        int[] keys = { 106, 99 };
        int[] masks = { 110, 115, 36, 27, 96, 32, 37 };

        for (int block = 0; block < lookupData.length; block++)
        {
            String lookupString = lookupData[block];
            int lookupLen = lookupString.length();
            int buffAppendAmount = firstLengths[block];
            int lookIdx = 0;

            while (true)
            {
                // Takes the next entry, whose length is either the block's first length or the
                // character read just before it.
                char[] temp = lookupString.substring(lookIdx, lookIdx + buffAppendAmount).toCharArray();
                int cryptIdx = 0;
                do
                {
                    // Each character is XORed with the block key combined with a mask chosen by
                    // position modulo 7, so at position 8 the mask is masks[1], which is 110.
                    temp[cryptIdx] = (char) (temp[cryptIdx] ^ (keys[block] ^ masks[cryptIdx % 7]));
                    cryptIdx++;
                } while (cryptIdx < temp.length);

                primary[primaryIdx++] = new String(temp).intern();

                lookIdx += buffAppendAmount;
                if (lookIdx >= lookupLen)
                    break;
                // The character after each entry holds the length of the following entry, so the
                // index then moves one past it.
                buffAppendAmount = lookupString.charAt(lookIdx);
                lookIdx++;
            }
        }

        lookupStrings = primary;
        debug = Debug.getInstance(lookupStrings[7]);
        debugName = lookupStrings[1];
    }
    
    public RSAKeyPairGenerator()
    {
        this(RSAUtil.KeyType.RSA);
    }

    public RSAKeyPairGenerator(RSAUtil.KeyType type)
    {
        super(type.keyAlgo());

        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugName,
                    lookupStrings[4]);

        // Set rng4096Supported and set max keysize to 4096 if 4096 is supported
        rng4096Supported = HardwareCapabilities.getIs4096RNGLSupported();
        if ( true == rng4096Supported )
            maxKeySize = 4096;

        // Only the PSS key type selects RSAPSS, and every other type builds plain RSA keys.
        if (type == RSAUtil.KeyType.PSS)
            algorithm = KeyPairUtils.KeyPairAlgorithm.RSAPSS;
        else
            algorithm = KeyPairUtils.KeyPairAlgorithm.RSA;   
        
        if (debug != null)
            debug.exit( Debug.TYPE_FINE, debugName, lookupStrings[16],
                                            new String( "" + HardwareCapabilities.getICSFlevel() + lookupStrings[11] + rng4096Supported ));
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, java.security.SecureRandom random)
        throws InvalidAlgorithmParameterException, InvalidParameterException
    {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugName, lookupStrings[15],
                    params, random);

        // Any other spec type is rejected before the key size is read.
        if (! (params instanceof RSAKeyParameterSpec)) {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugName,
                        lookupStrings[6], lookupStrings[17]);
            throw new InvalidAlgorithmParameterException(lookupStrings[10]);
        }

        int keysize = ((RSAKeyParameterSpec)params).getKeySize();
        // Checks run in a fixed order: lower bound, then upper bound, then multiple of 8. For
        // example, 2056 fails the upper bound when the maximum is 2048, before its divisibility is
        // tested.
        if (keysize < 512) {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugName,
                        lookupStrings[6], lookupStrings[5]);
            throw new InvalidParameterException(lookupStrings[0]);
        }
        if (keysize > maxKeySize) {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugName,
                        lookupStrings[6], lookupStrings[2] + maxKeySize);
            throw new InvalidParameterException(
                                               lookupStrings[3] + maxKeySize);
        }
        // 1000 passes because 1000 % 8 is 0, while 1001 is rejected because the remainder is 1.
        if (keysize % 8 != 0)
            throw new InvalidAlgorithmParameterException(lookupStrings[13]);

        // Fields change only after every check has passed, so a rejected call leaves the earlier
        // settings in place.
        attributes = ((RSAKeyParameterSpec)params).getAttributes();
        keySize = keysize;

        // get label string from the parameter spec
        String labelString = ((RSAKeyParameterSpec)params).getLabelString();
        if (labelString != null) { 
            // ISO-8859-1 encoding gives one byte per character.
            labelBytes = labelString.getBytes(ByteUtils.iso88591Charset);
        } else {
            labelBytes = null;
        }

        this.random = random;

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugName, lookupStrings[6]);
        }
    }

    @Override
    public void initialize(int keysize, java.security.SecureRandom random)
        throws InvalidParameterException
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, lookupStrings[6],
                    keysize, random);
        }
        if (keysize < 512) {
            throw new InvalidParameterException(lookupStrings[0]);
        }
        if (keysize > maxKeySize) {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugName,
                        lookupStrings[6], lookupStrings[3] + maxKeySize);
            throw new InvalidParameterException(
                                                lookupStrings[8] + maxKeySize);
        }
        if (keysize % 8 != 0)
            throw new InvalidParameterException(lookupStrings[12]);

        // Uses the same default attributes that generateKeyPair applies when none were set.
        attributes = new RSAKeyHWAttributes((byte)2, (byte)4);

        this.keySize = keysize;
        // Clears any label left over from an earlier spec-based initialize.
        this.labelBytes = null;
        this.random = random;

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugName, lookupStrings[6]);
    }

    @Override
    public KeyPair generateKeyPair()
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, lookupStrings[14]);
        }
        KeyPairUtils builder = new KeyPairUtils();
        // Creates a random source and default attributes lazily, so a generator that was never
        // initialized still produces a 1024-bit pair.
        if (random == null)
            random = new java.security.SecureRandom();
        if (attributes == null)
            attributes = new RSAKeyHWAttributes((byte)2, (byte)4);

        builder.initialize(keySize, random, attributes, labelBytes, algorithm);
        // The builder starts a token from no existing key, generates the pair from it and converts
        // the result into a KeyPair.
        KeyPair result = builder.toKeyPair(builder.generate(builder.buildKeyToken((Key) null)));
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugName, lookupStrings[9], result);
        }
        return result;
    }


   /**
    * RSA-PSS KeyPairGenerator
    */
    public static final class PSS extends RSAKeyPairGenerator
    {
        /**
         * Selects the PSS key type, which makes the generator build RSAPSS keys.
         */
        public PSS()
        {
            super(RSAUtil.KeyType.PSS);
        }

    }
}
