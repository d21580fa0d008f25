package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class implements the parameter set used by the
 * Digital Signature Algorithm. This parameter set consists of the three DSA
 * key parameters, p, q, and g.
 */
    public class DSAParameters
       extends AlgorithmParametersSpi
       {
       protected BigInteger p;
       protected BigInteger q;
       protected BigInteger g;

       private static final String[] strings;
       private static Debug debug = null;
       private static String debugName = null;

       // Decodes the string table: each packed string is a run of chunks, each chunk prefixed by its length.
       static {
         String[] table = new String[29];
         int count = 0;
         String packed = "";
         int packedLength = "".length();
         char chunkLength = '\u0005';
         int pos = -1;
         int seed = 45;
         boolean lastPack = false;
         int[] masks = {39, 33, 78, 11, 61, 29, 89};
         while (true) {
           pos++;
           char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
           int i = 0;
           do { chars[i] = (char) (chars[i] ^ (seed ^ masks[i % 7])); i++; } while (i < chars.length);
           table[count++] = new String(chars).intern();
           pos += chunkLength;
           if (pos < packedLength) { chunkLength = packed.charAt(pos); continue; }
           if (lastPack) { break; }
           packed = "";
           packedLength = "".length();
           chunkLength = '\u0005';
           pos = -1;
           seed = 17;
           lastPack = true;
         }
         strings = table;
         debug = Debug.getInstance(strings[12]);
         debugName = strings[9];
       }

       /**
        * Constructs a new empty DSA parameters set.
        */
       public DSAParameters()
         {
         if (debug != null) { debug.entry(Debug.TYPE_FINE, debugName, strings[17]); debug.exit(Debug.TYPE_FINE, debugName, strings[6]); }
         }


       @SuppressWarnings("unused")
	protected void engineInit(AlgorithmParameterSpec paramSpec)
    	       throws InvalidParameterSpecException
    	   {
           { if (debug != null) { debug.entry(Debug.TYPE_FINE, debugName, strings[1], paramSpec); }
           if (!(paramSpec instanceof DSAParameterSpec)) { if (debug != null) { debug.text(Debug.TYPE_PUBLIC, debugName, strings[20], strings[13]); } 
                                                           throw new InvalidParameterSpecException(strings[13]); }
    	   
  	       p = ((DSAParameterSpec)paramSpec).getP();
  	       q = ((DSAParameterSpec)paramSpec).getQ();
  	       g = ((DSAParameterSpec)paramSpec).getG();
           { if (debug != null) { debug.exit(Debug.TYPE_FINE, debugName, strings[20]); } }  
       }
    	   }


    	   /**
    	    * Imports the parameter set defined in the specified byte
    	    * array. The key parameters are expected to be encoded
    	    * using the ASN.1 type
    	    *
    	    * <pre>
    	    * DSSParams ::= SEQUENCE {
    	    * prime_p, prime_q, base_g INTEGER
    	    * }
    	    * </pre>
    	    *
    	    * @param params the encoded key parameters which must be
    	    * an ASN.1 encoded sequence of the three integer
    	    * values.
    	    */
    	   @SuppressWarnings("unused")
	protected void engineInit(byte[] params) throws IOException
    	   {
    	   DerValue in = new DerValue(params);

           { if (debug != null) { debug.entry(Debug.TYPE_FINE, debugName, strings[20], params); }  
           if (in.getTag() != DerValue.tag_Sequence)             { if (debug != null) { debug.text(Debug.TYPE_PUBLIC, debugName, strings[20], strings[5]); } 
                                                                   throw new IOException(strings[18]); }
  	       in.getData().reset();
  	       p = in.getData().getInteger();
  	       q = in.getData().getInteger();
  	       g = in.getData().getInteger();
  	       
           if (in.getData().available() != 0)                    { if (debug != null) { debug.text(Debug.TYPE_PUBLIC, debugName, strings[20], strings[7] + in.getData().available() + strings[26]); }
                                                                   throw new IOException(strings[4] + in.getData().available() + strings[22]); }
           { if (debug != null) { debug.exit(Debug.TYPE_FINE, debugName, strings[20]); } }  
       }
    	   }


    	   /**
    	    * This method imports the specified parameter set. The
    	    * encoding format is ignored; the ASN.1 encoding is expected.
    	    *
    	    * @param params the encoded key parameters.
    	    * @param format the name of the encoding format.
    	    */
    	   @SuppressWarnings("unused")
	protected void engineInit(byte[] params, String format)
    	       throws IOException
    	   {
           { if (debug != null) { debug.entry(Debug.TYPE_FINE, debugName, strings[20], params, format); } 
  	       engineInit(params);
           { if (debug != null) { debug.exit(Debug.TYPE_FINE, debugName, strings[20]); } }
       }
    	   }


    	   /**
    	    * Returns a (transparent) specification of this DSA
    	    * parameter set.
    	    *
    	    * @param paramSpec the specification class in which
    	    * the parameters should be returned.
    	    * @return the requested parameter specification.
    	    */
    	   @SuppressWarnings({ "unused", "unchecked" })
	protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
    	       throws InvalidParameterSpecException
    	   {
    	   try
    	     {
             { if (debug != null) { debug.entry(Debug.TYPE_FINE, debugName, strings[14], paramSpec); } }
  	       if (Class.forName(strings[3]).isAssignableFrom(paramSpec))
  	         {
    	       DSAParameterSpec spec = null;

  	         spec = new DSAParameterSpec(p, q, g);
             { if (debug != null) { debug.exit(Debug.TYPE_FINE, debugName, strings[15], spec); } }
    	       return (spec);
    	       }
    	     else
    	       {
             if (debug != null) { debug.text(Debug.TYPE_PUBLIC, debugName, strings[15], strings[25]); }
    	       throw new InvalidParameterSpecException(strings[11]);
    	       }
    	     }
    	   catch (ClassNotFoundException e)
    	     {
             if (debug != null) { debug.exception(Debug.TYPE_PUBLIC, debugName, strings[15], e); }
    	       throw new InvalidParameterSpecException(strings[19] + e.getMessage());
    	     }
    	   }


    	   /**
    	    * Returns the parameter set in a default encoding format.
    	    *
    	    * @return the default encoded parameters.
    	    */
    	   protected byte[] engineGetEncoded() throws IOException
    	   {
    	   DerOutputStream out = new DerOutputStream();
    	   DerOutputStream tmp = new DerOutputStream();

           { if (debug != null) { debug.entry(Debug.TYPE_FINE, debugName, strings[21]); } }  
  	       tmp.putInteger(p);
  	       tmp.putInteger(q);
  	       tmp.putInteger(g);
  	       out.write(DerValue.tag_Sequence, tmp);
    	   byte[] aBytes = out.toByteArray();
           { if (debug != null) { debug.exit(Debug.TYPE_FINE, debugName, strings[10], aBytes); } }  
         return (aBytes);
         }


    	   /**
    	    * Returns the encoded parameter set. The encoding format is
    	    * ignored; the default encoding is returned.
    	    *
    	    * @param format the name of the encoding format.
    	    * @return the encoded parameters.
    	    */
    	   @SuppressWarnings("unused")
	protected byte[] engineGetEncoded(String format)
    	       throws IOException
    	   {
           { if (debug != null) { debug.entry(Debug.TYPE_FINE, debugName, strings[10], format); } }  
  	       byte[] aBytes = engineGetEncoded();
           { if (debug != null) { debug.exit(Debug.TYPE_FINE, debugName, strings[10], aBytes); } }  
         return (aBytes);
         }


    	   /**
    	    * Returns a formatted string describing the parameters.
    	    *
    	    * @return a formatted string describing the parameters.
    	    */
    	   protected String engineToString()
    	   {
           if (debug != null) { debug.entry(Debug.TYPE_FINE, debugName, strings[28]); 
                                String trace = strings[0] + p.toString() + strings[27] + q.toString() + strings[2] + g.toString() + "\n"; 
                                debug.exit(Debug.TYPE_FINE, debugName, strings[24], trace); }

           return strings[16] + p.toString()
    	         + strings[23] + q.toString()
    	         + strings[8] + g.toString() + "\n";
    	   }

	    }
