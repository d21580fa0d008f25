package com.ibm.crypto.pkcs11impl.provider;

import java.security.PrivateKey;

/** Stand-in for a private key of the PKCS#11 provider, which is not here. */
public interface PKCS11PrivateKey extends PKCS11Key, PrivateKey {
    Boolean getSensitive();
}
