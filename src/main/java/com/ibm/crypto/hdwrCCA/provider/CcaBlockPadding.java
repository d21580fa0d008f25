package com.ibm.crypto.hdwrCCA.provider;

import javax.crypto.ShortBufferException;

class CcaBlockPadding implements Padding
{
	
    /* 
	 * Instance Data
	 */
	
	/**
     * Block size for algorithm
     */
    private int blockSize = 8;
	
    /*
     * Constructors
     */
  
	/**
     * Default constructor.
     */
  public CcaBlockPadding()
  {
  }

  /**
     * Create a BlockPadding object for given block size.
     * @param blocksize Integer value
     */
  public CcaBlockPadding(int blocksize)
  {
    this.blockSize = blocksize;
  }

  /*
     * Verbs
     */
  
	/**
     * Add padding after the input data bytes,
     * returns the number of padding bytes written.
     *
     * @param src byte array holding the data and receiving the padding.
     * @param padStart start index of the data in the array.
     * @param padLen length of the data to be padded.
     * @return The number of padding bytes.
     * @exception ShortBufferException on wrong length
     */
  @Override
  public int pad(byte[] src, int padStart, int padLen)
  throws ShortBufferException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[11], src, new Integer(padStart), new Integer(padLen));
    }

    try {

    if (src == null) {
      if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[8], 0);
      return 0;
    }

    byte paddingByte = (byte) (blockSize - padLen % blockSize);

    if ((padStart + padLen + paddingByte) > src.length) {
      if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[17], strings[1]);
      throw new ShortBufferException(strings[9]);
    }

    // We use PKCS 5 padding scheme
    for (int i=0; i<paddingByte; i++) {
      src[padStart+padLen+i] = paddingByte;
    }

    if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[19], 0);

    return paddingByte;

    } catch (ShortBufferException e) {
      throw passThrough(e);
    }

  }

  @Override
  public void padWithLen(byte[] src, int padStart, int padLen) 
  throws ShortBufferException
  {

    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[12], src, new Integer(padStart), new Integer(padLen));
    }

    try {

    int i;

    if (src == null) {
      if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[13]);
		return;
    }

    if ((padStart + padLen) > src.length) {
      if (debug != null) debug.text(Debug.TYPE_PUBLIC, className, strings[10], strings[9]);
      throw new ShortBufferException(strings[9]);
    }

    byte paddingByte = (byte) (padLen & 0xFF);

    // We use PKCS 5 padding scheme
    for (i=0; i<padLen; i++) {
      src[padStart+i] = paddingByte;
    }

    if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[15]);
		
    } catch (ShortBufferException e) {
      throw passThrough(e);
    }

  }

  /**
     * Check padding integrity and de-pad data,
     * returns the index of the first padding byte.
     * 
     * <P>Note: the ordering and content of padding for this
     * algorithm must not be a secret, otherwise it will leak
     * information to an attacker who can monitor the time to
     * perform de-padding following decryption.
     *
     * @param src source byte array containing padding text.
     * @param padStart start index into source array where padded data occurs.
     * @param padLen length of the padded data.
     * @return the start index of the padding text, 0 for no data,
     *         or -1 on invalid padding.
     */
  @Override
  public int unpad(byte[] src, int padStart, int padLen)
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[18], src, new Integer(padStart), new Integer(padLen));
    }

    int localBlockSize = blockSize;

    if (src == null || padLen == 0) {
      if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[4], 0);
      return 0;
    }

    byte paddingByte = src[padStart + padLen - 1];

    if (((paddingByte & 0xFF) < 1) || ((paddingByte & 0xFF) > localBlockSize)) { // no padding
      if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[14], -1);
      return -1;
    }

    int startpad = padStart+padLen-(paddingByte&0xFF);

    if (startpad < padStart) {
      if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[5], -1);
      return -1;
    }

    // every padding byte must hold the padding length
    for (int i=0; i<(paddingByte&0xFF); i++) {
      if (src[startpad+i] != paddingByte) {
	if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[0], -1);
	return -1;
      }
    }
		
    if (debug != null) debug.exit(Debug.TYPE_PUBLIC, className, strings[2], startpad);

    return startpad;
  }

    @Override
    public int padLength(int inputLen)
  {
    int rv = blockSize - inputLen % blockSize;

    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[3], new Integer(inputLen));
      debug.exit(Debug.TYPE_PUBLIC, className, strings[6], rv);
    }

    return rv;
  }

    private static ShortBufferException passThrough(ShortBufferException e) {
        return e;
    }

    private static Debug debug;

    private static String className;
private static final String[] strings;

// Decodes the class's string table.
static
{
  String[] decoded = new String[20];
  int count = 0;
  String packed = "";
  int packedLength = packed.length();
  char chunkLength = '\u0006';
  int pos = -1;
  int key = 96;
  boolean lastPart = false;
  while (true)
    {
      pos++;
      char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
      int j = 0;
      do
      {
        int mask;
        switch (j % 7)
        {
        case 0:
          mask = 67;
          break;
        case 1:
          mask = 124;
          break;
        case 2:
          mask = 121;
          break;
        case 3:
          mask = 70;
          break;
        case 4:
          mask = 121;
          break;
        case 5:
          mask = 63;
          break;
        default:
          mask = 52;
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
        chunkLength = '\u0005';
        pos = -1;
        key = 121;
        lastPart = true;
      }
    }
  strings = decoded;
  debug = Debug.getInstance(strings[16]);
  className = strings[7];
}

}
