package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A private key of a key ring, as RACFInputStream writes it out: its
 * certificate chain, its hardware key attributes, and its key token,
 * external key token and encoded key, each sealed under the password.
 */
class HWKeyEntryRACF implements Serializable {
    private static final long serialVersionUID = 1L;

    String alias;
    Date date;
    String certOwner;
    Certificate[] chain;
    int keyType;
    Object keyAttribs;
    SealedTokenForKeyProtector encToken;
    SealedTokenForKeyProtector externalKeyToken;
    SealedTokenForKeyProtector encodedPrivateKey;
}
