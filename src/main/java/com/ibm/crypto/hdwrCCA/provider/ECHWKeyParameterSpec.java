/*
 * Validates and holds the parameters for generating an elliptic-curve key: the curve, a key type,
 * a usage and an optional label. Each constructor family takes the curve in a different form (key
 * size, an existing spec, a curve name, or explicit curve components). Each rejects values outside
 * the accepted sets and resolves the curve through ECNamedCurve into both an ECParameterSpec and
 * an ECGenParameterSpec, so getParameterSpec can return either. Key type and usage are wrapped in
 * ECHWKeyAttributes. A static initializer fills the messages table used for exception texts and
 * trace names, and sets up the Debug tracer that every method calls only when it is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;

public class ECHWKeyParameterSpec implements AlgorithmParameterSpec {

    /**
     * Delegates to the four-argument size constructor with ECHWKeyAttributes.DEFAULT_USAGE and no
     * label, so all validation happens there; the two overloads below delegate the same way.
     */
    public ECHWKeyParameterSpec(int keySize, byte keyType)
            throws IllegalArgumentException {
        this(keySize, keyType, ECHWKeyAttributes.DEFAULT_USAGE, null);
    }

    public ECHWKeyParameterSpec(int keySize, byte keyType, byte usage)
            throws IllegalArgumentException {

        this(keySize, keyType, usage, null);
    }

    public ECHWKeyParameterSpec(int keySize, byte keyType, String label)
            throws IllegalArgumentException {
        this(keySize, keyType, ECHWKeyAttributes.DEFAULT_USAGE, label);
    }

    public ECHWKeyParameterSpec(int keySize, byte keyType, byte usage,
            String label) throws IllegalArgumentException {

        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, sourceClass, messages[3], new Object[] {
                    new Integer(keySize), new Byte(keyType), new Byte(usage),
                    label });

        // The size is checked first, so an unsupported size is reported before any key type, usage
        // or label problem. InvalidParameterException extends IllegalArgumentException, which is
        // why the declared throws clause still covers it.
        if (!ECNamedCurve.isSupportedKeySize(keySize)) {
            InvalidParameterException e = new InvalidParameterException(messages[11]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, sourceClass, messages[3], e);
                debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[3]);
            }
            throw e;

        }
        // Only key types 0 and 2 pass; for example a keyType of 1 throws here even when usage and
        // label are acceptable.
        if ((keyType != 0) && (keyType != 2)) {

            IllegalArgumentException e = new IllegalArgumentException(messages[5]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, sourceClass, messages[3], e);
                debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[3]);
            }
            throw e;
        }

        // Usage must be exactly 3 or 4; a byte such as 5 is rejected.
        if ((usage != 3) && (usage != 4)) {

            IllegalArgumentException e = new IllegalArgumentException(messages[24]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, sourceClass, messages[3], e);
                debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[3]);
            }
            throw e;
        }

        // A null label is allowed. A non-null label passes only up to MAX_LABEL_LENGTH characters,
        // so 64 characters are accepted and 65 are rejected.
        if ((label != null) && (label.length() > MAX_LABEL_LENGTH)) {
            IllegalArgumentException e = new IllegalArgumentException(messages[6]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, sourceClass, messages[3], e);
                debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[3]);
            }
            throw e;
        }
        // Fields are assigned only after every check has passed. keySize is stored exactly as
        // given, while both curve forms come from ECNamedCurve's mapping for that size.
        this.keySize = keySize;
        this.curveSpec = ECNamedCurve.specForKeySize(keySize);
        this.genSpec = new ECGenParameterSpec(ECNamedCurve.getCurveNameForKeySize(keySize));
        this.label = label;
        this.attributes = new ECHWKeyAttributes(keyType, usage);

        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[3]);

    }

    /**
     * Delegates to the four-argument AlgorithmParameterSpec constructor with default usage and no
     * label; the next overload does the same with the caller's usage.
     */
    public <T extends AlgorithmParameterSpec> ECHWKeyParameterSpec(T paramSpec,
            byte keyType) throws InvalidParameterSpecException,
            IllegalArgumentException {
        this(paramSpec, keyType, ECHWKeyAttributes.DEFAULT_USAGE, null);
    }

    public <T extends AlgorithmParameterSpec> ECHWKeyParameterSpec(T paramSpec,
            byte keyType, byte usage) throws InvalidParameterSpecException,
            IllegalArgumentException {
        this(paramSpec, keyType, usage, null);
    }

    public <T extends AlgorithmParameterSpec> ECHWKeyParameterSpec(T paramSpec,
            byte keyType, byte usage, String label) throws InvalidParameterSpecException,
            IllegalArgumentException {

        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, sourceClass, messages[3], new Object[] {
                    paramSpec, new Byte(keyType), new Byte(usage), label });

        // In this constructor the curve is resolved before key type, usage and label are checked.
        // A bad curve therefore raises InvalidParameterSpecException even when other arguments are
        // also wrong. A null paramSpec fails both instanceof tests and ends in the final else.
        if (paramSpec instanceof ECParameterSpec) {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, sourceClass,
                           messages[3], messages[1]);
            // The caller's ECParameterSpec is stored as passed. It is accepted only if
            // ECNamedCurve can map it back to a curve name, and that name then builds genSpec.
            this.curveSpec = (ECParameterSpec) paramSpec;
            String oid = ECNamedCurve.getCurveNameFromParameterSpec(this.curveSpec);
            if (oid == null) {
                InvalidParameterSpecException e = new InvalidParameterSpecException(messages[15]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, sourceClass, messages[3], e);
                    debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[3]);
                }
                throw e;
            }
            this.genSpec = new ECGenParameterSpec(oid);

        } else if (paramSpec instanceof ECGenParameterSpec) {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, sourceClass,
                        messages[3], messages[16]);

            // For name-based input the curve data is looked up from the name. An unknown name
            // yields null and is rejected.
            this.genSpec = (ECGenParameterSpec) paramSpec;
            this.curveSpec = ECNamedCurve.getParameterSpec(this.genSpec.getName());
            if (this.curveSpec == null) {
                InvalidParameterSpecException e = new InvalidParameterSpecException(messages[9]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, sourceClass, messages[3], e);
                    debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[3]);
                }
                throw e;
            }
        } else {
            InvalidParameterSpecException e = new InvalidParameterSpecException(messages[21]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, sourceClass, messages[3], e);
                debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[3]);
            }
            throw e;
        }

        if ((keyType != 0) && (keyType != 2)) {
            IllegalArgumentException e = new IllegalArgumentException(messages[5]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, sourceClass, messages[3], e);
                debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[3]);
            }
            throw e;
        }
        if ((usage != 3) && (usage != 4)) {
            IllegalArgumentException e = new IllegalArgumentException(messages[24]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, sourceClass, messages[3], e);
                debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[3]);
            }
            throw e;
        }

        if ((label != null) && (label.length() > MAX_LABEL_LENGTH)) {
            IllegalArgumentException e = new IllegalArgumentException(messages[6]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, sourceClass, messages[3], e);
                debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[3]);
            }
            throw e;
        }

        // keySize comes from the resolved curve's field size rather than from an argument; a curve
        // over a 256-bit prime field gives 256.
        this.keySize = this.curveSpec.getCurve().getField().getFieldSize();
        this.label = label;
        this.attributes = new ECHWKeyAttributes(keyType, usage);

        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[3]);
    }

    /**
     * Delegates to the four-argument curve-name constructor with default usage and no label.
     */
    public ECHWKeyParameterSpec(String curveName, byte keyType)
            throws IllegalArgumentException {

        this(curveName, keyType, ECHWKeyAttributes.DEFAULT_USAGE, null);
    }

    public ECHWKeyParameterSpec(String curveName, byte keyType, byte usage)
            throws IllegalArgumentException {

        this(curveName, keyType, usage, null);
    }

    public ECHWKeyParameterSpec(String curveName, byte keyType, byte usage,
            String label) throws IllegalArgumentException {

        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, sourceClass, messages[3], new Object[] { curveName,
                    new Byte(keyType), new Byte(usage), label });

        // An explicit NullPointerException is thrown up front, before the key type, usage and
        // label checks run.
        if (curveName == null) {
            NullPointerException e = new NullPointerException(messages[13]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, sourceClass, messages[3], e);
                debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[3]);
            }
            throw e;
        }

        if ((keyType != 0) && (keyType != 2)) {
            IllegalArgumentException e = new IllegalArgumentException(messages[5]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, sourceClass, messages[3], e);
                debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[3]);
            }
            throw e;
        }

        if ((usage != 3) && (usage != 4)) {
            IllegalArgumentException e = new IllegalArgumentException(messages[24]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, sourceClass, messages[3], e);
                debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[3]);
            }
            throw e;
        }

        if ((label != null) && (label.length() > MAX_LABEL_LENGTH)) {
            IllegalArgumentException e = new IllegalArgumentException(messages[6]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, sourceClass, messages[3], e);
                debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[3]);
            }
            throw e;
        }

        // Here the name lookup happens after the argument checks, unlike the
        // AlgorithmParameterSpec constructor. An unrecognized name gives IllegalArgumentException
        // rather than InvalidParameterSpecException.
        this.curveSpec = ECNamedCurve.getParameterSpec(curveName);
        if (this.curveSpec == null) {
            IllegalArgumentException e = new IllegalArgumentException(messages[12]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, sourceClass, messages[3], e);
                debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[3]);
            }
            throw e;
        }

        this.keySize = this.curveSpec.getCurve().getField().getFieldSize();
        // genSpec keeps the name exactly as the caller passed it, not a name derived back from
        // curveSpec.
        this.genSpec = new ECGenParameterSpec(curveName);
        this.label = label;
        this.attributes = new ECHWKeyAttributes(keyType, usage);

        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[3]);

    }

    /**
     * Delegates to the seven-argument explicit-curve constructor with default usage and no label.
     */
    public ECHWKeyParameterSpec(EllipticCurve curve, ECPoint g, BigInteger n,
            int h, byte keyType) throws IllegalArgumentException {

        this(curve, g, n, h, keyType, ECHWKeyAttributes.DEFAULT_USAGE, null);
    }

    public ECHWKeyParameterSpec(EllipticCurve curve, ECPoint g, BigInteger n,
            int h, byte keyType, byte usage) throws IllegalArgumentException {

        this(curve, g, n, h, keyType, usage, null);
    }

    public ECHWKeyParameterSpec(EllipticCurve curve, ECPoint g, BigInteger n,
            int h, byte keyType, byte usage, String label)
            throws IllegalArgumentException {

        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, sourceClass, messages[19], new Object[] {
                curve, g, n, new Integer(h), new Byte(keyType), new Byte(usage), label });

        if ((keyType != 0) && (keyType != 2)) {
            IllegalArgumentException e = new IllegalArgumentException(messages[18]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, sourceClass, messages[3], e);
                debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[3]);
            }
            throw e;

        }
        if ((usage != 3) && (usage != 4)) {

            IllegalArgumentException e = new IllegalArgumentException(messages[7]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, sourceClass, messages[3], e);
                debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[3]);
            }
            throw e;

        }
        if ((label != null) && (label.length() > MAX_LABEL_LENGTH)) {
            IllegalArgumentException e = new IllegalArgumentException(messages[14]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, sourceClass, messages[3], e);
                debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[3]);
            }
            throw e;

        }
        // ECParameterSpec's own constructor rejects null components and a non-positive n or h
        // before the named-curve match runs.
        this.curveSpec = new ECParameterSpec(curve, g, n, h);

        // Explicit components are accepted only if they match a curve that ECNamedCurve knows. The
        // name it returns becomes genSpec, so both views describe the same curve.
        String oid = ECNamedCurve.getCurveNameFromParameterSpec(this.curveSpec);
        if (oid == null) {
            IllegalArgumentException e = new IllegalArgumentException(messages[20]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, sourceClass, messages[3], e);
                debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[3]);
            }
            throw e;
        }

        this.genSpec = new ECGenParameterSpec(oid);
        this.keySize = this.curveSpec.getCurve().getField().getFieldSize();
        this.label = label;
        this.attributes = new ECHWKeyAttributes(keyType, usage);

        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[3]);

    }

    /**
     * Returns either the size given to the size-based constructor or the field size in bits of the
     * resolved curve.
     */
    public int getKeySize() {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, sourceClass, messages[2]);

        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[0], this.keySize);

        return this.keySize;
    }

    public <T extends AlgorithmParameterSpec> T getParameterSpec(
            Class<T> paramSpec) throws InvalidParameterSpecException {

        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, sourceClass, messages[3], paramSpec);

        // Because isAssignableFrom matches any supertype of ECParameterSpec, a request for
        // AlgorithmParameterSpec.class returns curveSpec and never genSpec. A null argument fails
        // here with a NullPointerException.
        if (paramSpec.isAssignableFrom(ECParameterSpec.class)) {
            if (debug != null)
                debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[3],
                        paramSpec.cast(this.curveSpec));

            return paramSpec.cast(this.curveSpec);

        } else if (paramSpec.isAssignableFrom(ECGenParameterSpec.class)) {
            if (debug != null)
                debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[3],
                        paramSpec.cast(this.genSpec));

            return paramSpec.cast(this.genSpec);
        }
        // Any other requested class, for example DSAParameterSpec, ends here.
        InvalidParameterSpecException e = new InvalidParameterSpecException(messages[10]);
        if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, sourceClass, messages[3], e);
            debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[3]);
        }
        throw e;
    }

    /**
     * Returns the ECHWKeyAttributes built at construction; every call hands back the same object.
     */
    public ECHWKeyAttributes getAttributes() {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, sourceClass, messages[17]);

        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[25], this.attributes);

        return this.attributes;
    }

    /**
     * The result is null when no label was given.
     */
    public String getLabel() {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, sourceClass, messages[4]);

        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, sourceClass, messages[23], this.label);

        return this.label;
    }

    /**
     * Upper bound counted in String.length() units, enforced the same way by every validating
     * constructor.
     */
    private static final int MAX_LABEL_LENGTH = 64;
    /**
     * The size in bits: either taken as given or derived from the curve's field size.
     */
    private int keySize;
    /**
     * curveSpec and genSpec are two views of one curve; each validating constructor either sets
     * both or throws.
     */
    private ECParameterSpec curveSpec = null;
    private ECGenParameterSpec genSpec = null;
    private String label = null;
    private ECHWKeyAttributes attributes = null;
    /**
     * Set once in the static initializer; every trace call is skipped while this is null.
     */
    private static Debug debug = null;
    private static String sourceClass = null;

    /**
     * Indexed strings used as exception texts, trace method names, the tracer name and the class
     * name. They are filled by the static block below, which runs before any constructor can read
     * them.
     */
    private static final String[] messages = new String[26];
    static {
        // Decodes the XOR-masked message table in two passes, then sets up tracing.
        int startPos = -1, arrayIndex = 0, caseSel = -1;
        // Combined with a per-position mask from the seven-entry cycle below; the value is
        // replaced when the second table is processed.
        int key = 29;
        String str1 = 
"";

        int strLength = str1.length();
        // Length of the first segment. Each later length is read from the character that follows
        // the previous segment.
        char nextKey = (char) 10;
        while (true) {
            // ++startPos steps over the length character so the segment begins just after it; on
            // the first pass this moves -1 to 0.
            String enc = str1.substring(++startPos, startPos + nextKey);
            char[] chars = enc.toCharArray();
            int i = 0;
            do {
                int mask;
                // The mask cycles with period seven over positions within a segment, restarting at
                // position 0 for each new segment.
                switch (i % 7) {
                case 0:
                    mask = 85;
                    break;
                case 1:
                    mask = 46;
                    break;
                case 2:
                    mask = 99;
                    break;
                case 3:
                    mask = 108;
                    break;
                case 4:
                    mask = 121;
                    break;
                case 5:
                    mask = 35;
                    break;
                default:
                    mask = 82;
                    break;
                }
                // Each character is XORed with key ^ mask, so applying the same step twice
                // restores the input.
                chars[i] = (char) (chars[i] ^ (key ^ mask));
                i++;
            } while (i < chars.length);

            // arrayIndex is not reset between tables, so entries from the second table follow
            // those from the first in messages.
            messages[arrayIndex++] = 
                        new String(chars).intern();

            // After this step startPos points at the character after the segment, which holds the
            // next segment's length.
            startPos += nextKey;
            if (startPos < strLength) {
                nextKey = str1.charAt(startPos);
                continue;
            }
            // caseSel starts at -1, so running out of the first table switches to the second with
            // a new key and first length. Running out of the second table finds caseSel at 0 and
            // leaves the loop.
            if (caseSel != 0) {
                str1 = "";
                strLength = str1.length();
                nextKey = (char) 22;
                startPos = -1;
                key = 37;
                caseSel = 0;
                continue;
            }
            break;
        }
        // The tracer name and sourceClass come from the filled table, so these lines must stay
        // after the loop.
        debug = Debug.getInstance(messages[22]);
        sourceClass = messages[8];
    }

}
