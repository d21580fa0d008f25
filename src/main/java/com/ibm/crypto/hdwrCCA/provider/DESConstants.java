package com.ibm.crypto.hdwrCCA.provider;

/**
 * Marks the DES block ciphers (single and Triple DES).
 */
interface DESConstants
{
}
