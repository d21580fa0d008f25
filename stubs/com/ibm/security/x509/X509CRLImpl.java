package com.ibm.security.x509;

import java.io.InputStream;
import java.security.cert.CRLException;

/** Stand-in for the platform's X509CRLImpl: the JDK's own X.509 CRL. */
public class X509CRLImpl extends sun.security.x509.X509CRLImpl {
    public X509CRLImpl(byte[] encoded) throws CRLException {
        super(encoded);
    }

    public X509CRLImpl(InputStream in) throws CRLException {
        super(in);
    }
}
