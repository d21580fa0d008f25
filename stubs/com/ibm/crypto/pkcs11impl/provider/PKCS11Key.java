package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;
import java.security.Key;

/** Stand-in for a key of the PKCS#11 provider, which is not here. */
public interface PKCS11Key extends Key {
    PKCS11Object getObject();
}
