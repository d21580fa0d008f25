package com.ibm.crypto.hdwrCCA.provider;

import java.security.MessageDigestSpi;

/** Base of the SHA digests that the processor's assist computes whole. */
abstract class AbstractFullHardwareSHA extends MessageDigestSpi {
    /** Tells whether the processor's assist computes the named SHA digest. */
    static boolean isSupportedByHardware(String algorithm) {
        switch (algorithm.toUpperCase().replace("-", "")) {
        case "SHA": case "SHA1":
            return HardwareCapabilities.getIsSHACryptoAssistPresent();
        case "SHA224": case "SHA256":
            return HardwareCapabilities.getIsSHA256CryptoAssistPresent();
        case "SHA384": case "SHA512":
            return HardwareCapabilities.getIsSHA512CryptoAssistPresent();
        default:
            return false;
        }
    }
}
