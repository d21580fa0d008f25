/*
 * Serves random bytes to the Java security framework from a pre-filled direct ByteBuffer cache
 * that is refilled through native HIKM calls. engineNextBytes hands out cached bytes while enough
 * remain; otherwise it refills the consumed part of the cache, or fills a one-off buffer for
 * requests larger than the cache. fillBufferChunks does the native work one chunk at a time into
 * the shared randomData array and copies each chunk into the target buffer. The native code
 * holders and randomData are reused across calls and are read-modify-written under the
 * synchronized engine methods. Seeding is ignored and seed generation is unsupported.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.SecureRandomSpi;

/**
 * The cache keeps one invariant: bytes from position to limit are unread random data, and the
 * bytes before position have already been handed out and may be overwritten.
 */
public final class SecureRandomWithCache extends SecureRandomSpi
{
  private static final long serialVersionUID = 1L;
  private static Debug debug;
  private static String className;
  /**
   * The return, reason and exit-data holders are passed to every native call and overwritten by
   * it; fillBufferChunks reads returnCode after each call and throws on any nonzero value.
   */
  private final transient hikmNativeInteger returnCode = new hikmNativeInteger(0);
  private final transient hikmNativeInteger reasonCode = new hikmNativeInteger(0);
  private final transient hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
  /**
   * The exit data and reserved arrays are empty and their length holders stay 0, so both are
   * passed to the native calls with no content.
   */
  private final byte[] exitData = new byte[0];
  /**
   * The rule array count stays fixed at 1, matching the single rule array set at the end of the
   * constructor.
   */
  private final transient hikmNativeInteger ruleArrayCount = new hikmNativeInteger(1);
  private byte[] ruleArray;
  private final transient hikmNativeInteger reservedLen = new hikmNativeInteger(0);
  private final byte[] reserved = new byte[0];
  private static final transient HIKM MYHIKM;
  private static final HardwareCapabilities HWPROFILE;
  /**
   * The cache is a direct buffer whose limit always equals its capacity. Only position moves,
   * advancing on reads and resetting to 0 after a refill.
   */
  private transient ByteBuffer cache;
  /**
   * This is the default cache size when the system property is unset; the constructor uses the
   * same value as a literal.
   */
  private static final int DEF_CACHE_SIZE = 14400;
  private final transient Base64Encoder encoder = new Base64Encoder();
  /**
   * The chunk size is 8192 when hardware reports 4096 RNGL support and 8 otherwise. It also
   * decides which native call fillBufferChunks uses.
   */
  private final int maxAvailChunkSize;
  /**
   * This scratch array is sized to one chunk. Each native call writes into it, and its leading
   * bytes are then copied into the target buffer.
   */
  private final byte[] randomData;
  private static final String[] STRINGS;
  
  // Decodes the packed string table: two packed parts, each entry prefixed by its length
  // and XOR-masked with a per-part key and a position-dependent value.
  static
  {
    String[] decoded = new String[78];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    int partLength = 5;
    int offset = -1;
    int key = 88;
    boolean secondPart = false;
    // Each pass takes partLength chars after the current offset, unmasks them into one table
    // entry, then reads the char that follows as the next entry's length.
    while (true)
    {
      offset++;
      char[] chars = packed.substring(offset, offset + partLength).toCharArray();
      int pos = 0;
      do
      {
        int mask;
        // The mask cycles with period 7 over the position within the entry and is combined with
        // the part's key before XOR.
        switch (pos % 7)
        {
        case 0:
          mask = 52;
          break;
        case 1:
          mask = 109;
          break;
        case 2:
          mask = 73;
          break;
        case 3:
          mask = 83;
          break;
        case 4:
          mask = 57;
          break;
        case 5:
          mask = 86;
          break;
        default:
          mask = 69;
          break;
        }
        chars[pos] = (char) (chars[pos] ^ (key ^ mask));
        pos++;
      } while (pos < chars.length);
      decoded[count++] = new String(chars).intern();
      offset += partLength;
      // When the first part runs out, decoding restarts on the second part with its own key and
      // first length. When the second part also runs out, the loop ends.
      if (offset < packedLength)
      {
        partLength = packed.charAt(offset);
      }
      else if (!secondPart)
      {
        packed = "";
        packedLength = "".length();
        partLength = 4;
        offset = -1;
        key = 96;
        secondPart = true;
      }
      else
      {
        break;
      }
    }
    STRINGS = decoded;
    // If debug is null, every trace call in this class is skipped, because each one is guarded by
    // a null check.
    debug = Debug.getInstance(STRINGS[51]);
    className = STRINGS[4];
    // The native interface and hardware profile are static, so all instances share them.
    MYHIKM = new HIKM();
    HWPROFILE = new HardwareCapabilities();
  }
  
  /**
   * Reads the cache size from a system property, validates it, allocates the cache empty, and
   * loads the rule array used by every native call.
   */
  public SecureRandomWithCache()
  {
    this.maxAvailChunkSize = this.HWPROFILE.getIs4096RNGLSupported() ? 8192 : 8;
    this.randomData = new byte[this.maxAvailChunkSize];
    
    String NAME = STRINGS[19];
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, this.className, STRINGS[49]); }
    String cacheSizeStr = System.getProperty(STRINGS[70]);
    if (debug != null)
    {
      debug.text(Debug.TYPE_PUBLIC, this.className, STRINGS[49], STRINGS[31] + cacheSizeStr);
    }
    int cacheSize = 0;
    try
    {
      if (cacheSizeStr != null) {
        // If the text is not an integer, NumberFormatException is rethrown as InternalError with
        // the offending text in the message.
        cacheSize = new Integer(cacheSizeStr).intValue();
      }
    }
    catch (NumberFormatException e)
    {
      InternalError e1 = new InternalError(STRINGS[62] + cacheSizeStr + STRINGS[10] + e);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, this.className, STRINGS[49], e1);
        debug.exit(Debug.TYPE_FINE, this.className, STRINGS[49]);
      }
      throw e1;
    }
    if (cacheSizeStr == null) {
      cacheSize = 14400;
    }
    // Values such as "0" or "-5" are rejected here, so the cache always holds at least one byte.
    if (cacheSize <= 0)
    {
      InternalError e = new InternalError(STRINGS[66]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, this.className, STRINGS[49], e);
        debug.exit(Debug.TYPE_FINE, this.className, STRINGS[49]);
      }
      throw e;
    }
    this.cache = ByteBuffer.allocateDirect(cacheSize);
    if (debug != null) {
      debug.text(Debug.TYPE_PUBLIC, this.className, STRINGS[49], STRINGS[75] + cacheSize); }
    // Setting position equal to limit makes remaining 0. The first nonzero request therefore goes
    // to the refill path, or the one-off path if it exceeds the cache.
    this.cache.position(cacheSize);
    this.cache.limit(cacheSize);
    this.ruleArray = ByteUtils.stringToBytes(STRINGS[77]);
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, this.className, STRINGS[49]); }
  }
  
  /**
   * The seed is discarded, and construction is the same as with the no-argument form.
   */
  public SecureRandomWithCache(byte[] seed)
  {
    this();
  }
  
  @Override
  public synchronized void engineSetSeed(byte[] seed)
  {
    String NAME = STRINGS[73];
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, this.className, STRINGS[34], seed);
      
      debug.text(Debug.TYPE_PUBLIC, this.className, STRINGS[34], STRINGS[45]);
      debug.exit(Debug.TYPE_FINE, this.className, STRINGS[34]);
    }
  }
  
  @Override
  public synchronized void engineNextBytes(byte[] bytes)
    throws InternalError, BufferUnderflowException
  {
    String NAME = STRINGS[36];
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, this.className, STRINGS[68], bytes == null ? STRINGS[76] : Integer.valueOf(bytes.length), bytes);
    }
    if (bytes == null)
    {
      InternalError e = new InternalError(STRINGS[33]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, this.className, STRINGS[68], e);
        debug.exit(Debug.TYPE_FINE, this.className, STRINGS[68]);
      }
      throw e;
    }
    if (debug != null) {
      debug.text(Debug.TYPE_PUBLIC, this.className, STRINGS[68], STRINGS[28] + this.cache.remaining() + STRINGS[47] + bytes.length + STRINGS[18] + this.cache.position() + STRINGS[58]);
    }
    // get advances position by bytes.length, marking those bytes as consumed so they are never
    // served twice.
    if (this.cache.remaining() >= bytes.length)
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, this.className, STRINGS[68], STRINGS[71] + bytes.length);
      }
      this.cache.get(bytes);
    }
    else if (this.cache.limit() < bytes.length)
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, this.className, STRINGS[68], STRINGS[21]);
      }
      // For requests larger than the cache, a separate buffer of exactly the request size is
      // filled and read, and the cache is left untouched.
      ByteBuffer random = ByteBuffer.allocateDirect(bytes.length);
      fillBuffer(random);
      random.get(bytes);
    }
    else
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, this.className, STRINGS[68], STRINGS[9]);
      }
      // Example with a 14400-byte cache: 50 bytes remain at 14350..14399, so toCopyLen is 14350.
      // That prefix is refilled from index 0, and the 50 old unread bytes are served after the
      // fresh ones.
      int toCopyLen = this.cache.capacity() - this.cache.remaining();
      this.cache.position(0);
      
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, this.className, STRINGS[68], STRINGS[15] + toCopyLen + STRINGS[54]);
      }
      fillBufferChunks(this.cache, toCopyLen);
      
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, this.className, STRINGS[68], STRINGS[29]);
      }
      // This recursion goes only one level deep. After the refill, remaining equals the limit,
      // which is at least bytes.length, so the first branch is taken.
      engineNextBytes(bytes);
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, this.className, STRINGS[68], bytes.length);
    }
  }
  
  /**
   * Fills the whole capacity of the buffer. A freshly allocated buffer has position 0, which
   * satisfies the precondition, and the position is reset to 0 so the caller reads from the start.
   */
  private void fillBuffer(ByteBuffer byteBuffer)
    throws InternalError, RuntimeException
  {
    fillBufferChunks(byteBuffer, byteBuffer.capacity());
  }
  
  /**
   * Requires a non-null buffer at position 0 and a length no greater than its capacity. It writes
   * length random bytes starting at index 0, then resets position to 0. Bytes beyond length keep
   * their earlier contents.
   */
  private void fillBufferChunks(ByteBuffer byteBuffer, int length)
    throws InternalError, RuntimeException
  {
    String NAME = STRINGS[72];
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, this.className, STRINGS[63], new Object[] { byteBuffer == null ? STRINGS[40] : Integer.valueOf(byteBuffer.capacity()), Integer.valueOf(length) });
    }
    if (byteBuffer == null)
    {
      InternalError e = new InternalError(STRINGS[26]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, this.className, STRINGS[63], e);
        debug.exit(Debug.TYPE_FINE, this.className, STRINGS[63]);
      }
      throw e;
    }
    if (byteBuffer.position() != 0)
    {
      InternalError e = new InternalError(STRINGS[20]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, this.className, STRINGS[63], e);
        debug.exit(Debug.TYPE_FINE, this.className, STRINGS[63]);
      }
      throw e;
    }
    if (length > byteBuffer.capacity())
    {
      InternalError e = new InternalError(STRINGS[67]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, this.className, STRINGS[63], e);
        debug.exit(Debug.TYPE_FINE, this.className, STRINGS[63]);
      }
      throw e;
    }
    // This is ceiling division. For a length of 14350, a chunk of 8192 gives 2 iterations (8192 +
    // 6158), and a chunk of 8 gives 1794 (1793 full chunks plus 6 bytes).
    int iterations = length / this.maxAvailChunkSize;
    if (length % this.maxAvailChunkSize > 0) {
      iterations++;
    }
    if (debug != null) {
      debug.text(Debug.TYPE_PUBLIC, this.className, STRINGS[63], STRINGS[42] + iterations);
    }
    int remaining = length;
    
    hikmNativeInteger thisLen = new hikmNativeInteger(0);
    for (int count = 0; count < iterations; count++)
    {
      // Every iteration but possibly the last takes a full chunk, and the last takes the
      // remainder.
      if (remaining >= this.maxAvailChunkSize) {
        thisLen.setValue(this.maxAvailChunkSize);
      } else {
        thisLen.setValue(remaining);
      }
      // The 8192 path uses the call that takes a rule array count, reserved data and the requested
      // length. The other call gets no length, and only thisLen bytes of randomData are used
      // afterwards.
      if (this.maxAvailChunkSize == 8192) {
        try
        {
          if (null != debug) {
            traceRngRequest(STRINGS[0], STRINGS[63], this.returnCode, this.reasonCode, this.exitDataLength, this.exitData, this.ruleArrayCount, this.ruleArray, this.reservedLen, this.reserved, thisLen, this.randomData);
          }
          this.MYHIKM.CSNBRNGLJ(this.returnCode, this.reasonCode, this.exitDataLength, this.exitData, this.ruleArrayCount, this.ruleArray, this.reservedLen, this.reserved, thisLen, this.randomData);
          if (null != debug) {
            traceRngRequest(STRINGS[53], STRINGS[63], this.returnCode, this.reasonCode, this.exitDataLength, this.exitData, this.ruleArrayCount, this.ruleArray, this.reservedLen, this.reserved, thisLen, this.randomData);
          }
        }
        catch (IllegalArgumentException e)
        {
          RuntimeException e1 = new RuntimeException(STRINGS[37], e);
          if (debug != null)
          {
            debug.exception(Debug.TYPE_PUBLIC, this.className, STRINGS[63], e1);
            debug.exit(Debug.TYPE_FINE, this.className, STRINGS[63]);
          }
          throw e1;
        }
        if (debug != null) {
          debug.text(Debug.TYPE_FINE, this.className, STRINGS[17], STRINGS[48] + this.returnCode.getValue() + STRINGS[35] + this.reasonCode.getValue());
        }
        // A nonzero return code becomes a JCECCARuntimeException that carries both the return code
        // and the reason code.
        if (this.returnCode.getValue() != 0)
        {
          JCECCARuntimeException e = new JCECCARuntimeException(1, STRINGS[43], STRINGS[64] + this.returnCode.getValue() + STRINGS[50] + this.reasonCode.getValue(), this.returnCode.getValue(), this.reasonCode.getValue());
          if (debug != null)
          {
            debug.text(Debug.TYPE_PUBLIC, this.className, STRINGS[63], STRINGS[74] + this.returnCode.getValue() + STRINGS[12] + this.reasonCode.getValue());
            debug.exception(Debug.TYPE_PUBLIC, this.className, STRINGS[63], e);
            debug.exit(Debug.TYPE_FINE, this.className, STRINGS[63]);
          }
          throw e;
        }
      }
      else
      {
        try
        {
          if (null != debug) {
            traceRngResponse(STRINGS[46], STRINGS[63], this.returnCode, this.reasonCode, this.exitDataLength, this.exitData, this.ruleArray, this.randomData);
          }
          this.MYHIKM.CSNBRNGJ(this.returnCode, this.reasonCode, this.exitDataLength, this.exitData, this.ruleArray, this.randomData);
          if (null != debug) {
            traceRngResponse(STRINGS[11], STRINGS[63], this.returnCode, this.reasonCode, this.exitDataLength, this.exitData, this.ruleArray, this.randomData);
          }
        }
        catch (IllegalArgumentException e)
        {
          RuntimeException e1 = new RuntimeException(STRINGS[57], e);
          if (debug != null)
          {
            debug.exception(Debug.TYPE_PUBLIC, this.className, STRINGS[63], e1);
            debug.exit(Debug.TYPE_FINE, this.className, STRINGS[63]);
          }
          throw e1;
        }
        if (debug != null) {
          debug.text(Debug.TYPE_FINE, this.className, STRINGS[65], STRINGS[7] + this.returnCode.getValue() + STRINGS[8] + this.reasonCode.getValue());
        }
        if (this.returnCode.getValue() != 0)
        {
          JCECCARuntimeException e = new JCECCARuntimeException(1, STRINGS[52], STRINGS[24] + this.returnCode.getValue() + STRINGS[12] + this.reasonCode.getValue(), this.returnCode.getValue(), this.reasonCode.getValue());
          if (debug != null)
          {
            debug.text(Debug.TYPE_PUBLIC, this.className, STRINGS[63], STRINGS[41] + this.returnCode.getValue() + STRINGS[12] + this.reasonCode.getValue());
            debug.exception(Debug.TYPE_PUBLIC, this.className, STRINGS[63], e);
            debug.exit(Debug.TYPE_FINE, this.className, STRINGS[63]);
          }
          throw e;
        }
      }
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, this.className, STRINGS[63], STRINGS[27] + thisLen.getValue() + STRINGS[61] + byteBuffer.position() + "");
      }
      // put advances position by thisLen, so the next chunk lands directly after this one.
      byteBuffer.put(this.randomData, 0, thisLen.getValue());
      
      remaining -= thisLen.getValue();
    }
    // The final position, which equals length, is kept for the exit trace before the position is
    // rewound to 0 for the caller.
    int pos = byteBuffer.position();
    byteBuffer.position(0);
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, this.className, STRINGS[63], pos);
    }
  }
  
  @Override
  public byte[] engineGenerateSeed(int numBytes)
    throws UnsupportedOperationException
  {
    String NAME = STRINGS[60];
    UnsupportedOperationException e = new UnsupportedOperationException(STRINGS[1]);
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, this.className, STRINGS[5], Integer.valueOf(numBytes));
      debug.exception(Debug.TYPE_PUBLIC, this.className, STRINGS[5], e);
      debug.exit(Debug.TYPE_FINE, this.className, STRINGS[5]);
    }
    throw e;
  }
  
  /**
   * Dereferences debug directly, so callers invoke it only when debug is non-null. It
   * Base64-encodes the exit data, rule array and reserved bytes into a single FINEST message that
   * also lists the codes and lengths.
   */
  private void traceRngRequest(String label, String methodName, hikmNativeInteger retCode, hikmNativeInteger rsnCode, hikmNativeInteger thisExitDataLength, byte[] exitDataBytes, hikmNativeInteger thisRuleArrayCount, byte[] ruleArrayBytes, hikmNativeInteger reservedLength, byte[] reservedBytes, hikmNativeInteger requestedLength, byte[] randomBytes)
  {
    String convertedExitData = "\n" + this.encoder.encodeBuffer(exitDataBytes);
    String convertedRuleArray = "\n" + this.encoder.encodeBuffer(ruleArrayBytes);
    String convertedReserved = "\n" + this.encoder.encodeBuffer(reservedBytes);
    // Generated random bytes are secret material and are not written to the trace.
    String convertedRetval = "\n[" + requestedLength.getValue() + " random bytes not traced]";
    
    String msg = STRINGS[16] + label + STRINGS[14] + retCode.getValue() + STRINGS[44] + rsnCode.getValue() + STRINGS[22] + thisExitDataLength.getValue() + STRINGS[25] + convertedExitData + STRINGS[23] + thisRuleArrayCount.getValue() + STRINGS[39] + convertedRuleArray + STRINGS[30] + reservedLength.getValue() + STRINGS[13] + convertedReserved + STRINGS[3] + requestedLength.getValue() + STRINGS[6] + convertedRetval + "\n";
    debug.text(Debug.TYPE_FINEST, this.className, methodName, msg);
  }
  
 
  
  /**
   * Traces the shorter call's parameters in the same way. The untraced-bytes note shows the length
   * of the scratch array rather than a requested length, since that call takes no length.
   */
  private void traceRngResponse(String label, String methodName, hikmNativeInteger retCode, hikmNativeInteger rsnCode, hikmNativeInteger exitDataLen, byte[] exitDataBytes, byte[] ruleArrayBytes, byte[] generatedBytes)
  {
    String convertedExitData = "\n" + this.encoder.encodeBuffer(exitDataBytes);
    String convertedRuleArray = "\n" + this.encoder.encodeBuffer(ruleArrayBytes);
    // Generated random bytes are secret material and are not written to the trace.
    String convertedGeneratedBytes = "\n[" + generatedBytes.length + " random bytes not traced]";
    
    String msg = STRINGS[2] + label + STRINGS[38] + retCode.getValue() + STRINGS[55] + rsnCode.getValue() + STRINGS[59] + exitDataLen.getValue() + STRINGS[56] + convertedExitData + STRINGS[69] + convertedRuleArray + STRINGS[32] + convertedGeneratedBytes + "\n";
    debug.text(Debug.TYPE_FINEST, this.className, methodName, msg);
  }
}
