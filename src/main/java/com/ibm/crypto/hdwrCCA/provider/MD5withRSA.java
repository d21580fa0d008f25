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

public final class MD5withRSA extends SignatureSpi {

    private MessageDigest digest;
    private byte[] keyToken;
    private byte[] externalKeyToken;
    private byte[] importedToken;
    private byte[] publicToken;

    private static Debug debug;

    private String algorithmName;

    private static String debugName;

    private static final String[] strings;

    static
    {
        String[] decoded = new String[39];
        int count = 0;
        String blob = "";
        int blobLength = "".length();
        int segmentLength = '\u0012';
        int pos = -1;
        int key = 36;
        boolean secondBlob = false;

        // Each segment is length-prefixed; the first blob uses key 36, the second key 75.
        while (true)
        {
            pos++;
            String segment = blob.substring(pos, pos + segmentLength);
            decoded[count++] = decode(segment, key);
            pos += segmentLength;
            if (pos < blobLength)
            {
                segmentLength = blob.charAt(pos);
                continue;
            }
            if (secondBlob)
            {
                break;
            }
            blob = "";
            blobLength = "".length();
            segmentLength = '\u0004';
            pos = -1;
            key = 75;
            secondBlob = true;
        }

        strings = decoded;
        debug = Debug.getInstance(strings[36]);
        debugName = strings[17];
    }

    private static String decode ( String segment, int key )
    {
        char[] chars = segment.toCharArray();
        int index = 0;
        do
        {
            int mask;
            switch (index % 7)
            {
                case 0:
                    mask = 121;
                    break;
                case 1:
                    mask = 77;
                    break;
                case 2:
                    mask = 3;
                    break;
                case 3:
                    mask = 74;
                    break;
                case 4:
                    mask = 41;
                    break;
                case 5:
                    mask = 80;
                    break;
                default:
                    mask = 46;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
        }
        while (index < chars.length);
        return new String(chars).intern();
    }

    public MD5withRSA() throws RuntimeException
    {
        this.algorithmName = strings[6];

        if (debug != null)
        {
            debug.entry(Debug.TYPE_FINE, debugName, strings[33]);
        }

        try
        {
            // Pick the digest provider according to which providers are installed.
            if (Security.getProvider(strings[20]) != null)
            {
                digest = MessageDigest.getInstance(strings[10], strings[27]);
            } else if (Security.getProvider(strings[4]) == null)
            {
                digest = MessageDigest.getInstance(strings[32], strings[12]);
            } else
            {
                digest = MessageDigest.getInstance(strings[10], strings[9]);
            }
        }
        catch (NoSuchAlgorithmException | NoSuchProviderException e)
        {
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugName, strings[5], e);
            }
            throw new RuntimeException(e.getMessage());
        }

        if (debug != null)
        {
            debug.exit(Debug.TYPE_FINE, debugName, strings[5]);
        }
    }

    /**
     * @param param The parameter name.
     * @param value The parameter value.
     * @throws UnsupportedOperationException always.
     */
   @Override
   @SuppressWarnings("static-access")
    protected void engineSetParameter ( String param, Object value ) throws UnsupportedOperationException
   {
       if (debug != null)
       {
           Object[] parms =
           { param, value };

           debug.entry(Debug.TYPE_FINE, debugName, strings[13], parms);
           debug.text(Debug.TYPE_PUBLIC, this.debugName, strings[28],
                   strings[23]);
       }

       throw new UnsupportedOperationException(strings[18]);
   }

    /**
     * @param param Parameter for SignatureSpi.engineGetParameter method.
     * @throws UnsupportedOperationException always.
     */
   @Override
   @SuppressWarnings("static-access")
    protected Object engineGetParameter ( String param ) throws UnsupportedOperationException
   {
       if (debug != null)
       {
           debug.entry(Debug.TYPE_FINE, debugName, strings[22], param);
           debug.text(Debug.TYPE_PUBLIC, this.debugName, strings[0], strings[14]);
       }
       throw new UnsupportedOperationException(strings[24]);
   }

    /**
     * @param key The private key is initialized for signing.
     * @throws InvalidKeyException if the key is invalid.
     */
    @Override
    protected void engineInitSign ( PrivateKey key ) throws InvalidKeyException
    {
        if ( debug != null )
            debug.entry ( Debug.TYPE_FINE, debugName, strings[19], key );

        if ( key instanceof com.ibm.crypto.hdwrCCA.provider.RSAPrivateHWKey )
        {
            keyToken = ((com.ibm.crypto.hdwrCCA.provider.RSAPrivateHWKey) key).getToken();
            externalKeyToken = ((com.ibm.crypto.hdwrCCA.provider.RSAPrivateHWKey) key).getExternalKeyToken();
            importedToken = null;
            digest.reset();
        }
        else if ( key instanceof com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey
                && Boolean.TRUE.equals ( ( (PKCS11RSAPrivateKey) key ).getSensitive () ) )
        {
            if (HardwareKeyAttributes.isSensitive ( (PKCS11RSAPrivateKey) key ) )
            {
                String keyLabel = HardwareKeyAttributes.getKeyLabel ( (PKCS11RSAPrivateKey) key );
                if ( keyLabel != null )
                {
                    keyToken = keyLabel.getBytes ( StandardCharsets.ISO_8859_1 );
                    externalKeyToken = null;
                    importedToken = null;
                    digest.reset();
                }
                else
                {
                    InvalidKeyException e = new InvalidKeyException(strings[31]);
                    if (debug != null)
                    {
                        debug.exception(Debug.TYPE_PUBLIC, debugName, strings[26], e);
                        debug.exit(Debug.TYPE_FINE, debugName, strings[26]);
                    }
                    throw e;
                }
            }
            else
            {
                final InvalidKeyException e = new InvalidKeyException(strings[1]);
                if (debug != null)
                {
                    debug.exception(Debug.TYPE_PUBLIC, debugName, strings[26], e);
                    debug.exit(Debug.TYPE_FINE, debugName, strings[26]);
                }
                throw e;
            }
        }
        else if ( key instanceof java.security.interfaces.RSAPrivateKey )
        {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[26],
                        strings[35]);

            try
            {
                keyToken = new RSAPrivateHWKey(key.getEncoded()).getToken();
                externalKeyToken = null;
                importedToken = null;
                digest.reset();
            }
            catch (Exception e)
            {
                InvalidKeyException ike = new InvalidKeyException(e.getMessage(), e);
                if (debug != null)
                {
                    debug.exception(Debug.TYPE_PUBLIC, debugName, strings[26], e);
                    debug.exception(Debug.TYPE_PUBLIC, debugName, strings[26], ike);
                    debug.exit(Debug.TYPE_FINE, debugName, strings[26]);
                }
                throw ike;
            }
        }
        else
        {
            StringBuilder keyInfo = new StringBuilder();
            keyInfo.append(strings[16]);
            keyInfo.append(key);
            InvalidKeyException e = new InvalidKeyException(keyInfo.toString());
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugName, strings[26], e);
                debug.exit(Debug.TYPE_FINE, debugName, strings[26]);
            }
            throw e;
        }

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugName, strings[26]);
    }

    /**
     * @param key The public key is initialized for verifying signatures.
     * @throws InvalidKeyException if the key is invalid.
     */
    @Override
    protected void engineInitVerify ( PublicKey key ) throws InvalidKeyException
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_FINE, debugName, strings[3], key);
        }

        if (key instanceof com.ibm.crypto.hdwrCCA.provider.RSAPublicKey)
        {
            publicToken = ((com.ibm.crypto.hdwrCCA.provider.RSAPublicKey) key).getToken();
            digest.reset();
        }
        else if (key instanceof java.security.interfaces.RSAPublicKey)
        {
            publicToken = new com.ibm.crypto.hdwrCCA.provider.RSAPublicKey(key.getEncoded()).getToken();
            digest.reset();
        }
        else
        {
            if (debug != null)
            {
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[29], strings[37]
                        + key + strings[30]);
            }
            if (debug != null)
            {
                debug.exit(Debug.TYPE_FINE, debugName, strings[29]);
            }
            throw new InvalidKeyException(strings[38] + key);
        }

        if (debug != null)
        {
            debug.exit(Debug.TYPE_FINE, debugName, strings[29]);
        }
    }

    /**
     * @param mybyte The given byte.
     */
    @Override
    protected void engineUpdate ( byte mybyte )
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_FINE, debugName, strings[11], new Byte(mybyte));
        }

        digest.update(mybyte);

        if (debug != null)
        {
            debug.exit(Debug.TYPE_FINE, debugName, strings[11]);
        }
    }

    /**
     * @param mybyte The bytes to add to the digest.
     * @param off The given offset.
     * @param len The given length.
     */
    @Override
    protected void engineUpdate ( byte[] mybyte, int off, int len )
    {
        if (debug != null)
        {
            Object[] parms =
            { mybyte, new Integer(off), new Integer(len) };
            debug.entry(Debug.TYPE_FINE, debugName, strings[7], parms);
        }

        digest.update(mybyte, off, len);

        if (debug != null)
        {
            debug.exit(Debug.TYPE_FINE, debugName, strings[11]);
        }
    }

    /**
     * @return The signature bytes.
     * @throws SignatureException if signing fails.
     */
    @Override
    protected byte[] engineSign () throws SignatureException
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_FINE, debugName, strings[8]);
        }

        byte[] digestedBytes = digest.digest();
        byte[] sigBytes;

        Crypto crypto = new Crypto();

        try
        {
            if (importedToken != null)
            {

                sigBytes = crypto.sign(importedToken, digestedBytes, 0, digestedBytes.length, Crypto.Algorithm.RSA, true,
                        algorithmName);

            }
            else
            {
                sigBytes = crypto.sign(keyToken, digestedBytes, 0, digestedBytes.length, Crypto.Algorithm.RSA, true,
                        algorithmName);

            }
        }
        catch (JCECCARuntimeException e)
        {
            // On return code 8, reason 48, retry by importing the external key token.
            if (e.getReturnCode() == 8
                    && e.getReasonCode() == 48)
            {
                if (externalKeyToken != null && keyToken.length > 64)
                {
                    if (debug != null)
                    {
                        debug.exception(Debug.TYPE_PUBLIC, debugName, strings[21], e);
                        debug.text(Debug.TYPE_FINE, debugName, strings[21], strings[15]);
                        debug.text(Debug.TYPE_FINE, debugName, strings[21], strings[34]);
                    }

                    KeyPairUtils keyutls = new KeyPairUtils();
                    importedToken = keyutls.importExternalToken(externalKeyToken, KeyPairUtils.KeyPairAlgorithm.RSA);

                    sigBytes = crypto.sign(importedToken, digestedBytes, 0, digestedBytes.length, Crypto.Algorithm.RSA, true,
                            algorithmName);
                }
                else
                {
                    throw e;
                }
            }
            else
            {
                throw e;
            }
        }

        if (debug != null)
        {
            debug.exit(Debug.TYPE_FINE, debugName, strings[21], sigBytes);
        }

        return sigBytes;
    }

    /**
     * @param intendedSig The signature to verify.
     * @return true if the signature matches the digest of the data.
     * @throws SignatureException if verification fails.
     */
    @Override
    protected boolean engineVerify ( byte[] intendedSig ) throws SignatureException
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_FINE, debugName, strings[25], intendedSig);
        }

        byte[] digestedBytes = digest.digest();
        boolean verified = (new Crypto()).verify(publicToken, digestedBytes, 0, digestedBytes.length, intendedSig, 0,
                intendedSig.length, Crypto.Algorithm.RSA, true, algorithmName);

        if (debug != null)
        {
            debug.exit(Debug.TYPE_FINE, debugName, strings[2], new Boolean(verified));
        }

        return verified;
    }

}
