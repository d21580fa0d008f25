package com.ibm.crypto.hdwrCCA.provider;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plain stand-in for the cryptographic coprocessor, which is not here: the
 * device's verbs that the provider calls, with their argument lists. Random
 * numbers and key material come from java.security.SecureRandom; key tokens
 * hold their key values in the clear; the key data set is kept in memory
 * for the life of the program. Return and reason codes go back through the
 * hikmNativeInteger arguments; a request that the stand-in can't honour gets
 * return code 8.
 */
public class HIKM {
    static final int REFUSED = 8;
    /** Reason code: a keyword or length that the stand-in does not know. */
    static final int UNKNOWN_REQUEST = 1;
    /** Reason code: an output buffer too small for the result. */
    static final int BUFFER_TOO_SMALL = 2;
    /** Reason code: a key label that is already in the key data set. */
    static final int DUPLICATE_LABEL = 3;

    static final int SYMMETRIC_KEY_OFFSET = 16;

    private static final java.security.SecureRandom random = new java.security.SecureRandom();
    private static final Map<String, byte[]> keyDataSet = new ConcurrentHashMap<>();

    /** Generates a symmetric key into the generated key identifiers. */
    public void CSNBKGNJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData, byte[] keyForm, byte[] keyLength,
            byte[] keyType1, byte[] keyType2, byte[] kekIdentifier1, byte[] kekIdentifier2,
            byte[] generatedKey1, byte[] generatedKey2) {
        int length = symmetricKeyLength(keyword(keyLength));
        if (length == 0 || generatedKey1.length < SYMMETRIC_KEY_OFFSET + length) {
            refuse(returnCode, reasonCode, length == 0 ? UNKNOWN_REQUEST : BUFFER_TOO_SMALL);
            return;
        }
        byte[] key = new byte[length];
        random.nextBytes(key);
        if (!keyword(keyType1).startsWith("AES")) {
            for (int i = 0; i < key.length; i++) {
                key[i] = (byte) ((key[i] & 0xFE) | (Integer.bitCount(key[i] & 0xFE) + 1) % 2);
            }
        }
        writeSymmetricToken(generatedKey1, key);
        if (generatedKey2.length >= SYMMETRIC_KEY_OFFSET + length) {
            writeSymmetricToken(generatedKey2, key);
        }
        succeed(returnCode, reasonCode);
    }

    /** Fills an 8-byte random number. */
    public void CSNBRNGJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData, byte[] ruleArray, byte[] randomNumber) {
        random.nextBytes(randomNumber);
        succeed(returnCode, reasonCode);
    }

    /** Fills a random number of the requested length, up to 8192 bytes. */
    public void CSNBRNGLJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleArrayCount,
            byte[] ruleArray, hikmNativeInteger keyIdentifierLength, byte[] keyIdentifier,
            hikmNativeInteger randomNumberLength, byte[] randomNumber) {
        int length = randomNumberLength.getValue();
        if (length < 0 || length > 8192 || length > randomNumber.length) {
            refuse(returnCode, reasonCode, BUFFER_TOO_SMALL);
            return;
        }
        byte[] value = new byte[length];
        random.nextBytes(value);
        System.arraycopy(value, 0, randomNumber, 0, length);
        succeed(returnCode, reasonCode);
    }

    /**
     * Builds an EC key token from a key value structure: curve type, a zero
     * byte, the prime's bit length, the private value's length, the public
     * point's length, the private value, the public point. The token is an
     * external token: its header, a private key section that holds the
     * private value in the clear (none where its length is 0), then a public
     * key section.
     */
    public void CSNDPKBJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleArrayCount,
            byte[] ruleArray, hikmNativeInteger keyValueLength, byte[] keyValue,
            hikmNativeInteger privateKeyNameLength, byte[] privateKeyName,
            hikmNativeInteger userDataLength, byte[] userData,
            hikmNativeInteger keyDerivationDataLength, byte[] keyDerivationData,
            hikmNativeInteger reserved3Length, byte[] reserved3, hikmNativeInteger reserved4Length,
            byte[] reserved4, hikmNativeInteger reserved5Length, byte[] reserved5,
            hikmNativeInteger keyTokenLength, byte[] keyToken) {
        ByteBuffer value = ByteBuffer.wrap(keyValue, 0, keyValueLength.getValue());
        byte curveType = value.get();
        value.get();
        short bits = value.getShort();
        byte[] privateValue = new byte[value.getShort()];
        byte[] point = new byte[value.getShort()];
        value.get(privateValue).get(point);
        ByteBuffer token = ByteBuffer.allocate(8 + (privateValue.length > 0 ? 76 + privateValue.length : 0)
                + 14 + point.length);
        token.put((byte) 0x1E).put((byte) 0).putShort((short) token.capacity()).putInt(0);
        if (privateValue.length > 0) {
            token.put((byte) 0x20).put((byte) 0).putShort((short) (76 + privateValue.length)).put((byte) 0);
            token.put(new byte[4]).put(curveType).put((byte) 0x40).put((byte) 0).putShort(bits);
            token.put(new byte[58]).putShort((short) 0).putShort((short) privateValue.length).put(privateValue);
        }
        token.put((byte) 0x21).put((byte) 0).putShort((short) (14 + point.length)).putInt(0);
        token.put(curveType).put((byte) 0).putShort(bits).putShort((short) point.length).put(point);
        output(token.array(), keyTokenLength, keyToken, returnCode, reasonCode);
    }

    /** Extracts the public key token of an EC key token. */
    public void CSNDPKXJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleArrayCount,
            byte[] ruleArray, hikmNativeInteger sourceKeyLength, byte[] sourceKey,
            hikmNativeInteger publicKeyTokenLength, byte[] publicKeyToken) {
        int section = 8;
        if (sourceKeyLength.getValue() > section && sourceKey[section] == 0x20) {
            section += ByteBuffer.wrap(sourceKey, section + 2, 2).getShort();
        }
        if (sourceKeyLength.getValue() < section + 14 || sourceKey[section] != 0x21) {
            refuse(returnCode, reasonCode, UNKNOWN_REQUEST);
            return;
        }
        int sectionLength = ByteBuffer.wrap(sourceKey, section + 2, 2).getShort();
        ByteBuffer token = ByteBuffer.allocate(8 + sectionLength);
        token.put((byte) 0x1E).put((byte) 0).putShort((short) token.capacity()).putInt(0);
        token.put(sourceKey, section, sectionLength);
        output(token.array(), publicKeyTokenLength, publicKeyToken, returnCode, reasonCode);
    }

    /** Adds a record that holds a key token under a label to the key data set. */
    public void CSNDKRCJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleArrayCount,
            byte[] ruleArray, byte[] keyLabel, hikmNativeInteger tokenLength, byte[] token) {
        byte[] record = Arrays.copyOf(token, tokenLength.getValue());
        if (keyDataSet.putIfAbsent(keyword(keyLabel), record) != null) {
            refuse(returnCode, reasonCode, DUPLICATE_LABEL);
            return;
        }
        succeed(returnCode, reasonCode);
    }

    /**
     * Answers a query of the device's status. The stand-in keeps no status
     * records, so it refuses every query.
     */
    public void CSFIQF(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleArrayCount,
            byte[] ruleArray, hikmNativeInteger returnedDataLength, byte[] returnedData,
            hikmNativeInteger verbDataLength, byte[] verbData) {
        refuse(returnCode, reasonCode, UNKNOWN_REQUEST);
    }

    /** Reports whether the device is hardened against speculative execution: the stand-in runs none. */
    public void CheckSpectreHardend(HardwareCapabilities capabilities) {
        set("IsSpectreHardend", true);
    }

    /**
     * Reports the device: a coprocessor with the long random number verb,
     * without the processor's crypto assists, and its level in 8 bytes.
     */
    public void SetupCardInformation(HardwareCapabilities capabilities, byte[] level) {
        for (String present : new String[] {"IsPCIXCCPresent", "IsICSFPresent", "Is4096RNGLSupported", "Is64Bit"}) {
            set(present, true);
        }
        byte[] text = "HCR77D1 ".getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(text, 0, level, 0, Math.min(text.length, level.length));
    }

    static String keyword(byte[] field) {
        return new String(field, StandardCharsets.ISO_8859_1).trim();
    }

    static void succeed(hikmNativeInteger returnCode, hikmNativeInteger reasonCode) {
        returnCode.setValue(0);
        reasonCode.setValue(0);
    }

    static void refuse(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, int reason) {
        returnCode.setValue(REFUSED);
        reasonCode.setValue(reason);
    }

    /** Copies a result into the caller's buffer and sets its length. */
    static void output(byte[] result, hikmNativeInteger length, byte[] buffer,
            hikmNativeInteger returnCode, hikmNativeInteger reasonCode) {
        if (result.length > buffer.length) {
            refuse(returnCode, reasonCode, BUFFER_TOO_SMALL);
            return;
        }
        System.arraycopy(result, 0, buffer, 0, result.length);
        length.setValue(result.length);
        succeed(returnCode, reasonCode);
    }

    private static int symmetricKeyLength(String keyword) {
        switch (keyword) {
        case "SINGLE": case "KEYLN8": return 8;
        case "DOUBLE": case "KEYLN16": return 16;
        case "TRIPLE": case "KEYLN24": return 24;
        case "KEYLN32": return 32;
        default: return 0;
        }
    }

    /** An internal symmetric key token: marker 1, the key's length, the key at offset 16. */
    private static void writeSymmetricToken(byte[] token, byte[] key) {
        Arrays.fill(token, (byte) 0);
        token[0] = 1;
        token[1] = (byte) key.length;
        System.arraycopy(key, 0, token, SYMMETRIC_KEY_OFFSET, key.length);
    }

    /** Sets a capability of HardwareCapabilities, as the device's interface does. */
    private static void set(String capability, boolean value) {
        try {
            Field field = HardwareCapabilities.class.getDeclaredField(capability);
            field.setAccessible(true);
            field.setBoolean(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
