package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/** A trusted certificate of a key ring, as RACFInputStream writes it out. */
class TrustedCertEntryRACF implements Serializable {
    private static final long serialVersionUID = 1L;

    String alias;
    Date date;
    String certOwner;
    Certificate cert;
}
