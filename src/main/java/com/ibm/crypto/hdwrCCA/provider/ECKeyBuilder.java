/*
 * Builds hardware key tokens for elliptic-curve key pairs and reads public keys back out of such
 * tokens. encodeKeyPair packs a curve id, the field size, the private scalar and the encoded
 * public point into a length-prefixed key value structure and picks a rule array from the key
 * usage. It hands both to wrapKeyBlob, which calls the native HIKM routine CSNDPKBJ and returns
 * the trimmed token. extractPublicKey goes the other way: unwrapKeyBlob calls CSNDPKXJ to get a
 * public key token, and its fixed header fields are checked and parsed into a curve, a decoded
 * point and an ECPublicKey. The buffer size shared by all of these is fixed once at class load
 * from the hardware capabilities, and several buffers that held key material are overwritten with
 * the byte 32 once they are no longer needed.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Holds only static state and helpers. The static initializer must finish before any method runs,
 * because every trace label and most messages come from the strings table.
 */
final class ECKeyBuilder
{

    /**
     * Capacity of the key value buffer and of every native output buffer. It is 3500 when 4096
     * RNGL support is reported and 2500 otherwise, and it never changes after class load.
     */
    private static final int keyBufferSize;
    /**
     * Null when tracing is off. Every trace call in the class is guarded by a null check on this
     * field.
     */
    private static Debug debug;
    private static String debugSource;
    /**
     * Created only when debug is non-null, so it may be used only inside the debug guards, as all
     * its uses are.
     */
    private static Base64Encoder encoder;
    /**
     * Trace labels and messages looked up by fixed index throughout the class. The indexes depend
     * on the order in which the static initializer stores entries.
     */
    private static final String[] strings;

    /**
     * Fills the strings table before anything else, because the Debug lookup just after it already
     * needs strings[46].
     */
    static
    {
        // Room for 90 entries. One entry is stored per segment, so more than 90 segments would
        // overflow this array during class load.
        String[] decoded = new String[90];
        int count = 0;
        // The strings are kept in two encoded blocks; every entry is preceded by its length.
        String block = "";
        int blockLength = block.length();
        // Only the first segment's length is given here. Every later length is read from the
        // character that precedes its segment.
        int partLength = 25;
        int position = -1;
        int key = 1;
        boolean lastBlock = false;
        while (true) {
            // Position starts one before the segment, so this increment steps over the length
            // character. For the very first segment it moves from -1 to 0.
            position++;
            char[] chars = block.substring(position, position + partLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask for each character is picked by its index within the segment, cycling
                // through seven values, and it is combined with the block's key.
                switch (index % 7) {
                case 0:
                    mask = 112;
                    break;
                case 1:
                    mask = 86;
                    break;
                case 2:
                    mask = 15;
                    break;
                case 3:
                    mask = 51;
                    break;
                case 4:
                    mask = 117;
                    break;
                case 5:
                    mask = 37;
                    break;
                default:
                    mask = 116;
                    break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Interned so that equal labels share one String instance.
            decoded[count++] = new String(chars).intern();
            position += partLength;
            // When characters remain in the block, the one at position holds the next segment's
            // length, and the loop then steps past it.
            if (position < blockLength) {
                partLength = block.charAt(position);
                continue;
            }
            // Ends the loop once the second block is used up. The flag is set only when switching
            // blocks.
            if (lastBlock) {
                break;
            }
            // Moves on to the second block with key 68 and restarts from the initial length and
            // position.
            block = "";
            blockLength = block.length();
            partLength = 25;
            position = -1;
            key = 68;
            lastBlock = true;
        }
        strings = decoded;

        debug = Debug.getInstance(strings[46]);
        debugSource = strings[47];
        encoder = debug != null ? new Base64Encoder() : null;
        // Hardware support is queried once here, and the answer fixes keyBufferSize for the life
        // of the class.
        boolean is4096RNGLSupported = HardwareCapabilities.getIs4096RNGLSupported();
        keyBufferSize = is4096RNGLSupported ? 3500 : 2500;
        if (debug != null)
        {
            debug.text(Debug.TYPE_PUBLIC | 0x8000L, debugSource, strings[42], HardwareCapabilities.getICSFlevel() + strings[28] + is4096RNGLSupported);
        }
    }

    /**
     * Private so that no instances are made; all members are static.
     */
    private ECKeyBuilder()
    {
    }

    /**
     * Returns the native token built from both specs. Both specs are null-checked; attributes is
     * not, so a null attributes fails with a NullPointerException at getKeyUsage. Buffer contents
     * are cleared on the success path.
     */
    static byte[] encodeKeyPair(ECPublicKeySpec publicKeySpec, ECPrivateKeySpec privateKeySpec, ECHWKeyAttributes attributes)
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, debugSource, strings[20], publicKeySpec, privateKeySpec, attributes);
        }
        // Rejected before any buffer is allocated, so no key material has been copied when this
        // exception is thrown.
        if (publicKeySpec == null || privateKeySpec == null)
        {
            NullPointerException nullPointerException = new NullPointerException(strings[34]);
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[40], nullPointerException);
                debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[40]);
            }
            throw nullPointerException;
        }
        // Passed to wrapKeyBlob together with the rule array chosen below.
        hikmNativeInteger ruleArrayCount = new hikmNativeInteger(2);
        // Full-size scratch buffer. The header, private value and point must fit in keyBufferSize
        // bytes, or an arraycopy below throws.
        byte[] keyValue = new byte[keyBufferSize];
        hikmNativeInteger keyValueLength = new hikmNativeInteger(0);
        // The curve is taken from the public spec only; the private spec's parameters are never
        // consulted.
        ECParameterSpec parameterSpec = publicKeySpec.getParams();
        int fieldSize = parameterSpec.getCurve().getField().getFieldSize();
        String curveName = ECNamedCurve.getCurveNameFromParameterSpec(parameterSpec);
        ECNamedCurve.CurveType curveType = ECNamedCurve.getCurveType(curveName);
        if (debug != null)
        {
            debug.text(Debug.TYPE_PUBLIC, debugSource, strings[40], strings[19] + curveName + strings[45] + fieldSize + strings[51] + curveType);
        }
        byte[] ruleArray;
        // Usage 3 and usage 4 each get their own rule array. Usage 4 also requires ECC
        // Diffie-Hellman support. Any other value falls back to a rule array picked by comparing
        // ECHWKeyAttributes.DEFAULT_USAGE with 3.
        switch (attributes.getKeyUsage())
        {
        case 3:
            ruleArray = ByteUtils.stringToBytes(strings[79]);
            break;

        case 4:
            // Checked before the key value structure is written, so an unsupported usage fails
            // without touching the private value.
            if (!HardwareCapabilities.getIsECCDiffieHellmanSupported())
            {
                InternalError internalError = new InternalError(strings[83]);
                if (debug != null)
                {
                    debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[40], internalError);
                    debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[40]);
                }
                throw internalError;
            }
            ruleArray = ByteUtils.stringToBytes(strings[67]);
            break;

        default:
            if (ECHWKeyAttributes.DEFAULT_USAGE == 3)
            {
                ruleArray = ByteUtils.stringToBytes(strings[76]);
            } else
            {
                ruleArray = ByteUtils.stringToBytes(strings[60]);
            }
            break;
        }
        if (debug != null)
        {
            debug.text(Debug.TYPE_PUBLIC, debugSource, strings[40], strings[52] + new String(ruleArray));
        }
        // Layout: curve type, field size, private value length, public point length, private value, public point
        int offset = 0;
        // The curve type id fills the high byte and zero the low byte. ByteBuffer reads big-endian
        // by default, so id 1 gives the short 0x0100 and the bytes 01 00.
        ByteBuffer typeBuffer = ByteBuffer.allocate(2);
        typeBuffer.put(curveType.getId());
        typeBuffer.put((byte)0);
        writeShort(typeBuffer.getShort(0), keyValue, offset);
        offset += 2;
        // The field size is narrowed to a short. For example, 256 is written as 01 00 and 521 as
        // 02 09.
        writeShort((short)fieldSize, keyValue, offset);
        offset += 2;
        // BigInteger.toByteArray adds a zero sign byte when the top bit of the magnitude is set.
        // For a 256-bit scalar, that can make a 33-byte array starting with 00, which stripping
        // turns back into 32 bytes.
        byte[] privateValue = stripLeadingZeros(privateKeySpec.getS().toByteArray());
        writeShort((short)privateValue.length, keyValue, offset);
        offset += 2;
        ECPoint publicPoint = publicKeySpec.getW();
        byte[] encodedPoint;
        try
        {
            // An encoding failure is rethrown unchecked, so this method declares no checked
            // exceptions.
            encodedPoint = ECParameters.encodePoint(publicPoint, parameterSpec.getCurve());
        }
        catch (IOException ioException)
        {
            RuntimeException runtimeException = new RuntimeException(strings[1], ioException);
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[40], ioException);
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[40], runtimeException);
                debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[40]);
            }
            throw runtimeException;
        }
        writeShort((short)encodedPoint.length, keyValue, offset);
        offset += 2;
        System.arraycopy(privateValue, 0, keyValue, offset, privateValue.length);
        offset += privateValue.length;
        System.arraycopy(encodedPoint, 0, keyValue, offset, encodedPoint.length);
        // Total length is the 8 header bytes plus the private value and the point. For example, a
        // 32-byte scalar and a 65-byte point give 105.
        keyValueLength.setValue(offset + encodedPoint.length);
        // resizeBytes copies the used prefix and then overwrites the whole keyValue buffer. After
        // this line the private value lives only in keyValueStructure.
        byte[] keyValueStructure = resizeBytes(keyValue, keyValueLength.getValue());
        byte[] keyToken = wrapKeyBlob(ruleArray, ruleArrayCount, keyValueStructure, keyValueLength);
        // Reached only when wrapKeyBlob returns normally. If it throws, keyValueStructure is left
        // as it is.
        fillBytes(keyValueStructure, (byte)32);
        if (debug != null)
        {
            debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[40], keyToken);
        }
        return keyToken;
    }

    /**
     * Unwraps the token natively, then reads fixed offsets of the result: byte 8 is the section
     * identifier, byte 9 the version, byte 16 the curve type, bytes 18–19 the curve size, bytes
     * 20–21 the point length, and the point starts at byte 22. Every failure is reported as
     * InvalidKeyException, except native-call failures, which surface as runtime exceptions.
     */
    static ECPublicKey extractPublicKey(byte[] keyToken) throws InvalidKeyException
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, debugSource, strings[6], keyToken);
        }
        byte[] publicKeyToken = unwrapKeyBlob(keyToken);
        // The 22 header bytes must be present before any fixed offset is read.
        if (publicKeyToken.length < 22)
        {
            InvalidKeyException invalidKeyException = new InvalidKeyException("Invalid public key token length: " + publicKeyToken.length);
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[57], invalidKeyException);
                debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[57]);
            }
            throw invalidKeyException;
        }
        // Accepted when the section identifier is 0x21 or the version byte is 0
        if (publicKeyToken[8] != 33 && publicKeyToken[9] != 0)
        {
            InvalidKeyException invalidKeyException = new InvalidKeyException(strings[38] + publicKeyToken[8] + strings[58] + publicKeyToken[9]);
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[57], invalidKeyException);
                debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[57]);
            }
            throw invalidKeyException;
        }
        // The curve type id is read from byte 16, matching the id that encodeKeyPair writes in the
        // high byte of its first field.
        ECNamedCurve.CurveType curveType = ECNamedCurve.CurveType.fromId(publicKeyToken[16]);
        if (debug != null)
        {
            debug.text(Debug.TYPE_PUBLIC, debugSource, strings[57], strings[24] + curveType);
        }
        // Big-endian short from bytes 18 and 19. For example, 01 00 gives 256.
        ByteBuffer sizeBuffer = ByteBuffer.allocate(2);
        sizeBuffer.put(publicKeyToken[18]).put(publicKeyToken[19]);
        short curveSize = sizeBuffer.getShort(0);
        if (debug != null)
        {
            debug.text(Debug.TYPE_PUBLIC, debugSource, strings[57], strings[68] + curveSize);
        }
        ByteBuffer lengthBuffer = ByteBuffer.allocate(2);
        lengthBuffer.put(publicKeyToken[20]).put(publicKeyToken[21]);
        short pointLength = lengthBuffer.getShort(0);
        if (debug != null)
        {
            debug.text(Debug.TYPE_PUBLIC, debugSource, strings[57], strings[71] + pointLength);
        }
        // The length is a signed short, so a high bit in byte 20 makes it negative, and that is
        // rejected. The point must also fit after the header. For example, an 87-byte token
        // accepts a length of 65 and rejects 66.
        if (pointLength < 0 || pointLength > publicKeyToken.length - 22)
        {
            InvalidKeyException invalidKeyException = new InvalidKeyException("Invalid public point length: " + pointLength);
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[57], invalidKeyException);
                debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[57]);
            }
            throw invalidKeyException;
        }
        byte[] encodedPoint = new byte[pointLength];
        System.arraycopy(publicKeyToken, 22, encodedPoint, 0, pointLength);
        // Null means this curve type and size pair is not known, and that is reported as an
        // invalid key.
        ECParameterSpec parameterSpec = ECNamedCurve.getParameterSpec(curveType, curveSize);
        if (parameterSpec == null)
        {
            InvalidKeyException invalidKeyException = new InvalidKeyException(strings[26] + curveType + strings[5] + curveSize);
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[57], invalidKeyException);
                debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[57]);
            }
            throw invalidKeyException;
        }
        ECPoint point;
        try
        {
            // On failure, the encoded point is traced in Base64 before the wrapped exception is
            // thrown.
            point = ECParameters.decodePoint(encodedPoint, parameterSpec.getCurve());
        }
        catch (IOException ioException)
        {
            InvalidKeyException invalidKeyException = new InvalidKeyException(strings[33], ioException);
            if (debug != null)
            {
                debug.text(Debug.TYPE_PUBLIC, debugSource, strings[57], strings[18] + encoder.encodeBuffer(encodedPoint));
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[57], ioException);
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[57], invalidKeyException);
                debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[57]);
            }
            throw invalidKeyException;
        }
        ECPublicKey publicKey;
        try
        {
            // The key keeps the unwrapped token along with the decoded point and curve. A
            // parameter problem is converted to InvalidKeyException so that callers see one
            // checked exception type.
            publicKey = new ECPublicKey(publicKeyToken, point, parameterSpec);
        }
        catch (InvalidParameterSpecException invalidParameterSpecException)
        {
            InvalidKeyException invalidKeyException = new InvalidKeyException(strings[61], invalidParameterSpecException);
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[57], invalidParameterSpecException);
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[57], invalidKeyException);
                debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[57]);
            }
            throw invalidKeyException;
        }
        if (debug != null)
        {
            debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[57], publicKey);
        }
        return publicKey;
    }

    /**
     * Calls CSNDPKBJ with every optional input empty and its length zero. keyTokenLength goes in
     * as the output buffer's capacity and comes back as the number of bytes written, which is what
     * the result is trimmed to.
     */
    private static byte[] wrapKeyBlob(byte[] ruleArray, hikmNativeInteger ruleArrayCount, byte[] keyValue, hikmNativeInteger keyValueLength)
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, debugSource, strings[2], ruleArray, ruleArrayCount, new Integer(keyValue.length), keyValueLength);
        }
        HIKM hikm = new HIKM();
        byte[] userData = new byte[0];
        byte[] keyDerivationData = new byte[0];
        byte[] reserved3 = new byte[0];
        byte[] reserved4 = new byte[0];
        byte[] reserved5 = new byte[0];
        byte[] privateKeyName = new byte[0];
        byte[] exitData = new byte[0];
        byte[] keyToken = new byte[keyBufferSize];
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger userDataLength = new hikmNativeInteger(0);
        hikmNativeInteger keyDerivationDataLength = new hikmNativeInteger(0);
        hikmNativeInteger reserved3Length = new hikmNativeInteger(0);
        hikmNativeInteger reserved4Length = new hikmNativeInteger(0);
        hikmNativeInteger reserved5Length = new hikmNativeInteger(0);
        hikmNativeInteger privateKeyNameLength = new hikmNativeInteger(0);
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        hikmNativeInteger keyTokenLength = new hikmNativeInteger(keyBufferSize);
        // The native call gets a copy, so it cannot change the caller's rule array.
        byte[] ruleArrayCopy = ruleArray.clone();
        if (debug != null)
        {
            String ruleArrayTrace = "\n" + encoder.encodeBuffer(ruleArrayCopy);
            // The key value structure holds the clear private key, so only its length is traced
            String keyValueTrace = "\n" + keyValue.length;
            String privateKeyNameTrace = "\n" + encoder.encodeBuffer(privateKeyName);
            String userDataTrace = encoder.encodeBuffer(userData);
            String message = strings[15] + returnCode.getValue() + strings[41] + reasonCode.getValue() + strings[43] + ruleArrayCount.getValue() + strings[44] + ruleArrayTrace + strings[30] + keyValueLength.getValue() + strings[12] + keyValueTrace + strings[39] + privateKeyNameLength.getValue() + strings[31] + privateKeyNameTrace + strings[23] + userDataLength + strings[36] + userDataTrace + strings[63] + keyTokenLength.getValue() + "\n";
            debug.text(Debug.TYPE_FINEST, debugSource, strings[59], message);
        }
        try
        {
            // Only an argument rejection by the native wrapper is caught here. Errors reported by
            // the routine itself come back in returnCode and are checked further down.
            hikm.CSNDPKBJ(returnCode, reasonCode, exitDataLength, exitData, ruleArrayCount, ruleArrayCopy, keyValueLength, keyValue, privateKeyNameLength, privateKeyName, userDataLength, userData, keyDerivationDataLength, keyDerivationData, reserved3Length, reserved3, reserved4Length, reserved4, reserved5Length, reserved5, keyTokenLength, keyToken);
        }
        catch (IllegalArgumentException illegalArgumentException)
        {
            RuntimeException runtimeException = new RuntimeException(strings[75] + illegalArgumentException, illegalArgumentException);
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[59], illegalArgumentException);
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[59], runtimeException);
                debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[59]);
            }
            throw runtimeException;
        }
        if (debug != null)
        {
            debug.text(Debug.TYPE_FINE, debugSource, strings[59], strings[13] + returnCode.getValue() + strings[10] + reasonCode.getValue());
        }
        // Trimmed before the return code is checked. On a failed call, resizeBytes may therefore
        // throw its own exception first if the returned length exceeds the buffer or is negative.
        // A returned length of 0 gives back the untrimmed buffer.
        byte[] result = resizeBytes(keyToken, keyTokenLength.getValue());
        if (debug != null)
        {
            String resultTrace = "\n" + encoder.encodeBuffer(result);
            String message = strings[21] + returnCode.getValue() + strings[55] + reasonCode.getValue() + strings[54] + keyTokenLength.getValue() + strings[89] + resultTrace + "\n";
            debug.text(Debug.TYPE_FINEST, debugSource, strings[59], message);
        }
        // Any nonzero return code becomes a JCECCARuntimeException that carries both the return
        // and reason codes.
        if (returnCode.getValue() != 0)
        {
            JCECCARuntimeException ccaException = new JCECCARuntimeException(1, strings[22], strings[82] + returnCode.getValue() + strings[17] + reasonCode.getValue(), returnCode.getValue(), reasonCode.getValue());
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[59], ccaException);
                debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[59]);
            }
            throw ccaException;
        }
        if (debug != null)
        {
            debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[59], result);
        }
        return result;
    }

    /**
     * Calls CSNDPKXJ on a copy of the token with an empty rule array and returns the output token
     * trimmed to the length the routine reports. A nonzero return code throws a
     * JCECCARuntimeException.
     */
    private static byte[] unwrapKeyBlob(byte[] keyToken)
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, debugSource, strings[8], keyToken);
        }
        HIKM hikm = new HIKM();
        byte[] exitData = new byte[0];
        byte[] ruleArray = new byte[0];
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        hikmNativeInteger ruleArrayCount = new hikmNativeInteger(0);
        hikmNativeInteger sourceKeyLength = new hikmNativeInteger(keyToken.length);
        // Working on a copy keeps the charset conversion and the final overwrite away from the
        // caller's array.
        byte[] sourceKey = keyToken.clone();
        // The charset conversion is applied only when ByteUtils reports that a named charset is in
        // use.
        if (ByteUtils.getUseNamedCharset())
        {
            sourceKey = ByteUtils.conditionalIsoToNamed(sourceKey);
        }
        // Output capacity is keyBufferSize. publicKeyTokenLength is read back as the number of
        // bytes actually produced.
        byte[] publicKeyToken = new byte[keyBufferSize];
        hikmNativeInteger publicKeyTokenLength = new hikmNativeInteger(keyBufferSize);
        if (debug != null)
        {
            String exitDataTrace = "\n" + encoder.encodeBuffer(exitData);
            String ruleArrayTrace = "\n" + encoder.encodeBuffer(ruleArray);
            String sourceKeyTrace = "\n" + encoder.encodeBuffer(sourceKey);
            String message = strings[77] + returnCode.getValue() + strings[62] + reasonCode.getValue() + strings[87] + exitDataLength.getValue() + strings[3] + exitDataTrace + strings[14] + ruleArrayCount.getValue() + strings[65] + ruleArrayTrace + strings[0] + sourceKeyLength.getValue() + strings[84] + sourceKeyTrace + strings[56] + publicKeyTokenLength.getValue() + "\n";
            debug.text(Debug.TYPE_FINEST, debugSource, strings[72], message);
        }
        try
        {
            hikm.CSNDPKXJ(returnCode, reasonCode, exitDataLength, exitData, ruleArrayCount, ruleArray, sourceKeyLength, sourceKey, publicKeyTokenLength, publicKeyToken);
        }
        catch (IllegalArgumentException illegalArgumentException)
        {
            RuntimeException runtimeException = new RuntimeException(strings[27] + illegalArgumentException, illegalArgumentException);
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[72], illegalArgumentException);
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[72], runtimeException);
                debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[72]);
            }
            throw runtimeException;
        }
        if (debug != null)
        {
            debug.text(Debug.TYPE_FINE, debugSource, strings[72], strings[4] + returnCode.getValue() + strings[53] + reasonCode.getValue());
        }
        byte[] result = resizeBytes(publicKeyToken, publicKeyTokenLength.getValue());
        if (debug != null)
        {
            String exitDataTrace = "\n" + encoder.encodeBuffer(exitData);
            String sourceKeyTrace = "\n" + encoder.encodeBuffer(sourceKey);
            String resultTrace = "\n" + encoder.encodeBuffer(result);
            String message = strings[70] + returnCode.getValue() + strings[7] + reasonCode.getValue() + strings[78] + exitDataLength.getValue() + strings[88] + exitDataTrace + strings[80] + sourceKeyLength.getValue() + strings[49] + sourceKeyTrace + strings[74] + publicKeyTokenLength.getValue() + strings[35] + resultTrace + "\n";
            debug.text(Debug.TYPE_FINEST, debugSource, strings[72], message);
        }
        if (returnCode.getValue() != 0)
        {
            JCECCARuntimeException ccaException = new JCECCARuntimeException(1, strings[64], strings[37] + returnCode.getValue() + strings[9] + reasonCode.getValue(), returnCode.getValue(), reasonCode.getValue());
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[72], ccaException);
                debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[72]);
            }
            throw ccaException;
        }
        // The copy is overwritten only on this success path; when an exception is thrown above, it
        // keeps its contents.
        fillBytes(sourceKey, (byte)32);
        if (debug != null)
        {
            debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[72], result);
        }
        return result;
    }

    /**
     * Returns a new array holding the first length bytes and fills source with 32, so callers must
     * not read source afterwards. For example, a 2500-byte buffer resized to 105 gives a 105-byte
     * copy, and the original becomes all 32s. A length of 0 returns source itself, unfilled.
     */
    private static byte[] resizeBytes(byte[] source, int length)
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugSource, strings[48], new Integer(source.length), new Integer(length));
        }
        if (length > source.length) {
            RuntimeException runtimeException = new RuntimeException(strings[11] + source.length + strings[73] + length);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[81], runtimeException);
                debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[81]);
            }
            throw runtimeException;
        }

        // Caught explicitly so that a negative length raises the same RuntimeException, with both
        // sizes, instead of NegativeArraySizeException.
        if (length < 0) {
            RuntimeException runtimeException = new RuntimeException(strings[11] + source.length + strings[73] + length);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[81], runtimeException);
                debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[81]);
            }
            throw runtimeException;
        }

        if (length == 0) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugSource, strings[81], strings[16]);
                debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[81], source);
            }
            return source;
        }

        byte[] resized = new byte[length];
        if (debug != null)
            debug.text(Debug.TYPE_PUBLIC, debugSource, strings[81], strings[32] + source.length);
        System.arraycopy(source, 0, resized, 0, length);
        if (debug != null)
            debug.text(Debug.TYPE_PUBLIC, debugSource, strings[81], strings[66] + resized.length);
        fillBytes(source, (byte)32);
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[81], new Integer(resized.length));
        }
        return resized;
    }

    /**
     * Sets every element to value. Callers here always pass 32 to overwrite buffers that held key
     * or token bytes.
     */
    private static void fillBytes(byte[] bytes, byte value)
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, debugSource, strings[29], new Integer(bytes.length), new Byte(value));
        }
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = value;
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[50]);
        }
    }

    /**
     * Writes value as two big-endian bytes at offset, using BigInteger's two's-complement form.
     * For example, 5 gives {05}, which is padded to 00 05; 200 gives {00, C8} and 256 gives {01,
     * 00}, both written as they are.
     */
    private static void writeShort(short value, byte[] target, int offset)
    {
        int position = 0;
        if (debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, debugSource, strings[69], new Short(value), target, new Integer(offset));
        }
        BigInteger bigValue = new BigInteger(new Short(value).toString());
        // A one-byte encoding is padded with a leading zero byte
        if (bigValue.toByteArray().length != 2)
        {
            target[offset] = 0;
            position = offset + 1;
        } else
        {
            position = offset;
        }
        System.arraycopy(bigValue.toByteArray(), 0, target, position, bigValue.toByteArray().length);
        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[86]);
    }

    /**
     * Removes leading zero bytes but always keeps the last byte. {00, 80, 01} becomes {80, 01},
     * and {00, 00} becomes {00}. An array without a leading zero is returned as the same instance,
     * not a copy.
     */
    private static byte[] stripLeadingZeros(byte[] bytes)
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_PUBLIC, debugSource, strings[85], new Integer(bytes.length));
        }
        int i;
        // The bound of length minus 1 stops before the final byte, so an all-zero input still
        // yields one zero byte and an empty result never occurs for non-empty input.
        for (i = 0; i < bytes.length - 1 && bytes[i] == 0; i++);
        byte[] stripped;
        if (i != 0)
        {
            stripped = new byte[bytes.length - i];
            System.arraycopy(bytes, i, stripped, 0, stripped.length);
            if (debug != null)
                debug.entry(Debug.TYPE_PUBLIC, debugSource, strings[25], new Integer(stripped.length));
        } else
        {
            stripped = bytes;
            if (debug != null)
            {
                debug.exit(Debug.TYPE_PUBLIC, debugSource, strings[25], new Integer(stripped.length));
            }
        }
        return stripped;
    }
}
