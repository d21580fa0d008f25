package com.ibm.security.x509;

/** Stand-in for the platform's AlgIdRSA: the identifier of rsaEncryption. */
public class AlgIdRSA extends AlgorithmId {
    private static final long serialVersionUID = 1L;

    public AlgIdRSA() {
        super(new sun.security.x509.AlgorithmId(sun.security.x509.AlgorithmId.RSAEncryption_oid));
    }
}
