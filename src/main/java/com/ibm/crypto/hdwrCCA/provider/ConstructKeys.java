/*
 * Rebuilds key objects from encoded bytes: X.509-encoded bytes become a PublicKey and
 * PKCS#8-encoded bytes become a PrivateKey through KeyFactory, while raw bytes are wrapped in a
 * SecretKeySpec. For public and private keys, the provider named for the lookup depends on whether
 * one particular provider is registered. If that lookup fails, the code falls back to the default
 * KeyFactory search across installed providers. The static initializer must run first, because it
 * fills the string table that supplies provider names, trace labels and message pieces, and it
 * creates the Debug instance that every method consults before tracing.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class ConstructKeys
{
  /**
   * While this is null, every entry, exception and exit trace below is skipped.
   */
  private static Debug debug                 = null;
  private static String componentName        = "";
  /**
   * Indices are fixed by the order in which the two pools are decoded, so reordering either pool
   * shifts every lookup.
   */
  private static final String[] STRINGS;

  static
  {
    // Both pools write into this array through out[count++], so the array must hold every decoded
    // entry or class initialization fails.
    String[] strings = new String[16];
    int count = decodeStrings(strings, 0, "", '\u0012', 59);
    // The second pool starts at the count returned by the first, so its entries follow the first
    // pool's entries.
    decodeStrings(strings, count, "", '\u0013', 41);
    STRINGS = strings;
    // These reads come after STRINGS is assigned, because they index into the table.
    debug = Debug.getInstance(STRINGS[12]);
    componentName = STRINGS[4];
  }

  // Decodes one pool of XOR-masked strings into out, starting at count, and returns the new count.
  // The first segment has the given length; each later segment is preceded by its length char.
  private static int decodeStrings(String[] out, int count, String pool, int firstLength, int poolKey)
  {
    int pos = 0;
    int length = firstLength;
    while (true) {
      // The do-while touches chars[0] before testing the length, so every segment needs at least
      // one character.
      char[] chars = pool.substring(pos, pos + length).toCharArray();
      int j = 0;
      do {
        chars[j] = (char) (chars[j] ^ (poolKey ^ mask(j)));
        j++;
      } while (j < chars.length);
      out[count++] = new String(chars).intern();
      pos += length;
      if (pos >= pool.length())
        return count;
      // The character after a segment is that segment's successor length; pos is then advanced
      // past it.
      length = pool.charAt(pos);
      pos++;
    }
  }

  /**
   * Gives a mask that repeats every seven positions; for example, index 9 gives 9 % 7 = 2, mask
   * 126, and with pool key 59 the character is XORed with 59 ^ 126 = 69.
   */
  private static int mask(int index)
  {
    switch (index % 7) {
      case 0:
        return 105;
      case 1:
        return 56;
      case 2:
        return 126;
      case 3:
        return 88;
      case 4:
        return 19;
      case 5:
        return 40;
      default:
        return 21;
    }
  }

  static final PublicKey toPublicKey(byte[] encodedKey, String algorithm)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    if (debug != null)
      debug.entry(Debug.TYPE_PUBLIC, componentName, STRINGS[1], encodedKey, algorithm);
    PublicKey publicKey = null;
    try {
      // When the provider in STRINGS[13] is registered, it is used; otherwise the provider in
      // STRINGS[3] is asked by name.
      if (Security.getProvider(STRINGS[13]) == null)
        publicKey = KeyFactory.getInstance(algorithm, STRINGS[3]).generatePublic(new X509EncodedKeySpec(encodedKey));
      else
        publicKey = KeyFactory.getInstance(algorithm, STRINGS[13]).generatePublic(new X509EncodedKeySpec(encodedKey));
    } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
      // Reached when the named provider or its algorithm is missing; the fallback asks installed
      // providers in preference order.
      if (debug != null)
        debug.exception(Debug.TYPE_PUBLIC, componentName, STRINGS[10], e);
      try
      {
        publicKey = KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encodedKey));
      } catch (NoSuchAlgorithmException ex) {
        if (debug != null)
          debug.exception(Debug.TYPE_PUBLIC, componentName, STRINGS[10], ex);
        // Only the algorithm name reaches the caller; the underlying exception is logged, not
        // chained.
        throw new NoSuchAlgorithmException(STRINGS[2] + algorithm + STRINGS[15]);
      } catch (InvalidKeySpecException ex) {
        if (debug != null)
          debug.exception(Debug.TYPE_PUBLIC, componentName, STRINGS[10], ex);
        throw new InvalidKeyException(ex);
      }
    }
    catch (InvalidKeySpecException e) {
      if (debug != null)
        debug.exception(Debug.TYPE_PUBLIC, componentName, STRINGS[10], e);
      // A malformed encoding is rethrown as InvalidKeyException with the spec exception as its
      // cause, so callers see only the two declared checked types.
      throw new InvalidKeyException(e);
    }
    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, componentName, STRINGS[10], publicKey);
    return publicKey;
  }

  static final PrivateKey toPrivateKey(byte[] encodedKey, String algorithm)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    if (debug != null)
      debug.entry(Debug.TYPE_PUBLIC, componentName, STRINGS[7], encodedKey, algorithm);
    PrivateKey privateKey = null;
    try {
      // The registration test and the fallback provider name use different table entries from the
      // public-key path.
      if (Security.getProvider(STRINGS[8]) == null)
        privateKey = KeyFactory.getInstance(algorithm, STRINGS[6]).generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
      else
        privateKey = KeyFactory.getInstance(algorithm, STRINGS[13]).generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
    } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
      if (debug != null)
        debug.exception(Debug.TYPE_PUBLIC, componentName, STRINGS[14], e);
      try
      {
        privateKey = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
      } catch (NoSuchAlgorithmException ex) {
        if (debug != null)
          debug.exception(Debug.TYPE_PUBLIC, componentName, STRINGS[14], ex);
        throw new NoSuchAlgorithmException(STRINGS[5] + algorithm + STRINGS[11]);
      } catch (InvalidKeySpecException ex) {
        if (debug != null)
          debug.exception(Debug.TYPE_PUBLIC, componentName, STRINGS[14], ex);
        throw new InvalidKeyException(ex);
      }
    }
    catch (InvalidKeySpecException e) {
      if (debug != null)
        debug.exception(Debug.TYPE_PUBLIC, componentName, STRINGS[14], e);
      throw new InvalidKeyException(e);
    }
    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, componentName, STRINGS[14], privateKey);
    return privateKey;
  }

  static final SecretKey toSecretKey(byte[] encodedKey, String algorithm)
  {
    if (debug != null)
      debug.entry(Debug.TYPE_PUBLIC, componentName, STRINGS[0], encodedKey, algorithm);
    // No checks are made here; SecretKeySpec throws IllegalArgumentException for null or empty key
    // bytes or a null algorithm.
    SecretKeySpec secretKeySpec = new SecretKeySpec(encodedKey, algorithm);
    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, componentName, STRINGS[9], secretKeySpec);
    return secretKeySpec;
  }
}
