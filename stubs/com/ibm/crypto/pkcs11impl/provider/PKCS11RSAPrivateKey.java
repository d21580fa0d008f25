package com.ibm.crypto.pkcs11impl.provider;

import java.security.interfaces.RSAPrivateKey;

/** Stand-in for an RSA private key of the PKCS#11 provider, which is not here. */
public interface PKCS11RSAPrivateKey extends PKCS11PrivateKey, RSAPrivateKey {
}
