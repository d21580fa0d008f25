package com.ibm.crypto.hdwrCCA.provider;

/**
 * A mode of operation that chains the blocks of a wrapped
 * {@link SymmetricCipher} from an initialization vector.
 */
interface FeedbackCipher
{
    /**
     * Returns the name of the mode.
     */
    String getFeedback();

    /**
     * Returns the initialization vector.
     */
    byte[] getIV();

    /**
     * Restarts the chaining from the initialization vector.
     */
    void reset();
}
