package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

final public class DESKeyGenerator extends KeyGeneratorSpi {
    
    private java.security.SecureRandom secureRandom = null;
    private boolean fromParams = false;
    private boolean hasLabel = false;
    private String label = null;
    private byte tokenWrappingMode = 10;
    
    private static Debug debug;
    private static String sourceClass;
    private final static byte[] parityMasks;
    private final static String strings[];

    // Decodes the string table
    static {
        String[] decoded = new String[70];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        int segmentLength = 9;
        int seed = 88;
        boolean lastPart = false;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = encoded.substring(pos, pos + segmentLength).toCharArray();
            int k = 0;
            do {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 65;
                        break;
                    case 1:
                        mask = 69;
                        break;
                    case 2:
                        mask = 75;
                        break;
                    case 3:
                        mask = 88;
                        break;
                    case 4:
                        mask = 85;
                        break;
                    case 5:
                        mask = 37;
                        break;
                    default:
                        mask = 95;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (seed ^ mask));
                k++;
            } while (k < chars.length);
            decoded[count++] = new String(chars).intern();
            pos += segmentLength;
            if (pos < length) {
                // each further segment starts with its length
                segmentLength = encoded.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            // second encoded part
            lastPart = true;
            encoded = "";
            length = encoded.length();
            segmentLength = 18;
            seed = 113;
            pos = -1;
        }
        strings = decoded;
        debug = Debug.getInstance(strings[0]);
        sourceClass = strings[51];
        parityMasks = new byte[]{};
    }
    

    public DESKeyGenerator() {
        if (debug != null) debug.entry(Debug.TYPE_FINE, sourceClass, strings[13]);
        IBMJCECCA.ensureInitialized();
        if (debug != null) debug.exit(Debug.TYPE_FINE, sourceClass, strings[25]);
    }
    
    @Override
    protected void engineInit(java.security.SecureRandom random) {
        if (debug != null) debug.entry(Debug.TYPE_FINE, sourceClass, strings[44], random);
        this.secureRandom = random;
        fromParams = false;
        hasLabel = false;
        label = null;
        this.tokenWrappingMode = 10;
        if (debug != null) debug.exit(Debug.TYPE_FINE, sourceClass, strings[44]);
    }
    
    @Override
    protected void engineInit(AlgorithmParameterSpec params, java.security.SecureRandom random)
        throws InvalidAlgorithmParameterException {
        if (debug != null) debug.entry(Debug.TYPE_FINE, sourceClass, strings[16], params, random);
        if (!(params instanceof CCAAlgorithmParameterSpec)) {
            InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(strings[3]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, sourceClass, strings[44], e);
                debug.exit(Debug.TYPE_FINE, sourceClass, strings[44]);
            }
            throw e;
        }
        CCAAlgorithmParameterSpec ccaParams = (CCAAlgorithmParameterSpec)params;
        
        
        SymmetricKeyConstants.KeyUsage ku  = ccaParams.getKeyUsage();
        if (ku == null) {
            ku = SymmetricKeyConstants.KeyUsage.OP_DATA;
        }

        int ks = ccaParams.getKeySize();

        byte tokenWrappingMode = ccaParams.getTokenWrappingMode();
        byte hwType = ccaParams.getHwType();

        if ((ks != 0) && (ks != 56)) {
            InvalidParameterException e = new InvalidParameterException(strings[23]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, sourceClass, strings[44], e);
                debug.exit(Debug.TYPE_FINE, sourceClass, strings[44]);
            }
            throw e;
        }

        if (ccaParams.isProtectedHwType()) {
            if (ku != SymmetricKeyConstants.KeyUsage.OP_DATA) {
                InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(strings[27]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, sourceClass, strings[44], e);
                    debug.exit(Debug.TYPE_FINE, sourceClass, strings[44]);
                }
                throw e;
            }
            this.secureRandom = null;
            fromParams = true;
            hasLabel = false;
            label = null;

            this.tokenWrappingMode = tokenWrappingMode;
            if(tokenWrappingMode==11 || tokenWrappingMode==12)
            {
                // Enhanced token wrapping is needed
                if(HardwareCapabilities.getIsEnhancedWrappingPresent()==false)
                {
                    RuntimeException e = new RuntimeException(strings[38]) ;
                    if(null!=debug)
                    {
                        debug.exception(Debug.TYPE_PUBLIC, sourceClass, strings[44], e);
                        debug.exit(Debug.TYPE_FINE, sourceClass, strings[44]);
                    }
                    throw e ;
                }
            }
            
            if (tokenWrappingMode==11 ) {
              if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[44], strings[41]);
              }
            } else if (tokenWrappingMode==12) {
              if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[44], strings[58]);
              }
            } else if (tokenWrappingMode==10) {
              if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[44], strings[31]);
              }
            } else {
                InvalidParameterException e = new InvalidParameterException(strings[20] + tokenWrappingMode);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, sourceClass, strings[44], e);
                    debug.exit(Debug.TYPE_FINE, sourceClass, strings[44]);
                }
                throw e;
            }

        } else {
            if (hwType==0) {
                if (ku != SymmetricKeyConstants.KeyUsage.OP_DATA) {
                    InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(strings[19]);
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, sourceClass, strings[44], e);
                        debug.exit(Debug.TYPE_FINE, sourceClass, strings[44]);
                    }
                    throw e;
                }

                this.secureRandom = null;
                fromParams = true;

                hasLabel = true;

                label = ccaParams.getLabel();

                this.tokenWrappingMode = tokenWrappingMode;
                if(tokenWrappingMode==11 || tokenWrappingMode==12)
                {
                    // Enhanced token wrapping is needed
                    if(HardwareCapabilities.getIsEnhancedWrappingPresent()==false)
                    {
                        RuntimeException e = new RuntimeException(strings[24]) ;
                        if(null!=debug)
                        {
                            debug.exception(Debug.TYPE_PUBLIC, sourceClass, strings[44], e);
                            debug.exit(Debug.TYPE_FINE, sourceClass, strings[44]);
                        }
                        throw e ;
                    }
                }
                if (tokenWrappingMode==11 ) {
                  String lab = strings[52];
                  if (null != this.label && !"".equals(this.label)) {
                    lab = strings[18] + this.label;
                  }
                  if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[44], strings[32] + lab);
                  }
                } else if (tokenWrappingMode==12) {
                  String lab = strings[64];
                  if (null != this.label && !"".equals(this.label)) {
                    lab = strings[6] + this.label;
                  }
                  if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[44], strings[4] + lab);
                  }
                } else if (tokenWrappingMode==10) {
                  String lab = strings[64];
                  if (null != this.label && !"".equals(this.label)) {
                    lab = strings[6] + this.label;
                  }
                  if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[44], strings[22] + lab);
                  }
                } else {
                    InvalidParameterException e = new InvalidParameterException(strings[14] + tokenWrappingMode);
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, sourceClass, strings[44], e);
                        debug.exit(Debug.TYPE_FINE, sourceClass, strings[44]);
                    }
                    throw e;
                }

            } else {
                this.secureRandom = random;
                fromParams = false;
                hasLabel = false;
                label = null;
                this.tokenWrappingMode = 10;
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[44], strings[61]);
                }
            }
        }

        if (debug != null) debug.exit(Debug.TYPE_FINE, sourceClass, strings[44]);
    }
    
    @Override
    protected void engineInit(int keysize,
    java.security.SecureRandom random) {
        if (debug != null) debug.entry(Debug.TYPE_FINE, sourceClass, strings[44], keysize, random);
        if (keysize != 56) {
            InvalidParameterException e = new InvalidParameterException(strings[53]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, sourceClass, strings[44], e);
                debug.exit(Debug.TYPE_FINE, sourceClass, strings[44]);
            }
            throw e;
        }
        engineInit(random);
        if (debug != null) debug.exit(Debug.TYPE_FINE, sourceClass, strings[44]);
    }
    
    @Override
    protected SecretKey engineGenerateKey() {
        DESKey key = null;
        if (debug != null) debug.entry(Debug.TYPE_FINE, sourceClass, strings[50]);
        if (true == fromParams) {
            byte[] keyBytes = generateKeyBytes();
            try {
                
                key = new DESKey(strings[36], keyBytes);
                
            } catch (InvalidKeyException e ) {
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, sourceClass, strings[10], e);
                    debug.exit(Debug.TYPE_FINE, sourceClass, strings[10]);
                }
                throw new RuntimeException (new String (strings[34] + e.getMessage()), e) ;
            }
            if (true == hasLabel) {
                try {
                    
                    key = DESKey.fromString(SymmetricKeyUtils.storeInCkds(key, label)) ;
                    
                } catch (Exception e) {
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, sourceClass, strings[10], e);
                        debug.exit(Debug.TYPE_FINE, sourceClass, strings[10]);
                    }
                    throw new RuntimeException (strings[33] + label + strings[43] + e.getMessage(), e) ;
                }
            }
        } else {
            if (secureRandom == null) {
                try {
                    
                    secureRandom = java.security.SecureRandom.getInstance(strings[65], strings[62]);
                    
                } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, sourceClass, strings[10], e);
                    }
                    
                    secureRandom = new java.security.SecureRandom();
                    
                }
            }
            
            try {
                byte[] keyBytes = new byte[8];
                do {
                    secureRandom.nextBytes(keyBytes);
                    adjustParity(keyBytes, 0);
                } while (javax.crypto.spec.DESKeySpec.isWeak(keyBytes, 0));
                
                key = new DESKey(keyBytes);
                
            } catch (InvalidKeyException e) {
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, sourceClass, strings[10], e);
                }
            }
        }
        if (debug != null) debug.exit(Debug.TYPE_FINE, sourceClass, strings[10], key);
        return (key);
    }
    
    /**
     * Generates the key token bytes through the CSNBKGNJ call.
     */
    private byte[] generateKeyBytes() {
        
        Base64Encoder b64 = null ;
        String s = null ;
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, sourceClass, strings[48]);
            b64 = new Base64Encoder () ;
        }
        
        HIKM keyman = new HIKM () ;
        
        hikmNativeInteger request = new hikmNativeInteger(0) ;
        hikmNativeInteger secret = new hikmNativeInteger(0) ;
        hikmNativeInteger key = new hikmNativeInteger(0) ;
        
        byte[] pad = new byte[0] ;
        byte[] kw = new byte[64] ;
        byte[] vp = new byte[64] ;
        byte[] mkn = ByteUtils.stringToBytes(strings[9]) ;
        byte[] csp = ByteUtils.stringToBytes(strings[55]) ;
        byte[] rn = new byte[8] ;
        byte[] xp;
        byte[] sk;
        byte[] pkds;
        if(tokenWrappingMode != 10) {
            xp = ByteUtils.stringToBytes(strings[28]);
            sk  = SymmetricKeyUtils.createKeyToken(56,tokenWrappingMode);
            pkds = (byte[])sk.clone();
        } else {
            xp = ByteUtils.stringToBytes(strings[66]);
            sk  = new byte[64];
            pkds = (byte[])sk.clone();
        }
        
        if (debug != null) {
            String input_reason = b64.encodeBuffer (pad) ;
            String input_kw = b64.encodeBuffer (kw) ;
            String input_vp = b64.encodeBuffer (vp) ;
            String input_mkn = b64.encodeBuffer (mkn) ;
            String input_csp = b64.encodeBuffer (csp) ;
            String input_xp = b64.encodeBuffer (xp) ;
            String input_rn = b64.encodeBuffer (rn) ;
            String input_skot = b64.encodeBuffer (sk) ;
            String input_pkds = b64.encodeBuffer (pkds) ;
            s = new StringBuilder ()
            .append (strings[17]).append (key.getValue())
            .append (strings[59]).append (input_reason)
            .append (strings[5]).append (input_kw)
            .append (strings[68]).append (input_vp)
            .append (strings[29]).append (input_mkn)
            .append (strings[63]).append (input_csp)
            .append (strings[37]).append (input_xp)
            .append (strings[15]).append (input_rn)
            .append (strings[30]).append (input_skot)
            .append (strings[57]).append (input_pkds)
            .append ("\n").toString() ;
            debug.text (Debug.TYPE_FINEST, sourceClass, strings[47], s);
        }
        
        
        try {
            keyman.CSNBKGNJ (request, secret, key, pad, mkn, csp, xp, rn, kw, vp, sk, pkds);
        } catch (IllegalArgumentException e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, sourceClass, strings[47], e);
                debug.exit(Debug.TYPE_FINE, sourceClass, strings[47]);
            }
            throw new RuntimeException (strings[39] + e);
        }
        
        if (debug != null) {
            debug.text (Debug.TYPE_FINE, sourceClass, strings[47], strings[1] + request.getValue() + strings[40] + secret.getValue());
        }
        
        if (debug != null) {
            String response_reason = b64.encodeBuffer (pad) ;
            String response_kw = b64.encodeBuffer (kw) ;
            String response_vp = b64.encodeBuffer (vp) ;
            String response_skot = b64.encodeBuffer (sk) ;
            String response_pkds = b64.encodeBuffer (pkds) ;
            s = new StringBuilder ()
            .append (strings[42]).append (request.getValue())
            .append (strings[8]).append (secret.getValue())
            .append (strings[49]).append (key.getValue())
            .append (strings[46]).append (response_reason)
            .append (strings[60]).append (response_kw)
            .append (strings[56]).append (response_vp)
            .append (strings[2]).append (response_skot)
            .append (strings[35]).append (response_pkds)
            .append ("\n").toString() ;
            
            debug.text (Debug.TYPE_FINEST, sourceClass, strings[47], s) ;
        }
        
        if (0 != request.getValue()) {
            if (debug != null) {
                debug.text (Debug.TYPE_PUBLIC, sourceClass, strings[47],
                        strings[7] + request.getValue() + strings[11] + secret.getValue()) ;
                debug.exit(Debug.TYPE_FINE, sourceClass, strings[47]);
            }
            throw new JCECCARuntimeException (1, strings[21], strings[26] + request.getValue() + strings[12] + secret.getValue(), request.getValue(), secret.getValue());
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, sourceClass, strings[47], sk);
        }
        
        
        return (sk) ;
        
    }
    
    /**
     * Sets the low bit of each of the eight bytes from the offset on, from the
     * count of parity masks fully set in that byte. Does nothing for a null array.
     *
     * @param keyBytes
     *      the bytes to fix up with proper parity.
     * @param o
     *      the offset to workon.
     */
    static void adjustParity(byte[] keyBytes, int o) {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, sourceClass, strings[54], keyBytes, o);
        }
        if (null == keyBytes) {
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, sourceClass, strings[69]);
            }
            return;
        }
        for (int i = 0; i < 8; i++) {
            int parity = 0;
            for (int j = 0; j < parityMasks.length; j++) {
                if ((keyBytes[i + o] & parityMasks[j]) == parityMasks[j]) {
                    parity++;
                }
            }
            if ((parity & 1) == 1) {
                keyBytes[i + o] &= ~ 1;
            } else {
                keyBytes[i + o] |= 1;
            }
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, sourceClass, strings[67]);
        }
        
    }
}
