package com.ibm.security.x509;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;

import sun.security.util.DerValue;

/** Stand-in for the platform's X509CertImpl: the JDK's own X.509 certificate. */
public class X509CertImpl extends sun.security.x509.X509CertImpl {
    private static final long serialVersionUID = 1L;

    public X509CertImpl(byte[] encoded) throws CertificateException {
        super(encoded);
    }

    /** Reads exactly one certificate, leaving the rest of the stream unread. */
    public X509CertImpl(InputStream in) throws CertificateException {
        super(readValue(in));
    }

    private static DerValue readValue(InputStream in) throws CertificateException {
        try {
            return new DerValue(in);
        } catch (IOException e) {
            throw new CertificateException(e);
        }
    }
}
