/*
 * Converts between EC key specifications and key objects for a hardware-backed provider: public
 * keys come from X.509 encodings, ECPublicKeySpec values or key labels, and private keys always
 * come out as ECPrivateHWKey. Private keys carry a type byte; this factory sets 0 for keys named
 * by a label and 2 for keys imported from clear values, and engineGetKeySpec uses that byte to
 * pick which specs it can give back. engineTranslateKey reuses engineGeneratePrivate for foreign
 * private keys. All methods share the static strings table and the debug tracer, and checked
 * errors from key construction are rethrown as the factory's own exception type with the cause
 * attached.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11PrivateKey;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Key factory for EC public keys and hardware EC private keys.
 */
public final class ECKeyFactory extends KeyFactorySpi {

    /**
     * Class name passed to every trace call; set by the static initializer from the string table.
     */
    private static String className;
    /**
     * Tracer obtained once at class load; when it is null every trace call in this class is
     * skipped, because each one is guarded.
     */
    private static Debug debug;
    /**
     * Messages and trace names, read by fixed index throughout the class; filled once by the
     * static initializer and never changed afterwards.
     */
    private static final String[] strings;

    /**
     * Builds a public key by dispatching on the spec class; the three accepted spec types are
     * tested in order, and anything else, including a null spec (instanceof is false for null),
     * ends in InvalidKeySpecException.
     */
    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        final String methodName = ECKeyFactory.strings[12];
        PublicKey pub = null;

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, ECKeyFactory.className, ECKeyFactory.strings[30], keySpec);
        }

        // Only the two checked construction exceptions are caught and wrapped; the
        // InvalidKeySpecException thrown for an unsupported spec passes out of this try unchanged.
        try {
            if (keySpec instanceof X509EncodedKeySpec) {
                /*
                 * Decode X509EncodedKeySpec.
                 */
                byte[] x509EncodedKeySpecEnc = ((X509EncodedKeySpec) keySpec).getEncoded();
                // ECPublicKey here is the provider's own class from this package, not the JDK
                // interface, which the file always names in full.
                ECPublicKey key = new ECPublicKey(x509EncodedKeySpecEnc);

                pub = key;
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ECKeyFactory.strings[20]);
                    debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName, pub);
                }
            } else if (keySpec instanceof ECPublicKeySpec) {
                /*
                 * Generate public key from the provided ECPublicKeySpec. The
                 * ECPublicKeySpec spec contains the w value (elliptic curve point on the curve)
                 */

                ECPoint ecPoint = ((ECPublicKeySpec) keySpec).getW();
                ECParameterSpec ecPSpec = ((ECPublicKeySpec) keySpec).getParams();

                // The point and curve parameters are passed through as given; an
                // InvalidParameterSpecException from this constructor becomes
                // InvalidKeySpecException in the catch below.
                ECPublicKey key = new ECPublicKey(ecPoint, ecPSpec);

                pub = key;
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ECKeyFactory.strings[14]);
                    debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName, pub);
                }
            } else if (keySpec instanceof KeyLabelKeySpec) {
                ECPublicKey key;
                // The label bytes are decoded with the provider's named charset and re-encoded as
                // ISO-8859-1, which maps each char from 0 to 255 to one byte; for example, a label
                // "AB" becomes the two bytes 0x41 0x42 used as the token.
                String keyLabel = new String(((KeyLabelKeySpec) keySpec).getLabelBytes(), ByteUtils.namedCharset);

                byte[] keyTokenBytes = keyLabel.getBytes(StandardCharsets.ISO_8859_1);

                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ECKeyFactory.strings[24]);
                    debug.text(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ECKeyFactory.strings[11] + keyLabel);
                }

                // The public key is read by ECKeyBuilder from the key that the label token names;
                // if that lookup throws one of the caught exceptions, no key is returned.
                key = ECKeyBuilder.extractPublicKey(keyTokenBytes);

                pub = key;
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName, pub);
                }
            } else {
                // Reached for every spec type not handled above.
                InvalidKeySpecException ikse = new InvalidKeySpecException(ECKeyFactory.strings[19]);

                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ikse);
                    debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName);
                }
                throw ikse;
            }
        } catch (InvalidParameterSpecException ipse) {
            InvalidKeySpecException ikse = new InvalidKeySpecException(ECKeyFactory.strings[13] + ipse.getMessage(), ipse);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ipse);
                debug.exception(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ikse);
                debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName);
            }
            throw ikse;
        } catch (InvalidKeyException ike) {
            InvalidKeySpecException ikse = new InvalidKeySpecException(ECKeyFactory.strings[21] + ike.getMessage(), ike);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ike);
                debug.exception(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ikse);
                debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName);
            }
            throw ikse;
        }
        return pub;
    }

    /**
     * Builds a hardware private key; each accepted spec type yields an ECPrivateHWKey, and the
     * type byte set here decides what engineGetKeySpec can later return for it.
     */
    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        final String methodName = ECKeyFactory.strings[33];
        PrivateKey priv = null;

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, ECKeyFactory.className, ECKeyFactory.strings[8], keySpec);
        }

        try {
            if (keySpec instanceof PKCS8EncodedKeySpec) {
                /*
                 * Decode PKCS8EncodedKeySpec.
                 */
                byte[] pkcs8EncodedKeySpecEnc = ((PKCS8EncodedKeySpec) keySpec).getEncoded();
                // The PKCS#8 bytes are handed whole to the hardware key class for decoding.
                ECPrivateHWKey key = new ECPrivateHWKey(pkcs8EncodedKeySpecEnc);

                priv = key;
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ECKeyFactory.strings[28]);
                    debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName, priv);
                }
            } else if (keySpec instanceof ECPrivateKeySpec) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ECKeyFactory.strings[35]);
                }
                /*
                 * Generate private key from the provided ECPrivateKeySpec spec.
                 */
                BigInteger s = ((ECPrivateKeySpec) keySpec).getS();
                ECParameterSpec ec = ((ECPrivateKeySpec) keySpec).getParams();
                // The public point W is recomputed as S times the generator on the curve, because
                // encodeKeyPair needs a public spec alongside the private one.
                ECPoint w = ECPointMath.multiply(s, ec.getGenerator(), ec.getCurve());

                java.security.spec.ECPublicKeySpec pub = new java.security.spec.ECPublicKeySpec(w, ec);

                // Type 2 marks a key imported from clear values; engineGetKeySpec turns only type
                // 2 keys back into an ECPrivateKeySpec.
                ECHWKeyAttributes keyAttributes = new ECHWKeyAttributes((byte) 2,
                        ECHWKeyAttributes.DEFAULT_USAGE);
                byte[] keyPair = ECKeyBuilder.encodeKeyPair(pub, (ECPrivateKeySpec) keySpec, keyAttributes);
                // Order matters: the pair must be encoded before import, and the resulting
                // external token is kept with the encoded pair in the new key.
                byte[] externalToken = new KeyPairUtils().importExternalToken(keyPair, KeyPairUtils.KeyPairAlgorithm.EC);
                ECPrivateHWKey key = new ECPrivateHWKey(keyPair, externalToken, ec, keyAttributes);
                priv = key;
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName, priv);
                }
            } else if (keySpec instanceof KeyLabelKeySpec) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ECKeyFactory.strings[2]);
                }
                /*
                 * Use the key label as the token of an internal token key.
                 */
                ECPrivateHWKey key;

                // Type 0 marks a label-based key; engineGetKeySpec returns a KeyLabelKeySpec only
                // for type 0.
                ECHWKeyAttributes keyAttributes = new ECHWKeyAttributes((byte) 0,
                        ECHWKeyAttributes.DEFAULT_USAGE);
                String keyLabel = new String(((KeyLabelKeySpec) keySpec).getLabelBytes(), ByteUtils.namedCharset);
                // Same charset round trip as in engineGeneratePublic, so the label chars become
                // token bytes one per char.
                byte[] label = keyLabel.getBytes(ByteUtils.iso88591Charset);

                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ECKeyFactory.strings[10] + keyLabel);
                }
                // The public key is fetched only to learn the curve parameters for the private key
                // object; if the lookup throws a caught exception, it is rethrown as
                // InvalidKeySpecException and no key is built.
                ECPublicKey publicKey = ECKeyBuilder.extractPublicKey(label);
                key = new ECPrivateHWKey(label, publicKey.getParams(), keyAttributes);

                priv = key;
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName, priv);
                }
            } else if (keySpec instanceof ECPrivateHWKeySpec) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ECKeyFactory.strings[0]);
                }
                /*
                 * Generate private key from the provided ECPrivateHWKeySpec spec.
                 */
                ECPrivateHWKeySpec ecPrivateHWKeySpec = (ECPrivateHWKeySpec) keySpec;

                // Token, parameters and attributes from the spec are passed straight to the
                // constructor without further checks here.
                priv = new ECPrivateHWKey(ecPrivateHWKeySpec.getToken(), ecPrivateHWKeySpec.getParams(), ecPrivateHWKeySpec.getAttributes());
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName, priv);
                }
            } else {
                // Reached for every other spec type, including null.
                InvalidKeySpecException ikse = new InvalidKeySpecException(ECKeyFactory.strings[26]);

                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ikse);
                    debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName);
                }
                throw ikse;
            }
        } catch (InvalidParameterSpecException ipse) {
            InvalidKeySpecException ikse = new InvalidKeySpecException(ECKeyFactory.strings[17] + ipse.getMessage(), ipse);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ipse);
                debug.exception(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ikse);
                debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName);
            }
            throw ikse;
        } catch (InvalidKeyException ike) {
            InvalidKeySpecException ikse = new InvalidKeySpecException(ECKeyFactory.strings[4] + ike.getMessage(), ike);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ike);
                debug.exception(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ikse);
                debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName);
            }
            throw ikse;
        }
        return priv;
    }

    /**
     * Dispatches first on the key class, then on the requested class with isAssignableFrom, so a
     * broad request such as KeySpec.class gets the first branch that fits: ECPublicKeySpec for
     * public keys and ECPrivateHWKeySpec for hardware private keys.
     */
    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
        final String methodName = ECKeyFactory.strings[25];

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, ECKeyFactory.className, ECKeyFactory.strings[36], key, keySpec);
        }

        // Accepts any JDK ECPublicKey implementation, not only this provider's class.
        if (key instanceof java.security.interfaces.ECPublicKey) {
            if (keySpec.isAssignableFrom(ECPublicKeySpec.class)) {
                /*
                 * Build an ECPublicKeySpec from the public key.
                 */
                ECPublicKeySpec pubSpec = new ECPublicKeySpec(
                        ((java.security.interfaces.ECPublicKey) key).getW(), ((java.security.interfaces.ECPublicKey) key).getParams());

                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ECKeyFactory.strings[29]);
                    debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName, pubSpec);
                }
                return (T) keySpec.cast(pubSpec);

            } else if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
                /*
                 * Wrap the X.509 encoding of the public key in an
                 * X509EncodedKeySpec.
                 */
                X509EncodedKeySpec x509Spec = new X509EncodedKeySpec(key.getEncoded());

                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ECKeyFactory.strings[38]);
                    debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName, x509Spec);
                }
                return (T) keySpec.cast(x509Spec);
            } else {
                InvalidKeySpecException ikse = new InvalidKeySpecException(ECKeyFactory.strings[37]);

                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ikse);
                    debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName);
                }
                throw ikse;

            }

        } else if (key instanceof ECPrivateHWKey) {

            if (keySpec.isAssignableFrom(ECPrivateHWKeySpec.class)) {

                java.security.spec.KeySpec hwKeySpec = null;

                // Type 0 keys export their token (the label bytes); all other types export their
                // external key token instead.
                if (0 == ((ECPrivateHWKey) key).getType()) {
                    hwKeySpec = new ECPrivateHWKeySpec(((ECPrivateHWKey) key).getToken(), ((ECPrivateHWKey) key).getParams(), ((ECPrivateHWKey) key).getType(), ((ECPrivateHWKey) key).getUsage());

                } else {
                    hwKeySpec = new ECPrivateHWKeySpec(((ECPrivateHWKey) key).getExternalKeyToken(), ((ECPrivateHWKey) key).getParams(), ((ECPrivateHWKey) key).getType(), ((ECPrivateHWKey) key).getUsage());
                }

                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ECKeyFactory.strings[39]);
                    debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName, hwKeySpec);
                }
                return (T) keySpec.cast(hwKeySpec);

            } else if (keySpec.isAssignableFrom(KeyLabelKeySpec.class)) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ECKeyFactory.strings[9]);
                }
                /*
                 * Make sure the key is a token key. Extract the internal token
                 * key label and return a KeyLabelKeySpec.
                 */
                if (((ECPrivateHWKey) key).getType() != 0) {
                    InvalidKeySpecException ikse = new InvalidKeySpecException(ECKeyFactory.strings[32]);

                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ikse);
                        debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName);
                    }
                    throw ikse;
                }
                byte[] label = ((ECPrivateHWKey) key).getToken();
                // ISO-8859-1 turns each token byte back into one char, reversing the conversion
                // done in engineGeneratePrivate.
                String keyLabel = new String(label, StandardCharsets.ISO_8859_1);
                KeyLabelKeySpec labelSpec = new KeyLabelKeySpec(keyLabel);

                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName, labelSpec);
                }
                return (T) keySpec.cast(labelSpec);
            } else if (keySpec.isAssignableFrom(ECPrivateKeySpec.class)) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ECKeyFactory.strings[5]);
                }
                /*
                 * Decode private key and return the corresponding
                 * ECPrivateKeySpec.
                 */
                if (((ECPrivateHWKey) key).getType() != 2) {
                    InvalidKeySpecException ikse = new InvalidKeySpecException(ECKeyFactory.strings[15]);

                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ikse);
                        debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName);
                    }
                    throw ikse;
                }

                ECPrivateKeySpec privateKeySpec = null;

                try {
                    // HWKeyConverter recovers the clear private value; its InvalidKeyException is
                    // wrapped so the method throws only InvalidKeySpecException.
                    privateKeySpec = HWKeyConverter.getPrivateKeySpec((ECPrivateHWKey) key);
                } catch (InvalidKeyException ex) {
                    InvalidKeySpecException ikse = new InvalidKeySpecException(ECKeyFactory.strings[31] + ex.getMessage(), ex);
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ex);
                        debug.exception(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ikse);
                        debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName);
                    }
                    throw ikse;
                }

                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName, privateKeySpec);
                }
                return (T) keySpec.cast(privateKeySpec);
            } else {

                // A hardware key asked for an unsupported spec class uses the same message as an
                // unsupported key class below.
                InvalidKeySpecException ikse = new InvalidKeySpecException(ECKeyFactory.strings[7]);

                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ikse);
                    debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName);
                }
                throw ikse;
            }

        } else {

            // Reached for any key that is neither a JDK EC public key nor an ECPrivateHWKey,
            // including null.
            InvalidKeySpecException ikse = new InvalidKeySpecException(ECKeyFactory.strings[7]);

            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ikse);
                debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName);
            }
            throw ikse;
        }
    }

    /**
     * Returns a key of this provider's classes: keys already of those classes are returned
     * unchanged, and other EC keys are rebuilt from their values.
     */
    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        final String methodName = ECKeyFactory.strings[27];

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, ECKeyFactory.className, ECKeyFactory.strings[16], key);
        }

        if (key instanceof java.security.interfaces.ECPublicKey) {
            // Already this provider's public key class, so no copy is made.
            if (key instanceof ECPublicKey) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ECKeyFactory.strings[22]);
                    debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName, key);
                }
                return key;
            }

            PublicKey pub;
            try {
                // Other implementations are rebuilt from their point and parameters; a parameter
                // failure becomes InvalidKeyException.
                pub = new ECPublicKey(((java.security.interfaces.ECPublicKey) key).getW(), ((java.security.interfaces.ECPublicKey) key).getParams());
            } catch (InvalidParameterSpecException ipse) {
                InvalidKeyException ike = new InvalidKeyException(ECKeyFactory.strings[34] + ipse.getMessage(), ipse);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ipse);
                    debug.exception(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ike);
                    debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName);
                }
                throw ike;
            }

            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName, pub);
            }
            return pub;
        } else if (key instanceof ECPrivateKey) {
            // Hardware private keys are returned as they are.
            if (key instanceof ECPrivateHWKey) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ECKeyFactory.strings[18]);
                    debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName, key);
                }
                return key;
            }

            /*
             * Do not convert a key that a PKCS11 token flags as sensitive
             */

            if (key instanceof PKCS11PrivateKey && Boolean.TRUE.equals((((PKCS11PrivateKey) key).getSensitive()))) {
                InvalidKeyException ike = new InvalidKeyException(ECKeyFactory.strings[1]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ike);
                    debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName);
                }
                throw ike;
            }

            // The clear S value and parameters go through the ECPrivateKeySpec branch of
            // engineGeneratePrivate, so the result is a new type 2 hardware key imported through
            // KeyPairUtils.
            ECPrivateKeySpec pkeySpec = new ECPrivateKeySpec(
                    ((ECPrivateKey) key).getS(), ((ECPrivateKey) key).getParams());
            PrivateKey priv;
            try {
                priv = engineGeneratePrivate(pkeySpec);
            } catch (InvalidKeySpecException ikse) {
                InvalidKeyException ike = new InvalidKeyException(ECKeyFactory.strings[40] + ikse.getMessage(), ikse);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ikse);
                    debug.exception(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ike);
                    debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName);
                }
                throw ike;
            }

            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName, priv);
            }
            return priv;
        }

        // Reached for keys that are neither EC public nor EC private keys.
        InvalidKeyException ike = new InvalidKeyException(ECKeyFactory.strings[6]);
        if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, ECKeyFactory.className, methodName, ike);
            debug.exit(Debug.TYPE_FINE, ECKeyFactory.className, methodName);
        }
        throw ike;
    }

    static {

        // Sized for indices 0 to 40, the range read by the methods above.
        String[] strTemp = new String[41];
        int i = 0;

        // Two encoded batches; each segment is prefixed by its length and its
        // characters are XORed with a per-batch factor and a 7-entry key.
        String str = "";
        int len = str.length();
        // key holds the length of the next segment to decode, and factor is the per-batch value
        // mixed into every character mask.
        char key = ',';
        int factor = 52;
        int j = -1;
        while (true) {
            j++;
            // Takes key chars starting at j, which first steps past the length char.
            String str1 = str.substring(j, j + key);
            char ac[] = str1.toCharArray();
            int l = ac.length;
            int i1 = 0;
            do {
                char c;
                // The mask at position i1 is factor XOR one of seven fixed chars chosen by i1 % 7;
                // for example, position 8 gives 8 % 7 = 1, so it uses the case 1 char.
                switch (i1 % 7) {
                case 0:
                    c = '8';
                    break;
                case 1:
                    c = 'W';
                    break;
                case 2:
                    c = '3';
                    break;
                case 3:
                    c = '/';
                    break;
                case 4:
                    c = 'K';
                    break;
                case 5:
                    c = 'o';
                    break;
                default:
                    c = '^';
                    break;
                }
                ac[i1] = (char) (ac[i1] ^ (factor ^ c));
                i1++;
            } while (l > i1);

            // Each decoded segment fills the next slot in order, so the slot numbers used by the
            // methods depend on segment order.
            strTemp[i++] = (new String(ac)).intern();
            // After the segment, if input remains, the char at j is the next segment length and
            // decoding continues.
            if ((j += key) < len) {
                key = str.charAt(j);
                continue;
            }
            // A factor of 19 means the second batch is done, which ends the loop.
            if (factor == 19) {
                break;
            }
            // Switches to the second batch with its own first length and factor; i keeps counting,
            // so its strings fill the slots after the first batch.
            str = "";
            len = str.length();
            key = '-';
            j = -1;
            factor = 19;
        }
        strings = strTemp;
        // Must follow the assignment of strings, because the tracer name and class name are read
        // from that table.
        debug = Debug.getInstance(strings[3]);
        className = strings[23];
    }
}
