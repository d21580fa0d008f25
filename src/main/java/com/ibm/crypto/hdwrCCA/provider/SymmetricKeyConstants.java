package com.ibm.crypto.hdwrCCA.provider;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** The constants of the symmetric keys: what a key is used for and where it is kept. */
public final class SymmetricKeyConstants {

    private SymmetricKeyConstants() {
    }

    /**
     * What a key held by the coprocessor is used for: one operational key
     * (OP_), or a pair of one key generated twice, the operational one and
     * one exported under a key-encrypting key (OPEX_).
     */
    public enum KeyUsage {
        OP_DATA,
        OP_CIPHER,
        OP_IMPORTER,
        OP_EXPORTER,
        OPEX_EXPORTER_IMPORTER,
        OPEX_IMPORTER_EXPORTER;

        private static final Set<KeyUsage> STANDARD_USAGES =
            Collections.unmodifiableSet(EnumSet.of(OP_DATA, OP_CIPHER, OP_IMPORTER, OP_EXPORTER));

        /** The usages of a single operational key, the ones a key wrap gives an unwrapped key. */
        static Set<KeyUsage> standardUsages() {
            return STANDARD_USAGES;
        }
    }

    /**
     * Where a key is kept, after the hardware types of
     * CCAAlgorithmParameterSpec: in the key data set under a label, in the
     * clear, or as a key token of the coprocessor. The deprecated PROTECTED
     * type has no constant of its own.
     */
    enum KeyType {
        CKDS(CCAAlgorithmParameterSpec.CKDS),
        CLEAR(CCAAlgorithmParameterSpec.CLEAR),
        SECURE_INTERNAL_TOKEN(CCAAlgorithmParameterSpec.SECURE_INTERNAL_TOKEN);

        private final byte hwType;

        KeyType(byte hwType) {
            this.hwType = hwType;
        }

        /** The key type of a hardware type, or the given default for any other. */
        static KeyType fromHwType(byte hwType, KeyType defaultType) {
            for (KeyType type : values()) {
                if (type.hwType == hwType) {
                    return type;
                }
            }
            return defaultType;
        }
    }
}
