package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * Scalar multiplication of points on elliptic curves over prime fields, in
 * affine coordinates; used to derive the public point of a private key.
 */
final class ECPointMath {

    private ECPointMath() {
    }

    /**
     * Returns k times the point on the curve, by a Montgomery ladder (one
     * addition and one doubling for each bit of k).
     *
     * @throws InvalidKeyException if the curve is not over a prime field, k
     *         is not positive, or the product is the point at infinity
     */
    static ECPoint multiply(BigInteger k, ECPoint point, EllipticCurve curve) throws InvalidKeyException {
        if (!(curve.getField() instanceof ECFieldFp)) {
            throw new InvalidKeyException("Only curves over prime fields are supported");
        }
        if (k.signum() <= 0) {
            throw new InvalidKeyException("The scalar must be positive");
        }
        BigInteger p = ((ECFieldFp) curve.getField()).getP();
        BigInteger a = curve.getA();
        ECPoint r0 = ECPoint.POINT_INFINITY;
        ECPoint r1 = point;
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            if (k.testBit(i)) {
                r0 = add(r0, r1, a, p);
                r1 = add(r1, r1, a, p);
            } else {
                r1 = add(r0, r1, a, p);
                r0 = add(r0, r0, a, p);
            }
        }
        if (r0 == ECPoint.POINT_INFINITY) {
            throw new InvalidKeyException("The product is the point at infinity");
        }
        return r0;
    }

    /** Adds two points (or doubles one) on the curve y^2 = x^3 + ax + b mod p. */
    private static ECPoint add(ECPoint q, ECPoint r, BigInteger a, BigInteger p) {
        if (q == ECPoint.POINT_INFINITY) {
            return r;
        }
        if (r == ECPoint.POINT_INFINITY) {
            return q;
        }
        BigInteger x1 = q.getAffineX();
        BigInteger y1 = q.getAffineY();
        BigInteger x2 = r.getAffineX();
        BigInteger y2 = r.getAffineY();
        BigInteger lambda;
        if (x1.equals(x2)) {
            if (!y1.equals(y2) || y1.signum() == 0) {
                return ECPoint.POINT_INFINITY;
            }
            lambda = x1.pow(2).multiply(BigInteger.valueOf(3)).add(a)
                    .multiply(y1.shiftLeft(1).modInverse(p)).mod(p);
        } else {
            lambda = y2.subtract(y1).multiply(x2.subtract(x1).modInverse(p)).mod(p);
        }
        BigInteger x3 = lambda.pow(2).subtract(x1).subtract(x2).mod(p);
        BigInteger y3 = lambda.multiply(x1.subtract(x3)).subtract(y1).mod(p);
        return new ECPoint(x3, y3);
    }
}
