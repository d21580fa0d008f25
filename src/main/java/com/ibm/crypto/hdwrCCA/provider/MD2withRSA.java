/*
 * Implements a JCA signature engine that hashes message bytes with a MessageDigest picked at
 * construction and hands the hash to Crypto to sign or verify with RSA. Initialisation stores byte
 * tokens rather than keys: an RSAPrivateHWKey's token and external token, a sensitive
 * PKCS11RSAPrivateKey's label, a token built from a software key's encoding, or a public key
 * token. engineUpdate feeds the shared digest, and engineSign or engineVerify take its hash, which
 * also resets it for the next message. Signing can import the external token after a specific
 * failure and keep it until the next initSign.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.AlgorithmParameterSpec;

public final class MD2withRSA
extends SignatureSpi {
    /**
     * Token passed to Crypto.sign: an RSAPrivateHWKey's own token, the label bytes of a sensitive
     * PKCS11 key, or a token built from a software key's encoding; replaced only when
     * engineInitSign succeeds.
     */
    private byte[] privateKeyToken;
    /**
     * Set only for RSAPrivateHWKey keys and null otherwise; engineSign needs it before it can try
     * the import retry.
     */
    private byte[] externalKeyToken;
    /**
     * Cleared by every successful engineInitSign and filled by the retry in engineSign; while
     * non-null it is used instead of privateKeyToken, so later signs skip the original token.
     */
    private byte[] importedToken;
    private byte[] publicKeyToken;
    /**
     * Shared by update, sign and verify; it accumulates message bytes from an init call until the
     * next digest() call.
     */
    private MessageDigest digest;
    private String algorithmName;
    /**
     * Every logging call is guarded by a null check on this field, so a null value turns logging
     * off.
     */
    private static Debug debug;
    private static String debugName;
    /**
     * Every provider name, algorithm name, exception message and log text in the class is read
     * from this array by fixed index.
     */
    private static final String[] strings;

    // Decodes the string table: two packed sections of length-prefixed chunks, each chunk XOR-masked.
    static {
        String[] stringArray = new String[42];
        int n = 0;
        String s = "";
        int n2 = s.length();
        // The first chunk's length is given here; each later chunk's length is the character just
        // before it.
        int n3 = 75;
        // Starts at -1 because the loop increments before each substring; with length 75 the first
        // chunk is [0,75), the length character sits at 75 and the next chunk starts at 76.
        int n4 = -1;
        int xorKey = 72;
        boolean secondSection = false;
        while (true) {
            n4++;
            char[] cArray = s.substring(n4, n4 + n3).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles with a period of 7 over the character's position within its
                // chunk and is combined with the current section's key.
                switch (index % 7) {
                    case 0: {
                        mask = 28;
                        break;
                    }
                    case 1: {
                        mask = 57;
                        break;
                    }
                    case 2: {
                        mask = 5;
                        break;
                    }
                    case 3: {
                        mask = 86;
                        break;
                    }
                    case 4: {
                        mask = 3;
                        break;
                    }
                    case 5: {
                        mask = 47;
                        break;
                    }
                    default: {
                        mask = 33;
                        break;
                    }
                }
                cArray[index] = (char)(cArray[index] ^ (xorKey ^ mask));
                index++;
            } while (index < cArray.length);
            // Chunks from both sections go into one array in order, so together they must number
            // at most 42 or this store throws ArrayIndexOutOfBoundsException.
            stringArray[n++] = new String(cArray).intern();
            n4 += n3;
            if (n4 < n2) {
                n3 = s.charAt(n4);
                continue;
            }
            // The end of the first section switches to the second with its own start length and
            // key; the end of the second ends the loop.
            if (secondSection) {
                break;
            }
            s = "";
            n2 = s.length();
            n3 = 22;
            n4 = -1;
            xorKey = 113;
            secondSection = true;
        }
        strings = stringArray;
        debug = Debug.getInstance(strings[12]);
        debugName = strings[36];
    }

    /**
     * The first provider found, checked in this order, supplies the digest; the last branch asks
     * for a different algorithm and provider without a presence check. Both checked exceptions
     * become a RuntimeException carrying only the message, so construction fails rather than
     * leaving digest null.
     */
    public MD2withRSA() throws RuntimeException {
        // Passed unchanged to every Crypto.sign and Crypto.verify call.
        this.algorithmName = strings[20];
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, strings[30]);
        }
        try {
            if (Security.getProvider(strings[27]) != null) {
                this.digest = MessageDigest.getInstance(strings[23], strings[13]);
            } else if (Security.getProvider(strings[11]) != null) {
                this.digest = MessageDigest.getInstance(strings[23], strings[33]);
            } else {
                this.digest = MessageDigest.getInstance(strings[15], strings[16]);
            }
        }
        catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugName, strings[5], noSuchAlgorithmException);
            }
            throw new RuntimeException(noSuchAlgorithmException.getMessage());
        }
        catch (NoSuchProviderException noSuchProviderException) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugName, strings[5], noSuchProviderException);
            }
            throw new RuntimeException(noSuchProviderException.getMessage());
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugName, strings[5]);
        }
    }

    /**
     * Parameters are not supported: both setters and the getter log and then always throw
     * UnsupportedOperationException.
     */
    @Override
    protected void engineSetParameter(AlgorithmParameterSpec algorithmParameterSpec) throws UnsupportedOperationException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, strings[26], algorithmParameterSpec);
            debug.text(Debug.TYPE_PUBLIC, debugName, strings[31], strings[37]);
        }
        throw new UnsupportedOperationException(strings[22]);
    }

    @Override
    protected void engineSetParameter(String param, Object value) throws UnsupportedOperationException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, strings[31], param, value);
            debug.text(Debug.TYPE_PUBLIC, debugName, strings[31], strings[28]);
        }
        throw new UnsupportedOperationException(strings[25]);
    }

    @Override
    protected Object engineGetParameter(String param) throws UnsupportedOperationException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, strings[9], param);
            debug.text(Debug.TYPE_PUBLIC, debugName, strings[41], strings[7]);
        }
        throw new UnsupportedOperationException(strings[38]);
    }

    /**
     * Key types are tried in order, so an RSAPrivateHWKey matches before the generic RSAPrivateKey
     * check. Each successful branch replaces the tokens, clears importedToken and resets the
     * digest, dropping bytes fed before init; each failure throws InvalidKeyException before any
     * field changes, so the previous initialisation stays in place.
     */
    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, strings[6], privateKey);
        }
        if (privateKey instanceof RSAPrivateHWKey) {
            this.privateKeyToken = ((RSAPrivateHWKey)privateKey).getToken();
            this.externalKeyToken = ((RSAPrivateHWKey)privateKey).getExternalKeyToken();
            this.importedToken = null;
            this.digest.reset();
        } else if (privateKey instanceof PKCS11RSAPrivateKey
                && Boolean.TRUE.equals(((PKCS11RSAPrivateKey)privateKey).getSensitive())) {
            // Boolean.TRUE.equals treats a null getSensitive result as false, so such a key skips
            // this branch; inside it, HardwareKeyAttributes must also confirm sensitivity before
            // the label is read.
            if (!HardwareKeyAttributes.isSensitive((PKCS11RSAPrivateKey)privateKey)) {
                InvalidKeyException invalidKeyException = new InvalidKeyException(strings[3]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugName, strings[29], invalidKeyException);
                    debug.exit(Debug.TYPE_FINE, debugName, strings[29]);
                }
                throw invalidKeyException;
            }
            String keyLabel = HardwareKeyAttributes.getKeyLabel((PKCS11RSAPrivateKey)privateKey);
            if (keyLabel == null) {
                InvalidKeyException invalidKeyException = new InvalidKeyException(strings[17]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugName, strings[29], invalidKeyException);
                    debug.exit(Debug.TYPE_FINE, debugName, strings[29]);
                }
                throw invalidKeyException;
            }
            // ISO-8859-1 maps each char to one byte, replacing chars above 0xFF; externalKeyToken
            // is null here, so the sign retry never applies to this key.
            this.privateKeyToken = keyLabel.getBytes(StandardCharsets.ISO_8859_1);
            this.externalKeyToken = null;
            this.importedToken = null;
            this.digest.reset();
        } else if (privateKey instanceof RSAPrivateKey) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[29], strings[4]);
            }
            try {
                // Any failure, checked or unchecked, while building the token is wrapped as
                // InvalidKeyException with its cause kept.
                this.privateKeyToken = new RSAPrivateHWKey(privateKey.getEncoded()).getToken();
                this.externalKeyToken = null;
                this.importedToken = null;
                this.digest.reset();
            }
            catch (Exception exception) {
                InvalidKeyException invalidKeyException = new InvalidKeyException(exception.getMessage(), exception);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugName, strings[29], exception);
                    debug.exception(Debug.TYPE_PUBLIC, debugName, strings[29], invalidKeyException);
                    debug.exit(Debug.TYPE_FINE, debugName, strings[29]);
                }
                throw invalidKeyException;
            }
        } else {
            // Any other key type, including null, is rejected with the key's string form appended
            // to the message.
            StringBuilder stringBuilder = new StringBuilder(strings[32]);
            stringBuilder.append(privateKey);
            InvalidKeyException invalidKeyException = new InvalidKeyException(stringBuilder.toString());
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugName, strings[29], invalidKeyException);
                debug.exit(Debug.TYPE_FINE, debugName, strings[29]);
            }
            throw invalidKeyException;
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugName, strings[29]);
        }
    }

    /**
     * The package's own RSAPublicKey supplies its token directly; any other
     * java.security.interfaces.RSAPublicKey is rebuilt from its encoding, and exceptions from that
     * conversion are not caught here. Only success resets the digest, and a rejected key leaves
     * publicKeyToken as it was.
     */
    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, strings[39], publicKey);
        }
        if (publicKey instanceof RSAPublicKey) {
            this.publicKeyToken = ((RSAPublicKey)publicKey).getToken();
            this.digest.reset();
        } else if (publicKey instanceof java.security.interfaces.RSAPublicKey) {
            this.publicKeyToken = new RSAPublicKey(publicKey.getEncoded()).getToken();
            this.digest.reset();
        } else {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[18], strings[1] + publicKey + strings[34]);
                debug.exit(Debug.TYPE_FINE, debugName, strings[18]);
            }
            throw new InvalidKeyException(strings[40] + publicKey);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugName, strings[18]);
        }
    }

    @Override
    protected void engineUpdate(byte b) {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, strings[24], new Byte(b));
        }
        this.digest.update(b);
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugName, strings[24]);
        }
    }

    @Override
    protected void engineUpdate(byte[] bytes, int offset, int length) {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, strings[10], bytes, new Integer(offset), new Integer(length));
        }
        // MessageDigest.update throws IllegalArgumentException when offset and length fall outside
        // the array; nothing is checked before that.
        this.digest.update(bytes, offset, length);
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugName, strings[24]);
        }
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        byte[] signature;
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, strings[14]);
        }
        // digest() returns the hash and resets the digest, so the next sign starts with an empty
        // message without re-initialising.
        byte[] hash = this.digest.digest();
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, strings[8] + new String(hash));
        }
        Crypto crypto = new Crypto();
        try {
            // A token imported by an earlier retry takes precedence over privateKeyToken.
            if (this.importedToken != null) {
                signature = crypto.sign(this.importedToken, hash, 0, hash.length, Crypto.Algorithm.RSA, true, this.algorithmName);
            } else {
                signature = crypto.sign(this.privateKeyToken, hash, 0, hash.length, Crypto.Algorithm.RSA, true, this.algorithmName);
            }
        }
        catch (JCECCARuntimeException e) {
            // On return code 8 / reason code 48, import the external key token and retry once.
            if (e.getReturnCode() != 8) throw e;
            if (e.getReasonCode() != 48) throw e;
            // Only RSAPrivateHWKey keys set externalKeyToken, so label-based and software keys
            // always rethrow.
            if (this.externalKeyToken == null) throw e;
            // A 64-byte private token rethrows here, while a 65-byte one goes on to the import.
            if (this.privateKeyToken.length <= 64) throw e;
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugName, strings[2], e);
                debug.text(Debug.TYPE_FINE, debugName, strings[2], strings[19]);
                debug.text(Debug.TYPE_FINE, debugName, strings[2], strings[0]);
            }
            // The imported token stays on the instance for later signs under the same initSign; if
            // the retried sign fails too, its exception propagates.
            this.importedToken = new KeyPairUtils().importExternalToken(this.externalKeyToken, KeyPairUtils.KeyPairAlgorithm.RSA);
            signature = crypto.sign(this.importedToken, hash, 0, hash.length, Crypto.Algorithm.RSA, true, this.algorithmName);
        }
        if (debug == null) return signature;
        debug.exit(Debug.TYPE_FINE, debugName, strings[2], signature);
        return signature;
    }

    @Override
    protected boolean engineVerify(byte[] signature) throws SignatureException {
        // The hash is taken first, which resets the digest, and is checked against the
        // publicKeyToken from the last engineInitVerify; Crypto.verify's result is returned
        // unchanged.
        byte[] hash = this.digest.digest();
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, strings[21], signature);
        }
        Crypto crypto = new Crypto();
        boolean verified = crypto.verify(this.publicKeyToken, hash, 0, hash.length, signature, 0, signature.length, Crypto.Algorithm.RSA, true, this.algorithmName);
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugName, strings[35], verified);
        }
        return verified;
    }
}
