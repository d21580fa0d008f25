/*
 * Plain RSA maps to AlgIdRSA; PSS maps to the PSS identifier, which carries parameters only when a
 * spec is given.
 */
package com.ibm.security.rsa;

import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.AlgorithmId;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

/** Stand-in for the platform's RSAUtil: the RSA key types and their identifiers. */
public class RSAUtil {
    public enum KeyType {
        RSA("RSA"), PSS("RSASSA-PSS");

        private final String algorithm;

        KeyType(String algorithm) {
            this.algorithm = algorithm;
        }

        public String keyAlgo() {
            return algorithm;
        }
    }

    public static AlgorithmId createAlgorithmId(KeyType type, AlgorithmParameterSpec spec) {
        if (type == KeyType.RSA) {
            return new AlgIdRSA();
        }
        if (spec == null) {
            return new AlgorithmId(AlgorithmId.RSAPSS_oid);
        }
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance(type.keyAlgo());
            params.init(spec);
            return new AlgorithmId(AlgorithmId.RSAPSS_oid, params);
        } catch (GeneralSecurityException e) {
            throw new ProviderException("cannot encode the PSS parameters", e);
        }
    }
}
