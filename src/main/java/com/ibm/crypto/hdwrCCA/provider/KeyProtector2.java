/*
 * Protects key material under a password held by the instance, by encrypting it with a
 * password-based cipher built from PBES2Core.HmacSHA1AndAES_128 through ProviderCipher. sealToken
 * and unsealToken encrypt and decrypt a raw byte token, while wrapKey and unwrapKey do the same
 * for a Key by serializing it into a SealedObject. Each encrypting call draws a fresh random
 * 20-byte salt and uses 1000 iterations. The salt, iteration count and IV travel with the
 * ciphertext, so decryption needs only the same password. On the decrypting side, checked failures
 * are rethrown as UnrecoverableKeyException. The static initializer must run first, since it fills
 * the string table and the provider, debug and component fields that every method reads.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;


/**
 * All four protecting methods are instance methods, because each builds its PBE key from the
 * password array given to the constructor.
 */
final class KeyProtector2 {

    private final int VERSION = 2;

    /**
     * The array reference is stored as given, not copied, so changes the caller makes to it later
     * change the password used by every later call.
     */
    protected KeyProtector2(char[] password) {
        if (debug != null)
            debug.entry(16384L, debugComponent,
                stringTable[17], password);
        // A null password is rejected at once, so the later PBEKeySpec constructions never see
        // null.
        if (password == null) {
            if (debug != null)
                debug.text(16384L, debugComponent,
                    stringTable[5],
                    stringTable[13]);
            throw new IllegalArgumentException(
                    stringTable[24]);
        }
        this.password = password;
        if (debug != null)
            debug.exit(16384L, debugComponent,
                stringTable[5]);
    }

    @Override
    protected void finalize() {
        if (debug != null)
            debug.entry(16384L, debugComponent,
                stringTable[10]);
        // Clears encodedKey only when it has been set; zeroing it before dropping the reference
        // keeps the bytes from lingering until the garbage collector reclaims the array.
        if (encodedKey != null) {
            Arrays.fill(encodedKey, (byte) 0);
            encodedKey = null;
        }
        if (debug != null)
            debug.exit(16384L, debugComponent,
                stringTable[1]);
    }

    /**
     * Takes the whole token array; the returned object holds the ciphertext plus a
     * PBEParameterSpec that unsealToken passes straight back to the cipher.
     */
    protected SealedTokenForKeyProtectorS2 sealToken(byte token[])
        throws Exception {
        if (debug != null)
            debug.entry(16384L, debugComponent,
                stringTable[18], token);
        SecureRandom sr;
        try
        {
            // Asks for a named SecureRandom algorithm first and falls back to the platform default
            // if it is unavailable, so sealing never fails for lack of that algorithm.
            sr = SecureRandom.getInstance(stringTable[21]);
        }
        catch(NoSuchAlgorithmException e)
        {
            if (debug != null)
                debug.exception(16384L, debugComponent,
                    stringTable[4], e);
            sr = new SecureRandom();
        }
        byte salt[] = new byte[SALT_LENGTH];
        sr.nextBytes(salt);
        // This spec carries salt and iteration count but no IV, which leaves the cipher to choose
        // one during init.
        PBEParameterSpec pbeIn = new PBEParameterSpec(salt, ITERATION_COUNT);
        PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
        PBEKey pbeKey = new PBEKey(pbeKeySpec, stringTable[23]);
        Arrays.fill(pbeKeySpec.getPassword(), ' ');
        PBES2Core.HmacSHA1AndAES_128 cipherSpi = new PBES2Core.HmacSHA1AndAES_128();
        Cipher c = new ProviderCipher(cipherSpi, provider, stringTable[23]);
        // The null fourth argument supplies no SecureRandom of our own to init.
        c.init(Cipher.ENCRYPT_MODE, pbeKey, pbeIn, null);
        byte data[] = c.doFinal(token, 0, token.length);
        // The IV must be read back after encryption and stored, because decryption cannot
        // reproduce it from the salt and password alone.
        byte iv[] = c.getIV();
        IvParameterSpec ivOut = new IvParameterSpec(iv);
        // The output spec bundles the same salt, the 1000 iterations and the captured IV, which is
        // everything unsealToken needs besides the password.
        PBEParameterSpec pbeOut = new PBEParameterSpec(salt, ITERATION_COUNT, ivOut);
        SealedTokenForKeyProtectorS2 sealedToken = new SealedTokenForKeyProtectorS2(data, pbeOut);
        if (debug != null)
            debug.exit(16384L, debugComponent,
                stringTable[4], sealedToken);
        return sealedToken;
    }

    /**
     * Reverses sealToken using the salt, iteration count and IV stored in the sealed token; a
     * wrong password or damaged ciphertext usually surfaces as BadPaddingException and ends as
     * UnrecoverableKeyException.
     */
    protected byte[] unsealToken(SealedTokenForKeyProtectorS2 sealedToken)
        throws UnrecoverableKeyException, NoSuchAlgorithmException
    {
        Cipher c;
        try {
            if (debug != null)
                debug.entry(16384L, debugComponent,
                    stringTable[12], sealedToken);
            PBEParameterSpec pbeOut = sealedToken.getParameterSpec();
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
            PBEKey pbeKey = new PBEKey(pbeKeySpec, stringTable[23]);
            Arrays.fill(pbeKeySpec.getPassword(), ' ');
            PBES2Core.HmacSHA1AndAES_128 cipherSpi = new PBES2Core.HmacSHA1AndAES_128();
            c = new ProviderCipher(cipherSpi, provider, stringTable[23]);
            c.init(Cipher.DECRYPT_MODE, pbeKey, pbeOut, null);
            // The full encrypted array is decrypted in one doFinal call, so the returned token has
            // exactly the plaintext length.
            byte token[] = c.doFinal(sealedToken.getEncryptedData(), 0, sealedToken.getEncryptedData().length);
            if (debug != null)
                debug.exit(16384L, debugComponent,
                    stringTable[14], token);
            return token;
        }
        catch (NoSuchPaddingException ex)
        {
            if (debug != null)
                debug.exception(16384L, debugComponent,
                    stringTable[14], ex);
            throw new UnrecoverableKeyException(ex.getMessage());
        }
        catch (IllegalBlockSizeException ex)
        {
            if (debug != null)
                debug.exception(16384L, debugComponent,
                    stringTable[14], ex);
            throw new UnrecoverableKeyException(ex.getMessage());
        }
        catch (InvalidParameterException ex)
        {
            if (debug != null)
                debug.exception(16384L, debugComponent,
                    stringTable[14], ex);
            throw new UnrecoverableKeyException(ex.getMessage());
        }
        catch (InvalidAlgorithmParameterException ex)
        {
            if (debug != null)
                debug.exception(16384L, debugComponent,
                    stringTable[14], ex);
            throw new UnrecoverableKeyException(ex.getMessage());
        }
        catch (InvalidKeyException ex)
        {
            if (debug != null)
                debug.exception(16384L, debugComponent,
                    stringTable[14], ex);
            throw new UnrecoverableKeyException(ex.getMessage());
        }
        catch (InvalidKeySpecException ex)
        {
            if (debug != null)
                debug.exception(16384L, debugComponent,
                    stringTable[14], ex);
            throw new UnrecoverableKeyException(ex.getMessage());
        }
        catch (BadPaddingException ex)
        {
            if (debug != null)
                debug.exception(16384L, debugComponent,
                    stringTable[14], ex);
            throw new UnrecoverableKeyException(ex.getMessage());
        }
    }

    /**
     * Like sealToken, but the key is serialized and encrypted into a SealedObject, which records
     * the cipher's parameters, including the chosen IV, for later decryption.
     */
    protected SealedObject wrapKey(Key key)
        throws Exception
    {
        if (debug != null)
            debug.entry(16384L, debugComponent,
                stringTable[22], key);
        SecureRandom sr;
        try
        {
            // Same fallback as in sealToken: a missing named algorithm drops to the default
            // SecureRandom.
            sr = SecureRandom.getInstance(stringTable[19]);
        }
        catch(NoSuchAlgorithmException e)
        {
            if (debug != null)
                debug.exception(16384L, debugComponent,
                    stringTable[6], e);
            sr = new SecureRandom();
        }
        byte salt[] = new byte[SALT_LENGTH];
        sr.nextBytes(salt);
        PBEParameterSpec pbeIn = new PBEParameterSpec(salt, ITERATION_COUNT);
        PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
        PBEKey pbeKey = new PBEKey(pbeKeySpec, stringTable[23]);
        Arrays.fill(pbeKeySpec.getPassword(), ' ');
        PBES2Core.HmacSHA1AndAES_128 cipherSpi = new PBES2Core.HmacSHA1AndAES_128();
        Cipher c = new ProviderCipher(cipherSpi, provider, stringTable[23]);
        // Unlike sealToken, this uses the three-argument init, so the cipher supplies its own
        // randomness.
        c.init(Cipher.ENCRYPT_MODE, pbeKey, pbeIn);
        SealedObject result = new SealedObject(key, c);
        if (debug != null)
            debug.exit(16384L, debugComponent,
                stringTable[6], result);
        return result;
    }

    /**
     * Reads the parameters recorded by wrapKey from the sealed object, rebuilds the cipher in
     * decrypt mode with the password key and returns the deserialized Key.
     */
    protected Key unwrapKey(SealedObject wrappedKey)
        throws NoSuchAlgorithmException, UnrecoverableKeyException {
        SealedObjectForKeyProtectorS2 sealed = null;
        Cipher cipher;
        try {
            if (debug != null)
                debug.entry(16384L, debugComponent,
                    stringTable[11], wrappedKey);
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
            // The key here is built with stringTable[16] as its algorithm name, while the cipher
            // below and every other method use stringTable[23].
            PBEKey pbeKey = new PBEKey(pbeKeySpec, stringTable[16]);
            Arrays.fill(pbeKeySpec.getPassword(), ' ');
            // Any other SealedObject is first passed to the SealedObjectForKeyProtectorS2
            // constructor, so the getParameters call below works on either kind of input.
            if(!(wrappedKey instanceof SealedObjectForKeyProtectorS2))
            {
                sealed = new SealedObjectForKeyProtectorS2(wrappedKey);
            } else
            {
                sealed = (SealedObjectForKeyProtectorS2)wrappedKey;
            }
            AlgorithmParameters params = sealed.getParameters();
            // Without stored parameters the salt, iteration count and IV are unknown, so the key
            // cannot be recovered and the call fails here before any decryption.
            if (params != null) {
                PBES2Core.HmacSHA1AndAES_128 cipherSpi = new PBES2Core.HmacSHA1AndAES_128();
                cipher = new ProviderCipher(cipherSpi, provider, stringTable[23]);
            } else {
                if (debug != null)
                    debug.text(16384L, debugComponent,
                        stringTable[15], stringTable[0]);
                throw new UnrecoverableKeyException(stringTable[3]);
            }
            cipher.init(Cipher.DECRYPT_MODE, pbeKey, params);
            // getObject decrypts and then deserializes, which is why IOException and
            // ClassNotFoundException are among the failures mapped below.
            Key unwrappedKey = (Key)sealed.getObject(cipher);
            if (debug != null)
                debug.exit(16384L, debugComponent,
                    stringTable[15], unwrappedKey);
            return unwrappedKey;
        }
        catch (IOException ex)
        {
            if (debug != null)
                debug.exception(16384L, debugComponent,
                    stringTable[15], ex);
            throw new UnrecoverableKeyException(ex.getMessage());
        }
        catch (ClassNotFoundException ex)
        {
            if (debug != null)
                debug.exception(16384L, debugComponent,
                    stringTable[15], ex);
            throw new UnrecoverableKeyException(ex.getMessage());
        }
        catch (InvalidKeyException ex)
        {
            if (debug != null)
                debug.exception(16384L, debugComponent,
                    stringTable[15], ex);
            throw new UnrecoverableKeyException(ex.getMessage());
        }
        catch (InvalidKeySpecException ex)
        {
            if (debug != null)
                debug.exception(16384L, debugComponent,
                    stringTable[15], ex);
            throw new UnrecoverableKeyException(ex.getMessage());
        }
        catch (NoSuchPaddingException ex)
        {
            if (debug != null)
                debug.exception(16384L, debugComponent,
                    stringTable[15], ex);
            throw new UnrecoverableKeyException(ex.getMessage());
        }
        catch (IllegalBlockSizeException ex)
        {
            if (debug != null)
                debug.exception(16384L, debugComponent,
                    stringTable[15], ex);
            throw new UnrecoverableKeyException(ex.getMessage());
        }
        catch (InvalidAlgorithmParameterException ex)
        {
            if (debug != null)
                debug.exception(16384L, debugComponent,
                    stringTable[15], ex);
            throw new UnrecoverableKeyException(ex.getMessage());
        }
        catch (BadPaddingException ex)
        {
            if (debug != null)
                debug.exception(16384L, debugComponent,
                    stringTable[15], ex);
            throw new UnrecoverableKeyException(ex.getMessage());
        }
    }

    private final int IV_LENGTH = 16;
    /**
     * Shared by reference with the caller; every seal, unseal, wrap and unwrap derives its key
     * from it.
     */
    private char password[];
    /**
     * Only finalize touches this field, zeroing and clearing it when it is set.
     */
    private byte encodedKey[];
    /**
     * Set once by the static initializer from Security.getProvider, which returns null when no
     * provider of that name is installed; every cipher built here is handed this value.
     */
    private static Provider provider;
    /**
     * Null when tracing is off; every trace call is guarded by a null check, so the methods behave
     * the same either way.
     */
    private static Debug debug;
    private static String debugComponent;
    /**
     * The iteration count is fixed and is also stored in every output spec, so both directions use
     * the same count.
     */
    private static final int ITERATION_COUNT = 1000;
    private static final int KEY_SIZE = 128;

    private static final String CONFIG_KEY;
    private static final String CONFIG_ALIAS;
    private static final String ALGORITHM;
    private static final String ALGORITHM_ALIAS;
    /**
     * The length of the fresh random salt drawn for each seal and wrap.
     */
    private static final int SALT_LENGTH = 20;
    private static final int DIGEST_LENGTH = 20;
    private static final String stringTable[];

    static {
        // Decodes the string table: each part is a list of XOR-masked chunks,
        // each chunk followed by the length of the next one.
        String[] strings = new String[25];
        // Running index into strings; all chunks of all parts land in it in order, so the total
        // chunk count must not exceed its 25 slots.
        int count = 0;
        String[] encoded = { "", "" };
        char[] firstChunkLength = { '\u001f', '\u001b' };
        int[] masks = { 27, 41 };
        int[] key = { 90, 102, 76, 45, 89, 75, 115 };
        for (int part = 0; part < encoded.length; part++) {
            String s = encoded[part];
            int length = s.length();
            char chunkLength = firstChunkLength[part];
            // Starting at -1 lets the pos++ at the top of the loop both begin at index 0 on the
            // first pass and skip over each length character on later passes.
            int pos = -1;
            while (true) {
                pos++;
                // For example, a first chunk of 31 characters covers indices 0 to 30; the
                // character at index 31 gives the next chunk's length, and that chunk starts at
                // index 32.
                char[] chars = s.substring(pos, pos + chunkLength).toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    // The mask for each character combines the part's mask with a key entry chosen
                    // by the character's position within its chunk, so the key repeats every seven
                    // characters.
                    chars[i] = (char) (chars[i] ^ (masks[part] ^ key[i % 7]));
                }
                strings[count++] = new String(chars).intern();
                pos += chunkLength;
                // Decoding of a part stops once pos reaches or passes the end of its string,
                // meaning no length character follows the last chunk.
                if (pos >= length)
                    break;
                chunkLength = s.charAt(pos);
            }
        }
        stringTable = strings;
        CONFIG_ALIAS = stringTable[9];
        ALGORITHM = stringTable[23];
        ALGORITHM_ALIAS = stringTable[23];
        CONFIG_KEY = stringTable[8];
        // The provider, trace object and component name are looked up only after stringTable is
        // assigned, since their names come from it.
        provider = Security.getProvider(stringTable[7]);
        debug = Debug.getInstance(stringTable[2]);
        debugComponent = stringTable[20];
    }
}
