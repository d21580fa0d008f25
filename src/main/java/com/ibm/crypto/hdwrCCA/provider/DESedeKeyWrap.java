/*
 * Implements a key-wrap cipher in which a triple-DES key, set at initialization, wraps and unwraps
 * DES and triple-DES keys through SymmetricKeyUtils. One of the three engineInit overloads must
 * run first: it checks the wrapping key, records wrap or unwrap mode in state, and copies key
 * type, label, no-CV-KEK flag and key usage from an optional CCAAlgorithmParameterSpec. engineWrap
 * and engineUnwrap check their inputs, refuse to run in the wrong mode, and pass the encoded
 * wrapping key as the KEK. Unwrapping chooses a key-type keyword from the key usage, can build a
 * token skeleton, and can store the result in CKDS under the configured label. Block size is fixed
 * at 8 bytes and output size at 64.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.stream.IntStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * DESede Key Wrap cipher.
 */
public final class DESedeKeyWrap extends SymmetricKeyWrap {
    private static final int blockSize = 8;
    /**
     * 8 * 8 = 64 bytes, the same length engineUnwrap demands of a wrapped token.
     */
    private static final int outputSize = DESedeKeyWrap.blockSize * 8;

    /**
     * Starts as UNINITIALIZED and is replaced by every engineInit; engineWrap needs WRAP and
     * engineUnwrap needs UNWRAP, otherwise they throw IllegalStateException.
     */
    private CipherState state;
    /**
     * Wrapping key accepted by engineInit; its encoded bytes act as the KEK in both directions.
     */
    private Key key;
    /**
     * When CKDS, engineUnwrap stores the unwrapped key with storeInCkds and returns a key built
     * from the value that call returns.
     */
    private SymmetricKeyConstants.KeyType keyType;
    /**
     * Label passed to storeInCkds; null unless a parameter spec supplied one.
     */
    private String label;
    /**
     * When true, engineUnwrap builds a token skeleton and passes it to unwrapKey; validateSpec
     * accepts it only for unwrap with CKDS and an importer or exporter usage.
     */
    private boolean noCvKEK;
    /**
     * Selects the key-type keyword in engineUnwrap and turns on the zero-bytes check for OP_CIPHER
     * and OP_DATA; null keeps the default keyword.
     */
    private SymmetricKeyConstants.KeyUsage keyUsage;

    /**
     * May be null; every trace call below is guarded by a null check.
     */
    private static Debug debug;
    private static String debugClassName;
    private static final String[] strings;

    static {
        // decode the string table
        String[] decoded = new String[57];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Each entry is a run of characters whose length comes from the character just before it;
        // the first length is set here and the offset starts at -1 so the first increment lands on
        // 0.
        char partLength = '\u0012';
        int offset = -1;
        int xorKey = 83;
        boolean lastBlock = false;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + partLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                // Each character is XORed with the running key combined with one of seven masks
                // chosen by its position modulo 7.
                switch (pos % 7) {
                    case 0:
                        mask = 28;
                        break;
                    case 1:
                        mask = 107;
                        break;
                    case 2:
                        mask = 14;
                        break;
                    case 3:
                        mask = 102;
                        break;
                    case 4:
                        mask = 2;
                        break;
                    case 5:
                        mask = 108;
                        break;
                    default:
                        mask = 6;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (xorKey ^ mask));
                pos++;
            } while (pos < chars.length);
            decoded[count++] = new String(chars).intern();
            offset += partLength;
            // The character after a run holds the length of the next run, so parsing goes on until
            // the source is used up.
            if (offset < packedLength) {
                partLength = packed.charAt(offset);
                continue;
            }
            // Once the first source is used up, a second one is read with its own first length and
            // key; after that second pass the loop ends.
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            partLength = '\t';
            offset = -1;
            xorKey = 117;
            lastBlock = true;
        }
        strings = decoded;
        // The debug handle and class name come from the table once, so every later trace uses the
        // same values.
        debug = Debug.getInstance(strings[35]);
        debugClassName = strings[34];
    }

    /**
     * Sets fields to their defaults, then throws SecurityException, after tracing it, if the
     * provider does not report this class as verified.
     */
    public DESedeKeyWrap() {
        this.state = CipherState.UNINITIALIZED;
        this.key = null;
        this.keyType = DEFAULT_KEY_TYPE;
        this.label = null;
        this.noCvKEK = false;
        this.keyUsage = null;

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugClassName, strings[7]);
        }

        // Fail if this class is not accepted by the provider
        IBMJCECCA.ensureInitialized();
        if (!IBMJCECCA.isVerifiedClass(this.getClass())) {
            SecurityException exception = new SecurityException(strings[25]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[10], exception);
                debug.exit(Debug.TYPE_FINE, debugClassName, strings[10]);
            }
            throw exception;
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugClassName, strings[10]);
        }
    }

    @Override
    protected int engineGetBlockSize() {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugClassName, strings[2]);
            debug.exit(Debug.TYPE_FINE, debugClassName, strings[0], DESedeKeyWrap.blockSize);
        }

        return DESedeKeyWrap.blockSize;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugClassName, strings[19], inputLen);
            debug.exit(Debug.TYPE_FINE, debugClassName, strings[4], DESedeKeyWrap.outputSize);
        }

        return DESedeKeyWrap.outputSize;
    }

    /*
     * Returns the maximum allowed key length; the key argument is only logged.
     */
    @Override
    protected int engineGetKeySize(Key key) {
        if (debug != null) debug.entry(Debug.TYPE_FINE, debugClassName, strings[1], key);

        // Returned as is if getMaxAllowedKeyLength throws NoSuchAlgorithmException, which is only
        // traced.
        int maxSupported = 128;
        try {
            maxSupported = javax.crypto.Cipher.getMaxAllowedKeyLength(strings[39]);
        } catch (NoSuchAlgorithmException e) {
            if (debug != null) debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[22], e);
        }

        if (debug != null) debug.exit(Debug.TYPE_FINE, debugClassName, strings[22], maxSupported);
        return maxSupported;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException{
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugClassName, strings[50], opmode, key, random);
        }

        // Only InvalidAlgorithmParameterException is dropped; an InvalidKeyException from
        // validateInit still leaves this method.
        try {
            validateInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException exception) {
            // parameter errors are ignored here
        }

        // Runs after validateInit, so only a DESedeKey can become the wrapping key.
        if (!(key instanceof DESedeKey)) {
            InvalidKeyException exception = new InvalidKeyException(strings[26]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[50], exception);
                debug.exit(Debug.TYPE_FINE, debugClassName, strings[50]);
            }
            throw exception;
        }

        // Any opmode other than Cipher.WRAP_MODE is recorded as UNWRAP.
        this.state = (opmode == Cipher.WRAP_MODE) ? CipherState.WRAP : CipherState.UNWRAP;
        this.key = key;
        // Option fields go back to defaults so values from an earlier init with a spec do not
        // carry over.
        this.keyType = DESedeKeyWrap.DEFAULT_KEY_TYPE;
        this.label = null;
        this.noCvKEK = false;
        this.keyUsage = null;

        if (debug != null) debug.exit(Debug.TYPE_FINE, debugClassName, strings[50]);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException,
        InvalidAlgorithmParameterException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugClassName, strings[50], opmode, key, params, random);
        }

        // The catch only rethrows; InvalidAlgorithmParameterException passes through via the
        // throws clause, and the InvalidParameterException thrown by validateSpec is unchecked and
        // propagates too.
        try {
            validateInit(opmode, key, params, random);

            if (null != params) {
                // validate the spec
                validateSpec(opmode, key, params);
            }

        } catch (InvalidKeyException exception) {
            // Re-throw the exception
            throw exception;

        }

	    if (!(key instanceof DESedeKey)) {
            InvalidKeyException exception = new InvalidKeyException(strings[26]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[50], exception);
                debug.exit(Debug.TYPE_FINE, debugClassName, strings[50]);
            }
            throw exception;
        }

        this.state = (opmode == Cipher.WRAP_MODE) ? CipherState.WRAP : CipherState.UNWRAP;
        this.key = key;
        this.keyType = DESedeKeyWrap.DEFAULT_KEY_TYPE;
        this.label = null;
        this.noCvKEK = false;
        this.keyUsage = null;

        // Succeeds only for null or a CCAAlgorithmParameterSpec; null keeps the defaults set
        // above.
        CCAAlgorithmParameterSpec spec = (CCAAlgorithmParameterSpec) params;
        if (spec != null) {
            // fromHwType maps the spec's hardware type, with DEFAULT_KEY_TYPE as the fallback.
            this.keyType = SymmetricKeyConstants.KeyType.fromHwType(spec.getHwType(), DESedeKeyWrap.DEFAULT_KEY_TYPE);
            this.label = spec.getLabel();
            this.noCvKEK = spec.getNoCvKEK();
            this.keyUsage = spec.getKeyUsage();
        }

        if (debug != null) debug.exit(Debug.TYPE_FINE, debugClassName, strings[50]);
    }
    
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException,
        InvalidAlgorithmParameterException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugClassName, strings[51], opmode, key, params, random);
        }

        // The AlgorithmParameters are turned into a CCAAlgorithmParameterSpec; a conversion
        // failure becomes InvalidAlgorithmParameterException with the original as cause, and null
        // params give a null spec and the defaults.
        CCAAlgorithmParameterSpec spec = null;
        try {
            if (params != null)
                spec = params.getParameterSpec(CCAAlgorithmParameterSpec.class);
        } catch (InvalidParameterSpecException exception) {
            InvalidAlgorithmParameterException ex = new InvalidAlgorithmParameterException(strings[38], exception);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[50], ex);
                debug.exit(Debug.TYPE_FINE, debugClassName, strings[50]);
            }
            throw ex;
        }

        try {
            validateInit(opmode, key, spec, random);

            if (null != spec) {
                // validate the spec
                validateSpec(opmode, key, spec);
            }

        } catch (InvalidKeyException exception) {
            // Re-throw the exception
            throw exception;

        }

	    // Same check as the other overloads but with a different message entry.
	    if (!(key instanceof DESedeKey)) {
            InvalidKeyException exception = new InvalidKeyException(strings[56]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[50], exception);
                debug.exit(Debug.TYPE_FINE, debugClassName, strings[50]);
            }
            throw exception;
        }

        this.state = (opmode == Cipher.WRAP_MODE) ? CipherState.WRAP : CipherState.UNWRAP;
        this.key = key;
        this.keyType = DESedeKeyWrap.DEFAULT_KEY_TYPE;
        this.label = null;
        this.noCvKEK = false;
        this.keyUsage = null;
        if (spec != null) {
            this.keyType = SymmetricKeyConstants.KeyType.fromHwType(spec.getHwType(), DESedeKeyWrap.DEFAULT_KEY_TYPE);
            this.label = spec.getLabel();
            this.noCvKEK = spec.getNoCvKEK();
            this.keyUsage = spec.getKeyUsage();
        }

        if (debug != null) debug.exit(Debug.TYPE_FINE, debugClassName, strings[50]);
    }

    /**
     * Enforces spec rules and throws InvalidParameterException, an unchecked exception, not the
     * declared checked one. With no-CV-KEK set it needs UNWRAP_MODE, a usage of OP_IMPORTER or
     * OP_EXPORTER, and hardware type CKDS. Without it, only unwrap with a non-null usage is
     * checked, against standardUsages; wrap mode accepts any usage.
     */
    private void validateSpec(int opmode, Key wrappingkey, AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (debug != null) debug.entry(Debug.TYPE_FINE, debugClassName, strings[54]);

        // the spec is a CCAAlgorithmParameterSpec

        CCAAlgorithmParameterSpec spec = (CCAAlgorithmParameterSpec) params;

        // Read from the spec here; the fields themselves are set only after validation passes, in
        // engineInit.
        boolean nocvkek = spec.getNoCvKEK();
        SymmetricKeyConstants.KeyUsage keyusage = spec.getKeyUsage();

        // if we are asked to set "no cv KEK" bit then the operation MUST be
        // unwrap
        if (false != nocvkek) {

            if (opmode != Cipher.UNWRAP_MODE) {
                InvalidParameterException exception = new InvalidParameterException(strings[36]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[15], exception);
                    debug.exit(Debug.TYPE_FINE, debugClassName, strings[15]);
                }
                throw exception;
            }

            // if we are asked to set "no cv KEK" bit and the operation is
            // UNWRAP_MODE then key usage values MUST be specified.
            if (null == keyusage) {
                InvalidParameterException exception = new InvalidParameterException(strings[23]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[15], exception);
                    debug.exit(Debug.TYPE_FINE, debugClassName, strings[15]);
                }
                throw exception;
            }

            // For example, no-CV-KEK in UNWRAP_MODE with OP_DATA passes the two checks above and
            // fails here.
            if (keyusage != SymmetricKeyConstants.KeyUsage.OP_IMPORTER && keyusage != SymmetricKeyConstants.KeyUsage.OP_EXPORTER) {
                InvalidParameterException exception = new InvalidParameterException(strings[46]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[15], exception);
                    debug.exit(Debug.TYPE_FINE, debugClassName, strings[15]);
                }
                throw exception;
            }

            // Checked last, so an unwrap with an importer usage but a non-CKDS hardware type fails
            // only at this point.
            if (spec.getHwType() != CCAAlgorithmParameterSpec.CKDS) {
                InvalidParameterException exception = new InvalidParameterException(strings[43]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[15], exception);
                    debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[15]);
                }
                throw exception;
            }
        } else {
            // For example, UNWRAP_MODE with a null usage passes, and WRAP_MODE with any usage
            // passes.
            if (opmode == Cipher.UNWRAP_MODE && keyusage != null && !SymmetricKeyConstants.KeyUsage.standardUsages().contains(keyusage)) {
                InvalidParameterException exception = new InvalidParameterException(strings[47]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[15], exception);
                    debug.exit(Debug.TYPE_FINE, debugClassName, strings[15]);
                }
                throw exception;
            }
        }

        if (debug != null) debug.exit(Debug.TYPE_FINE, debugClassName, strings[15]);
    }

    @Override
    protected byte[] engineWrap(Key key) throws InvalidKeyException {
        if (debug != null) debug.entry(Debug.TYPE_FINE, debugClassName, strings[32], key);

        if (key == null) {
            NullPointerException exception = new NullPointerException(strings[49]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[45], exception);
                debug.exit(Debug.TYPE_FINE, debugClassName, strings[45]);
            }
            throw exception;
        }

        // This cipher only works with certain secret keys

        if (!(key instanceof DESKey || key instanceof DESedeKey)) {
            InvalidKeyException exception = new InvalidKeyException(strings[31]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[45], exception);
                debug.exit(Debug.TYPE_FINE, debugClassName, strings[45]);
            }
            throw exception;
        }

        if (key.getFormat().equals(strings[14])) {
            InvalidKeyException exception = new InvalidKeyException(strings[8]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[45], exception);
                debug.exit(Debug.TYPE_FINE, debugClassName, strings[45]);
            }
            throw exception;
        }

        if (state != CipherState.WRAP) {
            IllegalStateException exception = new IllegalStateException(strings[41]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[45], exception);
                debug.exit(Debug.TYPE_FINE, debugClassName, strings[45]);
            }
            throw exception;
        }
        
        // this.key is the KEK from engineInit and key is the key being wrapped; both are encoded
        // before the call.
        byte[] kekBytes = this.key.getEncoded();        
        byte[] keyBytes = key.getEncoded();
        
        // The same conversion is applied to both arrays so the KEK and the target reach wrapKey in
        // the same form.
        if (ByteUtils.getUseIso88591()) {
        	kekBytes = ByteUtils.conditionalNamedToIso(kekBytes);
        	keyBytes = ByteUtils.conditionalNamedToIso(keyBytes);
        }

        // The wrap is done entirely by SymmetricKeyUtils.wrapKey; this method returns its result
        // unchanged.
        byte[] wrapped = SymmetricKeyUtils.wrapKey(strings[9], keyBytes, kekBytes);
        if (debug != null) debug.exit(Debug.TYPE_FINE, debugClassName, strings[45], wrapped);

        return wrapped;
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugClassName, strings[52], wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
        }

        if (wrappedKey == null) {
            NullPointerException exception = new NullPointerException(strings[48]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[28], exception);
                debug.exit(Debug.TYPE_FINE, debugClassName, strings[28]);
            }
            throw exception;
        }

        // Names are compared ignoring case; a null name matches none of them and gives
        // InvalidKeyException.
        if (!strings[27].equalsIgnoreCase(wrappedKeyAlgorithm) 
                && !strings[13].equalsIgnoreCase(wrappedKeyAlgorithm)
                && !strings[16].equalsIgnoreCase(wrappedKeyAlgorithm) 
                && !strings[20].equalsIgnoreCase(wrappedKeyAlgorithm)) 
        {
            InvalidKeyException exception = new InvalidKeyException(strings[17]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[28], exception);
                debug.exit(Debug.TYPE_FINE, debugClassName, strings[28]);
            }
            throw exception;
        }
        // Only Cipher.SECRET_KEY is accepted; public and private key types are rejected.
        if (wrappedKeyType != Cipher.SECRET_KEY) {
            InvalidKeyException exception = new InvalidKeyException(strings[29]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[28], exception);
                debug.exit(Debug.TYPE_FINE, debugClassName, strings[28]);
            }
            throw exception;
        }

        // The wrapped key token must be 64 bytes.

        if (wrappedKey.length != 64) {
            // Token lengths other than 64 are rejected, for example 48 or 72 bytes.
            InvalidKeyException exception = new InvalidKeyException(strings[5]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[28], exception);
                debug.exit(Debug.TYPE_FINE, debugClassName, strings[28]);
            }
            throw exception;
        }

        if (state != CipherState.UNWRAP) {
            IllegalStateException exception = new IllegalStateException(strings[42]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[28], exception);
                debug.exit(Debug.TYPE_FINE, debugClassName, strings[28]);
            }
            throw exception;
        }
       
        // Stays at the default when keyUsage is null or not one of the four cases, since the
        // switch has no default branch.
        String keyTypeKeyword = strings[24];
        if (keyUsage != null) switch (keyUsage) {
        	 
            case OP_CIPHER: 
        		keyTypeKeyword = strings[18];
        		break;
        		
            case OP_DATA: 
            	keyTypeKeyword = strings[37];
            	break;
            	
            case OP_EXPORTER:
            	keyTypeKeyword = strings[21];
            	break;
            	
            case OP_IMPORTER: 
            	keyTypeKeyword = strings[53];
            	break;
        }
        
        /* the skeleton of the imported key token, only used when the no-CV KEK flag is set */
        byte[] skeleton = null;
        // Without the flag, skeleton stays null and that null is passed to unwrapKey.
        if (true == noCvKEK) {
        	if (null != debug) 
        	   debug.text(Debug.TYPE_FINE, debugClassName, strings[28], strings[30]);
        	skeleton = SymmetricKeyUtils.buildTokenSkeleton(keyTypeKeyword, 4, strings[3]);
        }
        
		// Converted under the same flag as in engineWrap so both directions hand the KEK over in
		// the same form; the wrapped token itself is not converted.
		byte[] kekBytes = this.key.getEncoded();
		
		if (ByteUtils.getUseIso88591()) 
			kekBytes = ByteUtils.conditionalNamedToIso(kekBytes);
		
	    // keyBytes is never reassigned, which lets the lambda below read it.
	    byte[] keyBytes = SymmetricKeyUtils.unwrapKey(keyTypeKeyword, wrappedKey, kekBytes, skeleton);
            
        // Applies only when the usage is OP_CIPHER or OP_DATA and the algorithm is one of three
        // names; indexes 24 through 31 are read, so the result must be at least 32 bytes long
        // here.
        if (keyUsage == SymmetricKeyConstants.KeyUsage.OP_CIPHER || keyUsage == SymmetricKeyConstants.KeyUsage.OP_DATA) {
            if (strings[39].equalsIgnoreCase(wrappedKeyAlgorithm) 
            		|| strings[44].equalsIgnoreCase(wrappedKeyAlgorithm) 
            		|| strings[6].equalsIgnoreCase(wrappedKeyAlgorithm)) {
            	
            	// reject a result whose bytes 24 to 31 are all zero
            	if (IntStream.rangeClosed(24, 31).map(i -> {return keyBytes[i];}).allMatch(j -> {return (0 == j);})) {

            		// Thrown when all eight bytes are zero; for any other usage or algorithm name
            		// the check is skipped.
            		JCECCARuntimeException exception = new JCECCARuntimeException(1, strings[40], strings[11], 0, 0);
                	if (debug != null) {
                		debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[28], exception);
                		debug.exit(Debug.TYPE_FINE, debugClassName, strings[28]);
                	}
                	throw exception;
            	}
            }
        }
       
        // Make sure to clear keyBytes, so that no copy of the key is in memory
        SecretKey key;
        // This one name gives a DESKey; every other accepted name gives a DESedeKey.
        if (strings[33].equalsIgnoreCase(wrappedKeyAlgorithm)) {

            try {
                key = new DESKey(strings[12], keyBytes);
                // With key type CKDS, the key is stored under the label and replaced by the key
                // parsed from the string storeInCkds returns.
                if (this.keyType == SymmetricKeyConstants.KeyType.CKDS) 
                    key = DESKey.fromString(SymmetricKeyUtils.storeInCkds(key, this.label));
            } finally {
                // Runs in finally, so the local buffer is zeroed whether construction or the CKDS
                // store succeeds or throws.
                Arrays.fill(keyBytes, (byte) 0);
            }
        } else {
            try {
                key = new DESedeKey(strings[55], keyBytes);
                // Same CKDS handling as the DES branch, except the returned value is turned into a
                // key with ofLabel.
                if (this.keyType == SymmetricKeyConstants.KeyType.CKDS)
                    key = DESedeKey.ofLabel(SymmetricKeyUtils.storeInCkds(key, this.label));
            } finally {
                Arrays.fill(keyBytes, (byte) 0);
            }
        }
        
        // Returns either the key built from the unwrapped bytes or, for CKDS, the key referring to
        // the stored entry.
        if (debug != null) debug.exit(Debug.TYPE_FINE, debugClassName, strings[28], key);
        return key;
    }
}
