package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class implements Elliptic Curve parameters as defined in X9.62,
 * for curves over prime fields.
 * <pre>
 *
 * ASN1 Specification for ECParameters:
 *
 * ECParameters ::= SEQUENCE {
 * version           INTEGER { ecpVer1(1) } (ecpVer1),
 * fieldID           FieldID { {FieldTypes} },
 * curve             Curve,
 * base              ECPoint,
 * order             INTEGER,
 * cofactor          INTEGER OPTIONAL
 * }
 *
 * FieldID ::= SEQUENCE { -- Finite field
 * fieldType         FIELD-ID.&id({IOSet}),
 * parameters        FIELD-ID.&Type({IOSet}{@fieldType})
 * }
 * 
 * ENCODING RULES FOR FIELD-ID:
 * Specify prime field
 * fieldType         prime-field
 * parameters        Prime
 * Prime             INTEGER
 *
 * Curve ::= SEQUENCE {
 * a                   FieldElement,
 * b                   FieldElement,
 * seed                BIT STRING OPTIONAL
 * } 
 *
 * ENCODING RULES FOR CURVE:
 * a   and   b   are   field   elements   represented   as   octet   strings;
 * seed                optional bitstring
 *
 * ECPoint ::= OCTET STRING -- uncompressed point representation
 * </pre>
 * The parameters may also be encoded as the object identifier of a
 * named curve.
 */

public final class ECParameters extends AlgorithmParametersSpi
{
	private static final String[] strings;
	private static Debug debug;
	private static String sourceName;
	
	private BigInteger order;
	private EllipticCurve curve;
	private int cofactor;
	private ECPoint generator;

	/**
	 * Returns the default parameter encoding format for this parameters object.
	 * 
	 * @return The <code>ASN.1</code> encoding of the elliptic curve 
	 * 		domain parameters in the format defined in X9.62.
	 * @throws IOException if the elliptic curve domain parameters
	 * 		in this object cannot be properly represented
	 * 		in the <code>ASN.1</code> format.
	 * @see EllipticCurve
	 */
	@Override
	protected byte[] engineGetEncoded() throws IOException 
	{
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, sourceName, strings[73]);
		}
		// First, check to see if this is a named (well known) curve
		ECParameterSpec spec = new ECParameterSpec(curve,
				generator, order, cofactor);
		ObjectIdentifier oid = ECNamedCurve.getOID(spec);
		if (oid != null) {
			byte[] named = ECNamedCurve.encodeOID(oid);
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, sourceName, strings[49],
						strings[53]);
				debug.exit(Debug.TYPE_FINE, sourceName, strings[49], named);
			}
			return named;
		}
		if (debug != null) {
			debug.text(Debug.TYPE_PUBLIC, sourceName, strings[49],
					strings[27]);
		}
		// Case in which this is not a well known curve
		ECField field = curve.getField();
		DerOutputStream out = new DerOutputStream();
		try {
			out.putInteger(1); // for ecpVer1
			if (field instanceof ECFieldFp) {
				DerValue fieldVal = encodeField((ECFieldFp) field);
				out.putDerValue(fieldVal);
				DerValue curveVal = encodeCurve(curve);
				out.putDerValue(curveVal);
				byte[] pointArray = encodePoint(generator, curve);
				out.putOctetString(pointArray);
				out.putInteger(order);
				out.putInteger(cofactor);
			} else { 
				IOException ioe = new IOException(strings[2]);
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, sourceName,
							strings[49], ioe);
					debug.exit(Debug.TYPE_FINE, sourceName, strings[49]);
				}
				throw ioe;
			}
			// 48 is the SEQUENCE tag
			DerValue derValue = new DerValue((byte) 48, 
					out.toByteArray());
			byte[] rslt = derValue.toByteArray();
			if (debug != null) {
				debug.exit(Debug.TYPE_FINE, sourceName, strings[49], rslt);
			}
			return rslt;
		} catch (IOException ioe) {
			IOException ioe2 = new IOException(strings[50] + 
					ioe.getMessage(), ioe);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[49], ioe);
				debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[49], ioe2);
				debug.exit(Debug.TYPE_FINE, sourceName, strings[49]);
			}
			throw ioe2;
		}
	}

	/**
	 * Returns the parameters encoded in the X9.62 <code>ASN.1</code> format.
	 * The name of the encoding format is ignored.
	 * 
	 * @param encodingMethod The name of the encoding format.
	 * @return The <code>ASN.1</code> encoding of the elliptic curve 
	 * 		domain parameters.
	 * @throws IOException if the elliptic curve domain parameters
	 * 		in this object cannot be properly encoded.
	 */
	@Override
	protected byte[] engineGetEncoded(String encodingMethod) throws IOException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, sourceName, strings[49], encodingMethod);
			debug.text(Debug.TYPE_PUBLIC, sourceName, strings[49], strings[67]
					+ encodingMethod + strings[41]);
		}
		byte[] encoded = engineGetEncoded();
		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, sourceName, strings[49], encoded);
		}
		return encoded;
	}

	/**
	 * Returns a formatted string describing the parameters.
	 * 
	 * @return A formatted string describing the parameters.
	 */
	@Override
	protected String engineToString() {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, sourceName, strings[61]);
		}
		StringBuilder strBuf = new StringBuilder();
		strBuf.append(strings[47])
				.append(curve.getA())
				.append(strings[46])
				.append(curve.getB())
				.append(strings[14])
				.append(curve.getField().getFieldSize())
				.append(strings[70])
				.append(ECMath.pointToString(generator))
				.append(strings[11])
				.append(order.toString())
				.append(strings[34])
				.append(cofactor).append("\n");
		
		String rspString = strBuf.toString();
		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, sourceName, strings[44], rspString);
		}
		return rspString;
	}

	/**
	 * Returns the elliptic curve parameters.
	 * 
	 * @param <T> The type of ECParameterSpec to be returned. Either java.security.spec.ECParameterSpec or
	 * java.security.spec.ECGenParameterSpec
	 * @param specClass The type of parameter specification.
	 * 
	 * @return A specification of the elliptic curve domain parameters
     * encoded by this parameters object.  If <code>specClass</code>
     * is for <code>ECParameterSpec.class</code>, then an {@link ECParameterSpec} object is returned.
     * If <code>specClass</code> is for <code>ECGenParameterSpec.class</code>, 
     * then an {@link ECGenParameterSpec} object that includes the name of the elliptic curve
     * that corresponds to the elliptic curve domain parameters encoded by this
     * parameters object is returned.
	 * 
	 * @throws NullPointerException if <code>specClass</code> is <code>null</code>.
	 * @throws InvalidParameterSpecException if <code>specClass</code> 
	 * is neither the <code>ECParameterSpec</code> class nor 
	 * the <code>ECGenParameterSpec</code> class.
     * 
     * @see ECParameterSpec
     * @see ECGenParameterSpec
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(
	        Class<T> specClass) throws InvalidParameterSpecException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, sourceName, strings[22], specClass);
		}
		if (specClass == null) {
			NullPointerException npe = new NullPointerException(strings[0]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[3], npe);
				debug.exit(Debug.TYPE_FINE, sourceName, strings[3]);
			}
			throw npe;
		}
		if (specClass.isAssignableFrom(ECParameterSpec.class)) {
			ECParameterSpec spec = new ECParameterSpec(curve,
					generator, order, cofactor);
			if (debug != null) {
				debug.exit(Debug.TYPE_FINE, sourceName, strings[3], spec);
			}
			return specClass.cast(spec);
		} else if (specClass.isAssignableFrom(ECGenParameterSpec.class)) {
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, strings[65], strings[3],
						strings[29]);
			}
			ECParameterSpec spec = new ECParameterSpec(curve,
					generator, order, cofactor);
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, strings[63], strings[3],
						strings[60] + spec);
			}
			String name = ECNamedCurve.getCurveNameFromParameterSpec(spec);
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, strings[63], strings[3],
						strings[26] + name);
			}
			ECGenParameterSpec genParamSpec = new ECGenParameterSpec(name);
			if (debug != null) {
				debug.exit(Debug.TYPE_PUBLIC, strings[63], strings[3],
						genParamSpec);
			}
			return specClass.cast(genParamSpec);
		} else {
			InvalidParameterSpecException ipse = new
					InvalidParameterSpecException(strings[38]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[3], ipse);
				debug.exit(Debug.TYPE_FINE, sourceName, strings[3]);
			}
			throw ipse;         }
	}

	/**
	 * Imports the specified parameters.
	 * 
	 * @param paramSpec The parameter specification.
	 * 
	 * @throws java.security.spec.InvalidParameterSpecException Thrown if the given parameter specification
	 * is neither an <code>ECParameterSpec</code> nor an <code>ECGenParameterSpec</code>
	 * naming a known curve.
	 */
	@Override
	protected void engineInit(AlgorithmParameterSpec paramSpec) throws
			InvalidParameterSpecException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, sourceName, strings[37], paramSpec);
		}
		if ((paramSpec instanceof ECParameterSpec) == false &&
				(paramSpec instanceof ECGenParameterSpec) == false) {
			InvalidParameterSpecException e =
					new InvalidParameterSpecException(strings[32]);
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, sourceName, strings[37], strings[39]);
				debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[37], e);
				debug.exit(Debug.TYPE_FINE, sourceName, strings[37]);
			}
			throw e;
		}
		ECParameterSpec spec = null;
		if (paramSpec instanceof ECParameterSpec) {
			spec = (ECParameterSpec) paramSpec;
		} else {
			String curveName = ((ECGenParameterSpec) paramSpec).getName();
			spec = ECNamedCurve.getParameterSpec(curveName);
			if (spec == null) {
				InvalidParameterSpecException e = new
						InvalidParameterSpecException(strings[45] + curveName);
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[37], e);
					debug.exit(Debug.TYPE_FINE, sourceName, strings[37]);
				}
				throw e;
			}
		}
		curve = spec.getCurve();
		generator = spec.getGenerator();
		order = spec.getOrder();
		cofactor = spec.getCofactor(); 
		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, sourceName, strings[37]);
		}
	}

	/**
	 * Imports the parameters from <code>params</code> and
	 * decodes them according to the <code>ASN.1</code> specification from X9.62.
	 * 
	 * <P>The curve encoded in <code>params</code> is either given explicitly
	 * or as the object identifier of a known named curve.</p>
	 * 
	 * @param params The encoded parameters.
	 * 
	 * @throws NullPointerException if <code>params</code> is null.
	 * @throws IOException if <code>params</code> cannot be decoded, or its
	 * object identifier does not specify a well known elliptic curve.
	 * 
	 * @see EllipticCurve
	 */
	@Override
	protected void engineInit(byte[] params) throws IOException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, sourceName, strings[37], params);
		}
		if (params == null) {
			NullPointerException npe = new NullPointerException(strings[12]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[37], npe);
				debug.exit(Debug.TYPE_FINE, sourceName, strings[37]);
			}
			throw npe;
		}
		ECParameterSpec spec = null;
		try {
			DerInputStream in = new DerInputStream(params);
			DerValue derValue = in.getDerValue();
			// 6 is the OBJECT IDENTIFIER tag, 48 the SEQUENCE tag
			if ((derValue.getTag() == 6) || 
					(derValue.getTag() == 48)) {
				if (derValue.getTag() == 6) {
					String oidStr = derValue.getOID().toString();
					spec = ECNamedCurve.getParameterSpec(oidStr);
					if (spec == null) {
						IOException e = new IOException(strings[32]);
						if (debug != null) {
							debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[37], e);
							debug.exit(Debug.TYPE_FINE, sourceName, strings[37]);
						}
						throw e;
					}
				} else { // must be of type Sequence
					in = derValue.getData();
					in.getInteger(); // version

					DerValue field = in.getDerValue();
					ECFieldFp fp = decodeField(field);
					field = in.getDerValue();
					EllipticCurve decodedCurve = decodeCurve(field, fp);
					byte[] decPoint = in.getOctetString();
					ECPoint decodedGenerator = decodePoint(decPoint, decodedCurve);
					BigInteger decodedOrder = in.getBigInteger();
					boolean hasCofactor = in.available() != 0;
					int decodedCofactor = 0;
					if (hasCofactor)
						decodedCofactor = in.getInteger().intValue();
					if (hasCofactor)
						spec = new ECParameterSpec(decodedCurve, decodedGenerator, decodedOrder,
								decodedCofactor);
					else
						spec = new ECParameterSpec(decodedCurve, decodedGenerator, decodedOrder, 0);
				}
			} else {
				IOException e = new IOException(strings[40]);
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[37], e);
					debug.exit(Debug.TYPE_FINE, sourceName, strings[37]);
				}
				throw e;
			}
		} catch (IOException ioe) {
			IOException e = new IOException(strings[20], ioe);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[37], ioe);
				debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[37], e);
				debug.exit(Debug.TYPE_FINE, sourceName, strings[37]);
			}
			throw e;
		}
		curve = spec.getCurve();
		generator = spec.getGenerator();
		order = spec.getOrder();
		cofactor = spec.getCofactor(); 
		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, sourceName, strings[37]);
		}
	}

	/**
	 * Imports the parameters from the specified <code>ASN.1</code> encoding.
	 * 
	 * @param params The encoded parameters.
	 * @param decodingMethod The name of the decoding scheme.
	 * @throws IOException if <code>params</code> cannot be decoded.
	 * @see EllipticCurve
	 */
	@Override
	protected void engineInit(byte[] params, String decodingMethod)
	        throws IOException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, sourceName, strings[18], params, decodingMethod);
			debug.text(Debug.TYPE_PUBLIC, sourceName, strings[37], strings[24]
					+ decodingMethod + strings[59]);
		}
		// the decoding method is ignored; the X9.62 ASN.1 format is always used
		engineInit(params);
		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, sourceName, strings[37]);
		}
	}

	private static byte[] trimLeadingZeros(byte[] arr) {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, sourceName, strings[57], arr);
		}
		if(arr == null) {
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, sourceName, strings[17], strings[6]);
				debug.exit(Debug.TYPE_FINE, sourceName, strings[17], null);
			}
			return null;
		}
		int i = 0;
		while ((i < arr.length - 1)&&(arr[i] == 0)) {
			i++;
		}
		if (i == 0) {
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, sourceName, strings[17], strings[58]);
				debug.exit(Debug.TYPE_FINE, sourceName, strings[17], arr);
			}
			return arr;
		}
		byte[] result = new byte[arr.length - i];
		System.arraycopy(arr, i, result, 0, result.length);
		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, sourceName, strings[17], result);
		}
		return result;
	}

	/**
	 * Encodes the given elliptic curve using the <code>ASN.1</code>
	 * format into a DER value.
	 * 
	 * @return a DerValue representing the elliptic curve.
	 * @throws IOException if the elliptic curve cannot be properly encoded.
	 * @see EllipticCurve
	 */
	private static DerValue encodeCurve(EllipticCurve curve)
			throws IOException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, sourceName, strings[21], curve);
		}
		if (curve == null) {
			NullPointerException npe = new NullPointerException(strings[19]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[25], npe);
				debug.exit(Debug.TYPE_FINE, sourceName, strings[25]);
			}
			throw npe;
		}

		try {
			byte[] aBytes = trimLeadingZeros(curve.getA().toByteArray());
			byte[] bBytes = trimLeadingZeros(curve.getB().toByteArray());
			byte[] seed = curve.getSeed();

			DerOutputStream curveBytes = new DerOutputStream();
			curveBytes.putOctetString(aBytes);
			curveBytes.putOctetString(bBytes);

			if (seed != null)
				curveBytes.putBitString(seed);

			DerValue curveVal = new DerValue((byte) 48,
					curveBytes.toByteArray());
			if (debug != null) {
				debug.exit(Debug.TYPE_FINE, sourceName, strings[25], curveVal);
			}
			return curveVal;
		} catch (IOException ioe) {
			IOException ioe2 = new IOException(strings[16] + 
					ioe.getMessage(), ioe);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[25], ioe);
				debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[25], ioe2);
				debug.exit(Debug.TYPE_FINE, sourceName, strings[25]);
			}
			throw ioe2;
		}
	}

	/**
	 * Decodes the value in <code>itemValue</code> according to the <code>ASN.1</code>
	 * format from X9.62, and returns the corresponding EllipticCurve object.
	 * 
	 * @param itemValue The encoded parameters.
	 * @param fieldVal field element of the prime field that defines
	 * 			this elliptic curve.
	 * 
	 * @return an elliptic curve defined by the encoded elliptic curve
	 * 		domain parameters.
	 * @throws IOException if the elliptic curve domain parameters in
	 *      <code>itemValue</code> cannot be properly decoded.
	 * @see EllipticCurve
	 */
	private static EllipticCurve decodeCurve(DerValue itemValue,
	        ECField fieldVal) throws IOException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, sourceName, strings[33], itemValue, fieldVal);
		}
		if (itemValue == null || fieldVal == null) {
			NullPointerException npe = new NullPointerException(strings[9]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[43], npe);
				debug.exit(Debug.TYPE_FINE, sourceName, strings[43]);
			}
			throw npe;
		}
		try {
			if (itemValue.getTag() != 48) {
				IOException ioe = new IOException(strings[69]);
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[43], ioe);
					debug.exit(Debug.TYPE_FINE, sourceName, strings[43]);
				}
				throw ioe;
			}
			DerInputStream in = itemValue.getData();
			byte[] aBytes = in.getOctetString();
			BigInteger a = new BigInteger(1, aBytes);
			byte[] bBytes = in.getOctetString();
			BigInteger b = new BigInteger(1, bBytes);
			byte[] seedBytes = null;
			if (in.available() != 0) {
				seedBytes = in.getBitString();
			}
			EllipticCurve curve = null;
			if (seedBytes == null)
				curve = new EllipticCurve(fieldVal, a, b);
			else
				curve = new EllipticCurve(fieldVal, a, b, seedBytes);
			if (debug != null) {
				debug.exit(Debug.TYPE_FINE, sourceName, strings[43], curve);
			}
			return curve;
		} catch (IOException ioe) {
			IOException ioe2 = new IOException(strings[72] + 
					ioe.getMessage(), ioe);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[43], ioe);
				debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[43], ioe2);
				debug.exit(Debug.TYPE_FINE, sourceName, strings[43]);
			}
			throw ioe2;
		}
	}


	static byte[] encodePoint(ECPoint point,
			EllipticCurve curve) throws IOException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, sourceName, strings[68], point, curve);
		}
		if (point == null || curve == null) {
			NullPointerException npe = new NullPointerException(strings[62]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[4], npe);
				debug.exit(Debug.TYPE_FINE, sourceName, strings[4]);
			}
			throw npe;
		}
		int elemSize = (curve.getField().getFieldSize() + 7) >> 3;
		byte[] xBytes = point.getAffineX().toByteArray();
		byte[] yBytes = point.getAffineY().toByteArray();
		byte[] xElem = trimLeadingZeros(xBytes);
		byte[] yElem = trimLeadingZeros(yBytes);
		if ((xElem.length > elemSize) || (yElem.length > elemSize)) {
			IOException ioe = new IOException(strings[10]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[4], ioe);
				debug.exit(Debug.TYPE_FINE, sourceName, strings[4]);
			}
			throw ioe;
		}

		// uncompressed form: 0x04 followed by X and Y, each padded to elemSize
		byte[] uncompressed = new byte[(elemSize << 1) + 1];
		uncompressed[0] = 4;
		System.arraycopy(xElem, 0, uncompressed, (elemSize - xElem.length) + 1,
				xElem.length);
		System.arraycopy(yElem, 0, uncompressed, uncompressed.length - yElem.length,
				yElem.length);
		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, sourceName, strings[4], uncompressed);
		}
		return uncompressed;
	}

	static ECPoint decodePoint(byte[] encoded,
	        EllipticCurve curve) throws IOException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, sourceName, strings[28], encoded, curve);
		}
		if (encoded == null || curve == null) {
			NullPointerException npe = new NullPointerException(strings[5]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[71], npe);
				debug.exit(Debug.TYPE_FINE, sourceName, strings[71]);
			}
			throw npe;
		}

		if ((encoded.length == 0) || (encoded[0] != 4)) {
			IOException ioe = new IOException(strings[42]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[71], ioe);
				debug.exit(Debug.TYPE_FINE, sourceName, strings[71]);
			}
			throw ioe;
		} else {
			int elemSize = (curve.getField().getFieldSize() + 7) >> 3;
			if (encoded.length != (elemSize << 1) + 1) {
				IOException ioe = new IOException(strings[13]);
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[71], ioe);
					debug.exit(Debug.TYPE_FINE, sourceName, strings[71]);
				}
				throw ioe;
			}
			byte[] xElemBytes = new byte[elemSize];
			byte[] yElemBytes = new byte[elemSize];
			System.arraycopy(encoded, 1, xElemBytes, 0, elemSize);
			System.arraycopy(encoded, elemSize + 1, yElemBytes, 0, elemSize);
			BigInteger xElem = new BigInteger(1, xElemBytes);
			BigInteger yElem = new BigInteger(1, yElemBytes);
			ECPoint rslt = new ECPoint(xElem, yElem);
			if (debug != null) {
				debug.exit(Debug.TYPE_FINE, sourceName, strings[71], rslt);
			}
			return rslt;
		}
	}

	private static DerValue encodeField(ECFieldFp fieldVal)
	        throws IOException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, sourceName, strings[30], fieldVal);
		}
		if (fieldVal == null) {
			NullPointerException npe = new NullPointerException(strings[74]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[23], npe);
				debug.exit(Debug.TYPE_FINE, sourceName, strings[23]);
			}
			throw npe;
		}
		try {
			ObjectIdentifier primeField = new ObjectIdentifier(new int[] {});
			BigInteger p = fieldVal.getP();
			DerOutputStream fieldBytes = new DerOutputStream();
			fieldBytes.putOID(primeField);
			fieldBytes.putInteger(p);
			DerValue fieldVal2 = new DerValue((byte) 48,
					fieldBytes.toByteArray());
			if (debug != null) {
				debug.exit(Debug.TYPE_FINE, sourceName, strings[23], fieldVal2);
			}
			return fieldVal2;
		} catch (IOException ioe) {
			IOException ioe2 = new IOException(strings[15] + 
					ioe.getMessage(), ioe);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[23], ioe);
				debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[23], ioe2);
				debug.exit(Debug.TYPE_FINE, sourceName, strings[23]);
			}
			throw ioe2;
		}
	}

	private static ECFieldFp decodeField(DerValue fieldVal) 
	        throws IOException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, sourceName, strings[48], fieldVal);
		}
		if (fieldVal == null) {
			NullPointerException npe = new NullPointerException(strings[35]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[56], npe);
				debug.exit(Debug.TYPE_FINE, sourceName, strings[56]);
			}
			throw npe;
		}
		ECFieldFp f = null;
		ObjectIdentifier primeField = new ObjectIdentifier(new int[] {});
		try {
			if (fieldVal.getTag() != 48) {
				IOException ioe = new IOException(strings[64]);
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[56], ioe);
					debug.exit(Debug.TYPE_FINE, sourceName, strings[56]);
				}
				throw ioe;
			}
			DerInputStream in = fieldVal.getData();
			ObjectIdentifier fieldKey = in.getOID();
			if (fieldKey.equals(primeField) == false) {
				IOException ioe = new IOException(strings[7]);
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[56], ioe);
					debug.exit(Debug.TYPE_FINE, sourceName, strings[56]);
				}
				throw ioe;
			}
			BigInteger p = in.getInteger();
			f = new ECFieldFp(p);
			if (debug != null) {
				debug.exit(Debug.TYPE_FINE, sourceName, strings[56], f);
			}
			return f;
		} catch (IOException ioe) {
			IOException ioe2 = new IOException(strings[1] + 
					ioe.getMessage(), ioe);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[56], ioe);
				debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[56], ioe2);
				debug.exit(Debug.TYPE_FINE, sourceName, strings[56]);
			}
			throw ioe2;
		}
	}

	/**
	 * Method that converts an ECParameterSpec object into the
	 * corresponding AlgorithmParameters implementation for Elliptic Curves.
	 * 
	 * @param spec The ECParameterSpec from which to generate the
	 * 	   corresponding algorithm parameters (AlgorithmParameters).
	 * 
	 * 
	 * @return an AlgorithmParameters implementation of ECParameters
	 */
	static AlgorithmParameters toAlgorithmParameters(ECParameterSpec spec)
			throws InvalidParameterSpecException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, sourceName, strings[66], spec);
		}
		AlgorithmParameters ret = null;
		try {
			ret = AlgorithmParameters.getInstance(strings[51],
					strings[55]);
			ret.init(spec);
		} catch (NoSuchAlgorithmException e) {
			RuntimeException re = new RuntimeException(strings[8], e);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[31], e);
				debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[31], re);
				debug.exit(Debug.TYPE_FINE, sourceName, strings[31]);
			}
            throw re;
		} catch (NoSuchProviderException e) {
			RuntimeException re = new RuntimeException(strings[52], e);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[31], e);
				debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[31], re);
				debug.exit(Debug.TYPE_FINE, sourceName, strings[31]);
			}
            throw re;
		}
		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, sourceName, strings[31], ret);
		}
		return ret;
	}

	static {
		// decodes the obfuscated string table
		String[] s = new String[75];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		int chunkLength = 52;
		int pos = -1;
		int key = 13;
		boolean lastPart = false;
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			int j = 0;
			do {
				int mask;
				switch (j % 7) {
				case 0:
					mask = 72;
					break;
				case 1:
					mask = 73;
					break;
				case 2:
					mask = 34;
					break;
				case 3:
					mask = 45;
					break;
				case 4:
					mask = 121;
					break;
				case 5:
					mask = 84;
					break;
				default:
					mask = 121;
					break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
				j++;
			} while (j < chars.length);
			s[count++] = new String(chars).intern();
			if ((pos += chunkLength) < dataLength) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (lastPart) {
				break;
			}
			data = "";
			dataLength = "".length();
			chunkLength = 16;
			pos = -1;
			key = 61;
			lastPart = true;
		}
		strings = s;
		debug = Debug.getInstance(strings[36]);
		sourceName = strings[54];
	}
}
