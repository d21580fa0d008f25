package com.ibm.security.x509;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;

/**
 * Stand-in for the platform's AlgIdDSA: the DSA identifier with its
 * parameters, held by the JDK's own sun.security.x509.AlgIdDSA.
 */
public final class AlgIdDSA extends AlgorithmId implements DSAParams {
    private static final long serialVersionUID = 1L;

    public AlgIdDSA(BigInteger p, BigInteger q, BigInteger g) {
        super(new sun.security.x509.AlgIdDSA(p, q, g));
    }

    @Override
    public BigInteger getP() {
        return ((DSAParams) id).getP();
    }

    @Override
    public BigInteger getQ() {
        return ((DSAParams) id).getQ();
    }

    @Override
    public BigInteger getG() {
        return ((DSAParams) id).getG();
    }
}
