package com.ibm.security.x509;

import java.io.InputStream;
import java.security.cert.CertificateException;

/** Stand-in for the platform's X509CertImpl: the JDK's own X.509 certificate. */
public class X509CertImpl extends sun.security.x509.X509CertImpl {
    private static final long serialVersionUID = 1L;

    public X509CertImpl(byte[] encoded) throws CertificateException {
        super(encoded);
    }

    public X509CertImpl(InputStream in) throws CertificateException {
        super(in);
    }
}
