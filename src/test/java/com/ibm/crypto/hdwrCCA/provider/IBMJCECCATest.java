/*
 * Installs the IBMJCECCA provider once before the tests and removes it by name after them. The
 * tests check that it can be found by name and that its Cipher, CertificateFactory and
 * KeyPairGenerator services map to the expected classes. They also check that every service it
 * lists names a class that loads. Both tests look the provider up by name, so they depend on the
 * install step running first.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class IBMJCECCATest {
    @BeforeClass
    public static void install() {
        Security.addProvider(new IBMJCECCA());
    }

    @AfterClass
    public static void uninstall() {
        Security.removeProvider("IBMJCECCA");
    }

    @Test
    public void programFindsTheInstalledProviderAndItsServicesByName() {
        Provider provider = Security.getProvider("IBMJCECCA");
        assertNotNull(provider);
        Provider.Service cipher = provider.getService("Cipher", "AES");
        assertEquals("com.ibm.crypto.hdwrCCA.provider.AESCBCNoPadding", cipher.getClassName());
        assertEquals("com.ibm.crypto.hdwrCCA.provider.DCNP",
                provider.getService("Cipher", "TripleDES").getClassName());
        assertEquals("com.ibm.crypto.hdwrCCA.provider.X509Factory",
                provider.getService("CertificateFactory", "X.509").getClassName());
        // Filtering by "KeyPairGenerator.EC" returns only providers offering that service; the
        // installed provider must be among them.
        assertTrue(Arrays.asList(Security.getProviders("KeyPairGenerator.EC")).contains(provider));
    }

    @Test
    public void everyServiceNamesAClassOfTheBuild() throws ClassNotFoundException {
        Provider provider = Security.getProvider("IBMJCECCA");
        for (Provider.Service service : provider.getServices()) {
            // Passing false loads each class without running its static initializers, so only its
            // presence on the provider's class loader is checked.
            Class.forName(service.getClassName(), false, IBMJCECCA.class.getClassLoader());
        }
    }
}
