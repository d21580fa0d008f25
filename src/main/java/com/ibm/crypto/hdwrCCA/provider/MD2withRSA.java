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
    private byte[] privateKeyToken;
    private byte[] externalKeyToken;
    private byte[] importedToken;
    private byte[] publicKeyToken;
    private MessageDigest digest;
    private String algorithmName;
    private static Debug debug;
    private static String debugName;
    private static final String[] strings;

    // Decodes the string table: two packed sections of length-prefixed chunks, each chunk XOR-masked.
    static {
        String[] stringArray = new String[42];
        int n = 0;
        String s = "";
        int n2 = s.length();
        int n3 = 75;
        int n4 = -1;
        int xorKey = 72;
        boolean secondSection = false;
        while (true) {
            n4++;
            char[] cArray = s.substring(n4, n4 + n3).toCharArray();
            int index = 0;
            do {
                int mask;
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
            stringArray[n++] = new String(cArray).intern();
            n4 += n3;
            if (n4 < n2) {
                n3 = s.charAt(n4);
                continue;
            }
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

    public MD2withRSA() throws RuntimeException {
        String string = strings[20];
        this.algorithmName = string;
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, strings[30]);
        }
        try {
            if (Security.getProvider(strings[27]) != null) {
                String string2 = strings[23];
                String string3 = strings[13];
                this.digest = MessageDigest.getInstance(string2, string3);
            } else if (Security.getProvider(strings[11]) != null) {
                String string4 = strings[23];
                String string5 = strings[33];
                this.digest = MessageDigest.getInstance(string4, string5);
            } else {
                String string6 = strings[15];
                String string7 = strings[16];
                this.digest = MessageDigest.getInstance(string6, string7);
            }
        }
        catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            if (debug != null) {
                String string8 = strings[5];
                debug.exception(Debug.TYPE_PUBLIC, debugName, string8, noSuchAlgorithmException);
            }
            String string9 = noSuchAlgorithmException.getMessage();
            throw new RuntimeException(string9);
        }
        catch (NoSuchProviderException noSuchProviderException) {
            if (debug != null) {
                String string10 = strings[5];
                debug.exception(Debug.TYPE_PUBLIC, debugName, string10, noSuchProviderException);
            }
            String string11 = noSuchProviderException.getMessage();
            throw new RuntimeException(string11);
        }
        if (debug != null) {
            String string12 = strings[5];
            debug.exit(Debug.TYPE_FINE, debugName, string12);
        }
    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec algorithmParameterSpec) throws UnsupportedOperationException {
        if (debug != null) {
            String string = strings[26];
            debug.entry(Debug.TYPE_FINE, debugName, string, algorithmParameterSpec);
            String string2 = strings[31];
            String string3 = strings[37];
            debug.text(Debug.TYPE_PUBLIC, debugName, string2, string3);
        }
        throw new UnsupportedOperationException(strings[22]);
    }

    @Override
    protected void engineSetParameter(String string, Object object) throws UnsupportedOperationException {
        if (debug != null) {
            String string2 = strings[31];
            debug.entry(Debug.TYPE_FINE, debugName, string2, string, object);
            String string3 = strings[31];
            String string4 = strings[28];
            debug.text(Debug.TYPE_PUBLIC, debugName, string3, string4);
        }
        throw new UnsupportedOperationException(strings[25]);
    }

    @Override
    protected Object engineGetParameter(String string) throws UnsupportedOperationException {
        if (debug != null) {
            String string2 = strings[9];
            debug.entry(Debug.TYPE_FINE, debugName, string2, string);
            String string3 = strings[41];
            String string4 = strings[7];
            debug.text(Debug.TYPE_PUBLIC, debugName, string3, string4);
        }
        throw new UnsupportedOperationException(strings[38]);
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if (debug != null) {
            String string = strings[6];
            debug.entry(Debug.TYPE_FINE, debugName, string, privateKey);
        }
        if (privateKey instanceof RSAPrivateHWKey) {
            this.privateKeyToken = ((RSAPrivateHWKey)privateKey).getToken();
            this.externalKeyToken = ((RSAPrivateHWKey)privateKey).getExternalKeyToken();
            this.importedToken = null;
            this.digest.reset();
        } else if (privateKey instanceof PKCS11RSAPrivateKey
                && Boolean.TRUE.equals(((PKCS11RSAPrivateKey)privateKey).getSensitive())) {
            String string;
            if (!HardwareKeyAttributes.isSensitive((PKCS11RSAPrivateKey)privateKey)) {
                string = strings[3];
                InvalidKeyException invalidKeyException = new InvalidKeyException(string);
                if (debug != null) {
                    String string3 = strings[29];
                    debug.exception(Debug.TYPE_PUBLIC, debugName, string3, invalidKeyException);
                    String string4 = strings[29];
                    debug.exit(Debug.TYPE_FINE, debugName, string4);
                }
                throw invalidKeyException;
            }
            string = HardwareKeyAttributes.getKeyLabel((PKCS11RSAPrivateKey)privateKey);
            if (string == null) {
                String string5 = strings[17];
                InvalidKeyException invalidKeyException = new InvalidKeyException(string5);
                if (debug != null) {
                    String string6 = strings[29];
                    debug.exception(Debug.TYPE_PUBLIC, debugName, string6, invalidKeyException);
                    String string7 = strings[29];
                    debug.exit(Debug.TYPE_FINE, debugName, string7);
                }
                throw invalidKeyException;
            }
            this.privateKeyToken = string.getBytes(StandardCharsets.ISO_8859_1);
            this.externalKeyToken = null;
            this.importedToken = null;
            this.digest.reset();
        } else if (privateKey instanceof RSAPrivateKey) {
            if (debug != null) {
                String string2 = strings[29];
                String string = strings[4];
                debug.text(Debug.TYPE_PUBLIC, debugName, string2, string);
            }
            try {
                this.privateKeyToken = new RSAPrivateHWKey(privateKey.getEncoded()).getToken();
                this.externalKeyToken = null;
                this.importedToken = null;
                this.digest.reset();
            }
            catch (Exception exception) {
                String string8 = exception.getMessage();
                InvalidKeyException invalidKeyException = new InvalidKeyException(string8, exception);
                if (debug != null) {
                    String string9 = strings[29];
                    debug.exception(Debug.TYPE_PUBLIC, debugName, string9, exception);
                    String string10 = strings[29];
                    debug.exception(Debug.TYPE_PUBLIC, debugName, string10, invalidKeyException);
                    String string11 = strings[29];
                    debug.exit(Debug.TYPE_FINE, debugName, string11);
                }
                throw invalidKeyException;
            }
        } else {
            String string12 = strings[32];
            StringBuilder stringBuilder = new StringBuilder(string12);
            stringBuilder.append(privateKey);
            String string14 = stringBuilder.toString();
            InvalidKeyException invalidKeyException = new InvalidKeyException(string14);
            if (debug != null) {
                String string15 = strings[29];
                debug.exception(Debug.TYPE_PUBLIC, debugName, string15, invalidKeyException);
                String string16 = strings[29];
                debug.exit(Debug.TYPE_FINE, debugName, string16);
            }
            throw invalidKeyException;
        }
        if (debug != null) {
            String string = strings[29];
            debug.exit(Debug.TYPE_FINE, debugName, string);
        }
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        if (debug != null) {
            String string = strings[39];
            debug.entry(Debug.TYPE_FINE, debugName, string, publicKey);
        }
        if (publicKey instanceof RSAPublicKey) {
            this.publicKeyToken = ((RSAPublicKey)publicKey).getToken();
            this.digest.reset();
        } else if (publicKey instanceof java.security.interfaces.RSAPublicKey) {
            this.publicKeyToken = new RSAPublicKey(publicKey.getEncoded()).getToken();
            this.digest.reset();
        } else {
            if (debug != null) {
                String string = strings[18];
                String string4 = strings[1];
                String string5 = strings[34];
                String string6 = string4 + publicKey + string5;
                debug.text(Debug.TYPE_PUBLIC, debugName, string, string6);
                String string7 = strings[18];
                debug.exit(Debug.TYPE_FINE, debugName, string7);
            }
            throw new InvalidKeyException(strings[40] + publicKey);
        }
        if (debug != null) {
            String string = strings[18];
            debug.exit(Debug.TYPE_FINE, debugName, string);
        }
    }

    @Override
    protected void engineUpdate(byte by) {
        if (debug != null) {
            String string = strings[24];
            Byte by2 = new Byte(by);
            debug.entry(Debug.TYPE_FINE, debugName, string, by2);
        }
        this.digest.update(by);
        if (debug != null) {
            String string = strings[24];
            debug.exit(Debug.TYPE_FINE, debugName, string);
        }
    }

    @Override
    protected void engineUpdate(byte[] byArray, int n, int n2) {
        if (debug != null) {
            String string = strings[10];
            Object[] objectArray = new Object[]{byArray, new Integer(n), new Integer(n2)};
            debug.entry(Debug.TYPE_FINE, debugName, string, objectArray);
        }
        this.digest.update(byArray, n, n2);
        if (debug != null) {
            String string = strings[24];
            debug.exit(Debug.TYPE_FINE, debugName, string);
        }
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        byte[] bArray;
        if (debug != null) {
            String string = strings[14];
            debug.entry(Debug.TYPE_FINE, debugName, string);
        }
        byte[] byArray = this.digest.digest();
        if (debug != null) {
            String string = strings[8];
            String string2 = new String(byArray);
            String string3 = string + string2;
            debug.entry(Debug.TYPE_FINE, debugName, string3);
        }
        boolean bl = true;
        Crypto crypto = new Crypto();
        try {
            if (this.importedToken != null) {
                bArray = crypto.sign(this.importedToken, byArray, 0, byArray.length, Crypto.Algorithm.RSA, bl, this.algorithmName);
            } else {
                byte[] byArray2 = this.privateKeyToken;
                Crypto.Algorithm algorithm = Crypto.Algorithm.RSA;
                bArray = crypto.sign(byArray2, byArray, 0, byArray.length, algorithm, bl, this.algorithmName);
            }
        }
        catch (JCECCARuntimeException jCECCARuntimeException) {
            // On return code 8 / reason code 48, import the external key token and retry once.
            long l = jCECCARuntimeException.getReturnCode();
            long l2 = 8L;
            if (l != l2) throw jCECCARuntimeException;
            long l3 = jCECCARuntimeException.getReasonCode();
            long l4 = 48L;
            if (l3 != l4) throw jCECCARuntimeException;
            if (this.externalKeyToken == null) throw jCECCARuntimeException;
            long l5 = this.privateKeyToken.length;
            long l6 = 64L;
            if (l5 <= l6) throw jCECCARuntimeException;
            if (debug != null) {
                String string = strings[2];
                debug.exception(Debug.TYPE_PUBLIC, debugName, string, jCECCARuntimeException);
                String string4 = strings[2];
                String string5 = strings[19];
                debug.text(Debug.TYPE_FINE, debugName, string4, string5);
                String string6 = strings[2];
                String string7 = strings[0];
                debug.text(Debug.TYPE_FINE, debugName, string6, string7);
            }
            this.importedToken = new KeyPairUtils().importExternalToken(this.externalKeyToken, KeyPairUtils.KeyPairAlgorithm.RSA);
            byte[] byArray3 = this.importedToken;
            Crypto.Algorithm algorithm = Crypto.Algorithm.RSA;
            bArray = crypto.sign(byArray3, byArray, 0, byArray.length, algorithm, bl, this.algorithmName);
        }
        if (debug == null) return bArray;
        String string = strings[2];
        debug.exit(Debug.TYPE_FINE, debugName, string, bArray);
        return bArray;
    }

    @Override
    protected boolean engineVerify(byte[] byArray) throws SignatureException {
        byte[] byArray2 = this.digest.digest();
        if (debug != null) {
            String string = strings[21];
            debug.entry(Debug.TYPE_FINE, debugName, string, byArray);
        }
        boolean bl = true;
        Crypto crypto = new Crypto();
        byte[] byArray3 = this.publicKeyToken;
        Crypto.Algorithm algorithm = Crypto.Algorithm.RSA;
        bl = crypto.verify(byArray3, byArray2, 0, byArray2.length, byArray, 0, byArray.length, algorithm, bl, this.algorithmName);
        if (debug != null) {
            String string = strings[35];
            debug.exit(Debug.TYPE_FINE, debugName, string, bl);
        }
        return bl;
    }
}
