package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * The named elliptic curves that the device supports, the NIST prime curves
 * P-192, P-224, P-256, P-384 and P-521: their names, object identifiers, key
 * sizes and domain parameters. A curve is found by any of its names or by its
 * object identifier in dotted form; the lookups answer null for a curve that
 * is not among them.
 */
final class ECNamedCurve {

    /** The kinds of curve, with the identifier that key tokens give them. */
    enum CurveType {
        NISTPRIME((byte) 0);

        private final byte id;

        CurveType(byte id) {
            this.id = id;
        }

        byte getId() {
            return id;
        }

        static CurveType fromId(byte id) throws InvalidKeyException {
            for (CurveType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            throw new InvalidKeyException("Unknown curve type " + id);
        }
    }

    /** A named curve: its names, the standard one first, its object identifier and its domain parameters. */
    private static final class Curve {
        final String[] names;
        final String oid;
        final CurveType type;
        final ECParameterSpec spec;

        /** The curve y^2 = x^3 - 3x + b over the prime field of p, with the generator (x, y) of order n. */
        Curve(String[] names, String oid, String p, String b, String x, String y, String n) {
            this.names = names;
            this.oid = oid;
            this.type = CurveType.NISTPRIME;
            BigInteger prime = new BigInteger(p, 16);
            EllipticCurve curve = new EllipticCurve(new ECFieldFp(prime), prime.subtract(BigInteger.valueOf(3)),
                    new BigInteger(b, 16));
            this.spec = new ECParameterSpec(curve, new ECPoint(new BigInteger(x, 16), new BigInteger(y, 16)),
                    new BigInteger(n, 16), 1);
        }

        int getKeySize() {
            return spec.getCurve().getField().getFieldSize();
        }

        boolean isNamed(String name) {
            for (String known : names) {
                if (known.equalsIgnoreCase(name)) {
                    return true;
                }
            }
            return oid.equals(name);
        }

        boolean matches(ECParameterSpec other) {
            return spec.getCurve().equals(other.getCurve()) && spec.getGenerator().equals(other.getGenerator())
                    && spec.getOrder().equals(other.getOrder()) && spec.getCofactor() == other.getCofactor();
        }
    }

    private static final Curve[] CURVES = {
        new Curve(new String[] {"secp192r1", "NIST P-192", "P-192", "prime192v1", "X9.62 prime192v1"},
                "1.2.840.10045.3.1.1",
                "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFF",
                "64210519E59C80E70FA7E9AB72243049FEB8DEECC146B9B1",
                "188DA80EB03090F67CBF20EB43A18800F4FF0AFD82FF1012",
                "07192B95FFC8DA78631011ED6B24CDD573F977A11E794811",
                "FFFFFFFFFFFFFFFFFFFFFFFF99DEF836146BC9B1B4D22831"),
        new Curve(new String[] {"secp224r1", "NIST P-224", "P-224"},
                "1.3.132.0.33",
                "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF000000000000000000000001",
                "B4050A850C04B3ABF54132565044B0B7D7BFD8BA270B39432355FFB4",
                "B70E0CBD6BB4BF7F321390B94A03C1D356C21122343280D6115C1D21",
                "BD376388B5F723FB4C22DFE6CD4375A05A07476444D5819985007E34",
                "FFFFFFFFFFFFFFFFFFFFFFFFFFFF16A2E0B8F03E13DD29455C5C2A3D"),
        new Curve(new String[] {"secp256r1", "NIST P-256", "P-256", "prime256v1", "X9.62 prime256v1"},
                "1.2.840.10045.3.1.7",
                "FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF",
                "5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B",
                "6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296",
                "4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5",
                "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551"),
        new Curve(new String[] {"secp384r1", "NIST P-384", "P-384"},
                "1.3.132.0.34",
                "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFF0000000000000000FFFFFFFF",
                "B3312FA7E23EE7E4988E056BE3F82D19181D9C6EFE8141120314088F5013875AC656398D8A2ED19D2A85C8EDD3EC2AEF",
                "AA87CA22BE8B05378EB1C71EF320AD746E1D3B628BA79B9859F741E082542A385502F25DBF55296C3A545E3872760AB7",
                "3617DE4A96262C6F5D9E98BF9292DC29F8F41DBD289A147CE9DA3113B5F0B8C00A60B1CE1D7E819D7A431D7C90EA0E5F",
                "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFC7634D81F4372DDF581A0DB248B0A77AECEC196ACCC52973"),
        new Curve(new String[] {"secp521r1", "NIST P-521", "P-521"},
                "1.3.132.0.35",
                "01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"
                        + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF",
                "0051953EB9618E1C9A1F929A21A0B68540EEA2DA725B99B315F3B8B489918EF1"
                        + "09E156193951EC7E937B1652C0BD3BB1BF073573DF883D2C34F1EF451FD46B503F00",
                "00C6858E06B70404E9CD9E3ECB662395B4429C648139053FB521F828AF606B4D"
                        + "3DBAA14B5E77EFE75928FE1DC127A2FFA8DE3348B3C1856A429BF97E7E31C2E5BD66",
                "011839296A789A3BC0045C8A5FB42C7D1BD998F54449579B446817AFBD17273E"
                        + "662C97EE72995EF42640C550B9013FAD0761353C7086A272C24088BE94769FD16650",
                "01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"
                        + "FA51868783BF2F966B7FCC0148F709A5D03BB5C9B8899C47AEBB6FB71E91386409"),
    };

    private ECNamedCurve() {
    }

    private static Curve forName(String name) {
        if (name != null) {
            for (Curve curve : CURVES) {
                if (curve.isNamed(name.trim())) {
                    return curve;
                }
            }
        }
        return null;
    }

    private static Curve forKeySize(int keySize) {
        for (Curve curve : CURVES) {
            if (curve.getKeySize() == keySize) {
                return curve;
            }
        }
        return null;
    }

    private static Curve forSpec(ECParameterSpec spec) {
        if (spec != null) {
            for (Curve curve : CURVES) {
                if (curve.matches(spec)) {
                    return curve;
                }
            }
        }
        return null;
    }

    static boolean isSupportedKeySize(int keySize) {
        return forKeySize(keySize) != null;
    }

    /** Returns the standard name of the curve of the key size. */
    static String getCurveNameForKeySize(int keySize) {
        Curve curve = forKeySize(keySize);
        return curve == null ? null : curve.names[0];
    }

    static ECParameterSpec specForKeySize(int keySize) {
        Curve curve = forKeySize(keySize);
        return curve == null ? null : curve.spec;
    }

    /** Returns the standard name of the curve that has these domain parameters. */
    static String getCurveNameFromParameterSpec(ECParameterSpec spec) {
        Curve curve = forSpec(spec);
        return curve == null ? null : curve.names[0];
    }

    /** Returns the standard name of the curve that the spec names. */
    static String getCurveNameFromGenSpec(ECGenParameterSpec spec) {
        Curve curve = forName(spec.getName());
        return curve == null ? null : curve.names[0];
    }

    /** Returns the domain parameters of the curve of the name or object identifier. */
    static ECParameterSpec getParameterSpec(String name) {
        Curve curve = forName(name);
        return curve == null ? null : curve.spec;
    }

    static ECParameterSpec getParameterSpec(CurveType type, int keySize) {
        Curve curve = forKeySize(keySize);
        return curve == null || curve.type != type ? null : curve.spec;
    }

    static CurveType getCurveType(String name) {
        Curve curve = forName(name);
        return curve == null ? null : curve.type;
    }

    /** Returns the key size of the curve of the name, or 0 for an unknown curve. */
    static int getKeySize(String name) {
        Curve curve = forName(name);
        return curve == null ? 0 : curve.getKeySize();
    }

    /** Returns the object identifier of the curve that has these domain parameters. */
    static ObjectIdentifier getOID(ECParameterSpec spec) throws IOException {
        Curve curve = forSpec(spec);
        if (curve == null) {
            return null;
        }
        String[] parts = curve.oid.split("\\.");
        int[] components = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            components[i] = Integer.parseInt(parts[i]);
        }
        return new ObjectIdentifier(components);
    }

    /** Returns the DER encoding of the object identifier, the encoded parameters of a named curve. */
    static byte[] encodeOID(ObjectIdentifier oid) throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putOID(oid);
        return out.toByteArray();
    }
}
