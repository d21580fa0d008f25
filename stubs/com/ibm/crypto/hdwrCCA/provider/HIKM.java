package com.ibm.crypto.hdwrCCA.provider;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Plain stand-in for the cryptographic coprocessor, which is not here: the
 * device's verbs that the provider calls, with their argument lists. Random
 * numbers and key material come from java.security.SecureRandom; internal
 * key tokens hold their key values in the clear, external ones wrapped under
 * a key-encrypting key (with the JDK's ciphers); the key data set is kept in
 * memory for the life of the program. Return and reason codes go back through the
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

    /**
     * Generates a symmetric key into the generated key identifiers. The key
     * form has a two-letter code for each key: OP for an internal token, EX
     * or IM for an external token under that key's key-encrypting key. A key
     * type of TOKEN takes the key's type and attributes from the skeleton in
     * its generated key identifier; a key type AES... makes an AES key.
     */
    public void CSNBKGNJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData, byte[] keyForm, byte[] keyLength,
            byte[] keyType1, byte[] keyType2, byte[] kekIdentifier1, byte[] kekIdentifier2,
            byte[] generatedKey1, byte[] generatedKey2) {
        int reason = generateSymmetric(keyword(keyForm), symmetricKeyLength(keyword(keyLength)), null,
                new String[] {keyword(keyType1), keyword(keyType2)}, new byte[][] {kekIdentifier1, kekIdentifier2},
                new byte[][] {generatedKey1, generatedKey2});
        if (reason != 0) {
            refuse(returnCode, reasonCode, reason);
            return;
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

    // Symmetric keys. A symmetric key token is 64 bytes: [0] INTERNAL_TOKEN
    // (the key in the clear) or EXTERNAL_TOKEN (the key wrapped under a
    // key-encrypting key), [1] the length of the key field, [2] the algorithm,
    // [3] the flags, [8..15] the key type keyword, [16..] the key field. A
    // skeleton is a token whose key field is empty. A key identifier is a
    // token or the 64-byte label of a record of the key data set. Rule array
    // keywords that the stand-in does not know are passed over.

    static final byte INTERNAL_TOKEN = 1;
    static final byte EXTERNAL_TOKEN = 2;
    static final byte ALGORITHM_DES = 1;
    static final byte ALGORITHM_AES = 2;
    /** Token flag: the key-encrypting key has no control vector. */
    static final byte FLAG_NO_CV = 1;
    /** Token flag: the key is wrapped in the enhanced (CBC) mode. */
    static final byte FLAG_ENHANCED_WRAPPING = 2;
    static final int SYMMETRIC_TOKEN_LENGTH = 64;
    static final int KEY_TYPE_OFFSET = 8;
    /** Reason code: a key identifier that names no usable key. */
    static final int KEY_NOT_FOUND = 4;
    /** Reason code: a wrapped key or key block that does not unwrap or verify. */
    static final int KEY_CHECK_FAILED = 5;

    /** The key type keywords that a key import takes from its rule array. */
    private static final List<String> KEY_TYPES = Arrays.asList("DATA", "CIPHER", "EXPORTER", "IMPORTER", "AESDATA");

    /**
     * Builds a key token skeleton of the key type: INTERNAL or EXTERNAL,
     * AES (or DES), NO-CV and WRAP-ENH (or WRAP-ECB) from the rule array.
     */
    public void CSNBKTBJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData, byte[] keyToken, byte[] keyType,
            hikmNativeInteger ruleArrayCount, byte[] ruleArray) {
        List<String> rules = keywords(ruleArrayCount, ruleArray);
        String type = keyword(keyType);
        if (type.isEmpty() || type.length() > 8 || keyToken.length < SYMMETRIC_TOKEN_LENGTH) {
            refuse(returnCode, reasonCode, type.isEmpty() || type.length() > 8 ? UNKNOWN_REQUEST : BUFFER_TOO_SMALL);
            return;
        }
        byte[] token = new byte[SYMMETRIC_TOKEN_LENGTH];
        token[0] = rules.contains("EXTERNAL") ? EXTERNAL_TOKEN : INTERNAL_TOKEN;
        token[2] = rules.contains("AES") || type.startsWith("AES") ? ALGORITHM_AES : ALGORITHM_DES;
        token[3] = (byte) ((rules.contains("NO-CV") || rules.contains("NOCV") ? FLAG_NO_CV : 0)
                | (rules.contains("WRAP-ENH") ? FLAG_ENHANCED_WRAPPING : 0));
        putKeyType(token, type);
        System.arraycopy(token, 0, keyToken, 0, token.length);
        succeed(returnCode, reasonCode);
    }

    /**
     * Generates a symmetric key, as CSNBKGNJ does, with the algorithm (AES,
     * the default, or DES) and the key form keyword in the rule array and the
     * key's length in bits.
     */
    public void CSNBKGN2J(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleArrayCount,
            byte[] ruleArray, hikmNativeInteger clearKeyBitLength, byte[] keyType1, byte[] keyType2,
            hikmNativeInteger kekIdentifier1Length, byte[] kekIdentifier1,
            hikmNativeInteger kekIdentifier2Length, byte[] kekIdentifier2,
            hikmNativeInteger generatedKey1Length, byte[] generatedKey1,
            hikmNativeInteger generatedKey2Length, byte[] generatedKey2) {
        List<String> rules = keywords(ruleArrayCount, ruleArray);
        String form = "";
        for (String rule : rules) {
            if (rule.matches("((OP)|(EX)|(IM)){1,2}")) {
                form = rule;
            }
        }
        int bits = clearKeyBitLength.getValue();
        int reason = generateSymmetric(form, bits % 8 == 0 ? bits / 8 : 0, !rules.contains("DES"),
                new String[] {keyword(keyType1), keyword(keyType2)},
                new byte[][] {Arrays.copyOf(kekIdentifier1, kekIdentifier1Length.getValue()),
                    Arrays.copyOf(kekIdentifier2, kekIdentifier2Length.getValue())},
                new byte[][] {generatedKey1, generatedKey2});
        if (reason != 0) {
            refuse(returnCode, reasonCode, reason);
            return;
        }
        generatedKey1Length.setValue(SYMMETRIC_TOKEN_LENGTH);
        generatedKey2Length.setValue(form.length() == 4 ? SYMMETRIC_TOKEN_LENGTH : 0);
        succeed(returnCode, reasonCode);
    }

    /** Wraps a key under a key-encrypting key: returns it as an external token. */
    public void CSNDSYXJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleArrayCount,
            byte[] ruleArray, hikmNativeInteger sourceKeyLength, byte[] sourceKey,
            hikmNativeInteger transporterKeyLength, byte[] transporterKey,
            hikmNativeInteger exportedKeyLength, byte[] exportedKey) {
        byte[] source = internalToken(sourceKey, sourceKeyLength.getValue());
        byte[] kek = internalToken(transporterKey, transporterKeyLength.getValue());
        if (source == null || kek == null) {
            refuse(returnCode, reasonCode, KEY_NOT_FOUND);
            return;
        }
        byte[] token = Arrays.copyOf(source, SYMMETRIC_TOKEN_LENGTH);
        try {
            putKeyField(token, EXTERNAL_TOKEN, encipher(Cipher.ENCRYPT_MODE, kek, clearKey(source)));
        } catch (GeneralSecurityException e) {
            refuse(returnCode, reasonCode, KEY_CHECK_FAILED);
            return;
        }
        output(token, exportedKeyLength, exportedKey, returnCode, reasonCode);
    }

    /**
     * Unwraps an external token under a key-encrypting key into an internal
     * token: of the key type and attributes of the skeleton in the target key
     * identifier if there is one, else of the external token's, with a key
     * type keyword of the rule array taking precedence.
     */
    public void CSNDSYI2J(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleArrayCount,
            byte[] ruleArray, hikmNativeInteger importedKeyLength, byte[] importedKey,
            hikmNativeInteger importerKeyLength, byte[] importerKey,
            hikmNativeInteger targetKeyLength, byte[] targetKey) {
        byte[] kek = internalToken(importerKey, importerKeyLength.getValue());
        if (kek == null || importedKeyLength.getValue() < SYMMETRIC_TOKEN_LENGTH || importedKey[0] != EXTERNAL_TOKEN) {
            refuse(returnCode, reasonCode, KEY_NOT_FOUND);
            return;
        }
        byte[] token = Arrays.copyOf(importedKey, SYMMETRIC_TOKEN_LENGTH);
        if (targetKey.length >= SYMMETRIC_TOKEN_LENGTH && targetKey[0] == INTERNAL_TOKEN && targetKey[1] == 0) {
            token[3] = targetKey[3];
            System.arraycopy(targetKey, KEY_TYPE_OFFSET, token, KEY_TYPE_OFFSET, 8);
        }
        for (String rule : keywords(ruleArrayCount, ruleArray)) {
            if (KEY_TYPES.contains(rule)) {
                putKeyType(token, rule);
            }
        }
        try {
            putKeyField(token, INTERNAL_TOKEN, encipher(Cipher.DECRYPT_MODE, kek, clearKey(importedKey)));
        } catch (GeneralSecurityException e) {
            refuse(returnCode, reasonCode, KEY_CHECK_FAILED);
            return;
        }
        output(token, targetKeyLength, targetKey, returnCode, reasonCode);
    }

    /** Adds a record that holds an internal symmetric key token under a label to the key data set. */
    public void CSNBKRC2J(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleArrayCount,
            byte[] ruleArray, byte[] keyLabel, hikmNativeInteger keyTokenLength, byte[] keyToken) {
        String label = keyword(keyLabel);
        if (label.isEmpty() || internalToken(keyToken, keyTokenLength.getValue()) == null || keyToken[0] != INTERNAL_TOKEN) {
            refuse(returnCode, reasonCode, UNKNOWN_REQUEST);
            return;
        }
        if (keyDataSet.putIfAbsent(label, Arrays.copyOf(keyToken, SYMMETRIC_TOKEN_LENGTH)) != null) {
            refuse(returnCode, reasonCode, DUPLICATE_LABEL);
            return;
        }
        succeed(returnCode, reasonCode);
    }

    /** Deletes the record of a label from the key data set. */
    public void CSNBKRDJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleArrayCount,
            byte[] ruleArray, byte[] keyLabel) {
        if (keyDataSet.remove(keyword(keyLabel)) == null) {
            refuse(returnCode, reasonCode, KEY_NOT_FOUND);
            return;
        }
        succeed(returnCode, reasonCode);
    }

    /**
     * Exports a key as a TR-31 key block of version B (key derivation
     * binding, TDES): the header, the optional blocks (padded with a PB block
     * to a multiple of 8), the key field enciphered in CBC mode and its CMAC,
     * in hexadecimal. The key usage and mode of use come from the key's type:
     * D0 and B for DATA and CIPHER keys, K0 and E for EXPORTER keys, K0 and D
     * for IMPORTER keys.
     */
    public void CSNBT31XJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleArrayCount,
            byte[] ruleArray, byte[] keyVersionNumber, hikmNativeInteger keyFieldLength,
            hikmNativeInteger sourceKeyLength, byte[] sourceKey,
            hikmNativeInteger unwrapKekLength, byte[] unwrapKek,
            hikmNativeInteger wrapKekLength, byte[] wrapKek,
            hikmNativeInteger optBlocksLength, byte[] optBlocks,
            hikmNativeInteger keyBlockLength, byte[] keyBlock) {
        byte[] source = internalToken(sourceKey, sourceKeyLength.getValue());
        byte[] kbpk = internalToken(wrapKek, wrapKekLength.getValue());
        if (source == null || kbpk == null || kbpk[2] != ALGORITHM_DES || kbpk[1] == 8) {
            refuse(returnCode, reasonCode, KEY_NOT_FOUND);
            return;
        }
        String type = keyType(source);
        String usage = type.equals("EXPORTER") || type.equals("IMPORTER") ? "K0"
                : type.equals("DATA") || type.equals("CIPHER") ? "D0" : null;
        String options = new String(optBlocks, 0, optBlocksLength.getValue(), StandardCharsets.ISO_8859_1);
        List<String[]> blocks = new ArrayList<>();
        if (usage == null || optionalBlocksEnd(options, 0, Integer.MAX_VALUE, blocks) != options.length()) {
            refuse(returnCode, reasonCode, UNKNOWN_REQUEST);
            return;
        }
        if (options.length() % 8 != 0) {
            int pad = (16 - (options.length() + 4) % 8) % 8;
            options += "PB" + String.format("%02X", 4 + pad) + "0".repeat(pad);
            blocks.add(null);
        }
        byte[] key = clearKey(source);
        String version = new String(keyVersionNumber, StandardCharsets.ISO_8859_1);
        byte[] field = new byte[(2 + Math.max(key.length, keyFieldLength.getValue()) + 7) / 8 * 8];
        random.nextBytes(field);
        field[0] = (byte) (key.length * 8 >> 8);
        field[1] = (byte) (key.length * 8);
        System.arraycopy(key, 0, field, 2, key.length);
        String header = String.format("B%04d%s%s%s%s%s%02d00%s",
                16 + options.length() + 2 * field.length + 16, usage,
                source[2] == ALGORITHM_AES ? "A" : key.length == 8 ? "D" : "T",
                usage.equals("D0") ? "B" : type.equals("EXPORTER") ? "E" : "D",
                version.length() >= 2 ? version.substring(0, 2) : "00", "E", blocks.size(), options);
        try {
            byte[][] keys = blockKeys(clearKey(kbpk));
            byte[] mac = cmac(keys[1], concat(header.getBytes(StandardCharsets.ISO_8859_1), field));
            byte[] enciphered = cbc(Cipher.ENCRYPT_MODE, keys[0], mac, field);
            HexFormat hex = HexFormat.of().withUpperCase();
            byte[] result = (header + hex.formatHex(enciphered) + hex.formatHex(mac)).getBytes(StandardCharsets.ISO_8859_1);
            output(result, keyBlockLength, keyBlock, returnCode, reasonCode);
        } catch (GeneralSecurityException e) {
            refuse(returnCode, reasonCode, KEY_CHECK_FAILED);
        }
    }

    /**
     * Imports a TR-31 key block of version B under the key block protection
     * key: checks its CMAC and returns the key as an internal token (or as an
     * external token under the wrap key-encrypting key, if one is given), of
     * the key type of a rule array keyword, else CIPHER for usage D0,
     * IMPORTER for K0 with mode D, EXPORTER for other K0 keys and DATA for the
     * rest. The CV source is 0 (no control vector in the block) and the
     * protection method 1 (key derivation).
     */
    public void CSNBT31IJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleArrayCount,
            byte[] ruleArray, hikmNativeInteger keyBlockLength, byte[] keyBlock,
            hikmNativeInteger unwrapKekLength, byte[] unwrapKek,
            hikmNativeInteger wrapKekLength, byte[] wrapKek,
            hikmNativeInteger outputKeyLength, byte[] outputKey,
            hikmNativeInteger numOptBlocks, hikmNativeInteger cvSource, hikmNativeInteger protectionMethod) {
        byte[] kbpk = internalToken(unwrapKek, unwrapKekLength.getValue());
        byte[] wrapping = wrapKekLength.getValue() > 0 ? internalToken(wrapKek, wrapKekLength.getValue()) : null;
        String block = new String(keyBlock, 0, keyBlockLength.getValue(), StandardCharsets.ISO_8859_1);
        List<String[]> blocks = new ArrayList<>();
        int end = block.startsWith("B") ? keyBlockEnd(block, blocks) : -1;
        if (end >= 0) {
            block = block.substring(0, Integer.parseInt(block.substring(1, 5)));
        }
        if (kbpk == null || kbpk[2] != ALGORITHM_DES || kbpk[1] == 8 || (wrapKekLength.getValue() > 0 && wrapping == null)) {
            refuse(returnCode, reasonCode, KEY_NOT_FOUND);
            return;
        }
        if (end < 0 || (block.length() - end) % 16 != 0 || block.length() - end < 32) {
            refuse(returnCode, reasonCode, UNKNOWN_REQUEST);
            return;
        }
        byte[] key;
        try {
            byte[][] keys = blockKeys(clearKey(kbpk));
            HexFormat hex = HexFormat.of();
            byte[] mac = hex.parseHex(block, block.length() - 16, block.length());
            byte[] field = cbc(Cipher.DECRYPT_MODE, keys[0], mac, hex.parseHex(block, end, block.length() - 16));
            byte[] header = block.substring(0, end).getBytes(StandardCharsets.ISO_8859_1);
            int length = ((field[0] & 0xFF) << 8 | (field[1] & 0xFF)) / 8;
            if (!MessageDigest.isEqual(mac, cmac(keys[1], concat(header, field))) || length == 0 || 2 + length > field.length) {
                refuse(returnCode, reasonCode, KEY_CHECK_FAILED);
                return;
            }
            key = Arrays.copyOfRange(field, 2, 2 + length);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            refuse(returnCode, reasonCode, KEY_CHECK_FAILED);
            return;
        }
        String usage = block.substring(5, 7);
        String type = usage.equals("D0") ? "CIPHER" : !usage.equals("K0") ? "DATA"
                : block.charAt(8) == 'D' ? "IMPORTER" : "EXPORTER";
        for (String rule : keywords(ruleArrayCount, ruleArray)) {
            if (KEY_TYPES.contains(rule)) {
                type = rule;
            }
        }
        byte[] token = new byte[SYMMETRIC_TOKEN_LENGTH];
        token[2] = block.charAt(7) == 'A' ? ALGORITHM_AES : ALGORITHM_DES;
        putKeyType(token, type);
        putKeyField(token, INTERNAL_TOKEN, key);
        if (wrapping != null) {
            try {
                putKeyField(token, EXTERNAL_TOKEN, encipher(Cipher.ENCRYPT_MODE, wrapping, key));
            } catch (GeneralSecurityException e) {
                refuse(returnCode, reasonCode, KEY_CHECK_FAILED);
                return;
            }
        }
        output(token, outputKeyLength, outputKey, returnCode, reasonCode);
        if (returnCode.getValue() == 0) {
            numOptBlocks.setValue(blocks.size());
            cvSource.setValue(0);
            protectionMethod.setValue(1);
        }
    }

    /**
     * Appends an optional block (its identifier, its length in two
     * hexadecimal digits, its data) to the optional blocks being built, and
     * counts it.
     */
    public void CSNBT31OJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleArrayCount,
            byte[] ruleArray, hikmNativeInteger optBlocksBufferLength, hikmNativeInteger optBlocksLength,
            byte[] optBlocks, hikmNativeInteger numOptBlocks, byte[] optBlockId,
            hikmNativeInteger optBlockDataLength, byte[] optBlockData) {
        int dataLength = optBlockDataLength.getValue();
        if (optBlockId.length != 2 || dataLength < 0 || 4 + dataLength > 0xFF) {
            refuse(returnCode, reasonCode, UNKNOWN_REQUEST);
            return;
        }
        byte[] block = concat((new String(optBlockId, StandardCharsets.ISO_8859_1)
                + String.format("%02X", 4 + dataLength)).getBytes(StandardCharsets.ISO_8859_1),
                Arrays.copyOf(optBlockData, dataLength));
        int length = optBlocksLength.getValue();
        if (length + block.length > Math.min(optBlocksBufferLength.getValue(), optBlocks.length)) {
            refuse(returnCode, reasonCode, BUFFER_TOO_SMALL);
            return;
        }
        System.arraycopy(block, 0, optBlocks, length, block.length);
        optBlocksLength.setValue(length + block.length);
        numOptBlocks.setValue(numOptBlocks.getValue() + 1);
        succeed(returnCode, reasonCode);
    }

    /**
     * Parses the header of a TR-31 key block: its version, its length, key
     * usage, algorithm, mode of use, key version number, exportability and
     * number of optional blocks.
     */
    public void CSNBT31PJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleArrayCount,
            byte[] ruleArray, hikmNativeInteger keyBlockLength, byte[] keyBlock, byte[] keyBlockVersion,
            hikmNativeInteger parsedKeyBlockLength, byte[] keyUsage, byte[] algorithm, byte[] modeOfUse,
            byte[] keyVersionNumber, byte[] exportability, hikmNativeInteger numOptBlocks) {
        String block = new String(keyBlock, 0, keyBlockLength.getValue(), StandardCharsets.ISO_8859_1);
        List<String[]> blocks = new ArrayList<>();
        if (keyBlockEnd(block, blocks) < 0) {
            refuse(returnCode, reasonCode, UNKNOWN_REQUEST);
            return;
        }
        byte[] header = block.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(header, 0, keyBlockVersion, 0, 1);
        System.arraycopy(header, 5, keyUsage, 0, 2);
        System.arraycopy(header, 7, algorithm, 0, 1);
        System.arraycopy(header, 8, modeOfUse, 0, 1);
        System.arraycopy(header, 9, keyVersionNumber, 0, 2);
        System.arraycopy(header, 11, exportability, 0, 1);
        parsedKeyBlockLength.setValue(Integer.parseInt(block.substring(1, 5)));
        numOptBlocks.setValue(blocks.size());
        succeed(returnCode, reasonCode);
    }

    /**
     * Reads the optional blocks of a TR-31 key block: with the rule INFO, the
     * identifiers and lengths of all of them; with the rule DATA, the data of
     * the block of the given identifier.
     */
    public void CSNBT31RJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleArrayCount,
            byte[] ruleArray, hikmNativeInteger keyBlockLength, byte[] keyBlock, byte[] optBlockId,
            hikmNativeInteger numOptBlocks, byte[][] optBlockIds, char[] optBlockLengths,
            hikmNativeInteger optBlockDataLength, byte[] optBlockData) {
        List<String> rules = keywords(ruleArrayCount, ruleArray);
        String block = new String(keyBlock, 0, keyBlockLength.getValue(), StandardCharsets.ISO_8859_1);
        List<String[]> blocks = new ArrayList<>();
        if (keyBlockEnd(block, blocks) < 0) {
            refuse(returnCode, reasonCode, UNKNOWN_REQUEST);
            return;
        }
        if (rules.contains("INFO")) {
            if (numOptBlocks.getValue() < blocks.size() || optBlockIds.length < blocks.size()
                    || optBlockLengths.length < blocks.size()) {
                refuse(returnCode, reasonCode, BUFFER_TOO_SMALL);
                return;
            }
            for (int i = 0; i < blocks.size(); i++) {
                optBlockIds[i] = blocks.get(i)[0].getBytes(StandardCharsets.ISO_8859_1);
                optBlockLengths[i] = (char) (4 + blocks.get(i)[1].length());
            }
            numOptBlocks.setValue(blocks.size());
            succeed(returnCode, reasonCode);
            return;
        }
        String id = new String(optBlockId, StandardCharsets.ISO_8859_1);
        for (String[] optional : blocks) {
            if (rules.contains("DATA") && optional[0].equals(id)) {
                output(optional[1].getBytes(StandardCharsets.ISO_8859_1), optBlockDataLength, optBlockData,
                        returnCode, reasonCode);
                return;
            }
        }
        refuse(returnCode, reasonCode, rules.contains("DATA") ? KEY_NOT_FOUND : UNKNOWN_REQUEST);
    }

    /**
     * Generates one key into each key of the key form (OP: an internal
     * token; EX or IM: an external token under that key's key-encrypting
     * key), of the key type given or, for TOKEN, of the skeleton in the
     * output; of the algorithm given, or else AES for a key type AES...
     * and DES for others. Returns 0 or the reason code of a refusal.
     */
    private static int generateSymmetric(String form, int length, Boolean aesAlgorithm, String[] keyTypes,
            byte[][] keks, byte[][] generated) {
        if (!form.matches("((OP)|(EX)|(IM)){1,2}") || length == 0) {
            return UNKNOWN_REQUEST;
        }
        byte[][] tokens = new byte[form.length() / 2][];
        for (int i = 0; i < tokens.length; i++) {
            if (generated[i].length < SYMMETRIC_TOKEN_LENGTH) {
                return BUFFER_TOO_SMALL;
            }
            tokens[i] = new byte[SYMMETRIC_TOKEN_LENGTH];
            if ("TOKEN".equals(keyTypes[i])) {
                if (generated[i][0] != INTERNAL_TOKEN && generated[i][0] != EXTERNAL_TOKEN) {
                    return UNKNOWN_REQUEST;
                }
                System.arraycopy(generated[i], 0, tokens[i], 0, SYMMETRIC_KEY_OFFSET);
            } else {
                boolean aes = aesAlgorithm != null ? aesAlgorithm : keyTypes[i].startsWith("AES");
                tokens[i][2] = aes ? ALGORITHM_AES : ALGORITHM_DES;
                putKeyType(tokens[i], keyTypes[i]);
            }
        }
        boolean aes = tokens[0][2] == ALGORITHM_AES;
        if (aes ? length != 16 && length != 24 && length != 32 : length != 8 && length != 16 && length != 24) {
            return UNKNOWN_REQUEST;
        }
        byte[] key = new byte[length];
        random.nextBytes(key);
        if (!aes) {
            for (int i = 0; i < key.length; i++) {
                key[i] = (byte) ((key[i] & 0xFE) | (Integer.bitCount(key[i] & 0xFE) + 1) % 2);
            }
        }
        for (int i = 0; i < tokens.length; i++) {
            tokens[i][2] = aes ? ALGORITHM_AES : ALGORITHM_DES;
            if (form.startsWith("OP", 2 * i)) {
                putKeyField(tokens[i], INTERNAL_TOKEN, key);
                continue;
            }
            byte[] kek = internalToken(keks[i], keks[i].length);
            if (kek == null) {
                return KEY_NOT_FOUND;
            }
            try {
                putKeyField(tokens[i], EXTERNAL_TOKEN, encipher(Cipher.ENCRYPT_MODE, kek, key));
            } catch (GeneralSecurityException e) {
                return KEY_CHECK_FAILED;
            }
        }
        for (int i = 0; i < tokens.length; i++) {
            System.arraycopy(tokens[i], 0, generated[i], 0, SYMMETRIC_TOKEN_LENGTH);
        }
        return 0;
    }

    /**
     * The internal symmetric key token that a key identifier gives: the
     * token itself, or the record of its label; null if none.
     */
    private static byte[] internalToken(byte[] identifier, int length) {
        if (identifier == null || length < SYMMETRIC_TOKEN_LENGTH || identifier.length < length) {
            return null;
        }
        byte[] token = identifier[0] == INTERNAL_TOKEN ? identifier
                : length == SYMMETRIC_TOKEN_LENGTH && identifier[0] != EXTERNAL_TOKEN
                        ? keyDataSet.get(keyword(Arrays.copyOf(identifier, length))) : null;
        if (token == null || token.length < SYMMETRIC_TOKEN_LENGTH || token[0] != INTERNAL_TOKEN
                || token[1] <= 0 || SYMMETRIC_KEY_OFFSET + token[1] > SYMMETRIC_TOKEN_LENGTH) {
            return null;
        }
        return token;
    }

    private static byte[] clearKey(byte[] token) {
        return Arrays.copyOfRange(token, SYMMETRIC_KEY_OFFSET, SYMMETRIC_KEY_OFFSET + token[1]);
    }

    private static String keyType(byte[] token) {
        return new String(token, KEY_TYPE_OFFSET, 8, StandardCharsets.ISO_8859_1).trim();
    }

    private static void putKeyType(byte[] token, String keyType) {
        byte[] type = String.format("%-8s", keyType).getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(type, 0, token, KEY_TYPE_OFFSET, 8);
    }

    private static void putKeyField(byte[] token, byte marker, byte[] field) {
        token[0] = marker;
        token[1] = (byte) field.length;
        Arrays.fill(token, SYMMETRIC_KEY_OFFSET, SYMMETRIC_TOKEN_LENGTH, (byte) 0);
        System.arraycopy(field, 0, token, SYMMETRIC_KEY_OFFSET, field.length);
    }

    /**
     * Wraps (ENCRYPT_MODE) or unwraps (DECRYPT_MODE) a key under the key of
     * an internal token: AES key wrap with padding under an AES key, TDES in
     * ECB mode under a DES key.
     */
    private static byte[] encipher(int mode, byte[] kekToken, byte[] key) throws GeneralSecurityException {
        Cipher cipher;
        if (kekToken[2] == ALGORITHM_AES) {
            cipher = Cipher.getInstance("AES/KWP/NoPadding");
            cipher.init(mode, new SecretKeySpec(clearKey(kekToken), "AES"));
        } else {
            cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(tripleLength(clearKey(kekToken)), "DESede"));
        }
        return cipher.doFinal(key);
    }

    /** A single, double or triple length DES key as a triple length one. */
    private static byte[] tripleLength(byte[] key) {
        byte[] triple = new byte[24];
        for (int i = 0; i < triple.length; i += 8) {
            System.arraycopy(key, key.length == 24 ? i : key.length == 16 && i == 8 ? 8 : 0, triple, i, 8);
        }
        return triple;
    }

    private static byte[] cbc(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(tripleLength(key), "DESede"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /**
     * The key block encryption and authentication keys that TR-31 version B
     * derives from a double or triple length key block protection key, by
     * CMAC over a counter, the key usage, the algorithm and the length.
     */
    private static byte[][] blockKeys(byte[] kbpk) throws GeneralSecurityException {
        byte[][] keys = new byte[2][kbpk.length];
        for (int usage = 0; usage < 2; usage++) {
            for (int counter = 1; counter * 8 <= kbpk.length; counter++) {
                byte[] data = {(byte) counter, 0, (byte) usage, 0, 0, (byte) (kbpk.length == 24 ? 1 : 0), 0,
                    (byte) (kbpk.length * 8)};
                System.arraycopy(cmac(kbpk, data), 0, keys[usage], (counter - 1) * 8, 8);
            }
        }
        return keys;
    }

    /** The CMAC of data under a TDES key (block size 8). */
    private static byte[] cmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(tripleLength(key), "DESede"));
        byte[] k1 = cmacSubkey(cipher.doFinal(new byte[8]));
        byte[] k2 = cmacSubkey(k1);
        int blocks = Math.max(1, (data.length + 7) / 8);
        boolean complete = data.length > 0 && data.length % 8 == 0;
        byte[] last = Arrays.copyOf(Arrays.copyOfRange(data, (blocks - 1) * 8, data.length), 8);
        if (!complete) {
            last[data.length - (blocks - 1) * 8] = (byte) 0x80;
        }
        byte[] mac = new byte[8];
        for (int b = 0; b < blocks; b++) {
            for (int i = 0; i < 8; i++) {
                mac[i] ^= b < blocks - 1 ? data[b * 8 + i] : (byte) (last[i] ^ (complete ? k1 : k2)[i]);
            }
            mac = cipher.doFinal(mac);
        }
        return mac;
    }

    private static byte[] cmacSubkey(byte[] value) {
        byte[] subkey = new byte[8];
        for (int i = 0; i < 8; i++) {
            subkey[i] = (byte) (value[i] << 1 | (i < 7 ? (value[i + 1] & 0xFF) >> 7 : 0));
        }
        if ((value[0] & 0x80) != 0) {
            subkey[7] ^= 0x1B;
        }
        return subkey;
    }

    /**
     * Checks the header of a TR-31 key block (16 characters, the length that
     * it gives no more than the block's) and reads its optional blocks into
     * the list; returns where they end, or -1.
     */
    private static int keyBlockEnd(String block, List<String[]> blocks) {
        if (block.length() < 16 || !block.substring(1, 5).matches("[0-9]{4}")
                || !block.substring(12, 14).matches("[0-9]{2}")
                || Integer.parseInt(block.substring(1, 5)) > block.length()) {
            return -1;
        }
        return optionalBlocksEnd(block.substring(0, Integer.parseInt(block.substring(1, 5))), 16,
                Integer.parseInt(block.substring(12, 14)), blocks);
    }

    /**
     * Reads up to count optional blocks (identifier, length in hexadecimal
     * digits, data) from an offset into the list, as {identifier, data};
     * returns where they end, or -1.
     */
    private static int optionalBlocksEnd(String text, int offset, int count, List<String[]> blocks) {
        for (int i = 0; i < count && offset < text.length(); i++) {
            if (offset + 4 > text.length() || !text.substring(offset + 2, offset + 4).matches("[0-9A-F]{2}")) {
                return -1;
            }
            int length = Integer.parseInt(text.substring(offset + 2, offset + 4), 16);
            if (length < 4 || offset + length > text.length()) {
                return -1;
            }
            blocks.add(new String[] {text.substring(offset, offset + 2), text.substring(offset + 4, offset + length)});
            offset += length;
        }
        return count == Integer.MAX_VALUE || blocks.size() == count ? offset : -1;
    }

    /** The 8-character keywords of a rule array, trimmed. */
    private static List<String> keywords(hikmNativeInteger count, byte[] ruleArray) {
        List<String> keywords = new ArrayList<>();
        for (int i = 0; i < count.getValue() && 8 * i + 8 <= ruleArray.length; i++) {
            keywords.add(keyword(Arrays.copyOfRange(ruleArray, 8 * i, 8 * i + 8)));
        }
        return keywords;
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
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
