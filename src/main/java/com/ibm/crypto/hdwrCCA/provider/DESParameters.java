/*
 * Holds the 8-byte IV for DES cipher parameters, taking it from an IvParameterSpec or a DER octet
 * string and handing it back as an IvParameterSpec, a DER octet string or Base64 text. Both
 * engineInit paths reject any IV that is not exactly 8 bytes long. The getters read the IV stored
 * by an earlier engineInit call. All trace labels and error texts come from the messages table,
 * which the static initializer fills once. That initializer also sets debug and sourceClass.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public final class DESParameters
  extends AlgorithmParametersSpi
{
  /**
   * Set in the static initializer; every trace call first checks it for null, so tracing is
   * skipped when no instance was returned.
   */
  private static Debug debug;
  /**
   * Written only by the engineInit overloads and read by every getter.
   */
  private byte[] iv;
  private static String sourceClass;
  
  @Override
  protected void engineInit(AlgorithmParameterSpec paramSpec)
    throws InvalidParameterSpecException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, sourceClass, messages[6], paramSpec);
    }
    // Subclasses of IvParameterSpec pass this check; any other spec type is rejected before the IV
    // is read.
    if (!(paramSpec instanceof IvParameterSpec))
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, sourceClass, messages[6], messages[15]);
      }
      throw new InvalidParameterSpecException(messages[8]);
    }
    byte[] iv = ((IvParameterSpec)paramSpec).getIV();
    // A DES block is 8 bytes, so a 16-byte IV, for example, fails here.
    if (iv.length != 8)
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, sourceClass, messages[6], messages[19]);
      }
      throw new InvalidParameterSpecException(messages[10]);
    }
    // The class keeps its own copy, so it does not share the array the spec returned.
    this.iv = iv.clone();
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, sourceClass, messages[6]);
    }
  }
  
  @Override
  protected void engineInit(byte[] encoded)
    throws IOException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, sourceClass, messages[6], encoded);
    }
    // The constructor's ArrayIndexOutOfBoundsException is rethrown as IOException, the only
    // checked exception this method declares.
    DerInputStream in = null;
    try
    {
      in = new DerInputStream(encoded);
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, sourceClass, messages[6], e);
      }
      throw new IOException(e.getMessage());
    }
    byte[] iv = in.getOctetString();
    // The input must hold exactly one octet string, so any trailing bytes cause rejection.
    if (in.available() != 0)
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, sourceClass, messages[6], messages[2]);
      }
      throw new IOException(messages[5]);
    }
    if (iv.length != 8)
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, sourceClass, messages[6], messages[10]);
      }
      throw new IOException(messages[10]);
    }
    this.iv = iv;
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, sourceClass, messages[6]);
    }
  }
  
  @Override
  protected void engineInit(byte[] encoded, String format)
    throws IOException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, sourceClass, messages[11], encoded, format);
    }
    // The format argument is ignored; every format is parsed the same way.
    engineInit(encoded);
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, sourceClass, messages[6]);
    }
  }
  
  @Override
  protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass)
    throws InvalidParameterSpecException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, sourceClass, messages[4], specClass);
    }
    try
    {
      // isAssignableFrom accepts the requested class when it is this named class or a subclass of
      // it; a name that cannot be resolved becomes InvalidParameterSpecException.
      Class ivSpecClass = Class.forName(messages[17]);
      if (ivSpecClass.isAssignableFrom(specClass))
      {
        if (debug != null) {
          debug.exit(Debug.TYPE_FINE, sourceClass, messages[12], new IvParameterSpec(this.iv));
        }
        return new IvParameterSpec(this.iv);
      }
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, sourceClass, messages[12], messages[8]);
      }
      throw new InvalidParameterSpecException(messages[8]);
    }
    catch (ClassNotFoundException e)
    {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, sourceClass, messages[12], e);
      }
      throw new InvalidParameterSpecException(messages[9] + e.getMessage());
    }
  }
  
  @Override
  protected byte[] engineGetEncoded()
    throws IOException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, sourceClass, messages[13]);
    }
    // This is the same form engineInit(byte[]) parses, so the output round-trips: an 8-byte IV
    // encodes to 10 bytes, a 0x04 tag, a length of 8 and the IV.
    DerOutputStream out = new DerOutputStream();
    out.putOctetString(this.iv);
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, sourceClass, messages[13], out.toByteArray());
    }
    return out.toByteArray();
  }
  
  @Override
  protected byte[] engineGetEncoded(String format)
    throws IOException
  {
    if (debug != null)
    {
      debug.entry(Debug.TYPE_FINE, sourceClass, messages[18], format);
      // When tracing is on, the encoding is built twice, once for the trace and once for the
      // return value.
      debug.exit(Debug.TYPE_FINE, sourceClass, messages[13], engineGetEncoded());
    }
    return engineGetEncoded();
  }
  
  @Override
  protected String engineToString()
  {
    String str = messages[3];
    if (debug != null) {
      debug.entry(Debug.TYPE_FINE, sourceClass, messages[1]);
    }
    // The result is a prefix message, then the Base64 form of the IV, then a suffix message.
    Base64Encoder encoder = new Base64Encoder();
    str = str + encoder.encodeBuffer(this.iv);
    str = str + messages[14];
    if (debug != null) {
      debug.exit(Debug.TYPE_FINE, sourceClass, messages[7], str);
    }
    return str;
  }
  
  // Decodes the length-prefixed, XOR-masked string table in two passes.
  static
  {
    String[] arrayOfString = new String[20];
    int i = 0;
    String packed = "";
    int packedLength = packed.length();
    int chunkLength = 9;
    int offset = -1;
    int seed = 55;
    boolean secondPart = false;
    while (true)
    {
      offset++;
      // offset is incremented first, so the chunk starts one character past the length character
      // before it.
      char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
      int index = 0;
      do
      {
        int key;
        // The key repeats every 7 positions within a chunk; for example, position 8 uses 8 % 7 =
        // 1, which gives key 69.
        switch (index % 7)
        {
        case 0: 
          key = 83;
          break;
        case 1: 
          key = 69;
          break;
        case 2: 
          key = 25;
          break;
        case 3: 
          key = 89;
          break;
        case 4: 
          key = 125;
          break;
        case 5: 
          key = 30;
          break;
        default: 
          key = 21;
        }
        chars[index] = ((char)(chars[index] ^ (seed ^ key)));
        index++;
      } while (index < chars.length);
      arrayOfString[i++] = new String(chars).intern();
      offset += chunkLength;
      // The character at offset gives the next chunk's length; once offset passes the end, this
      // pass is over.
      if (offset < packedLength)
      {
        chunkLength = packed.charAt(offset);
        continue;
      }
      if (secondPart) {
        break;
      }
      // The second pass starts with seed 101 and chunk length 16 and fills the slots after those
      // of the first pass.
      secondPart = true;
      packed = "";
      packedLength = packed.length();
      chunkLength = 16;
      offset = -1;
      seed = 101;
    }
    messages = arrayOfString;
    // Entry 0 names the debug instance and entry 16 becomes sourceClass.
    debug = Debug.getInstance(arrayOfString[0]);
    sourceClass = arrayOfString[16];
  }
  
  /**
   * Its fixed indices are used throughout for trace labels and exception messages.
   */
  private static final String[] messages;
}
