package com.ibm.pkcs11;

/**
 * Stand-in for an object of the PKCS#11 provider, which is not here: a token
 * object whose attributes are read by their identifiers.
 */
public interface PKCS11Object {
    Object getAttributeValue(int attribute);
}
