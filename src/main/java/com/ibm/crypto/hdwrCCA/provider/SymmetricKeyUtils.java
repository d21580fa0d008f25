package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * Static helpers for the symmetric keys that the coprocessor holds: key
 * token skeletons, key generation in pairs, wrapping and unwrapping under a
 * key-encrypting key, and the records of the key data set, which keep a key
 * token under a label. Each helper calls one verb of the coprocessor and
 * throws a JCECCARuntimeException when the verb fails.
 */
final class SymmetricKeyUtils {

    /** The length of a symmetric key token. */
    private static final int TOKEN_LENGTH = 64;

    /** Room for a key token of any kind that a verb returns. */
    private static final int MAX_TOKEN_LENGTH = 725;

    private SymmetricKeyUtils() {
    }

    /**
     * Builds the skeleton of a key token: a token without a key, which tells
     * the key generate and key import verbs the key's type and attributes.
     *
     * @param keyType the key type keyword
     * @param ruleCount the number of 8-character keywords in the rule array
     * @param ruleArray the keywords, such as INTERNAL, NOCV or WRAP-ENH
     */
    static byte[] buildTokenSkeleton(String keyType, int ruleCount, String ruleArray) {
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        byte[] token = new byte[TOKEN_LENGTH];
        new HIKM().CSNBKTBJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0], token,
            ByteUtils.stringToBytes(keyType), new hikmNativeInteger(ruleCount), ByteUtils.stringToBytes(ruleArray));
        JCECCARuntimeException.check("CSNBKTBJ", returnCode, reasonCode);
        return token;
    }

    /**
     * Builds the skeleton of an internal DATA key token whose key will be
     * wrapped in the given token wrapping mode (ECB or enhanced CBC).
     *
     * @param keySize the key size in bits: 56, 112 or 168
     * @param wrappingMode a CCAAlgorithmParameterSpec.WRAPPING_MODE_ value
     */
    static byte[] createKeyToken(int keySize, byte wrappingMode) {
        String length = keySize == 56 ? "SINGLE  " : keySize == 112 ? "DOUBLE  " : "TRIPLE  ";
        String ruleArray = "INTERNAL" + length;
        if (wrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC) {
            ruleArray += "WRAP-ENH";
        } else if (wrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB) {
            ruleArray += "WRAP-ECB";
        }
        return buildTokenSkeleton("DATA    ", ruleArray.length() / 8, ruleArray);
    }

    /**
     * Generates one key twice, as the key generate verb does for an OPEX key
     * form: the operational token and its paired token, exported under the
     * second key-encrypting key.
     *
     * @param keyForm the key form keyword, such as OPEX
     * @param keyLength the key length keyword, such as DOUBLE
     * @param keyType1 the key type of the first token, or TOKEN to take it from keyToken1
     * @param keyType2 the key type of the second token, or TOKEN to take it from keyToken2
     * @param kek1 the key-encrypting key of the first token, or null for none
     * @param kek2 the key-encrypting key of the second token, or null for none
     * @param keyToken1 the skeleton of the first token, or null for none
     * @param keyToken2 the skeleton of the second token, or null for none
     */
    static KeyMaterial generateKeyMaterial(String keyForm, String keyLength, String keyType1, String keyType2,
        byte[] kek1, byte[] kek2, byte[] keyToken1, byte[] keyToken2) {
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        byte[] generated1 = keyToken1 == null ? new byte[TOKEN_LENGTH] : keyToken1.clone();
        byte[] generated2 = keyToken2 == null ? new byte[TOKEN_LENGTH] : keyToken2.clone();
        new HIKM().CSNBKGNJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0],
            ByteUtils.stringToBytes(keyForm), ByteUtils.stringToBytes(keyLength), ByteUtils.stringToBytes(keyType1),
            ByteUtils.stringToBytes(keyType2), kek1 == null ? new byte[TOKEN_LENGTH] : kek1,
            kek2 == null ? new byte[TOKEN_LENGTH] : kek2, generated1, generated2);
        JCECCARuntimeException.check("CSNBKGNJ", returnCode, reasonCode);
        return new KeyMaterial(generated1, generated2);
    }

    /**
     * Generates one key twice with the rule array of the key generate verb
     * for variable-length tokens, such as AES OPEX: the operational token and
     * its paired token, exported under the second key-encrypting key.
     *
     * @param ruleCount the number of keywords in the rule array
     * @param ruleArray the keywords: the algorithm and the key form
     * @param keySize the key size in bits
     * @param keyType1 the key type of the first token
     * @param keyType2 the key type of the second token
     * @param kek1 the key-encrypting key of the first token, or null for none
     * @param kek2 the key-encrypting key of the second token, or null for none
     */
    static KeyMaterial generateKeyMaterial(int ruleCount, String ruleArray, int keySize, String keyType1,
        String keyType2, byte[] kek1, byte[] kek2) {
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        byte[] kekBytes1 = kek1 == null ? new byte[0] : kek1;
        byte[] kekBytes2 = kek2 == null ? new byte[0] : kek2;
        byte[] generated1 = new byte[MAX_TOKEN_LENGTH];
        byte[] generated2 = new byte[MAX_TOKEN_LENGTH];
        hikmNativeInteger generatedLength1 = new hikmNativeInteger(generated1.length);
        hikmNativeInteger generatedLength2 = new hikmNativeInteger(generated2.length);
        new HIKM().CSNBKGN2J(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0],
            new hikmNativeInteger(ruleCount), ByteUtils.stringToBytes(ruleArray), new hikmNativeInteger(keySize),
            ByteUtils.stringToBytes(keyType1), ByteUtils.stringToBytes(keyType2),
            new hikmNativeInteger(kekBytes1.length), kekBytes1, new hikmNativeInteger(kekBytes2.length), kekBytes2,
            generatedLength1, generated1, generatedLength2, generated2);
        JCECCARuntimeException.check("CSNBKGN2J", returnCode, reasonCode);
        return new KeyMaterial(Arrays.copyOf(generated1, generatedLength1.getValue()),
            Arrays.copyOf(generated2, generatedLength2.getValue()));
    }

    /**
     * Wraps a key under a key-encrypting key: exports its token.
     *
     * @param ruleCount the number of keywords in the rule array
     * @param ruleArray the keywords of the export
     * @param key the token or label of the key to wrap
     * @param kek the token or label of the key-encrypting key
     * @return the exported key token
     */
    static byte[] wrapKey(int ruleCount, String ruleArray, byte[] key, byte[] kek) {
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        byte[] exported = new byte[MAX_TOKEN_LENGTH];
        hikmNativeInteger exportedLength = new hikmNativeInteger(exported.length);
        new HIKM().CSNDSYXJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0],
            new hikmNativeInteger(ruleCount), ByteUtils.stringToBytes(ruleArray), new hikmNativeInteger(key.length),
            key, new hikmNativeInteger(kek.length), kek, exportedLength, exported);
        JCECCARuntimeException.check("CSNDSYXJ", returnCode, reasonCode);
        return Arrays.copyOf(exported, exportedLength.getValue());
    }

    /** Wraps a key under a key-encrypting key with a rule array of 8-character keywords. */
    static byte[] wrapKey(String ruleArray, byte[] key, byte[] kek) {
        return wrapKey(ruleArray.length() / 8, ruleArray, key, kek);
    }

    /**
     * Unwraps a key wrapped under a key-encrypting key: imports its token.
     *
     * @param ruleCount the number of keywords in the rule array
     * @param ruleArray the keywords of the import; a key type keyword sets the imported key's type
     * @param wrappedKey the exported key token
     * @param kek the token or label of the key-encrypting key
     * @return the imported internal key token
     */
    static byte[] unwrapKey(int ruleCount, String ruleArray, byte[] wrappedKey, byte[] kek) {
        return importKey(ruleCount, ruleArray, wrappedKey, kek, new byte[TOKEN_LENGTH]);
    }

    /**
     * Unwraps a key wrapped under a key-encrypting key into the given
     * skeleton, if any, which sets the imported key's type and attributes.
     *
     * @param ruleArray 8-character keywords; a key type keyword sets the imported key's type
     * @param wrappedKey the exported key token
     * @param kek the token or label of the key-encrypting key
     * @param keyToken the skeleton of the imported token, or null for none
     * @return the imported internal key token
     */
    static byte[] unwrapKey(String ruleArray, byte[] wrappedKey, byte[] kek, byte[] keyToken) {
        return importKey(ruleArray.length() / 8, ruleArray, wrappedKey, kek,
            keyToken == null ? new byte[TOKEN_LENGTH] : Arrays.copyOf(keyToken, TOKEN_LENGTH));
    }

    private static byte[] importKey(int ruleCount, String ruleArray, byte[] wrappedKey, byte[] kek, byte[] target) {
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger targetLength = new hikmNativeInteger(target.length);
        new HIKM().CSNDSYI2J(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0],
            new hikmNativeInteger(ruleCount), ByteUtils.stringToBytes(ruleArray),
            new hikmNativeInteger(wrappedKey.length), wrappedKey, new hikmNativeInteger(kek.length), kek,
            targetLength, target);
        JCECCARuntimeException.check("CSNDSYI2J", returnCode, reasonCode);
        return Arrays.copyOf(target, targetLength.getValue());
    }

    /** Tells whether a key identifier to wrap is a label that the coprocessor needs in ISO 8859-1. */
    static boolean needsConversionBeforeWrap(byte[] keyBytes) {
        return ByteUtils.getUseIso88591() && LabelUtils.isValidLabel(keyBytes, ByteUtils.namedCharset);
    }

    /** Converts a label to wrap from the named charset to ISO 8859-1. */
    static byte[] convertBeforeWrap(byte[] keyBytes) {
        return ByteUtils.convertNamedToIso(keyBytes);
    }

    /** Tells whether an unwrapped key identifier is a label in ISO 8859-1, to be given back in the named charset. */
    static boolean needsConversionAfterUnwrap(byte[] keyBytes) {
        return ByteUtils.getUseIso88591() && LabelUtils.isValidLabel(keyBytes, ByteUtils.iso88591Charset);
    }

    /** Converts an unwrapped label from ISO 8859-1 to the named charset. */
    static byte[] convertAfterUnwrap(byte[] keyBytes) {
        return ByteUtils.convertIsoToNamed(keyBytes);
    }

    /**
     * Returns the label of a key held in the key data set, as the key holds
     * it (in the named charset).
     *
     * @exception InvalidKeyException if the key is not held under a label
     */
    static byte[] getKeyBytes(SecretKey key) throws InvalidKeyException {
        if (key instanceof AESKey) {
            return ((AESKey) key).getLabel();
        }
        if (key instanceof DESKey) {
            return ((DESKey) key).getLabel();
        }
        if (key instanceof DESedeKey) {
            return ((DESedeKey) key).getLabel();
        }
        byte[] label = key instanceof HMACKey ? key.getEncoded() : null;
        if (label == null) {
            throw new InvalidKeyException("The key is not held in the key data set");
        }
        return label;
    }

    /**
     * Stores the token of a key in the key data set under a label.
     *
     * @param key a key held as a key token
     * @param label the label, or null or empty for a random one
     * @return the label
     * @exception InvalidKeyException if the key is not held as a key token
     */
    static String storeInCkds(SecretKey key, String label) throws InvalidKeyException {
        byte[] token;
        if (key instanceof AESKey) {
            token = ((AESKey) key).getToken();
        } else if (key instanceof DESKey) {
            token = ((DESKey) key).getToken();
        } else if (key instanceof DESedeKey) {
            token = ((DESedeKey) key).getToken();
        } else {
            throw new InvalidKeyException("The key is not held as a key token");
        }
        if (label == null || label.isEmpty()) {
            label = LabelUtils.randomLabel();
        }
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        new HIKM().CSNBKRC2J(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0),
            new byte[0], deviceLabel(label.getBytes(ByteUtils.namedCharset)), new hikmNativeInteger(token.length),
            token);
        Arrays.fill(token, (byte) 0);
        JCECCARuntimeException.check("CSNBKRC2J", returnCode, reasonCode);
        return label;
    }

    /**
     * Deletes the record of a key from the key data set.
     *
     * @exception InvalidKeyException if the key is not held under a label
     */
    static void deleteCKDSEntry(SecretKey key) throws InvalidKeyException {
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        new HIKM().CSNBKRDJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(1),
            ByteUtils.stringToBytes("LABEL-DL"), deviceLabel(getKeyBytes(key)));
        JCECCARuntimeException.check("CSNBKRDJ", returnCode, reasonCode);
    }

    /** A label in the named charset, padded to 64 bytes, in the charset that the coprocessor reads. */
    private static byte[] deviceLabel(byte[] label) {
        byte[] padded = LabelUtils.padLabel(label, ByteUtils.namedCharset);
        return ByteUtils.getUseIso88591() ? ByteUtils.convertNamedToIso(padded) : padded;
    }
}
