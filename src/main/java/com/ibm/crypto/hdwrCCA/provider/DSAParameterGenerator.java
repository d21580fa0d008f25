/*
 * Generates DSA domain parameters (a prime p of keySize bits, a 160-bit prime q dividing p-1, and
 * a generator g) for the JCA AlgorithmParameterGenerator SPI. engineInit with a spec fills params
 * directly, while engineInit with a size clears params so that the next engineGenerateParameters
 * call runs generateParams. generateParams searches for q from a random seed, then derives
 * candidate p values from hashes of that seed, and finally picks g through deriveGenerator. The
 * result reaches params through initFromPQG and initParams, and repeated generate calls return
 * that same object until the generator is initialized again.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class generates parameters for the Digital Signature Algorithm
 */
public class DSAParameterGenerator extends AlgorithmParameterGeneratorSpi {

  /**
   * Once non-null, engineGenerateParameters returns this object as is; only initParams sets it,
   * and engineInit(int, ...) resets it to null.
   */
  private AlgorithmParameters params = null;
  /**
   * Bit length L of p; 1024 unless engineInit(int, ...) supplies another value, which is not
   * range-checked here.
   */
  private int keySize = 1024;
  /**
   * May stay null after init; generateParams then creates its own SecureRandom, which
   * deriveGenerator also uses.
   */
  private java.security.SecureRandom random;
  private static Debug debug = null;
  private static String className = null;
  
  /**
   * Filled in the static block below, which runs before the cachedValue initializers because
   * static initializers run in textual order; they index into this array.
   */
  private static final String[] strings;

  static {
    String[] decoded = new String[35];
    // Each call appends entries starting at the slot index it is given and returns the next free
    // slot, so the second table continues where the first ended.
    int count = unpackStrings(decoded, 0, "", '\r', 7);
    unpackStrings(decoded, count, "", '\u0015', 116);
    strings = decoded;
    debug = Debug.getInstance(strings[10]);
    className = strings[11];
  }
  
  /**
   * Hexadecimal BigInteger constants parsed from the string table at class-load time.
   */
  static final BigInteger cachedValueD = new BigInteger(
      strings[26], 16);
  
  static final BigInteger cachedValueE = new BigInteger(
      strings[9], 16);
    
  static final BigInteger cachedValueF = new BigInteger(
        strings[22], 16);

  static final BigInteger cachedValueG = new BigInteger(
        strings[3], 16);

  static final BigInteger cachedValueH = new BigInteger(
      strings[30], 16);

  static final BigInteger cachedValueI = new BigInteger(
      strings[28], 16);

  static final BigInteger cachedValueJ = new BigInteger(
        strings[18], 16);

  static final BigInteger cachedValueK = new BigInteger(
      strings[24], 16);
  
  static final BigInteger cachedValueL = new BigInteger(
      strings[7], 16);
  
  private static final BigInteger TWO = BigInteger.valueOf(2);

  private static final int subprimeBits = 160;
  /**
   * 2^160; seed arithmetic is reduced modulo this value, and adding it fixes the byte length of
   * the encodings that get hashed.
   */
  private static final BigInteger subprimeModulus
                                  = TWO.pow(subprimeBits);
  /**
   * isProbablePrime with certainty 80 allows a composite to pass with probability at most 2^-80.
   */
  private static final int primeCertainty = 80;

  // Decodes a packed string table in which every entry is preceded by its
  // length; returns the next free slot in target.
  private static int unpackStrings(String[] target, int count, String packed,
                                   char firstLength, int key) {
    // Walks the packed text entry by entry: each entry's length is the char just before it, except
    // the first, whose length comes from firstLength. Every char is XORed with key combined with a
    // mask that repeats every 7 positions, and the result is interned.
    int length = packed.length();
    char entryLength = firstLength;
    int pos = -1;
    while (true) {
      pos++;
      char[] chars = packed.substring(pos, pos + entryLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0:
            mask = 75;
            break;
          case 1:
            mask = 110;
            break;
          case 2:
            mask = 90;
            break;
          case 3:
            mask = 108;
            break;
          case 4:
            mask = 27;
            break;
          case 5:
            mask = 9;
            break;
          default:
            mask = 50;
            break;
        }
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      target[count++] = new String(chars).intern();
      if ((pos += entryLength) >= length) {
        return count;
      }
      entryLength = packed.charAt(pos);
    }
  }

  public DSAParameterGenerator() {
  	if (debug != null) {
		debug.entry(Debug.TYPE_FINE, className, strings[33]);
		debug.exit(Debug.TYPE_FINE, className, strings[19]);
	}
  }

  /*
   * Generates a set of parameters for DSA and return 
   * the generated AlgorithmParameters object.
   */
  protected AlgorithmParameters engineGenerateParameters()
  {
    // If no parameters have been previously specified, we generate
    // parameters based on keySize.

  	if (debug != null) {
    	debug.entry(Debug.TYPE_FINE, className, strings[20]);
    } 
    	
	// params is present only if an earlier engineInit set a spec, or if an earlier call already
	// generated them.
	if (this.params == null)
	  {
	    generateParams();
	  }
	
	if (debug != null) {
    	debug.exit(Debug.TYPE_FINE, className, strings[13], this.params);
    }    
	
	return params;
  }
	
  /*
   * Initializes this parameter generator with a set of parameters
   * and a source of randomness.
   */
  protected void engineInit(AlgorithmParameterSpec genParamSpec, java.security.SecureRandom random) 
                            throws InvalidAlgorithmParameterException {
  	if (debug != null) {
    	debug.entry(Debug.TYPE_FINE, className, strings[23], genParamSpec, random);
    }
    
	// With a spec, random is stored but not used, because params is then set and generation is
	// skipped.
	this.random = random;
	initParams(genParamSpec);
	
	if (debug != null) {
    	debug.exit(Debug.TYPE_FINE, className, strings[5]);
    }
  }

  private void initParams(AlgorithmParameterSpec genParamSpec) 
          throws InvalidAlgorithmParameterException {
  	if (debug != null) {
    	debug.entry(Debug.TYPE_FINE, className, strings[32], genParamSpec);
    }
    
	AlgorithmParameters newParams = null;
	try {
	   // If this lookup fails, params ends up null and the method returns without error, so a
	   // later generate call falls back to keySize.
	   newParams = AlgorithmParameters.getInstance(strings[25]);
	}
	catch (NoSuchAlgorithmException e) {
	   this.params = null;
	if (debug != null) {
    	debug.exit(Debug.TYPE_FINE, className, strings[1]);
    }
       return;
	}
	
	try {
	   newParams.init(genParamSpec);
	}
	catch (InvalidParameterSpecException e) {
	   if (debug != null) {
        	debug.exception(Debug.TYPE_PUBLIC, className, strings[1], e);
        }
    	// params keeps its earlier value, because the assignment below is skipped.
    	throw new InvalidAlgorithmParameterException();
     }
    
    this.params = newParams;
    if (debug != null) {
    	debug.exit(Debug.TYPE_FINE, className, strings[1]);
    }    
  }

  /*
   * Initializes this parameter generator for a certain strength 
   * and source of randomness.
   */
  protected void engineInit(int modlen, java.security.SecureRandom random) {
  	if (debug != null) {
    	debug.entry(Debug.TYPE_FINE, className, strings[5]);
    }
    
	this.keySize = modlen;
    this.random = random;
    // Clearing params forces generation at the next engineGenerateParameters call.
    this.params = null;
    
    if (debug != null) {
    	debug.exit(Debug.TYPE_FINE, className, strings[5]);
    }    
  }
	
  // Derives a generator from a random h with 1 < h < p, using the exponent (p-1)/q
  private BigInteger deriveGenerator(BigInteger p, BigInteger q) {
  	if (debug != null) {
    	debug.entry(Debug.TYPE_FINE, className, strings[12], p, q);
    }
    
	// p-1 is an exact multiple of q by construction, so g = h^exponent mod p has order dividing q,
	// and because q is prime that order is q unless g is 1. Example: p=23, q=11 gives exponent 2,
	// and h=5 gives g=25 mod 23=2.
	BigInteger exponent = p.subtract(BigInteger.ONE).divide(q);
	BigInteger result;
	
	do {
		
	    BigInteger randomNumber;
	    // Rejection sampling: candidates of p's bit length are redrawn until 1 < h < p.
	    do {
	        randomNumber = new BigInteger(p.bitLength(), random);
	    } while (!(randomNumber.compareTo(p) < 0  &&  randomNumber.compareTo(BigInteger.ONE) > 0));
	    result = randomNumber.modPow(exponent, p);
	} while(result.compareTo(BigInteger.ONE) == 0);
	
	if (debug != null) {
    	debug.exit(Debug.TYPE_FINE, className, strings[4], result);
    }
    	
	return result;
	
  }

  private void initFromPQG(BigInteger p, BigInteger q, BigInteger g) {
  	if (debug != null) {
    	debug.entry(Debug.TYPE_FINE, className, strings[0], p, q, g);
    }
    
	try {
	   initParams(new DSAParameterSpec(p, q, g));
	} catch (InvalidAlgorithmParameterException e) {
        if (debug != null) {
     	debug.exception(Debug.TYPE_PUBLIC, className, strings[6], e);
        }
    	// Callers of generation receive an unchecked exception carrying only the message text.
    	throw new RuntimeException(e.toString());
	}
    
	if (debug != null) {
    	debug.exit(Debug.TYPE_FINE, className, strings[6]);
    }
  }
    
  // xor two byte arrays into a new array.
  // presumes both arguments are same size
  private byte[] xorBytes(byte [] a, byte [] b)
  {
  	// The output length follows a; b must be at least that long.
  	byte [] ret = new byte[a.length];
  	if (debug != null) {
    	debug.entry(Debug.TYPE_FINE, className, strings[8], a, b);
    }
    
	for (int i = 0; i < ret.length; i++) ret[i] = (byte)(a[i] ^ b[i]);
	
	if (debug != null) {
    	debug.exit(Debug.TYPE_FINE, className, strings[29], ret);
    }
    
	return ret;
  }
    
  private void generateParams()
  {
  	if (debug != null) {
    	debug.entry(Debug.TYPE_FINE, className, strings[14]);
    }
    
	if (random == null) {
	   random = new java.security.SecureRandom();
	}

	// For L=1024: sub=1023/160=6 and rem=1023-960=63, so p is built from six full 160-bit blocks
	// plus 63 bits of a seventh; minP=2^1023 is the lowest allowed p.
	int sub = (keySize - 1) / subprimeBits;
	int rem = keySize - 1 - subprimeBits * sub;
	BigInteger minP = TWO.pow(keySize-1);
	BigInteger lastBlockModulus = TWO.pow(rem);

	for (;;) {
	   BigInteger n;
	   BigInteger q;
	   MessageDigest sha;

	   // q is now the probable prime
	   do {
	      // A 160-bit SEED; n keeps it as a non-negative integer for the offset arithmetic below.
	      byte[] seed = new byte[20];
	      random.nextBytes(seed);
	      n = new BigInteger(1, seed);

	      try {
	         // The digest implementation and its provider are chosen according to which providers
	         // are installed; a lookup failure becomes a RuntimeException.
	         if (Security.getProvider(strings[15]) == null) {
	            if (Security.getProvider(strings[17]) == null) {
	               sha = MessageDigest.getInstance(strings[34], strings[31]);
	            } else {
	               sha = MessageDigest.getInstance(strings[2], strings[16]);
	            }
	         } else {
	            sha = MessageDigest.getInstance(strings[2], strings[27]);
	         }
	      } catch (NoSuchAlgorithmException e) {
	         if (debug != null) {
	            debug.exception(Debug.TYPE_PUBLIC, className, strings[21], e);
	         }
	         throw new RuntimeException(e.getMessage());
	      } catch (NoSuchProviderException e) {
	         if (debug != null) {
	            debug.exception(Debug.TYPE_PUBLIC, className, strings[21], e);
	         }
	         throw new RuntimeException(e.getMessage());
	      }

	      sha.update(seed, 0, seed.length);
	      byte[] firstHash = sha.digest();
	      BigInteger nextSeed = n.add(BigInteger.ONE).mod(subprimeModulus);
	      // reset discards any state before nextSeed is hashed; digest() has already reset the
	      // engine.
	      sha.reset();
	      // hashed as 20 bytes like SEED: 2**160 is added for a fixed length and its byte skipped
	      byte[] nextSeedBytes = nextSeed.add(subprimeModulus).toByteArray();
	      sha.update(nextSeedBytes, 1, nextSeedBytes.length - 1);
	      byte[] u = xorBytes(firstHash, sha.digest());
	      // Setting bit 0 makes q odd, and setting bit 159 makes it exactly 160 bits long; a
	      // composite result draws a new seed.
	      q = new BigInteger(1, u).setBit(0).setBit(subprimeBits - 1);
	   } while (!q.isProbablePrime(primeCertainty));

	   BigInteger offset = TWO;
	   for (int count = 0; count < 4096; count++) {
	      BigInteger [] v = new BigInteger[sub+1];
	      BigInteger base = n.add(offset);
	      for (int k = 0; k <= sub; k++) {
	         // V_k = SHA-1((SEED + offset + k) mod 2**160), hashed as 20 bytes as above
	         byte[] vBytes = base.add(BigInteger.valueOf(k)).mod(subprimeModulus).add(subprimeModulus).toByteArray();
	         sha.update(vBytes, 1, vBytes.length - 1);
	         // digest() resets the engine, so each block hash starts clean.
	         v[k] = new BigInteger(1, sha.digest());
	      }

	      // W = W + (Vi * (2**(i*160)))
	      BigInteger w = v[0];
	      // Only blocks 0..sub-1 are added in full; block sub is truncated to rem bits on the next
	      // line, so W < 2^(L-1) and X falls in [2^(L-1), 2^L).
	      for (int k = 1; k < sub; k++) {
	         w = w.add(v[k].shiftLeft(subprimeBits * k));
	      }

	      // X = W + 2**(L-1)
	      BigInteger x = w.add(v[sub].mod(lastBlockModulus).shiftLeft(subprimeBits * sub)).add(minP);

	      // p is now the probable prime
	      BigInteger c = x.mod(TWO.multiply(q));
	      // Subtracting c-1 makes pcand ≡ 1 mod 2q, so q divides pcand-1. Example: X=100 and q=11
	      // give c=100 mod 22=12 and pcand=89, where 88=8*11.
	      BigInteger pcand = x.subtract(c.subtract(BigInteger.ONE));
	      // The subtraction can push pcand below 2^(L-1); such candidates are rejected like
	      // composites.
	      if (pcand.compareTo(minP) >= 0 && (pcand.isProbablePrime(primeCertainty))) {
	         initFromPQG(pcand, q, deriveGenerator(pcand, q));
	         if (debug != null)
	            debug.exit(Debug.TYPE_FINE, className, strings[21]);
	         return;
	      }
	      offset = offset.add(BigInteger.valueOf(sub)).add(BigInteger.ONE);
	   }
	}
  }  
}
