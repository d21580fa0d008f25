package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.rsa.RSAUtil;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;

/**
 * Works with the device's PKA key tokens of RSA, DSA and EC key pairs: builds
 * skeleton tokens and the tokens of public keys, has the device generate key
 * pairs and import external tokens, makes the provider's keys of key tokens
 * and of key labels, and keeps key tokens in the key data set under labels.
 * One of the initialize methods first sets the algorithm, key size, hardware
 * attributes and label that the other methods work with. The verbs' failures
 * are thrown as JCECCARuntimeException.
 * <p>
 * The key type of the attributes decides what a private key holds: 0, the
 * label of its internal token in the key data set; 1, its internal token; 2,
 * its clear external token and the internal token imported from it.
 */
final class KeyPairUtils {

    /** The kinds of key pair. */
    enum KeyPairAlgorithm {
        RSA, RSAPSS, DSA, EC
    }

    /** Room for the longest key token: of a 4096-bit RSA key in CRT form. */
    private static final int TOKEN_BUFFER_SIZE = 3500;

    private KeyPairAlgorithm algorithm;
    private int keySize;
    private byte keyType = 2;
    private byte keyUsage;
    private byte[] label;
    private DSAParameterSpec dsaParameters;
    private ECNamedCurve.CurveType curveType;

    /**
     * Sets up for an RSA or RSA-PSS key of at most 4096 bits (2048 where the
     * device can't generate longer random numbers); a key size of 0 is taken
     * with a label. The device draws its own random numbers, so the random
     * source is not used.
     *
     * @throws InvalidParameterException if the algorithm is not RSA or the
     *         key size is out of range
     */
    void initialize(int keySize, java.security.SecureRandom random, RSAKeyHWAttributes attributes, byte[] label,
            KeyPairAlgorithm algorithm) {
        if (algorithm != KeyPairAlgorithm.RSA && algorithm != KeyPairAlgorithm.RSAPSS) {
            throw new InvalidParameterException("Not an RSA algorithm: " + algorithm);
        }
        int maxKeySize = HardwareCapabilities.getIs4096RNGLSupported() ? 4096 : 2048;
        if (keySize < 0 || keySize > maxKeySize) {
            throw new InvalidParameterException("The RSA key size must be at most " + maxKeySize + ": " + keySize);
        }
        this.algorithm = algorithm;
        this.keySize = keySize;
        this.keyType = (attributes == null) ? 2 : attributes.getKeyType();
        this.keyUsage = (attributes == null) ? 4 : attributes.getKeyUsage();
        this.label = (label == null) ? null : label.clone();
    }

    /**
     * Sets up for a DSA key of the domain parameters, of 512 to 1024 bits in
     * steps of 64. The random source is not used.
     *
     * @throws InvalidParameterException if there are no parameters or the key
     *         size is out of range
     */
    void initialize(int keySize, java.security.SecureRandom random, DSAKeyHWAttributes attributes, byte[] label,
            DSAParameterSpec params) {
        if (params == null) {
            throw new InvalidParameterException("No DSA parameters");
        }
        if (keySize < 512 || keySize > 1024 || keySize % 64 != 0) {
            throw new InvalidParameterException("The DSA key size must be a multiple of 64 from 512 to 1024: "
                    + keySize);
        }
        this.algorithm = KeyPairAlgorithm.DSA;
        this.keySize = keySize;
        this.keyType = (attributes == null) ? 2 : attributes.getKeyType();
        this.keyUsage = (attributes == null) ? 3 : attributes.getKeyUsage();
        this.label = (label == null) ? null : label.clone();
        this.dsaParameters = params;
    }

    /**
     * Sets up for an EC key on the named curve of the curve type and key
     * size. The random source is not used.
     *
     * @throws InvalidParameterException if there is no such curve
     */
    void initialize(ECNamedCurve.CurveType curveType, int keySize, java.security.SecureRandom random,
            ECHWKeyAttributes attributes, String label) {
        if (ECNamedCurve.getParameterSpec(curveType, keySize) == null) {
            throw new InvalidParameterException("No " + curveType + " curve has " + keySize + " bits");
        }
        this.algorithm = KeyPairAlgorithm.EC;
        this.curveType = curveType;
        this.keySize = keySize;
        this.keyType = (attributes == null) ? 2 : attributes.getKeyType();
        this.keyUsage = (attributes == null) ? ECHWKeyAttributes.DEFAULT_USAGE : attributes.getKeyUsage();
        this.label = (label == null) ? null : label.getBytes(ByteUtils.iso88591Charset);
    }

    /**
     * Builds the external public key token of an RSA, DSA or EC public key or,
     * for no key, the skeleton token of a key pair to generate.
     *
     * @throws InvalidParameterException if the key is of none of those kinds
     */
    byte[] buildKeyToken(Key key) {
        String ruleArray;
        byte[] keyValue;
        if (key == null) {
            String usage = (keyUsage == 3) ? "SIG-ONLY" : "KEY-MGMT";
            switch (algorithm) {
            case DSA:
                ruleArray = "DSA-PRIV" + usage;
                keyValue = keyValue(dsaParameters.getP(), dsaParameters.getQ(), dsaParameters.getG(), null, null);
                break;
            case EC:
                ruleArray = "ECC-PAIR" + usage;
                keyValue = ecKeyValue(curveType, keySize, new byte[0]);
                break;
            default:
                ruleArray = "RSA-CRT " + usage;
                keyValue = rsaKeyValue(keySize, null, RSAKeyGenParameterSpec.F4);
                break;
            }
        } else if (key instanceof java.security.interfaces.RSAPublicKey) {
            java.security.interfaces.RSAPublicKey rsaKey = (java.security.interfaces.RSAPublicKey) key;
            ruleArray = "RSA-PUBL";
            keyValue = rsaKeyValue(rsaKey.getModulus().bitLength(), rsaKey.getModulus(),
                    rsaKey.getPublicExponent());
        } else if (key instanceof java.security.interfaces.DSAPublicKey) {
            java.security.interfaces.DSAPublicKey dsaKey = (java.security.interfaces.DSAPublicKey) key;
            DSAParams params = dsaKey.getParams();
            ruleArray = "DSA-PUBL";
            keyValue = keyValue(params.getP(), params.getQ(), params.getG(), dsaKey.getY(), null);
        } else if (key instanceof java.security.interfaces.ECPublicKey) {
            java.security.interfaces.ECPublicKey ecKey = (java.security.interfaces.ECPublicKey) key;
            ECParameterSpec params = ecKey.getParams();
            ECNamedCurve.CurveType type = ECNamedCurve.getCurveType(ECNamedCurve.getCurveNameFromParameterSpec(params));
            if (type == null) {
                throw new InvalidParameterException("Not a supported named curve");
            }
            try {
                ruleArray = "ECC-PUBL";
                keyValue = ecKeyValue(type, params.getCurve().getField().getFieldSize(),
                        ECParameters.encodePoint(ecKey.getW(), params.getCurve()));
            } catch (IOException e) {
                throw new InvalidParameterException("Cannot encode the public point: " + e.getMessage());
            }
        } else {
            throw new InvalidParameterException("Not an RSA, DSA or EC public key: " + key.getClass().getName());
        }
        return buildToken(ruleArray, keyValue);
    }

    /**
     * Has the device generate a key pair from a skeleton token: an internal
     * token, or an external one for key type 2.
     */
    byte[] generate(byte[] skeleton) {
        byte[] ruleArray = ByteUtils.stringToBytes((keyType == 2) ? "CLEAR   " : "MASTER  ");
        byte[] token = new byte[TOKEN_BUFFER_SIZE];
        hikmNativeInteger tokenLength = new hikmNativeInteger(token.length);
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        new HIKM().CSNDPKGJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0],
                new hikmNativeInteger(1), ruleArray, new hikmNativeInteger(0), new byte[0],
                new hikmNativeInteger(skeleton.length), skeleton, new byte[0], tokenLength, token);
        JCECCARuntimeException.check("CSNDPKG", returnCode, reasonCode);
        return Arrays.copyOf(token, tokenLength.getValue());
    }

    /**
     * Makes the key pair of a generated key token; for key type 0 the token is
     * first kept in the key data set, under the label or else a random one.
     */
    KeyPair toKeyPair(byte[] token) {
        try {
            switch (keyType) {
            case 0:
                return keyPair(token, store(token), null);
            case 1:
                return keyPair(token, token, null);
            default:
                return keyPair(token, null, token);
            }
        } catch (GeneralSecurityException e) {
            throw new ProviderException("Cannot make the keys of the key token", e);
        }
    }

    /** Makes the key pair of the key token in the key data set under the label. */
    KeyPair getKeyPair(byte[] label) throws InvalidKeySpecException {
        try {
            return keyPair(label, label, null);
        } catch (GeneralSecurityException | JCECCARuntimeException e) {
            throw new InvalidKeySpecException("Cannot make the keys of the key label", e);
        }
    }

    /** Has the device import an external key token of the algorithm into an internal token. */
    byte[] importExternalToken(byte[] externalToken, KeyPairAlgorithm algorithm) {
        String keyword = (algorithm == KeyPairAlgorithm.DSA) ? "DSA     "
                : (algorithm == KeyPairAlgorithm.EC) ? "ECC     " : "RSA     ";
        byte[] token = new byte[TOKEN_BUFFER_SIZE];
        hikmNativeInteger tokenLength = new hikmNativeInteger(token.length);
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        new HIKM().CSNDPKIJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0],
                new hikmNativeInteger(1), ByteUtils.stringToBytes(keyword),
                new hikmNativeInteger(externalToken.length), externalToken, new byte[0], tokenLength, token);
        JCECCARuntimeException.check("CSNDPKI", returnCode, reasonCode);
        return Arrays.copyOf(token, tokenLength.getValue());
    }

    /** Makes the hardware private key of an RSA key pair given in software. */
    PrivateKey generatePrivateHWKey(PublicKey publicKey, PrivateKey privateKey) throws InvalidKeySpecException {
        if (!(publicKey instanceof java.security.interfaces.RSAPublicKey) || !(privateKey instanceof RSAPrivateKey)) {
            throw new InvalidKeySpecException("Not an RSA key pair");
        }
        BigInteger modulus = ((RSAPrivateKey) privateKey).getModulus();
        byte[] externalToken;
        if (privateKey instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) privateKey;
            externalToken = buildToken("RSA-CRT KEY-MGMT", rsaKeyValue(modulus.bitLength(), modulus,
                    crtKey.getPublicExponent(), null, crtKey.getPrimeP(), crtKey.getPrimeQ(),
                    crtKey.getPrimeExponentP(), crtKey.getPrimeExponentQ(), crtKey.getCrtCoefficient()));
        } else {
            externalToken = buildToken("RSA-PRIVKEY-MGMT", rsaKeyValue(modulus.bitLength(), modulus,
                    ((java.security.interfaces.RSAPublicKey) publicKey).getPublicExponent(),
                    ((RSAPrivateKey) privateKey).getPrivateExponent()));
        }
        byte[] keyToken = importExternalToken(externalToken, algorithm);
        RSAKeyHWAttributes attributes = new RSAKeyHWAttributes(keyType, keyUsage);
        try {
            switch (keyType) {
            case 0:
                return new RSAPrivateHWKey(algorithmId(), store(keyToken), attributes);
            case 1:
                return new RSAPrivateHWKey(algorithmId(), keyToken, attributes);
            default:
                return new RSAPrivateHWKey(algorithmId(), keyToken, externalToken, attributes);
            }
        } catch (GeneralSecurityException e) {
            throw new InvalidKeySpecException("Cannot make the hardware key", e);
        }
    }

    /** Deletes the record under the label, of at most 64 bytes, from the key data set. */
    static void deletePKDSEntry(byte[] label) {
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        new HIKM().CSNDKRDJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0],
                new hikmNativeInteger(0), new byte[0], keyIdentifier(label));
        JCECCARuntimeException.check("CSNDKRD", returnCode, reasonCode);
    }

    /**
     * Returns what the verbs take for a key: a key token as it is; a key label,
     * of at most 64 bytes, padded to 64 bytes.
     */
    static byte[] keyIdentifier(byte[] keyTokenOrLabel) {
        if (keyTokenOrLabel.length > 64) {
            return keyTokenOrLabel;
        }
        byte[] label = LabelUtils.padLabel(keyTokenOrLabel, ByteUtils.iso88591Charset);
        return ByteUtils.getUseNamedCharset() ? ByteUtils.conditionalIsoToNamed(label) : label;
    }

    /**
     * Makes a key pair: the public key of the source, a key token or label;
     * the private key of the key token or label or, where that is null, of the
     * external token.
     */
    private KeyPair keyPair(byte[] source, byte[] keyToken, byte[] externalToken) throws GeneralSecurityException {
        if (algorithm == KeyPairAlgorithm.EC) {
            ECPublicKey publicKey = ECKeyBuilder.extractPublicKey(source);
            ECHWKeyAttributes attributes = new ECHWKeyAttributes(keyType, keyUsage);
            if (keyToken == null) {
                byte[] internalToken = importExternalToken(externalToken, algorithm);
                return new KeyPair(publicKey,
                        new ECPrivateHWKey(externalToken, internalToken, publicKey.getParams(), attributes));
            }
            return new KeyPair(publicKey, new ECPrivateHWKey(keyToken, publicKey.getParams(), attributes));
        }
        ByteBuffer publicToken = ByteBuffer.wrap(extractPublicToken(source));
        if (algorithm == KeyPairAlgorithm.DSA) {
            if (publicToken.get(8) != 0x14) {
                throw new java.security.InvalidKeyException("Not a DSA key token");
            }
            BigInteger[] values = readValues(publicToken, 14, 4, 22);
            DSAPublicKey publicKey = new DSAPublicKey(values[3], values[0], values[1], values[2]);
            // the key imports an external token itself
            DSAPrivateHWKey privateKey = new DSAPrivateHWKey((keyToken != null) ? keyToken : externalToken,
                    values[0], values[1], values[2], new DSAKeyHWAttributes(keyType, keyUsage));
            return new KeyPair(publicKey, privateKey);
        }
        if (publicToken.get(8) != 0x04) {
            throw new java.security.InvalidKeyException("Not an RSA key token");
        }
        BigInteger exponent = readValues(publicToken, 14, 1, 20)[0];
        BigInteger modulus = readValues(publicToken, 18, 1, 20 + publicToken.getShort(14))[0];
        AlgorithmId algid = algorithmId();
        RSAKeyHWAttributes attributes = new RSAKeyHWAttributes(keyType, keyUsage);
        RSAPublicKey publicKey = new RSAPublicKey(algid, modulus, exponent);
        if (keyToken == null) {
            byte[] internalToken = importExternalToken(externalToken, algorithm);
            return new KeyPair(publicKey, new RSAPrivateHWKey(algid, internalToken, externalToken, attributes));
        }
        return new KeyPair(publicKey, new RSAPrivateHWKey(algid, keyToken, attributes));
    }

    private AlgorithmId algorithmId() {
        return (algorithm == KeyPairAlgorithm.RSAPSS) ? RSAUtil.createAlgorithmId(RSAUtil.KeyType.PSS, null)
                : new AlgIdRSA();
    }

    /** Has the device build a key token from a key value structure. */
    private static byte[] buildToken(String ruleArray, byte[] keyValue) {
        byte[] rules = ByteUtils.stringToBytes(ruleArray);
        byte[] token = new byte[TOKEN_BUFFER_SIZE];
        hikmNativeInteger tokenLength = new hikmNativeInteger(token.length);
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        new HIKM().CSNDPKBJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0],
                new hikmNativeInteger(rules.length / 8), rules, new hikmNativeInteger(keyValue.length), keyValue,
                new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0), new byte[0],
                new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0), new byte[0],
                new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0), new byte[0], tokenLength, token);
        JCECCARuntimeException.check("CSNDPKB", returnCode, reasonCode);
        return Arrays.copyOf(token, tokenLength.getValue());
    }

    /** Has the device extract the public key token of a key token or label. */
    private static byte[] extractPublicToken(byte[] source) {
        byte[] sourceKey = keyIdentifier(source);
        byte[] token = new byte[TOKEN_BUFFER_SIZE];
        hikmNativeInteger tokenLength = new hikmNativeInteger(token.length);
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        new HIKM().CSNDPKXJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0],
                new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(sourceKey.length), sourceKey,
                tokenLength, token);
        JCECCARuntimeException.check("CSNDPKX", returnCode, reasonCode);
        return Arrays.copyOf(token, tokenLength.getValue());
    }

    /** Keeps a key token in the key data set under the label, or else a random one; returns the label. */
    private byte[] store(byte[] token) {
        byte[] keyLabel = (label != null) ? label : LabelUtils.randomLabel().getBytes(ByteUtils.iso88591Charset);
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        new HIKM().CSNDKRCJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0],
                new hikmNativeInteger(0), new byte[0], keyIdentifier(keyLabel), new hikmNativeInteger(token.length),
                token);
        JCECCARuntimeException.check("CSNDKRC", returnCode, reasonCode);
        return keyLabel;
    }

    /** The RSA key value structure: the modulus length in bits, then n, e, d, p, q, dP, dQ and qInv. */
    private static byte[] rsaKeyValue(int bits, BigInteger... values) {
        byte[] structure = keyValue(Arrays.copyOf(values, 8));
        return ByteBuffer.allocate(2 + structure.length).putShort((short) bits).put(structure).array();
    }

    /** The EC key value structure: curve type, 0, curve size, private value length 0, the public point. */
    private static byte[] ecKeyValue(ECNamedCurve.CurveType type, int bits, byte[] point) {
        return ByteBuffer.allocate(8 + point.length).put(type.getId()).put((byte) 0).putShort((short) bits)
                .putShort((short) 0).putShort((short) point.length).put(point).array();
    }

    /**
     * A key value structure: the lengths of the values, two bytes each, then
     * the values, unsigned big-endian; an absent value has length 0.
     */
    private static byte[] keyValue(BigInteger... values) {
        byte[][] magnitudes = new byte[values.length][];
        int length = 2 * values.length;
        for (int i = 0; i < values.length; i++) {
            magnitudes[i] = (values[i] == null) ? new byte[0] : values[i].toByteArray();
            if (magnitudes[i].length > 1 && magnitudes[i][0] == 0) {
                magnitudes[i] = Arrays.copyOfRange(magnitudes[i], 1, magnitudes[i].length);
            }
            length += magnitudes[i].length;
        }
        ByteBuffer structure = ByteBuffer.allocate(length);
        for (byte[] magnitude : magnitudes) {
            structure.putShort((short) magnitude.length);
        }
        for (byte[] magnitude : magnitudes) {
            structure.put(magnitude);
        }
        return structure.array();
    }

    /** Reads values from a token: their two-byte lengths from one offset, the values from another. */
    private static BigInteger[] readValues(ByteBuffer token, int lengthsAt, int count, int valuesAt) {
        BigInteger[] values = new BigInteger[count];
        for (int i = 0; i < count; i++) {
            byte[] value = new byte[token.getShort(lengthsAt + 2 * i)];
            token.position(valuesAt);
            token.get(value);
            valuesAt += value.length;
            values[i] = new BigInteger(1, value);
        }
        return values;
    }
}
