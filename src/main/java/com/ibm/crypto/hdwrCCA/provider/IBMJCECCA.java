/*
 * Registers the provider's services with the Java security framework. Each row of a table of type,
 * algorithm, class and aliases becomes property entries. Each RSA signature with a digest is added
 * as a Service object that passes the digest name to RsaHardwareSignature. The static checks find
 * the jar that a class was loaded from and have JarLoader verify its signers against the
 * provider's certificate list. ensureInitialized throws SecurityException when the provider's own
 * class fails that check.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.X509Certificate;

/**
 * The provider: installs, under their standard names, the services of the
 * package's classes, which do their work on the cryptographic coprocessor.
 * A program installs it with
 * <code>Security.addProvider(new IBMJCECCA())</code>.
 */
public final class IBMJCECCA extends Provider {
    private static final long serialVersionUID = 1L;

    static final String NAME = "IBMJCECCA";

    /**
     * Prefix that turns the short class names of the tables into fully qualified names for the
     * framework to load.
     */
    private static final String PACKAGE = "com.ibm.crypto.hdwrCCA.provider.";

    /** The certificates that the provider's jar must be signed under. */
    private static final X509Certificate[] TRUSTED_CERTIFICATES = {};

    /** Each service: its type, its algorithm, its class, then its aliases. */
    private static final String[][] SERVICES = {
        {"Cipher", "AES", "AESCBCNoPadding"},
        {"Cipher", "DES", "DCNP"},
        {"Cipher", "DESede", "DCNP", "TripleDES"},
        {"KeyGenerator", "AES", "AESKeyGenerator"},
        {"KeyGenerator", "DES", "DESKeyGenerator"},
        {"KeyGenerator", "DESede", "DESedeKeyGenerator", "TripleDES"},
        {"KeyGenerator", "HmacMD2", "HmacMD2KeyGenerator"},
        {"Cipher", "AESWrap", "AESKeyWrap"},
        {"Cipher", "DESedeWrap", "DESedeKeyWrap"},
        {"Cipher", "DESedeTR31Wrap", "DESedeTR31KeyWrap"},
        {"SecretKeyFactory", "HmacSHA1", "HMACSHA1KeyFactory"},
        {"SecureRandom", "CCARandom", "SecureRandom"},
        {"SecureRandom", "CCARandomWithCache", "SecureRandomWithCache"},
        {"KeyPairGenerator", "RSA", "RSAKeyPairGenerator"},
        {"KeyPairGenerator", "RSASSA-PSS", "RSAKeyPairGenerator$PSS"},
        {"KeyPairGenerator", "EC", "ECKeyPairGenerator"},
        {"KeyFactory", "RSA", "RSAKeyFactory"},
        {"KeyFactory", "RSASSA-PSS", "RSAKeyFactory$PSS"},
        {"KeyFactory", "DSA", "DSAKeyFactory"},
        {"KeyFactory", "EC", "ECKeyFactory"},
        {"Signature", "MD2withRSA", "MD2withRSA"},
        {"Signature", "MD5withRSA", "MD5withRSA"},
        {"Signature", "NONEwithRSA", "DatawithRSA"},
        {"Signature", "NONEwithDSA", "DatawithDSA", "RawDSA"},
        {"Signature", "SHA1withDSA", "SHA1withDSA", "DSA"},
        {"Signature", "SHA1withECDSA", "SHA1withECDSA", "ECDSA"},
        {"AlgorithmParameters", "DSA", "DSAParameters"},
        {"AlgorithmParameters", "EC", "ECParameters"},
        {"AlgorithmParameters", "RSASSA-PSS", "PSSParameters"},
        {"AlgorithmParameterGenerator", "DSA", "DSAParameterGenerator"},
        {"AlgorithmParameterGenerator", "EC", "ECParameterGenerator"},
        {"AlgorithmParameters", "DES", "DESParameters"},
        {"AlgorithmParameters", "DESede", "DESedeParameters", "TripleDES"},
        {"AlgorithmParameters", "OAEP", "OAEPParameters"},
        {"AlgorithmParameters", "PBEWithMD5AndTripleDES", "PBEParameters"},
        {"AlgorithmParameters", "PBES2", "PBES2Parameters$General"},
        {"AlgorithmParameters", "PBEWithHmacSHA1AndAES_128", "PBES2Parameters$HmacSHA1AndAES_128"},
        {"AlgorithmParameters", "PasswordBasedMac", "PBMParameters"},
        {"Cipher", "PBEWithMD5AndTripleDES", "PBEWithMD5AndTripleDESCipher"},
        {"Cipher", "PBEWithHmacSHA1AndAES_128", "PBES2Core$HmacSHA1AndAES_128"},
        {"CertificateFactory", "X.509", "X509Factory", "X509"},
    };

    /** The signatures of RsaHardwareSignature: the algorithm, then its digest. */
    private static final String[][] RSA_SIGNATURES = {
        {"SHA1withRSA", "SHA-1"},
        {"SHA224withRSA", "SHA-224"},
        {"SHA256withRSA", "SHA-256"},
        {"SHA384withRSA", "SHA-384"},
        {"SHA512withRSA", "SHA-512"},
    };

    public IBMJCECCA() {
        super(NAME, "1.0", NAME + " provider: ciphers, keys, signatures and random numbers"
                + " on the cryptographic coprocessor");
        // For {"Cipher", "DESede", "DCNP", "TripleDES"} this puts Cipher.DESede for the DCNP class
        // of this package and Alg.Alias.Cipher.TripleDES for DESede; an alias maps to the
        // algorithm name, not to the class.
        for (String[] service : SERVICES) {
            put(service[0] + "." + service[1], PACKAGE + service[2]);
            for (int i = 3; i < service.length; i++) {
                put("Alg.Alias." + service[0] + "." + service[i], service[1]);
            }
        }
        // These need a Service subclass because RsaHardwareSignature is made with a digest name,
        // which a plain class-name entry can't pass to it.
        for (String[] signature : RSA_SIGNATURES) {
            putService(new RsaSignatureService(this, signature[0], signature[1]));
        }
    }

    /**
     * Makes sure that the provider's own jar is verified; throws
     * SecurityException when it is not.
     */
    static void ensureInitialized() {
        // Checks this class itself, so the jar tested is the one this provider was loaded from.
        if (!isVerifiedClass(IBMJCECCA.class)) {
            throw new SecurityException("The jar of provider " + NAME + " is not verified");
        }
    }

    /**
     * Tells whether the jar that a class was loaded from is signed under
     * the provider's trusted certificates.
     */
    static boolean isVerifiedClass(Class<?> c) {
        // A class without a code source or without a location can't be tied to a jar and counts as
        // unverified.
        CodeSource source = c.getProtectionDomain().getCodeSource();
        URL location = source == null ? null : source.getLocation();
        if (location == null) {
            return false;
        }
        try {
            // verify reports failure by throwing, so returning normally is what makes the class
            // verified; only IOException and SecurityException are turned into false, and other
            // exceptions pass to the caller.
            new JarLoader(location).verify(TRUSTED_CERTIFICATES);
            return true;
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    /** A signature of RsaHardwareSignature, made with its digest's name. */
    private static final class RsaSignatureService extends Service {
        /**
         * Digest name given to each new signature, such as SHA-256 for SHA256withRSA.
         */
        private final String digest;

        RsaSignatureService(Provider provider, String algorithm, String digest) {
            // The class name is given so the service reports RsaHardwareSignature, but newInstance
            // builds the object directly; there are no aliases or attributes.
            super(provider, "Signature", algorithm, PACKAGE + "RsaHardwareSignature", null, null);
            this.digest = digest;
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            try {
                // The constructor parameter is ignored, and each call returns a new signature
                // bound to this service's algorithm, provider name and digest.
                return new RsaHardwareSignature(getAlgorithm(), getProvider().getName(), digest);
            } catch (java.security.GeneralSecurityException e) {
                // A failure to build it reaches the caller of getInstance as
                // NoSuchAlgorithmException, with the cause kept.
                throw new NoSuchAlgorithmException("cannot make " + getAlgorithm(), e);
            }
        }
    }
}
