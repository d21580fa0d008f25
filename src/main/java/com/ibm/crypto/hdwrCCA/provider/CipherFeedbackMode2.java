/*
 * Runs a block cipher as a byte-stream cipher in a feedback mode, in units of streamUnitBytes
 * bytes (8 by default). setCipher must run first: it takes the underlying cipher's block size and
 * sizes the register and keystream buffers. initKey or initKeyWithParams then sets the IV and
 * loads it into the register, and reset reloads it later. Each unit encrypts the register, XORs
 * the result into the data, and shifts those same keystream bytes back into the register. Because
 * only keystream is fed back, encrypt and decrypt do identical work.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

class CipherFeedbackMode2 extends SymmetricCipher implements FeedbackCipher
{
    /**
     * Underlying block cipher; only its encrypt direction is used, for both encryption and
     * decryption.
     */
    private SymmetricCipher cipher;
    private static final String feedbackMode;
    private byte iv[] = null;
    /**
     * Holds the latest encryption of the register, blockSize bytes long; only the first
     * streamUnitBytes (or fewer, for a tail) are used per step.
     */
    private byte keystream[];
    /**
     * Feedback register, blockSize bytes; copied from iv on init and reset, then shifted after
     * every unit.
     */
    private byte register[] = null;
    /**
     * Stays -1 until setCipher succeeds.
     */
    private int blockSize = -1;
    /**
     * Bytes consumed per feedback step; setCipher clamps it to the block size.
     */
    private int streamUnitBytes = 8;
    private static Debug debug = null;
    private static String className = null;
	private final static String[] strings;
	static {
		// Fills a 32-entry string table from encoded text; the fields below take their values from
		// fixed indexes in it.
		String[] array = new String[32];
		int currentIndex = 0;
		String s = "";
		int length = s.length();
		char separator = '\t';
		int salt = 2;
		boolean lastPart = false;
		int i = -1;
		while (true) {
			i++;
			// The chunk length comes from the current separator char, which is used as a number;
			// the first length is the initial separator, and later ones are read from the
			// character just before each chunk.
			char[] charArray = s.substring(i, i + separator).toCharArray();
			int j = 0;
			// each chunk is XOR-decoded with a position-dependent mask
			do {
				int cost;
				switch (j % 7) {
					case 0: cost = 'G'; break;
					case 1: cost = 17; break;
					case 2: cost = '!'; break;
					case 3: cost = 'H'; break;
					case 4: cost = 'b'; break;
					case 5: cost = '?'; break;
					default: cost = '-'; break;
				}
				// The mask is salt XOR a value that cycles with period seven over the chunk
				// position, so the same character decodes differently at different offsets.
				charArray[j] = (char)(charArray[j] ^ (salt ^ cost));
				j++;
			} while (j < charArray.length);
			String string = new String(charArray).intern();
			array[currentIndex++] = string;
			i += separator;
			if (i < length) {
				separator = s.charAt(i);
				continue;
			}
			if (lastPart) {
				break;
			}
			// When the first source is used up, a second source is decoded with its own initial
			// length and salt; lastPart ends the loop after it.
			s = "";
			length = s.length();
			separator = '\u0011';
			salt = 105;
			lastPart = true;
			i = -1;
		}
		strings = array;
		feedbackMode = strings[29];
		debug = Debug.getInstance(strings[14]);
		className = strings[6];
	}

  public CipherFeedbackMode2()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[23]);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[23]);
    }
  }

  /**
   * The unit size must be positive, since encrypt and decrypt divide the input length by it.
   */
  public CipherFeedbackMode2(int streamUnitBytes)
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[17], new Integer(streamUnitBytes));
    }
    this.streamUnitBytes = streamUnitBytes;
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, strings[23]);
    }
  }

  @Override
  public String getFeedback()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[26]);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[16], strings[5]);
    }
    return feedbackMode;
  }

  void setCipher(SymmetricCipher symmetricCipher) throws NoSuchAlgorithmException {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[27], symmetricCipher);
    }
    // blockSize is assigned inside the test, so it has already changed when a cipher with a
    // non-positive block size is rejected.
    if ((symmetricCipher == null) || ((this.blockSize = symmetricCipher.getBlockSize()) <= 0)) {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, className, strings[30], strings[25]);
      }
      throw new NoSuchAlgorithmException(strings[22]);
    }
    this.cipher = symmetricCipher;
    this.keystream = new byte[this.blockSize];
    this.register = new byte[this.blockSize];

    // A unit can't exceed one block; for example, a 16-byte unit with an 8-byte block becomes 8
    // bytes.
    if (this.streamUnitBytes > this.blockSize) {
      this.streamUnitBytes = this.blockSize;
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, strings[30]);
    }
  }

  @Override
  public byte[] getIV() {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[15]);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[15], this.iv);
    }

    // Returns the stored array itself, so a caller that changes it also changes what reset
    // restores.
    return this.iv;
  }

  @Override
  public int getBlockSize() {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[28]);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[10], this.blockSize);
    }

    return this.blockSize;
  }

  /**
   * Reports the unit size in bits; the default 8 bytes gives 64.
   */
  public int getStreamUnitSize() {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[15]);
      debug.exit(Debug.TYPE_PUBLIC, className, strings[15], new Integer(this.streamUnitBytes * 8));
    }

    return this.streamUnitBytes * 8;
  }

  @Override
  void initKey(Key key) throws InvalidKeyException {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[13], key);
    }
    // Only keys whose format differs from the table entry are passed to the underlying cipher.
    if (!key.getFormat().equalsIgnoreCase(strings[0]))
      this.cipher.initKey(key);
    SecureRandom random;
    try
    {
      // If the named generator is unavailable, the default SecureRandom is used instead of
      // failing.
      random = SecureRandom.getInstance(strings[1]);
    } catch (NoSuchAlgorithmException e) {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, strings[31], e);
      }
      random = new SecureRandom();
    }

    // A fresh random IV of one block is made and loaded into the register; this relies on
    // setCipher having set blockSize and allocated the register.
    byte[] randomBytes = new byte[this.blockSize];
    random.nextBytes(randomBytes);
    System.arraycopy(randomBytes, 0, this.register, 0, this.blockSize);
    this.iv = randomBytes;
    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[31]);
  }

  @Override
  void initKeyWithParams(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className,strings[31], key, params);
    }
    if (!key.getFormat().equalsIgnoreCase(strings[4]))
      this.cipher.initKey(key);
    if ((params == null) || (!(params instanceof IvParameterSpec)))
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, className, strings[31], strings[2]);
      }
      throw new InvalidAlgorithmParameterException(strings[8]);
    }

    IvParameterSpec ivSpec = (IvParameterSpec)params;
    this.iv = ivSpec.getIV();
    // The IV must be exactly one block long; with a 16-byte block, an 8-byte IV is rejected.
    if ((this.iv == null) || (this.iv.length != this.blockSize))
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, className, strings[31], strings[12] + this.blockSize + strings[9]);
      }
      throw new InvalidAlgorithmParameterException(strings[24] + this.blockSize + strings[18]);
    }

    System.arraycopy(this.iv, 0, this.register, 0, this.register.length);
    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[31]);
  }

  @Override
  public void reset()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[19]);
    }
    // Restores the register to the IV so the same keystream can be produced again; it needs an
    // earlier init call, because iv starts out null.
    System.arraycopy(this.iv, 0, this.register, 0, this.register.length);

   if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[20]);
  }

  @Override
  void encrypt(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
    throws IllegalBlockSizeException
  {
    // With an 8-byte block and 1-byte units, shiftBytes is 7 and a 10-byte input gives 10 full
    // units and no remainder; with 8-byte units, a 20-byte input gives 2 units and a 4-byte
    // remainder.
    int shiftBytes = this.blockSize - this.streamUnitBytes;
    int inputEnd = inputOffset + inputLength;
    int fullUnits = inputLength / this.streamUnitBytes;
    int remainder = inputLength % this.streamUnitBytes;

    if (debug != null) {
      Object[] args = { input, new Integer(inputOffset), new Integer(inputLength), output, new Integer(outputOffset) };

      debug.entry(Debug.TYPE_PUBLIC, className, strings[7], args);
    }

    // When the unit fills the block, there is nothing to shift, so the keystream simply replaces
    // the whole register.
    if (shiftBytes == 0) {
      while (fullUnits > 0) {
        this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);
        for (int n = 0; n < this.streamUnitBytes; n++) {
          output[(n + outputOffset)] = ((byte)(input[(n + inputOffset)] ^ this.keystream[n]));
        }

        System.arraycopy(this.keystream, 0, this.register, 0, this.streamUnitBytes);

        inputOffset += this.streamUnitBytes;
        outputOffset += this.streamUnitBytes;
        fullUnits--;
      }

      // A tail shorter than one unit still takes a fresh keystream block; only remainder bytes are
      // used.
      if (remainder > 0) {
        this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);

        for (int n = 0; n < remainder; n++) {
          output[(n + outputOffset)] = ((byte)(input[(n + inputOffset)] ^ this.keystream[n]));
        }

        // The register advances by a whole unit even for a short tail, so splitting data across
        // calls matches one call only if every call but the last has a length that is a multiple
        // of the unit.
        System.arraycopy(this.keystream, 0, this.register, 0, this.streamUnitBytes);
      }
      if (debug != null)
        debug.exit(Debug.TYPE_PUBLIC, className, strings[21]);
      return;
    }

    while (fullUnits > 0) {
      this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);
      for (int n = 0; n < this.streamUnitBytes; n++) {
        output[(n + outputOffset)] = ((byte)(input[(n + inputOffset)] ^ this.keystream[n]));
      }

      // shift the register left by one unit and append the new keystream bytes
      System.arraycopy(this.register, this.streamUnitBytes, this.register, 0, shiftBytes);

      // The vacated last unit of the register receives the keystream bytes just used; for example,
      // with an 8-byte block and 2-byte units, bytes 2 to 7 move to 0 to 5, and keystream bytes 0
      // and 1 land at 6 and 7.
      System.arraycopy(this.keystream, 0, this.register, shiftBytes, this.streamUnitBytes);

      inputOffset += this.streamUnitBytes;
      outputOffset += this.streamUnitBytes;
      fullUnits--;
    }

    if (remainder > 0) {
      this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);

      for (int n = 0; n < remainder; n++) {
        output[(n + outputOffset)] = ((byte)(input[(n + inputOffset)] ^ this.keystream[n]));
      }

      // The tail shifts by a full unit, the same as a whole unit, keeping the register state
      // identical to the decrypt side.
      System.arraycopy(this.register, this.streamUnitBytes, this.register, 0, shiftBytes);

      System.arraycopy(this.keystream, 0, this.register, shiftBytes, this.streamUnitBytes);
    }

    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[21]);
  }

  @Override
  void decrypt(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
    throws IllegalBlockSizeException
  {
    // Mirrors encrypt step for step, because the keystream depends only on the key and the
    // register, never on the data.
    int shiftBytes = this.blockSize - this.streamUnitBytes;
    int inputEnd = inputOffset + inputLength;
    int fullUnits = inputLength / this.streamUnitBytes;
    int remainder = inputLength % this.streamUnitBytes;

    if (debug != null) {
      Object[] args = { input, new Integer(inputOffset), new Integer(inputLength), output, new Integer(outputOffset) };

      debug.entry(Debug.TYPE_PUBLIC, className, strings[3], args);
    }

    if (shiftBytes == 0) {
      while (fullUnits > 0) {
        // The forward cipher makes the keystream here too; XOR with the same keystream undoes the
        // encryption.
        this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);
        for (int n = 0; n < this.streamUnitBytes; n++) {
          output[(n + outputOffset)] = ((byte)(input[(n + inputOffset)] ^ this.keystream[n]));
        }

        System.arraycopy(this.keystream, 0, this.register, 0, this.streamUnitBytes);

        outputOffset += this.streamUnitBytes;
        inputOffset += this.streamUnitBytes;
        fullUnits--;
      }

      if (remainder > 0) {
        this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);

        for (int n = 0; n < remainder; n++) {
          output[(n + outputOffset)] = ((byte)(input[(n + inputOffset)] ^ this.keystream[n]));
        }

        // As in encrypt, a short tail still shifts a whole unit into the register.
        System.arraycopy(this.keystream, 0, this.register, 0, this.streamUnitBytes);
      }
      if (debug != null)
        debug.exit(Debug.TYPE_PUBLIC, className, strings[11]);
      return;
    }

    while (fullUnits > 0) {
      this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);
      for (int n = 0; n < this.streamUnitBytes; n++) {
        output[(n + outputOffset)] = ((byte)(input[(n + inputOffset)] ^ this.keystream[n]));
      }

      // shift the register left by one unit and append the new keystream bytes
      System.arraycopy(this.register, this.streamUnitBytes, this.register, 0, shiftBytes);

      // The register is refilled from keystream, not ciphertext, so both directions stay in step
      // after each unit.
      System.arraycopy(this.keystream, 0, this.register, shiftBytes, this.streamUnitBytes);

      outputOffset += this.streamUnitBytes;
      inputOffset += this.streamUnitBytes;
      fullUnits--;
    }

    if (remainder > 0) {
      this.cipher.encrypt(this.register, 0, this.blockSize, this.keystream, 0);

      for (int n = 0; n < remainder; n++) {
        output[(n + outputOffset)] = ((byte)(input[(n + inputOffset)] ^ this.keystream[n]));
      }

      // Same full-unit shift on a short tail as in encrypt, which keeps the two directions in
      // step.
      System.arraycopy(this.register, this.streamUnitBytes, this.register, 0, shiftBytes);

      System.arraycopy(this.keystream, 0, this.register, shiftBytes, this.streamUnitBytes);
    }

    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[11]);
  }
}
