package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.ECPoint;

/**
 * Printing of elliptic curve points.
 */
final class ECMath {

    private ECMath() {
    }

    /** Returns the point as "(x, y)" in hexadecimal, or "infinity". */
    static String pointToString(ECPoint point) {
        if (point.getAffineX() == null) {
            return "infinity";
        }
        return "(" + point.getAffineX().toString(16) + ", " + point.getAffineY().toString(16) + ")";
    }
}
