package com.ibm.crypto.hdwrCCA.provider;

import javax.crypto.ShortBufferException;

/**
 * A padding scheme that fills data up to a whole number of cipher blocks.
 */
interface Padding
{
    /**
     * Writes the padding after the padLen data bytes that start at
     * padStart, and returns the number of padding bytes.
     */
    int pad(byte[] src, int padStart, int padLen)
        throws ShortBufferException;

    /**
     * Writes padLen padding bytes at padStart.
     */
    void padWithLen(byte[] src, int padStart, int padLen)
        throws ShortBufferException;

    /**
     * Checks the padding of the padLen bytes that start at padStart and
     * returns the index where it begins, or -1 when it is not valid.
     */
    int unpad(byte[] src, int padStart, int padLen);

    /**
     * Returns the number of padding bytes for inputLen data bytes.
     */
    int padLength(int inputLen);
}
