package com.ibm.crypto.hdwrCCA.provider;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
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

    /*
     * PKA key tokens. A token is a header (0x1E external, 0x1F internal; 0;
     * the token's length in 2 bytes; 4 zero bytes), a private key section
     * where there is a private key, and a public key section. Each section
     * begins with its identifier, a zero byte and its length in 2 bytes.
     * Lengths and values are big-endian, values unsigned; the offsets below
     * are from the start of the section.
     *   RSA private key, CRT form (0x08): +28 0x40 (a clear key); +54 to +65
     *     the lengths of p, q, dP, dQ, qInv and n; from +132 those values.
     *   RSA private key, modulus-exponent form (0x06): +28 0x40; +30 and +32
     *     the lengths of n and d; from +34 n and d.
     *   RSA public key (0x04): +6 the length of e; +8 the modulus length in
     *     bits; +10 the length of n, 0 where the private section holds n;
     *     from +12 e, then n.
     *   DSA private key (0x13): +28 0x40; +30 the length of x; from +32 x.
     *   DSA public key (0x14): +6 to +13 the lengths of p, q, g and y; from
     *     +14 those values.
     *   EC private key (0x20) and EC public key (0x21): see CSNDPKBJ.
     * A skeleton token, from which CSNDPKGJ generates a key pair, leaves the
     * key values out: it keeps the modulus length and e of an RSA key, p, q
     * and g of a DSA key, the curve type and size of an EC key.
     * Where a verb takes a key identifier, it is a key token or the label of
     * a record of the key data set.
     */
    static final byte PKA_EXTERNAL = 0x1E;
    static final byte PKA_INTERNAL = 0x1F;
    static final byte RSA_PUBLIC = 0x04;
    static final byte RSA_ME_PRIVATE = 0x06;
    static final byte RSA_CRT_PRIVATE = 0x08;
    static final byte DSA_PRIVATE = 0x13;
    static final byte DSA_PUBLIC = 0x14;
    static final byte EC_PRIVATE = 0x20;
    static final byte EC_PUBLIC = 0x21;

    /** Return code of a signature that does not verify. */
    static final int WARNING = 4;
    /** Reason code: a key token that the stand-in can't read, or a key it can't use for the request. */
    static final int INVALID_KEY_TOKEN = 6;
    /** Reason code, with return code 4: the signature does not verify. */
    static final int SIGNATURE_NOT_VERIFIED = 7;

    /**
     * Generates a key pair from a skeleton token, into an external token
     * (rule CLEAR) or an internal one (MASTER): an RSA key by the JDK's RSA
     * key pair generator, in the skeleton's form, with e = 65537 where the
     * skeleton has none; a DSA key from a random x; an EC key by the JDK's EC
     * key pair generator, on the prime curves that it has.
     */
    public void CSNDPKGJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleArrayCount,
            byte[] ruleArray, hikmNativeInteger regenerationDataLength, byte[] regenerationData,
            hikmNativeInteger skeletonKeyIdentifierLength, byte[] skeletonKeyIdentifier,
            byte[] transportKeyIdentifier, hikmNativeInteger generatedKeyIdentifierLength,
            byte[] generatedKeyIdentifier) {
        String form = keyword(ruleArray, 0);
        if (!form.equals("CLEAR") && !form.equals("MASTER")) {
            refuse(returnCode, reasonCode, UNKNOWN_REQUEST);
            return;
        }
        byte header = form.equals("CLEAR") ? PKA_EXTERNAL : PKA_INTERNAL;
        try {
            byte[] skeleton = Arrays.copyOf(skeletonKeyIdentifier, skeletonKeyIdentifierLength.getValue());
            int[] sections = sections(skeleton);
            int pub = sections[1];
            byte[] token;
            if (skeleton[pub] == RSA_PUBLIC) {
                int bits = readShort(skeleton, pub + 8);
                BigInteger e = number(fields(skeleton, pub + 6, 1, pub + 12)[0]);
                if (e.signum() == 0) {
                    e = RSAKeyGenParameterSpec.F4;
                }
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(new RSAKeyGenParameterSpec(bits, e), random);
                java.security.interfaces.RSAPrivateCrtKey key =
                        (java.security.interfaces.RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
                byte[] privateSection = (sections[0] >= 0 && skeleton[sections[0]] == RSA_ME_PRIVATE)
                        ? rsaMeSection(magnitude(key.getModulus()), magnitude(key.getPrivateExponent()))
                        : rsaCrtSection(magnitude(key.getPrimeP()), magnitude(key.getPrimeQ()),
                                magnitude(key.getPrimeExponentP()), magnitude(key.getPrimeExponentQ()),
                                magnitude(key.getCrtCoefficient()), magnitude(key.getModulus()));
                token = token(header, privateSection, rsaPublicSection(bits, magnitude(e), new byte[0]));
            } else if (skeleton[pub] == DSA_PUBLIC) {
                byte[][] pqg = fields(skeleton, pub + 6, 3, pub + 14);
                BigInteger p = number(pqg[0]);
                BigInteger q = number(pqg[1]);
                BigInteger x;
                do {
                    x = new BigInteger(q.bitLength(), random);
                } while (x.signum() == 0 || x.compareTo(q) >= 0);
                byte[] y = magnitude(number(pqg[2]).modPow(x, p));
                token = token(header, dsaPrivateSection(magnitude(x)), dsaPublicSection(pqg[0], pqg[1], pqg[2], y));
            } else {
                byte curveType = skeleton[pub + 8];
                int bits = readShort(skeleton, pub + 10);
                ECParameterSpec params = curve(curveType, bits);
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "SunEC");
                generator.initialize(params, random);
                KeyPair pair = generator.generateKeyPair();
                token = ecToken(curveType, (short) bits,
                        magnitude(((java.security.interfaces.ECPrivateKey) pair.getPrivate()).getS()),
                        encodePoint(((java.security.interfaces.ECPublicKey) pair.getPublic()).getW(), params));
                token[0] = header;
            }
            output(token, generatedKeyIdentifierLength, generatedKeyIdentifier, returnCode, reasonCode);
        } catch (RuntimeException | GeneralSecurityException e) {
            refuse(returnCode, reasonCode, INVALID_KEY_TOKEN);
        }
    }

    /**
     * Imports an external key token into an internal one; the rule array
     * names the algorithm of its private key: RSA, DSA or ECC.
     */
    public void CSNDPKIJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleArrayCount,
            byte[] ruleArray, hikmNativeInteger sourceKeyLength, byte[] sourceKey,
            byte[] importerKeyIdentifier, hikmNativeInteger targetKeyIdentifierLength,
            byte[] targetKeyIdentifier) {
        try {
            byte[] token = Arrays.copyOf(sourceKey, sourceKeyLength.getValue());
            int privateSection = sections(token)[0];
            if (token[0] != PKA_EXTERNAL || privateSection < 0
                    || !algorithm(token[privateSection]).equals(keyword(ruleArray, 0))) {
                refuse(returnCode, reasonCode, INVALID_KEY_TOKEN);
                return;
            }
            token[0] = PKA_INTERNAL;
            output(token, targetKeyIdentifierLength, targetKeyIdentifier, returnCode, reasonCode);
        } catch (RuntimeException e) {
            refuse(returnCode, reasonCode, INVALID_KEY_TOKEN);
        }
    }

    /** Deletes the record under a key label from the key data set. */
    public void CSNDKRDJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleArrayCount,
            byte[] ruleArray, byte[] keyLabel) {
        if (keyDataSet.remove(keyword(keyLabel)) == null) {
            refuse(returnCode, reasonCode, KEY_NOT_FOUND);
            return;
        }
        succeed(returnCode, reasonCode);
    }

    /**
     * Generates a digital signature of a hash with a private key: RSA (rules
     * RSA and PKCS-1.1) in PKCS #1 v1.5 format, block type 1; DSA (rule DSA)
     * and ECDSA (rule ECDSA) as r || s, each as long as the group order. A
     * DSA or ECDSA hash longer than the order is cut to the order's length.
     */
    public void CSNDDSGJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleArrayCount,
            byte[] ruleArray, hikmNativeInteger privateKeyIdentifierLength, byte[] privateKeyIdentifier,
            hikmNativeInteger hashLength, byte[] hash, hikmNativeInteger signatureFieldLength,
            hikmNativeInteger signatureBitLength, byte[] signatureField) {
        String algorithm = signatureAlgorithm(ruleArray);
        byte[] token = keyToken(privateKeyIdentifier, privateKeyIdentifierLength.getValue());
        if (algorithm == null || token == null) {
            refuse(returnCode, reasonCode, algorithm == null ? UNKNOWN_REQUEST : KEY_NOT_FOUND);
            return;
        }
        byte[] data = Arrays.copyOf(hash, hashLength.getValue());
        try {
            int[] sections = sections(token);
            int priv = sections[0];
            if (priv < 0 || !algorithm(token[priv]).equals(algorithm)) {
                refuse(returnCode, reasonCode, INVALID_KEY_TOKEN);
                return;
            }
            byte[] signature;
            if (algorithm.equals("RSA")) {
                BigInteger[] key = rsaPublic(token, sections);
                int length = (key[0].bitLength() + 7) / 8;
                BigInteger m = number(pkcs1Block(data, length));
                BigInteger s;
                if (token[priv] == RSA_CRT_PRIVATE) {
                    byte[][] v = fields(token, priv + 54, 6, priv + 132);
                    BigInteger p = number(v[0]);
                    BigInteger q = number(v[1]);
                    BigInteger m1 = m.modPow(number(v[2]), p);
                    BigInteger m2 = m.modPow(number(v[3]), q);
                    s = m1.subtract(m2).multiply(number(v[4])).mod(p).multiply(q).add(m2);
                } else {
                    s = m.modPow(number(fields(token, priv + 30, 2, priv + 34)[1]), key[0]);
                }
                signature = fixed(s, length);
            } else if (algorithm.equals("DSA")) {
                byte[][] v = fields(token, sections[1] + 6, 4, sections[1] + 14);
                BigInteger p = number(v[0]);
                BigInteger q = number(v[1]);
                BigInteger x = number(fields(token, priv + 30, 1, priv + 32)[0]);
                BigInteger z = truncate(data, q);
                BigInteger r;
                BigInteger s;
                do {
                    BigInteger k;
                    do {
                        k = new BigInteger(q.bitLength(), random);
                    } while (k.signum() == 0 || k.compareTo(q) >= 0);
                    r = number(v[2]).modPow(k, p).mod(q);
                    s = k.modInverse(q).multiply(z.add(x.multiply(r))).mod(q);
                } while (r.signum() == 0 || s.signum() == 0);
                int length = (q.bitLength() + 7) / 8;
                signature = concatenate(fixed(r, length), fixed(s, length));
            } else {
                ECParameterSpec params = curve(token[sections[1] + 8], readShort(token, sections[1] + 10));
                BigInteger s = number(fields(token, priv + 74, 1, priv + 76)[0]);
                Signature signer = Signature.getInstance("NONEwithECDSAinP1363Format", "SunEC");
                signer.initSign(KeyFactory.getInstance("EC", "SunEC").generatePrivate(new ECPrivateKeySpec(s, params)),
                        random);
                signer.update(data);
                signature = signer.sign();
            }
            signatureBitLength.setValue(8 * signature.length);
            output(signature, signatureFieldLength, signatureField, returnCode, reasonCode);
        } catch (RuntimeException | GeneralSecurityException e) {
            refuse(returnCode, reasonCode, INVALID_KEY_TOKEN);
        }
    }

    /**
     * Verifies a digital signature of a hash with a public key, in the forms
     * of CSNDDSGJ; the two halves of a DSA or ECDSA signature are r and s. A
     * signature that does not verify gets return code 4.
     */
    public void CSNDDSVJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleArrayCount,
            byte[] ruleArray, hikmNativeInteger publicKeyIdentifierLength, byte[] publicKeyIdentifier,
            hikmNativeInteger hashLength, byte[] hash, hikmNativeInteger signatureFieldLength,
            byte[] signatureField) {
        String algorithm = signatureAlgorithm(ruleArray);
        byte[] token = keyToken(publicKeyIdentifier, publicKeyIdentifierLength.getValue());
        if (algorithm == null || token == null) {
            refuse(returnCode, reasonCode, algorithm == null ? UNKNOWN_REQUEST : KEY_NOT_FOUND);
            return;
        }
        byte[] data = Arrays.copyOf(hash, hashLength.getValue());
        byte[] signature = Arrays.copyOf(signatureField, signatureFieldLength.getValue());
        try {
            int[] sections = sections(token);
            int pub = sections[1];
            if (!algorithm(token[pub]).equals(algorithm)) {
                refuse(returnCode, reasonCode, INVALID_KEY_TOKEN);
                return;
            }
            BigInteger r = number(Arrays.copyOfRange(signature, 0, signature.length / 2));
            BigInteger s = number(Arrays.copyOfRange(signature, signature.length / 2, signature.length));
            boolean verified;
            if (algorithm.equals("RSA")) {
                BigInteger[] key = rsaPublic(token, sections);
                int length = (key[0].bitLength() + 7) / 8;
                BigInteger value = number(signature);
                verified = signature.length == length && value.compareTo(key[0]) < 0 && data.length <= length - 11
                        && MessageDigest.isEqual(fixed(value.modPow(key[1], key[0]), length), pkcs1Block(data, length));
            } else if (algorithm.equals("DSA")) {
                byte[][] v = fields(token, pub + 6, 4, pub + 14);
                BigInteger p = number(v[0]);
                BigInteger q = number(v[1]);
                verified = r.signum() > 0 && r.compareTo(q) < 0 && s.signum() > 0 && s.compareTo(q) < 0;
                if (verified) {
                    BigInteger w = s.modInverse(q);
                    BigInteger u1 = truncate(data, q).multiply(w).mod(q);
                    BigInteger u2 = r.multiply(w).mod(q);
                    verified = number(v[2]).modPow(u1, p).multiply(number(v[3]).modPow(u2, p)).mod(p).mod(q).equals(r);
                }
            } else {
                ECParameterSpec params = curve(token[pub + 8], readShort(token, pub + 10));
                int length = (params.getOrder().bitLength() + 7) / 8;
                verified = r.bitLength() <= 8 * length && s.bitLength() <= 8 * length;
                if (verified) {
                    ECPoint w = decodePoint(fields(token, pub + 12, 1, pub + 14)[0], params);
                    Signature verifier = Signature.getInstance("NONEwithECDSAinP1363Format", "SunEC");
                    verifier.initVerify(KeyFactory.getInstance("EC", "SunEC").generatePublic(new ECPublicKeySpec(w, params)));
                    verifier.update(data);
                    verified = verifier.verify(concatenate(fixed(r, length), fixed(s, length)));
                }
            }
            if (verified) {
                succeed(returnCode, reasonCode);
            } else {
                returnCode.setValue(WARNING);
                reasonCode.setValue(SIGNATURE_NOT_VERIFIED);
            }
        } catch (RuntimeException | GeneralSecurityException e) {
            refuse(returnCode, reasonCode, INVALID_KEY_TOKEN);
        }
    }

    /** The keyword in the given place of a rule array, of 8-byte keywords. */
    static String keyword(byte[] ruleArray, int index) {
        int end = Math.min(ruleArray.length, 8 * index + 8);
        return (8 * index >= end) ? "" : keyword(Arrays.copyOfRange(ruleArray, 8 * index, end));
    }

    /** The key token of a key identifier: the token itself, or the record under a key label (null where none). */
    private static byte[] keyToken(byte[] identifier, int length) {
        byte[] id = Arrays.copyOf(identifier, length);
        if (length > 0 && (id[0] == PKA_EXTERNAL || id[0] == PKA_INTERNAL)) {
            return id;
        }
        byte[] record = keyDataSet.get(keyword(id));
        return (record == null) ? null : record.clone();
    }

    /** The offsets of a key token's private and public key sections; the private one is -1 where there is none. */
    private static int[] sections(byte[] token) {
        int privateSection = -1;
        int offset = 8;
        while (offset + 4 <= token.length) {
            byte id = token[offset];
            if (id == RSA_PUBLIC || id == DSA_PUBLIC || id == EC_PUBLIC) {
                return new int[] {privateSection, offset};
            }
            int length = readShort(token, offset + 2);
            if (privateSection >= 0 || length < 4) {
                break;
            }
            privateSection = offset;
            offset += length;
        }
        throw new IllegalArgumentException("Not a PKA key token");
    }

    /** The algorithm of a key section: RSA, DSA or ECC. */
    private static String algorithm(byte section) {
        switch (section) {
        case RSA_PUBLIC: case RSA_ME_PRIVATE: case RSA_CRT_PRIVATE: return "RSA";
        case DSA_PUBLIC: case DSA_PRIVATE: return "DSA";
        case EC_PUBLIC: case EC_PRIVATE: return "ECC";
        default: return "";
        }
    }

    /** The algorithm that a signature verb's rule array asks for, or null. */
    private static String signatureAlgorithm(byte[] ruleArray) {
        switch (keyword(ruleArray, 0)) {
        case "RSA": return keyword(ruleArray, 1).equals("PKCS-1.1") ? "RSA" : null;
        case "DSA": return "DSA";
        case "ECDSA": return "ECC";
        default: return null;
        }
    }

    /** n and e of an RSA key token. */
    private static BigInteger[] rsaPublic(byte[] token, int[] sections) {
        int pub = sections[1];
        byte[] e = fields(token, pub + 6, 1, pub + 12)[0];
        int modulusLength = readShort(token, pub + 10);
        byte[] n;
        if (modulusLength > 0) {
            n = Arrays.copyOfRange(token, pub + 12 + e.length, pub + 12 + e.length + modulusLength);
        } else if (token[sections[0]] == RSA_CRT_PRIVATE) {
            n = fields(token, sections[0] + 54, 6, sections[0] + 132)[5];
        } else {
            n = fields(token, sections[0] + 30, 2, sections[0] + 34)[0];
        }
        return new BigInteger[] {number(n), number(e)};
    }

    /** The PKCS #1 v1.5 block of type 1 of the data: 0, 1, bytes 0xFF, 0, the data. */
    private static byte[] pkcs1Block(byte[] data, int length) {
        if (data.length > length - 11) {
            throw new IllegalArgumentException("The hash is too long for the key");
        }
        byte[] block = new byte[length];
        block[1] = 1;
        Arrays.fill(block, 2, length - data.length - 1, (byte) 0xFF);
        System.arraycopy(data, 0, block, length - data.length, data.length);
        return block;
    }

    /** The hash as a number, cut to the bit length of q. */
    private static BigInteger truncate(byte[] hash, BigInteger q) {
        BigInteger z = number(hash);
        int excess = 8 * hash.length - q.bitLength();
        return (excess > 0) ? z.shiftRight(excess) : z;
    }

    /** The domain parameters of a prime curve (curve type 0) of the given size, from the JDK's EC parameters. */
    private static ECParameterSpec curve(byte curveType, int bits) throws GeneralSecurityException {
        if (curveType != 0) {
            throw new InvalidKeyException("Unknown curve type " + curveType);
        }
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC", "SunEC");
        params.init(new ECGenParameterSpec("secp" + bits + "r1"));
        return params.getParameterSpec(ECParameterSpec.class);
    }

    /** The uncompressed encoding of a point: 4, then x and y, each as long as the field. */
    private static byte[] encodePoint(ECPoint point, ECParameterSpec params) {
        int length = (params.getCurve().getField().getFieldSize() + 7) / 8;
        return concatenate(new byte[] {4}, fixed(point.getAffineX(), length), fixed(point.getAffineY(), length));
    }

    private static ECPoint decodePoint(byte[] encoded, ECParameterSpec params) {
        int length = (params.getCurve().getField().getFieldSize() + 7) / 8;
        if (encoded.length != 1 + 2 * length || encoded[0] != 4) {
            throw new IllegalArgumentException("Not an uncompressed point");
        }
        return new ECPoint(number(Arrays.copyOfRange(encoded, 1, 1 + length)),
                number(Arrays.copyOfRange(encoded, 1 + length, encoded.length)));
    }

    /** A key token: its header, then its sections. */
    private static byte[] token(byte header, byte[]... sections) {
        ByteBuffer token = ByteBuffer.allocate(8 + concatenate(sections).length);
        token.put(header).put((byte) 0).putShort((short) token.capacity()).putInt(0).put(concatenate(sections));
        return token.array();
    }

    /** A key section: identifier, 0, length; the values' lengths from one offset, the values from another. */
    private static byte[] section(byte id, int lengthsAt, int valuesAt, byte[]... values) {
        ByteBuffer section = ByteBuffer.allocate(valuesAt + concatenate(values).length);
        section.put(id).put((byte) 0).putShort((short) section.capacity());
        for (int i = 0; i < values.length; i++) {
            section.putShort(lengthsAt + 2 * i, (short) values[i].length);
        }
        section.position(valuesAt);
        section.put(concatenate(values));
        return section.array();
    }

    private static byte[] rsaCrtSection(byte[] p, byte[] q, byte[] dP, byte[] dQ, byte[] qInv, byte[] n) {
        byte[] section = section(RSA_CRT_PRIVATE, 54, 132, p, q, dP, dQ, qInv, n);
        section[28] = 0x40;
        return section;
    }

    private static byte[] rsaMeSection(byte[] n, byte[] d) {
        byte[] section = section(RSA_ME_PRIVATE, 30, 34, n, d);
        section[28] = 0x40;
        return section;
    }

    private static byte[] rsaPublicSection(int bits, byte[] e, byte[] n) {
        byte[] section = section(RSA_PUBLIC, 6, 12, e, n);
        // the modulus length in bits comes between the lengths of e and n
        ByteBuffer.wrap(section).putShort(8, (short) bits).putShort(10, (short) n.length);
        return section;
    }

    private static byte[] dsaPrivateSection(byte[] x) {
        byte[] section = section(DSA_PRIVATE, 30, 32, x);
        section[28] = 0x40;
        return section;
    }

    private static byte[] dsaPublicSection(byte[] p, byte[] q, byte[] g, byte[] y) {
        return section(DSA_PUBLIC, 6, 14, p, q, g, y);
    }

    /** Builds an RSA or DSA external key token of a key value structure (see CSNDPKBJ). */
    private static byte[] pkaToken(String form, byte[] keyValue) {
        if (form.startsWith("RSA-")) {
            int bits = readShort(keyValue, 0);
            byte[][] v = fields(keyValue, 2, 8, 18);
            switch (form) {
            case "RSA-PUBL":
                return token(PKA_EXTERNAL, rsaPublicSection(bits, v[1], v[0]));
            case "RSA-CRT":
                return token(PKA_EXTERNAL, rsaCrtSection(v[3], v[4], v[5], v[6], v[7], v[0]),
                        rsaPublicSection(bits, v[1], new byte[0]));
            case "RSA-PRIV":
                return token(PKA_EXTERNAL, rsaMeSection(v[0], v[2]), rsaPublicSection(bits, v[1], new byte[0]));
            default:
                break;
            }
        } else {
            byte[][] v = fields(keyValue, 0, 5, 10);
            switch (form) {
            case "DSA-PUBL":
                return token(PKA_EXTERNAL, dsaPublicSection(v[0], v[1], v[2], v[3]));
            case "DSA-PRIV":
                return token(PKA_EXTERNAL, dsaPrivateSection(v[4]), dsaPublicSection(v[0], v[1], v[2], v[3]));
            default:
                break;
            }
        }
        throw new IllegalArgumentException("Unknown key form " + form);
    }

    /** Reads fields: their two-byte lengths from one offset, the fields one after another from another. */
    private static byte[][] fields(byte[] data, int lengthsAt, int count, int valuesAt) {
        byte[][] fields = new byte[count][];
        for (int i = 0; i < count; i++) {
            int length = readShort(data, lengthsAt + 2 * i);
            if (valuesAt + length > data.length) {
                throw new IllegalArgumentException("A field runs past the end");
            }
            fields[i] = Arrays.copyOfRange(data, valuesAt, valuesAt + length);
            valuesAt += length;
        }
        return fields;
    }

    private static int readShort(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    private static BigInteger number(byte[] magnitude) {
        return new BigInteger(1, magnitude);
    }

    /** A non-negative number's bytes, without a leading zero byte. */
    private static byte[] magnitude(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return (bytes.length > 1 && bytes[0] == 0) ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    /** A non-negative number in exactly the given number of bytes. */
    private static byte[] fixed(BigInteger value, int length) {
        byte[] bytes = magnitude(value);
        if (bytes.length > length) {
            throw new IllegalArgumentException("The number is too long");
        }
        byte[] result = new byte[length];
        System.arraycopy(bytes, 0, result, length - bytes.length, bytes.length);
        return result;
    }

    private static byte[] concatenate(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }
        return result;
    }

    /**
     * Builds an external PKA key token from a key value structure; the first
     * keyword of the rule array gives its form. RSA-CRT, RSA-PRIV (modulus and
     * private exponent) and RSA-PUBL: the modulus length in bits, then the
     * lengths of n, e, d, p, q, dP, dQ and qInv, two bytes each, then those
     * values; a value that the form does not need has length 0. DSA-PRIV and
     * DSA-PUBL: the lengths of p, q, g, y and x, then those values. Any other
     * form is an EC key: curve type, a zero byte, the prime's bit length, the
     * private value's length, the public point's length, the private value,
     * the public point. The EC token holds a private key section with the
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
        String form = keyword(ruleArray, 0);
        if (form.startsWith("RSA-") || form.startsWith("DSA-")) {
            try {
                output(pkaToken(form, Arrays.copyOf(keyValue, keyValueLength.getValue())), keyTokenLength, keyToken,
                        returnCode, reasonCode);
            } catch (RuntimeException e) {
                refuse(returnCode, reasonCode, UNKNOWN_REQUEST);
            }
            return;
        }
        ByteBuffer value = ByteBuffer.wrap(keyValue, 0, keyValueLength.getValue());
        byte curveType = value.get();
        value.get();
        short bits = value.getShort();
        byte[] privateValue = new byte[value.getShort()];
        byte[] point = new byte[value.getShort()];
        value.get(privateValue).get(point);
        output(ecToken(curveType, bits, privateValue, point), keyTokenLength, keyToken, returnCode, reasonCode);
    }

    /** An external EC key token: its header, a private key section where there is a private value, a public key section. */
    private static byte[] ecToken(byte curveType, short bits, byte[] privateValue, byte[] point) {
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
        return token.array();
    }

    /**
     * Extracts the public key token of a PKA key token, or of the record under
     * a key label: the header and the public key section, which for an RSA
     * key also holds n.
     */
    public void CSNDPKXJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
            hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleArrayCount,
            byte[] ruleArray, hikmNativeInteger sourceKeyLength, byte[] sourceKey,
            hikmNativeInteger publicKeyTokenLength, byte[] publicKeyToken) {
        byte[] source = keyToken(sourceKey, sourceKeyLength.getValue());
        if (source == null) {
            refuse(returnCode, reasonCode, KEY_NOT_FOUND);
            return;
        }
        try {
            int[] sections = sections(source);
            int pub = sections[1];
            byte[] publicSection = Arrays.copyOfRange(source, pub, pub + readShort(source, pub + 2));
            if (source[pub] == RSA_PUBLIC && readShort(source, pub + 10) == 0) {
                BigInteger[] key = rsaPublic(source, sections);
                publicSection = rsaPublicSection(readShort(source, pub + 8), magnitude(key[1]), magnitude(key[0]));
            }
            output(token(PKA_EXTERNAL, publicSection), publicKeyTokenLength, publicKeyToken, returnCode,
                    reasonCode);
        } catch (RuntimeException e) {
            refuse(returnCode, reasonCode, INVALID_KEY_TOKEN);
        }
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
            byte[] mac = cmac(keys[1], concatenate(header.getBytes(StandardCharsets.ISO_8859_1), field));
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
            if (!MessageDigest.isEqual(mac, cmac(keys[1], concatenate(header, field))) || length == 0 || 2 + length > field.length) {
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
        byte[] block = concatenate((new String(optBlockId, StandardCharsets.ISO_8859_1)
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
