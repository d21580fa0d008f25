package com.ibm.security.pkcs7;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;

/**
 * Stand-in for the platform's PKCS#7 SignedData: its certificates and CRLs,
 * read by the JDK's X.509 certificate factory.
 */
public class SignedData {
    private final X509Certificate[] certificates;
    private final X509CRL[] crls;

    public SignedData(byte[] encoded) throws IOException {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            Collection<?> certs = factory.generateCertificates(new ByteArrayInputStream(encoded));
            Collection<?> crlList = factory.generateCRLs(new ByteArrayInputStream(encoded));
            certificates = certs.isEmpty() ? null : certs.toArray(new X509Certificate[0]);
            crls = crlList.isEmpty() ? null : crlList.toArray(new X509CRL[0]);
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot read the PKCS#7 data", e);
        }
    }

    /** The certificates, or null when there are none. */
    public X509Certificate[] getCertificates() {
        return certificates;
    }

    /** The CRLs, or null when there are none. */
    public X509CRL[] getCRLs() {
        return crls;
    }
}
