package com.ibm.crypto.hdwrCCA.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the chain of a certificate from the certificates of a key ring:
 * the certificate and its intermediates, then the root. The roots are the
 * self-signed certificates of the ring.
 */
class CertChainBuilder {
    private List intermediates;
    private X509Certificate root;

    /**
     * Builds the chain of a certificate. Throws CertificateException when
     * no chain leads from it to a root of the ring, and
     * InvalidAlgorithmParameterException when the ring holds no root.
     */
    void build(X509Certificate cert, ArrayList certs)
            throws CertificateException, InvalidAlgorithmParameterException {
        Set<TrustAnchor> anchors = new HashSet<>();
        for (Object each : certs) {
            X509Certificate candidate = (X509Certificate) each;
            if (candidate.getSubjectX500Principal().equals(candidate.getIssuerX500Principal())) {
                anchors.add(new TrustAnchor(candidate, null));
            }
        }
        X509CertSelector target = new X509CertSelector();
        target.setCertificate(cert);
        PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
        params.setRevocationEnabled(false);
        try {
            params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs)));
            PKIXCertPathBuilderResult result =
                    (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(params);
            intermediates = result.getCertPath().getCertificates();
            root = result.getTrustAnchor().getTrustedCert();
        } catch (InvalidAlgorithmParameterException e) {
            throw e;
        } catch (CertPathBuilderException e) {
            throw new CertificateException("No chain leads from " + cert.getSubjectX500Principal() + " to a root", e);
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
    }

    /** The certificate and its intermediates, the certificate first. */
    List getIntermediates() {
        return intermediates;
    }

    X509Certificate getRoot() {
        return root;
    }
}
