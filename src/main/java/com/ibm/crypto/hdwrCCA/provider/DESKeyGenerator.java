/*
 * Makes DES secret keys for a JCE provider, either in software or through a native hardware
 * key-generation call. The last engineInit call sets the shared fields, and those fields decide
 * how the next engineGenerateKey call builds a key. A CCAAlgorithmParameterSpec with a protected
 * hardware type or the CKDS type sets fromParams, so a key token comes from generateKeyBytes; the
 * CKDS type also stores that token under a label. Every other init leaves fromParams false, so
 * eight random bytes are drawn, run through adjustParity and redrawn while DESKeySpec reports them
 * as weak.
 */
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
    
    /**
     * Random source for the software path. It is null on the hardware paths, and engineGenerateKey
     * fills it on first use when no init supplied one.
     */
    private java.security.SecureRandom secureRandom = null;
    /**
     * True only after the spec-based init picks the protected or CKDS branch; engineGenerateKey
     * then asks the hardware for a token and does not use secureRandom.
     */
    private boolean fromParams = false;
    /**
     * Set only on the CKDS branch; it makes engineGenerateKey store the generated token under
     * label.
     */
    private boolean hasLabel = false;
    private String label = null;
    /**
     * Passed into generateKeyBytes; any value other than the default starts from a prepared token
     * from SymmetricKeyUtils.createKeyToken.
     */
    private byte tokenWrappingMode = CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT;
    
    private static Debug debug;
    private static String sourceClass;
    /**
     * Bit masks read by adjustParity; a byte counts a mask only when every bit of that mask is set
     * in the byte.
     */
    private final static byte[] parityMasks;
    /**
     * Text table filled by the static initializer and indexed throughout for trace names,
     * messages, key-type names and algorithm names.
     */
    private final static String strings[];

    // Decodes the string table
    static {
        // Each decoded segment takes the next slot, so the table holds at most seventy texts.
        String[] decoded = new String[70];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        // The first segment of the first part is nine chars long and uses seed 88.
        int segmentLength = 9;
        int seed = 88;
        boolean lastPart = false;
        int pos = -1;
        while (true) {
            // Because pos starts at -1, the first segment starts at 0; later, pos sits on a length
            // char, and this increment steps past it.
            pos++;
            char[] chars = encoded.substring(pos, pos + segmentLength).toCharArray();
            int k = 0;
            do {
                int mask;
                // Each char is XORed with the seed XORed with one of seven masks, picked by the
                // char's index modulo 7; for seed 88 at index 0 that is 88 ^ 65 = 25.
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
            // intern() makes equal decoded texts share one String instance.
            decoded[count++] = new String(chars).intern();
            pos += segmentLength;
            // While chars remain, the char at pos is read as the length of the next segment.
            if (pos < length) {
                // each further segment starts with its length
                segmentLength = encoded.charAt(pos);
                continue;
            }
            // Decoding stops only after the second part is finished.
            if (lastPart) {
                break;
            }
            // second encoded part
            lastPart = true;
            // Switches to the second part, which starts with an 18-char segment under seed 113;
            // pos is reset to -1 so the same skip logic applies.
            encoded = "";
            length = encoded.length();
            segmentLength = 18;
            seed = 113;
            pos = -1;
        }
        strings = decoded;
        // Debug.getInstance may give null, so every trace call in the class is guarded by a null
        // check.
        debug = Debug.getInstance(strings[0]);
        sourceClass = strings[51];
        parityMasks = new byte[]{};
    }
    

    /**
     * Calls IBMJCECCA.ensureInitialized so the provider is set up before any key is generated.
     */
    public DESKeyGenerator() {
        if (debug != null) debug.entry(Debug.TYPE_FINE, sourceClass, strings[13]);
        IBMJCECCA.ensureInitialized();
        if (debug != null) debug.exit(Debug.TYPE_FINE, sourceClass, strings[25]);
    }
    
    /**
     * Chooses the software path. It keeps the caller's random source, which may be null
     * (engineGenerateKey then picks one), and clears any state that a spec-based init left behind.
     */
    @Override
    protected void engineInit(java.security.SecureRandom random) {
        if (debug != null) debug.entry(Debug.TYPE_FINE, sourceClass, strings[44], random);
        this.secureRandom = random;
        fromParams = false;
        hasLabel = false;
        label = null;
        this.tokenWrappingMode = CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT;
        if (debug != null) debug.exit(Debug.TYPE_FINE, sourceClass, strings[44]);
    }
    
    /**
     * Sorts the spec into one of three paths: protected hardware type, CKDS type, or the software
     * path for any other hardware type.
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec params, java.security.SecureRandom random)
        throws InvalidAlgorithmParameterException {
        if (debug != null) debug.entry(Debug.TYPE_FINE, sourceClass, strings[16], params, random);
        // Rejects any other spec type, and also null because instanceof is false for null, before
        // any field is changed.
        if (!(params instanceof CCAAlgorithmParameterSpec)) {
            InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(strings[3]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, sourceClass, strings[44], e);
                debug.exit(Debug.TYPE_FINE, sourceClass, strings[44]);
            }
            throw e;
        }
        CCAAlgorithmParameterSpec ccaParams = (CCAAlgorithmParameterSpec)params;
        
        
        SymmetricKeyConstants.KeyUsage keyUsage  = ccaParams.getKeyUsage();
        // A missing key usage counts as OP_DATA, so only an explicitly different usage can fail
        // the hardware checks below.
        if (keyUsage == null) {
            keyUsage = SymmetricKeyConstants.KeyUsage.OP_DATA;
        }

        int keySize = ccaParams.getKeySize();

        byte tokenWrappingMode = ccaParams.getTokenWrappingMode();
        byte hwType = ccaParams.getHwType();

        // This check runs before the branches, so it applies to all three paths. A size of 0 means
        // unspecified; any other size except 56 throws, e.g. 64.
        if ((keySize != 0) && (keySize != 56)) {
            InvalidParameterException e = new InvalidParameterException(strings[23]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, sourceClass, strings[44], e);
                debug.exit(Debug.TYPE_FINE, sourceClass, strings[44]);
            }
            throw e;
        }

        // Hardware path without storage, allowed only for OP_DATA. The fields are assigned before
        // the wrapping mode is validated, so a throw from the mode checks comes after they have
        // already changed.
        if (ccaParams.isProtectedHwType()) {
            if (keyUsage != SymmetricKeyConstants.KeyUsage.OP_DATA) {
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
            // ECB and CBC need the enhanced wrapping capability reported by HardwareCapabilities;
            // without it a RuntimeException is thrown.
            if(tokenWrappingMode==CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB || tokenWrappingMode==CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC)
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
            
            // Only ECB, CBC and the default mode are accepted, and for those the branches only
            // write a trace. Any other byte throws, with the mode value appended to the message.
            if (tokenWrappingMode==CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB ) {
              if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[44], strings[41]);
              }
            } else if (tokenWrappingMode==CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC) {
              if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[44], strings[58]);
              }
            } else if (tokenWrappingMode==CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT) {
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
            // The CKDS branch matches the protected branch, but it also sets hasLabel and takes
            // the label from the spec, so engineGenerateKey stores the token afterwards.
            if (hwType==CCAAlgorithmParameterSpec.CKDS) {
                if (keyUsage != SymmetricKeyConstants.KeyUsage.OP_DATA) {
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

                // The label may be null or empty here; only the trace texts below check for that.
                label = ccaParams.getLabel();

                this.tokenWrappingMode = tokenWrappingMode;
                if(tokenWrappingMode==CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB || tokenWrappingMode==CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC)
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
                // Each trace includes the label only when it is non-null and non-empty; otherwise
                // a fixed text is used.
                if (tokenWrappingMode==CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB ) {
                  String lab = strings[52];
                  if (null != this.label && !"".equals(this.label)) {
                    lab = strings[18] + this.label;
                  }
                  if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[44], strings[32] + lab);
                  }
                } else if (tokenWrappingMode==CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC) {
                  String lab = strings[64];
                  if (null != this.label && !"".equals(this.label)) {
                    lab = strings[6] + this.label;
                  }
                  if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[44], strings[4] + lab);
                  }
                } else if (tokenWrappingMode==CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT) {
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
                // Any other hardware type resets state the same way engineInit(random) does, so
                // the spec's wrapping mode and label are ignored.
                this.secureRandom = random;
                fromParams = false;
                hasLabel = false;
                label = null;
                this.tokenWrappingMode = CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT;
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[44], strings[61]);
                }
            }
        }

        if (debug != null) debug.exit(Debug.TYPE_FINE, sourceClass, strings[44]);
    }
    
    /**
     * Unlike the spec path, this accepts only 56 and not 0. It then delegates to
     * engineInit(random), which resets all state.
     */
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
    
    /**
     * Builds a key in the way the last init chose: a hardware token, optionally stored under a
     * label, or software random bytes.
     */
    @Override
    protected SecretKey engineGenerateKey() {
        DESKey key = null;
        if (debug != null) debug.entry(Debug.TYPE_FINE, sourceClass, strings[50]);
        if (true == fromParams) {
            byte[] keyBytes = generateKeyBytes();
            try {
                
                // Wraps the token bytes in a DESKey under an algorithm name from the table; an
                // InvalidKeyException is rethrown as a RuntimeException carrying its message.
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
                    
                    // storeInCkds returns a string, and DESKey.fromString rebuilds the key from
                    // it, so the key returned is the stored form rather than the local token. Any
                    // failure is rethrown with the label in the message.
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
            // With no random source supplied, a named algorithm from a named provider is
            // requested. If either lookup fails, a default SecureRandom is used, and the chosen
            // source is kept for later calls.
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
                // A DES key is eight bytes. Parity is fixed before the weak-key test, so isWeak
                // judges the bytes that will actually be used, and the loop redraws until they
                // pass.
                byte[] keyBytes = new byte[8];
                do {
                    secureRandom.nextBytes(keyBytes);
                    adjustParity(keyBytes, 0);
                } while (javax.crypto.spec.DESKeySpec.isWeak(keyBytes, 0));
                
                // If DESKey rejects the bytes, the exception is only traced and the method returns
                // null.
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
        
        // The Base64 encoder is created only when tracing, and every use of b64 below sits behind
        // the same debug check.
        Base64Encoder b64 = null ;
        String message = null ;
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, sourceClass, strings[48]);
            b64 = new Base64Encoder () ;
        }
        
        HIKM keyman = new HIKM () ;
        
        // Holder objects that the native call writes into; they start at 0 and are read back after
        // the call.
        hikmNativeInteger returnCode = new hikmNativeInteger(0) ;
        hikmNativeInteger reasonCode = new hikmNativeInteger(0) ;
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0) ;
        
        byte[] exitData = new byte[0] ;
        // Fresh 64-byte buffers passed as the two key-encrypting key identifiers.
        byte[] kekIdentifier1 = new byte[64] ;
        byte[] kekIdentifier2 = new byte[64] ;
        byte[] keyForm = ByteUtils.stringToBytes(strings[9]) ;
        byte[] keyLength = ByteUtils.stringToBytes(strings[55]) ;
        byte[] keyType2 = new byte[8] ;
        byte[] keyType1;
        byte[] generatedKey1;
        byte[] generatedKey2;
        // A non-default wrapping mode uses a token prepared by createKeyToken for 56 bits and that
        // mode, plus its own key-type text. The default mode uses a blank 64-byte buffer. In both
        // cases the second buffer starts as a copy of the first.
        if(tokenWrappingMode != CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT) {
            keyType1 = ByteUtils.stringToBytes(strings[28]);
            generatedKey1  = SymmetricKeyUtils.createKeyToken(56,tokenWrappingMode);
            generatedKey2 = generatedKey1.clone();
        } else {
            keyType1 = ByteUtils.stringToBytes(strings[66]);
            generatedKey1  = new byte[64];
            generatedKey2 = generatedKey1.clone();
        }
        
        // Traces the Base64 form of each input buffer at the finest level before the call.
        if (debug != null) {
            String exitDataText = b64.encodeBuffer (exitData) ;
            String kek1Text = b64.encodeBuffer (kekIdentifier1) ;
            String kek2Text = b64.encodeBuffer (kekIdentifier2) ;
            String keyFormText = b64.encodeBuffer (keyForm) ;
            String keyLengthText = b64.encodeBuffer (keyLength) ;
            String keyType1Text = b64.encodeBuffer (keyType1) ;
            String keyType2Text = b64.encodeBuffer (keyType2) ;
            String generatedKey1Text = b64.encodeBuffer (generatedKey1) ;
            String generatedKey2Text = b64.encodeBuffer (generatedKey2) ;
            message = new StringBuilder ()
            .append (strings[17]).append (exitDataLength.getValue())
            .append (strings[59]).append (exitDataText)
            .append (strings[5]).append (kek1Text)
            .append (strings[68]).append (kek2Text)
            .append (strings[29]).append (keyFormText)
            .append (strings[63]).append (keyLengthText)
            .append (strings[37]).append (keyType1Text)
            .append (strings[15]).append (keyType2Text)
            .append (strings[30]).append (generatedKey1Text)
            .append (strings[57]).append (generatedKey2Text)
            .append ("\n").toString() ;
            debug.text (Debug.TYPE_FINEST, sourceClass, strings[47], message);
        }
        
        
        try {
            // The native call fills generatedKey1 and generatedKey2 and sets the return and reason
            // codes. An IllegalArgumentException from it is rethrown as a RuntimeException with
            // the exception's text appended.
            keyman.CSNBKGNJ (returnCode, reasonCode, exitDataLength, exitData, keyForm, keyLength, keyType1, keyType2, kekIdentifier1, kekIdentifier2, generatedKey1, generatedKey2);
        } catch (IllegalArgumentException e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, sourceClass, strings[47], e);
                debug.exit(Debug.TYPE_FINE, sourceClass, strings[47]);
            }
            throw new RuntimeException (strings[39] + e);
        }
        
        if (debug != null) {
            debug.text (Debug.TYPE_FINE, sourceClass, strings[47], strings[1] + returnCode.getValue() + strings[40] + reasonCode.getValue());
        }
        
        // Traces the buffers again after the call, so they can be compared with the values logged
        // before it.
        if (debug != null) {
            String exitDataText = b64.encodeBuffer (exitData) ;
            String kek1Text = b64.encodeBuffer (kekIdentifier1) ;
            String kek2Text = b64.encodeBuffer (kekIdentifier2) ;
            String generatedKey1Text = b64.encodeBuffer (generatedKey1) ;
            String generatedKey2Text = b64.encodeBuffer (generatedKey2) ;
            message = new StringBuilder ()
            .append (strings[42]).append (returnCode.getValue())
            .append (strings[8]).append (reasonCode.getValue())
            .append (strings[49]).append (exitDataLength.getValue())
            .append (strings[46]).append (exitDataText)
            .append (strings[60]).append (kek1Text)
            .append (strings[56]).append (kek2Text)
            .append (strings[2]).append (generatedKey1Text)
            .append (strings[35]).append (generatedKey2Text)
            .append ("\n").toString() ;
            
            debug.text (Debug.TYPE_FINEST, sourceClass, strings[47], message) ;
        }
        
        // Any nonzero return code fails generation with a JCECCARuntimeException carrying both
        // codes. On success only generatedKey1 is returned and generatedKey2 is dropped.
        if (0 != returnCode.getValue()) {
            if (debug != null) {
                debug.text (Debug.TYPE_PUBLIC, sourceClass, strings[47],
                        strings[7] + returnCode.getValue() + strings[11] + reasonCode.getValue()) ;
                debug.exit(Debug.TYPE_FINE, sourceClass, strings[47]);
            }
            throw new JCECCARuntimeException (1, strings[21], strings[26] + returnCode.getValue() + strings[12] + reasonCode.getValue(), returnCode.getValue(), reasonCode.getValue());
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, sourceClass, strings[47], generatedKey1);
        }
        
        
        return (generatedKey1) ;
        
    }
    
    /**
     * Sets the low bit of each of the eight bytes from the offset on, from the
     * count of parity masks fully set in that byte. Does nothing for a null array.
     *
     * @param keyBytes
     *      the bytes to fix up with proper parity.
     * @param offset
     *      the offset to workon.
     */
    static void adjustParity(byte[] keyBytes, int offset) {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, sourceClass, strings[54], keyBytes, offset);
        }
        if (null == keyBytes) {
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, sourceClass, strings[69]);
            }
            return;
        }
        // Exactly eight bytes from offset are changed, so the array needs at least offset + 8
        // bytes or an ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; i < 8; i++) {
            int parity = 0;
            for (int j = 0; j < parityMasks.length; j++) {
                if ((keyBytes[i + offset] & parityMasks[j]) == parityMasks[j]) {
                    parity++;
                }
            }
            // An odd count clears bit 0 and an even count sets it; e.g. a count of 3 turns 0x47
            // into 0x46, and a count of 2 turns 0x46 into 0x47.
            if ((parity & 1) == 1) {
                keyBytes[i + offset] &= ~ 1;
            } else {
                keyBytes[i + offset] |= 1;
            }
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, sourceClass, strings[67]);
        }
        
    }
}
