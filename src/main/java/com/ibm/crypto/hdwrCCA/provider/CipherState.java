package com.ibm.crypto.hdwrCCA.provider;

/** The state of a key wrap cipher: not yet initialized, or initialized to wrap or to unwrap. */
enum CipherState {
    UNINITIALIZED,
    WRAP,
    UNWRAP
}
