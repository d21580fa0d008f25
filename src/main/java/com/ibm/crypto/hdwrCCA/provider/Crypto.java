package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SignatureException;
import java.util.Arrays;

/**
 * Signs and verifies on the device, with its digital signature generate and
 * verify verbs, under the key token or the key label of a key. RSA signatures
 * have the PKCS #1 v1.5 format: a hash is first put into its DigestInfo
 * (MD2, MD5 or SHA-1/224/256/384/512, told apart by the length of the hash,
 * and MD2 from MD5 by the algorithm name), other data is signed as it is. DSA
 * and ECDSA signatures are DER-encoded sequences of r and s. A verb that fails
 * throws JCECCARuntimeException with its return and reason codes.
 */
final class Crypto {

    /** The signature algorithms, by the kind of key. */
    enum Algorithm {
        RSA, DSA, EC
    }

    /** Room for the longest signature: of a 4096-bit RSA key. */
    private static final int SIGNATURE_BUFFER_SIZE = 512;

    /** The DER encodings of the DigestInfo up to the hash, by digest algorithm. */
    private static final String MD2_PREFIX = "3020300C06082A864886F70D020205000410";
    private static final String MD5_PREFIX = "3020300C06082A864886F70D020505000410";
    private static final String SHA1_PREFIX = "3021300906052B0E03021A05000414";
    private static final String SHA224_PREFIX = "302D300D06096086480165030402040500041C";
    private static final String SHA256_PREFIX = "3031300D060960864801650304020105000420";
    private static final String SHA384_PREFIX = "3041300D060960864801650304020205000430";
    private static final String SHA512_PREFIX = "3051300D060960864801650304020305000440";

    /**
     * Signs the data, a hash if <code>hashed</code>.
     *
     * @param keyToken the private key token or key label
     * @param name the name of the signature algorithm
     */
    byte[] sign(byte[] keyToken, byte[] data, int offset, int length, Algorithm algorithm, boolean hashed,
            String name) throws SignatureException {
        byte[] hash = Arrays.copyOfRange(data, offset, offset + length);
        if (algorithm == Algorithm.RSA && hashed) {
            hash = digestInfo(hash, name);
        }
        byte[] ruleArray = ruleArray(algorithm);
        byte[] keyIdentifier = KeyPairUtils.keyIdentifier(keyToken);
        byte[] signature = new byte[SIGNATURE_BUFFER_SIZE];
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger signatureLength = new hikmNativeInteger(signature.length);
        new HIKM().CSNDDSGJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0],
                new hikmNativeInteger(ruleArray.length / 8), ruleArray,
                new hikmNativeInteger(keyIdentifier.length), keyIdentifier, new hikmNativeInteger(hash.length), hash,
                signatureLength, new hikmNativeInteger(0), signature);
        JCECCARuntimeException.check("CSNDDSG", returnCode, reasonCode);
        signature = Arrays.copyOf(signature, signatureLength.getValue());
        return (algorithm == Algorithm.RSA) ? signature : encodeSignature(signature);
    }

    /**
     * Verifies the signature of the data, a hash if <code>hashed</code>.
     *
     * @param keyToken the public key token
     * @param name the name of the signature algorithm
     * @throws SignatureException if a DSA or ECDSA signature is not a
     *         DER-encoded sequence of two integers
     */
    boolean verify(byte[] keyToken, byte[] data, int offset, int length, byte[] signature, int signatureOffset,
            int signatureLength, Algorithm algorithm, boolean hashed, String name) throws SignatureException {
        byte[] hash = Arrays.copyOfRange(data, offset, offset + length);
        if (algorithm == Algorithm.RSA && hashed) {
            hash = digestInfo(hash, name);
        }
        byte[] signatureField = Arrays.copyOfRange(signature, signatureOffset, signatureOffset + signatureLength);
        if (algorithm != Algorithm.RSA) {
            signatureField = decodeSignature(signatureField);
        }
        byte[] ruleArray = ruleArray(algorithm);
        byte[] keyIdentifier = KeyPairUtils.keyIdentifier(keyToken);
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        new HIKM().CSNDDSVJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0],
                new hikmNativeInteger(ruleArray.length / 8), ruleArray,
                new hikmNativeInteger(keyIdentifier.length), keyIdentifier, new hikmNativeInteger(hash.length), hash,
                new hikmNativeInteger(signatureField.length), signatureField);
        if (returnCode.getValue() == 4) {
            // the signature does not verify
            return false;
        }
        JCECCARuntimeException.check("CSNDDSV", returnCode, reasonCode);
        return true;
    }

    private static byte[] ruleArray(Algorithm algorithm) {
        switch (algorithm) {
        case RSA:
            return ByteUtils.stringToBytes("RSA     PKCS-1.1");
        case DSA:
            return ByteUtils.stringToBytes("DSA     ");
        default:
            return ByteUtils.stringToBytes("ECDSA   ");
        }
    }

    private static byte[] digestInfo(byte[] hash, String name) throws SignatureException {
        String prefix;
        switch (hash.length) {
        case 16:
            prefix = (name != null && name.toUpperCase().startsWith("MD2")) ? MD2_PREFIX : MD5_PREFIX;
            break;
        case 20:
            prefix = SHA1_PREFIX;
            break;
        case 28:
            prefix = SHA224_PREFIX;
            break;
        case 32:
            prefix = SHA256_PREFIX;
            break;
        case 48:
            prefix = SHA384_PREFIX;
            break;
        case 64:
            prefix = SHA512_PREFIX;
            break;
        default:
            throw new SignatureException("No digest algorithm has a hash of " + hash.length + " bytes");
        }
        byte[] header = ByteUtils.hexToBytes(prefix);
        byte[] digestInfo = Arrays.copyOf(header, header.length + hash.length);
        System.arraycopy(hash, 0, digestInfo, header.length, hash.length);
        return digestInfo;
    }

    /** Encodes r || s, two halves of equal length, as a DER sequence of two integers. */
    private static byte[] encodeSignature(byte[] rs) throws SignatureException {
        int half = rs.length / 2;
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(rs, 0, half));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(rs, half, rs.length));
        try {
            DerOutputStream out = new DerOutputStream();
            out.putSequence(new DerValue[] {
                new DerValue(DerValue.tag_Integer, r.toByteArray()),
                new DerValue(DerValue.tag_Integer, s.toByteArray())
            });
            return out.toByteArray();
        } catch (IOException e) {
            throw new SignatureException("Cannot encode the signature", e);
        }
    }

    /** Decodes a DER sequence of two integers into r || s, two halves of equal length. */
    private static byte[] decodeSignature(byte[] signature) throws SignatureException {
        BigInteger r;
        BigInteger s;
        try {
            DerValue sequence = new DerValue(signature);
            if (sequence.getTag() != DerValue.tag_Sequence) {
                throw new SignatureException("The signature is not a sequence");
            }
            DerInputStream in = sequence.getData();
            r = in.getInteger();
            s = in.getInteger();
            if (in.available() != 0) {
                throw new SignatureException("The signature has more than two integers");
            }
        } catch (IOException e) {
            throw new SignatureException("Cannot decode the signature", e);
        }
        if (r.signum() <= 0 || s.signum() <= 0) {
            throw new SignatureException("The signature has an integer that is not positive");
        }
        int half = Math.max(r.bitLength(), s.bitLength()) / 8 + 1;
        byte[] rs = new byte[2 * half];
        byte[] rBytes = r.toByteArray();
        byte[] sBytes = s.toByteArray();
        System.arraycopy(rBytes, 0, rs, half - rBytes.length, rBytes.length);
        System.arraycopy(sBytes, 0, rs, rs.length - sBytes.length, sBytes.length);
        return rs;
    }
}
