/*
 * Turns input streams into X.509 certificates, CRLs and certification paths behind the
 * CertificateFactorySpi entry points. Each stream reader first makes the stream markable, copying
 * it into a ByteArrayInputStream if needed, then peeks ten bytes with hasPemHeader to choose
 * between PEM text and raw DER. PEM blocks go through readPemBytes, which picks a character set
 * with readEncodingMarker, collects the Base64 body with readLine and moves the stream just past
 * the block before decoding. The multi-item readers parse DER objects back to back and fall back
 * to PKCS#7 SignedData when that fails. Cert paths are built by reflection, and the messages,
 * class names and encoding names all come from stringTable, which the static initializer fills
 * once.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.BASE64Decoder;
import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X509CRLImpl;
import com.ibm.security.x509.X509CertImpl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Certificate factory for X.509 certificates, CRLs and certification paths.
 */
public class X509Factory extends CertificateFactorySpi {

	/**
	 * Assigned from the string table in the static initializer.
	 */
	public final static String BEGIN_CERT;
	public final static String END_CERT;
	private String prefix = null;
	/**
	 * Characters that readLine compares with the start of each line it reads; set in the static
	 * initializer.
	 */
	private static char[] terminator1;
	/**
	 * Initial capacity of readLine's buffer; 80 once the class is initialized.
	 */
	private static int lineCapacity;

	/**
	 * Type string passed to the reflected cert-path constructor when a path is built from an
	 * encoded stream.
	 */
	protected static final String defaultEncoding;
	/**
	 * pemEncoding and pkcs7Encoding are the names that engineGetCertPathEncodings reports, in that
	 * order.
	 */
	protected static final String pemEncoding;
	protected static final String pkcs7Encoding;
	/**
	 * Filled by the constructor: PEM first, then PKCS#7. Only read through unmodifiable views.
	 */
	private ArrayList<String> encodings = new ArrayList<String>(2);
	/**
	 * The iterator last handed out; engineGetCertPathEncodings replaces it on each call.
	 */
	private Iterator<String> certPathEncodings;

	/**
	 * Each trace call is guarded by a null check, so a null value turns all tracing off.
	 */
	private static Debug debug;
	private static String debugTag;

	/**
	 * The order of the two add calls sets the order callers see from engineGetCertPathEncodings.
	 */
	public X509Factory() {
		encodings.add(pemEncoding);
		encodings.add(pkcs7Encoding);
		certPathEncodings = Collections.unmodifiableList(encodings).iterator();
	}

	/**
	 * Parses one certificate. A null stream fails with CertificateException. PEM input is
	 * Base64-decoded to DER bytes first. Otherwise X509CertImpl reads DER from the stream's
	 * current position. Any IOException, including the one hasPemHeader throws when fewer than ten
	 * bytes are available, comes back as a CertificateException carrying only its message.
	 */
	public Certificate engineGenerateCertificate(InputStream inStream)
			throws CertificateException {

		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugTag,
					(new String(stringTable[11])),
					(Object) inStream);

		if (inStream != null) {
			try {
				// hasPemHeader and readPemBytes depend on mark and reset, so a stream without them
				// is read fully into memory first.
				if (!inStream.markSupported()) {
					inStream = new ByteArrayInputStream(
							this.readAllBytes(new BufferedInputStream(
									inStream)));
				}

				if (this.hasPemHeader(inStream)) {
					byte[] decoded = this.readPemBytes(inStream);
					X509CertImpl cert = new X509CertImpl(decoded);

					if (debug != null)
						debug.exit(Debug.TYPE_FINE, debugTag,
								(new String(stringTable[79])),
								(Object) cert);
					return cert;
				} else {
					// DER branch: hasPemHeader has reset the stream, so parsing starts at the
					// first byte.
					X509CertImpl cert = new X509CertImpl(inStream);

					if (debug != null)
						debug.exit(Debug.TYPE_FINE, debugTag,
								(new String(stringTable[54])),
								(Object) cert);
					return cert;
				}
			} catch (IOException e) {
				if (debug != null)
					debug.exception(Debug.TYPE_PUBLIC, debugTag,
							(new String(stringTable[43])),
							(Object) e);
				// Only the message is kept; the IOException itself is not attached as the cause.
				throw new CertificateException(e.getMessage());
			}
		} else {
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, debugTag,
						(new String(stringTable[43])),
						(new String(stringTable[72])));
			throw new CertificateException(
					(new String(stringTable[72])));
		}
	}

	/**
	 * Parses every certificate in the stream, whether it holds concatenated PEM blocks,
	 * concatenated DER certificates or one PKCS#7 structure. A null stream, or one too short for
	 * hasPemHeader to peek ten bytes, fails with CertificateException.
	 */
	public Collection<? extends Certificate> engineGenerateCertificates(
			InputStream inStream) throws CertificateException {

		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugTag,
					(new String(stringTable[70])), (Object) inStream);

		if (inStream != null) {
			try {
				if (!inStream.markSupported()) {
					inStream = new ByteArrayInputStream(
							this.readAllBytes(new BufferedInputStream(inStream)));
				}

				if (hasPemHeader(inStream)) {
					// every PEM block of the stream, one after the other
					ArrayList<Certificate> collection = new ArrayList<Certificate>();
					// Each readPemBytes call leaves the stream just after the block it decoded, so
					// the next pass starts at the following block.
					do {
						byte[] decoded = this.readPemBytes(inStream);
						// A decoded block goes through readCertificates, so a single block may
						// yield several certificates or a PKCS#7 set.
						collection.addAll(this
								.readCertificates(new ByteArrayInputStream(decoded)));
					} while (inStream.available() >= 10 && hasPemHeader(inStream));

					if (debug != null)
						debug.exit(Debug.TYPE_FINE, debugTag,
								(new String(stringTable[0])),
								(Object) collection);
					return collection;
				} else {
					// DER input: readCertificates relies on the stream supporting mark, which the
					// copy above guarantees.
					Collection<? extends Certificate> collection = this
							.readCertificates(inStream);

					if (debug != null)
						debug.exit(Debug.TYPE_FINE, debugTag,
								(new String(stringTable[0])),
								(Object) collection);
					return collection;
				}
			} catch (IOException e) {
				if (debug != null)
					debug.exception(Debug.TYPE_PUBLIC, debugTag,
							(new String(stringTable[0])), (Object) e);
				throw new CertificateException(e.getMessage());
			}
		} else {
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, debugTag,
						(new String(stringTable[0])),
						(new String(stringTable[72])));
			throw new CertificateException(
					(new String(stringTable[72])));
		}
	}

	/**
	 * Parses one CRL in the same way engineGenerateCertificate parses a certificate: PEM input is
	 * decoded first, DER is read in place, and IOExceptions become CRLExceptions with the same
	 * message.
	 */
	public CRL engineGenerateCRL(InputStream inStream) throws CRLException {

		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugTag,
					(new String(stringTable[67])),
					(Object) inStream);
		}
		if (inStream != null) {
			try {
				if (!inStream.markSupported()) {
					inStream = new ByteArrayInputStream(
							this.readAllBytes(new BufferedInputStream(inStream)));
				}
				if (hasPemHeader(inStream)) {
					byte[] decoded = this.readPemBytes(inStream);
					X509CRLImpl crl = new X509CRLImpl(decoded);

					if (debug != null)
						debug.exit(Debug.TYPE_FINE, debugTag,
								(new String(stringTable[77])),
								(Object) crl);
					return crl;
				} else {
					X509CRLImpl crl = new X509CRLImpl(inStream);

					if (debug != null)
						debug.exit(Debug.TYPE_FINE, debugTag,
								(new String(stringTable[77])),
								(Object) crl);
					return crl;
				}
			} catch (IOException e) {
				if (debug != null)
					debug.exception(Debug.TYPE_PUBLIC, debugTag,
							(new String(stringTable[77])),
							(Object) e);
				throw new CRLException(e.getMessage());
			}
		} else {
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, debugTag,
						(new String(stringTable[77])),
						(new String(stringTable[72])));
			throw new CRLException(
					(new String(stringTable[72])));
		}
	}

	/**
	 * Parses every CRL in the stream, using the same PEM loop and DER fallback as
	 * engineGenerateCertificates but with readCRLs.
	 */
	public java.util.Collection<? extends CRL> engineGenerateCRLs(
			InputStream inStream) throws CRLException {

		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugTag,
					(new String(stringTable[16])), (Object) inStream);

		if (inStream != null) {
			try {
				if (!inStream.markSupported()) {
					inStream = new ByteArrayInputStream(
							this.readAllBytes(new BufferedInputStream(inStream)));
				}

				if (this.hasPemHeader(inStream)) {
					// every PEM block of the stream, one after the other
					ArrayList<CRL> collection = new ArrayList<CRL>();
					do {
						byte[] decoded = this.readPemBytes(inStream);
						collection.addAll(this
								.readCRLs(new ByteArrayInputStream(decoded)));
					} while (inStream.available() >= 10 && this.hasPemHeader(inStream));

					if (debug != null)
						debug.exit(Debug.TYPE_FINE, debugTag,
								(new String(stringTable[59])),
								(Object) collection);
					return collection;
				} else {
					java.util.Collection<? extends CRL> collection = this
							.readCRLs(inStream);

					if (debug != null)
						debug.entry(Debug.TYPE_FINE, debugTag,
								(new String(stringTable[59])),
								(Object) collection);
					return collection;
				}
			} catch (IOException e) {
				if (debug != null)
					debug.entry(Debug.TYPE_FINE, debugTag,
							(new String(stringTable[59])), (Object) e);
				throw new CRLException(e.getMessage());
			}
		} else {
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, debugTag,
						(new String(stringTable[59])),
						(new String(stringTable[44])));
			throw new CRLException(
					(new String(stringTable[72])));
		}
	}

	/**
	 * Reads consecutive DER certificates until no bytes remain. If any certificate fails to parse,
	 * the whole input is re-read as PKCS#7 SignedData instead. The stream must support mark, and
	 * all callers pass a markable one.
	 */
	private Collection<? extends Certificate> readCertificates(
			InputStream inStream) throws CertificateException {

		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugTag,
					(new String(stringTable[74])), (Object) inStream);
		try {
			// The read limit equals the bytes left, so reset still works after the loop has
			// consumed all of them.
			inStream.mark(inStream.available());

			// every certificate of the stream, one after the other
			List<X509CertImpl> list = new ArrayList<X509CertImpl>();
			// The do-while makes at least one parse attempt even when nothing is available.
			do {
				list.add(new X509CertImpl(inStream));
			} while (inStream.available() > 0);

			if (debug != null)
				debug.exit(Debug.TYPE_FINE, debugTag,
						(new String(stringTable[38])), (Object) list);
			return list;
		} catch (CertificateException e) {
			try {
				// Returns to the mark, so SignedData sees the whole input. Certificates already
				// parsed before the failure are dropped along with the list.
				inStream.reset();
				byte[] data = new byte[inStream.available()];
				inStream.read(data);

				SignedData signedData = new SignedData(data);
				X509Certificate certs[] = signedData.getCertificates();
				ArrayList<X509Certificate> arrayList;

				// A SignedData without certificates yields an empty list, never null.
				if (certs == null) {
					arrayList = new ArrayList<X509Certificate>(0);
					if (debug != null)
						debug.exit(Debug.TYPE_FINE, debugTag,
								(new String(stringTable[38])),
								(Object) arrayList);
					return arrayList;
				} else {
					// Arrays.asList returns a fixed-size list backed by the array.
					List<X509Certificate> list = Arrays.asList(certs);
					if (debug != null)
						debug.exit(Debug.TYPE_FINE, debugTag,
								(new String(stringTable[38])), (Object) list);
					return list;
				}
			} catch (IOException pe) {
				if (debug != null)
					debug.exception(Debug.TYPE_PUBLIC, debugTag,
							(new String(stringTable[38])), (Object) pe);
				throw new CertificateException(pe.getMessage());
			}
		} catch (IOException pe) {
			if (debug != null)
				debug.exception(Debug.TYPE_PUBLIC, debugTag,
						(new String(stringTable[38])), (Object) pe);
			throw new CertificateException(pe.getMessage());
		}
	}

	/**
	 * Mirror of readCertificates for CRLs: consecutive DER CRLs, or the CRLs of a PKCS#7
	 * SignedData when a CRL fails to parse. The stream must support mark.
	 */
	private java.util.Collection<? extends CRL> readCRLs(InputStream inStream)
			throws CRLException {

		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugTag,
					(new String(stringTable[58])),
					(Object) inStream);

		try {
			inStream.mark(inStream.available());

			// every CRL of the stream, one after the other
			List<X509CRLImpl> list = new ArrayList<X509CRLImpl>();
			// At least one parse is attempted; any CRLException sends the whole input to the
			// SignedData path.
			do {
				list.add(new X509CRLImpl(inStream));
			} while (inStream.available() > 0);

			if (debug != null)
				debug.exit(Debug.TYPE_FINE, debugTag,
						(new String(stringTable[15])), (Object) list);
			return list;
		} catch (CRLException pe) {
			try {
				// Rewinds to the mark so the PKCS#7 parse covers the full input.
				inStream.reset();
				byte[] data = new byte[inStream.available()];
				inStream.read(data);

				SignedData signedData = new SignedData(data);
				X509CRL[] certs = signedData.getCRLs();
				ArrayList<X509CRL> arrayList = null;
				// No CRLs in the SignedData gives an empty list rather than null.
				if (certs == null) {
					arrayList = new ArrayList<X509CRL>(0);
					if (debug != null)
						debug.exit(Debug.TYPE_FINE, debugTag,
								(new String(stringTable[15])),
								(Object) arrayList);
					return arrayList;
				} else {
					List<X509CRL> list = Arrays.asList(certs);
					if (debug != null)
						debug.exit(Debug.TYPE_FINE, debugTag,
								(new String(stringTable[15])), (Object) list);
					return list;
				}
			} catch (IOException e) {
				if (debug != null)
					debug.exception(Debug.TYPE_PUBLIC, debugTag,
							(new String(stringTable[25])), (Object) e);
				throw new CRLException(e.getMessage());
			}
		} catch (IOException e) {
			if (debug != null)
				debug.exception(Debug.TYPE_PUBLIC, debugTag,
						(new String(stringTable[15])), (Object) e);
			throw new CRLException(e.getMessage());
		}
	}

	/**
	 * Decodes one PEM block and leaves inStream positioned just after its closing line. The header
	 * line must start with the table prefix, body lines are gathered until a line that starts with
	 * the closing prefix, and a missing header or closing line throws IOException. The readers
	 * buffer ahead, so the stream's own position cannot be trusted afterwards. Instead the
	 * characters of the header, body and closing lines are counted and skipped from the mark.
	 * Example: a 28-character header, three 65-character body lines and a 26-character closing
	 * line, terminators included, give start = 28 + 195 + 26 = 249. The skip assumes that each
	 * character read stood for one byte.
	 */
	private byte[] readPemBytes(InputStream inStream) throws IOException{

		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugTag,
					(new String(stringTable[60])), (Object) inStream);
		long start = 0L;
		// The mark covers all available bytes, because the buffered reader below may consume all
		// of them before the reset.
		inStream.mark(inStream.available());

		BufferedInputStream in = new BufferedInputStream(inStream);
		InputStreamReader reader = null;
		try {
			// readEncodingMarker only peeks at the first byte and resets, so the header is still
			// there for readLine.
			String encoding = readEncodingMarker(inStream);
			if (encoding.equalsIgnoreCase((new String(stringTable[26])))) {
				reader = new InputStreamReader(in, (new String(stringTable[35])));
			} else {
				encoding = readEncodingMarker(inStream);
				if (encoding.equalsIgnoreCase((new String(stringTable[23])))) {
					reader = new InputStreamReader(in, (new String(stringTable[28])));
				} else {
					throw new IOException((new String(stringTable[20])));
				}
			}
		} catch (UnsupportedEncodingException e) {
			reader = new InputStreamReader(in);
		}

		BufferedReader bufferedReader = new BufferedReader(reader);

		// readLine keeps each line's terminator, so the lengths added to start include line
		// breaks.
		String line = this.readLine(bufferedReader);
		if (line == null || !line.startsWith((new String(stringTable[17])))) {
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, debugTag, (new String(stringTable[5])),
						(new String(stringTable[24])));
			}
			throw new IOException((new String(stringTable[33])));
		}
		start += line.length();
		StringBuffer buffer = new StringBuffer();
		String tempLine;
		// Body lines are joined with their terminators. Reaching the end of input leaves tempLine
		// null, which the check below rejects.
		do {
			tempLine = this.readLine(bufferedReader);
			if (tempLine == null || tempLine.startsWith((new String(stringTable[69])))) {
				break;
			}
			buffer.append(tempLine);
		} while (true);

		if (tempLine != null) {
			start += (long)(tempLine.length() + buffer.length());
		} else {
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, debugTag,
						(new String(stringTable[5])), (new String(stringTable[33])));
			}
			throw new IOException((new String(stringTable[33])));
		}
		// Repositions the unbuffered stream just after the closing line, whatever the readers
		// consumed.
		inStream.reset();
		inStream.skip(start);
		byte[] decoded = (new BASE64Decoder()).decodeBuffer(buffer.toString());
		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, debugTag,
					(new String(stringTable[5])), (Object) decoded);
		}
		return decoded;
	}
	/**
	 * Copies the stream to its end in 8192-byte chunks and returns an array sized to exactly the
	 * bytes read. An empty stream gives an empty array.
	 */
	private byte[] readAllBytes(InputStream in) throws IOException {

		if(debug != null)
			debug.entry(Debug.TYPE_FINE, debugTag, (new String(stringTable[82])),
					(Object) in);
		byte[] byteArray = new byte[8192];
		int bytesRead;
		ByteArrayOutputStream out = new ByteArrayOutputStream(2048);
		out.reset();
		while ((bytesRead = in.read(byteArray,0,byteArray.length))!= -1){
			out.write(byteArray, 0, bytesRead);
		}

		byteArray = out.toByteArray();

		if(debug != null)
			debug.exit(Debug.TYPE_FINE, debugTag, (new String(stringTable[13])),
					(Object) byteArray);
		return byteArray;
	}

	/**
	 * Reports whether the next ten bytes spell the PEM begin marker, in ASCII or EBCDIC, without
	 * moving the stream. It needs mark support and at least ten available bytes; with fewer it
	 * throws IOException, which the callers' loops avoid by checking available() first.
	 */
	private boolean hasPemHeader(InputStream inStream) 
			throws IOException {

		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugTag,
					(new String(stringTable[29])),
					(Object) inStream);
		if (inStream.available() >= 10) {
			// Marking ten bytes is exactly enough for the ten single-byte reads below.
			inStream.mark(10);
			int caseA = inStream.read();
			int caseB = inStream.read();
			int caseC = inStream.read();
			int caseD = inStream.read();
			int caseE = inStream.read();
			int reading6 = inStream.read();
			int reading7 = inStream.read();
			int reading8 = inStream.read();
			int reading9 = inStream.read();
			int reading10 = inStream.read();

			// Reset happens before the comparison, so both the true and false outcomes leave the
			// stream where it started.
			inStream.reset();
			// "-----BEGIN" in ASCII
			if ((caseA == 45 && caseB == 45 && caseC == 45 && caseD == 45)
					&& caseE == 45 && reading6 == 66 && reading7 == 69
					&& reading8 == 71 && reading9 == 73 && reading10 == 78) {
				if (debug != null) 
					debug.text(Debug.TYPE_PUBLIC, debugTag, (new String(stringTable[42])), (new String(stringTable[81])));
				

				if (debug != null)
					debug.exit(Debug.TYPE_FINE, debugTag,
							(new String(stringTable[42])), (Object) true);
				return true;
			// "-----BEGIN" in EBCDIC
			} else if ((caseA == 96 && caseB == 96 && caseC == 96 && caseD == 96)
				&& caseE == 96 && reading6 == 194 && reading7 == 197
			&& reading8 == 199 && reading9 == 201 && reading10 == 213) {
				if (debug != null) {
					debug.text(Debug.TYPE_PUBLIC, debugTag,
							(new String(stringTable[42])),
							(new String(stringTable[8])));
				}
				if (debug != null)
					debug.exit(Debug.TYPE_FINE, debugTag,
							(new String(stringTable[42])), (Object) true);
				return true;
			} else {
				if (debug != null)
					debug.exit(Debug.TYPE_FINE, debugTag,
							(new String(stringTable[42])), (Object) false);
				return false;
			}
		} else {
			IOException ioe = new IOException((new String(stringTable[30])));
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, debugTag,
						(new String(stringTable[42])),
						(new String(stringTable[2])));
				debug.exception(Debug.TYPE_PUBLIC, debugTag,
						(new String(stringTable[42])), (Object) ioe);
			}
			throw ioe;
		}
	}

	/**
	 * Peeks one byte and maps the first header byte to a character-set name: 45 gives one table
	 * entry and 96 gives the other. The same first bytes are tested by hasPemHeader. Any other
	 * byte, or an empty stream, throws IOException, and the stream position is left unchanged on
	 * every path that reads.
	 */
	private String readEncodingMarker(InputStream inStream) 
			throws IOException {

		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugTag, (new String(stringTable[68])), (Object) inStream);

		if (inStream.available() >= 1) {
			inStream.mark(1);
			int caseA = inStream.read();

			inStream.reset();

			if (caseA == 45) {
				if (debug != null) {
					debug.text(Debug.TYPE_PUBLIC, debugTag,
							(new String(stringTable[78])),
							(new String(stringTable[32])));
				}
				if (debug != null)
					debug.exit(Debug.TYPE_FINE, debugTag,
							(new String(stringTable[78])), (Object) true);
				return (new String(stringTable[35]));
			}
			else if (caseA == 96) {
				if (debug != null) {
					debug.text(Debug.TYPE_PUBLIC, debugTag,
							(new String(stringTable[78])),
							(new String(stringTable[50])));
				}
				if (debug != null)
					debug.exit(Debug.TYPE_FINE, debugTag,
							(new String(stringTable[78])), (Object) true);
				return (new String(stringTable[28]));
			} else {
				IOException ioe = new IOException((new String(stringTable[57])));
				if (debug != null) {
					debug.text(Debug.TYPE_PUBLIC, debugTag,
							(new String(stringTable[78])),
							(new String(stringTable[57])));
					debug.exception(Debug.TYPE_PUBLIC, debugTag,
							(new String(stringTable[78])), (Object) ioe);
				}
				throw ioe;
			}
		} else {
			IOException ioe = new IOException((new String(stringTable[51])));
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, debugTag,
						(new String(stringTable[78])),
						(new String(stringTable[51])));
				debug.exception(Debug.TYPE_PUBLIC, debugTag,
						(new String(stringTable[78])), (Object) ioe);
			}
			throw ioe;
		}
	}

	/**
	 * Reads one line a character at a time and returns it with its terminator: a line feed, a
	 * carriage return, or a carriage return followed by a line feed. started stays true only while
	 * the characters read so far match terminator1, and changeableLine records a complete match.
	 * At the end of input it returns null unless such a match occurred, in which case the
	 * characters read so far are returned.
	 */
	private String readLine(BufferedReader bufferedReader)
			throws IOException {
		if (debug != null)
			debug.entry(Debug.TYPE_FINER, debugTag,
					(new String(stringTable[61])),
					(Object) bufferedReader);
		int index = 0;
		boolean started = true;
		boolean changeableLine = false;
		StringBuffer buffer = new StringBuffer(lineCapacity);

		do {
			int c = bufferedReader.read();
			if (started && index < terminator1.length) {
				started = ((char) c == terminator1[index++]);
			}
			if (!changeableLine) {
				changeableLine = started && terminator1.length == index;
			}

			buffer.append((char) c);

			if (c == -1 || c == '\n' || c == '\r') {
				if (!changeableLine && c == -1) {
					return null;
				}

				// For a bare carriage return the peeked character is pushed back with reset, so it
				// begins the next line. A following line feed is consumed so that CRLF ends only
				// one line, and the line's length still counts two characters.
				if (c == '\r') {
					bufferedReader.mark(1);
					int ch = bufferedReader.read();

					if (ch != '\n') {
						bufferedReader.reset();
					} else {
						buffer.append((char) c);
					}
				}
				if (debug != null)
					debug.exit(Debug.TYPE_FINER, debugTag,
							(new String(stringTable[10])),
							buffer.toString());
				return buffer.toString();
			}
		} while (true);
	}

	/**
	 * Builds a cert path from PEM or DER input that holds a DER sequence of certificates. Each
	 * element is parsed with engineGenerateCertificate, and the list is handed to a (String, List)
	 * constructor of a class loaded by name. Any failure to find or invoke that constructor
	 * returns null instead of throwing. A null stream, an IOException, or input shorter than the
	 * ten bytes hasPemHeader needs gives CertificateException.
	 */
	@Override
	public CertPath engineGenerateCertPath(InputStream stream) throws CertificateException {

		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugTag,
					(new String(stringTable[73])), (Object) stream);

		if (stream != null) {
			DerValue[] certValues = null;
			Class<?> certPathClass = null;
			Constructor<?> path = null;

			try {
				// The stream is copied whole so hasPemHeader can mark and reset a
				// ByteArrayInputStream, whatever the caller passed.
				byte[] encodedCert = this.readAllBytes(new BufferedInputStream(stream));
				ByteArrayInputStream bais = new ByteArrayInputStream(encodedCert);
				if (this.hasPemHeader(bais)) {
					encodedCert = this.readPemBytes(bais);
				}
				// What remains is the DER content of the block, either as read or decoded from
				// PEM, and its top-level sequence must list the certificates.
				certValues = new DerInputStream(encodedCert).getSequence(3);
				try {
					certPathClass = Class.forName((new String(stringTable[52])));
					if (certPathClass != null) {
						path = certPathClass.getDeclaredConstructor(String.class, List.class);
						if (path != null) {
							// The constructor is reached by reflection and made accessible,
							// because it need not be public.
							path.setAccessible(true);
						} else {
							if (debug != null)
							{
								debug.exit(Debug.TYPE_FINE, debugTag,
										(new String(stringTable[14])),
										(Object) null);
							}
							return null;
						}
					} else {
						if (debug != null)
							debug.exit(Debug.TYPE_FINE, debugTag,
									(new String(stringTable[64])),
									(Object) null);
						return null;
					}
				} catch(Exception e) {
					if (debug != null)
						debug.exit(Debug.TYPE_FINE, debugTag,
								(new String(stringTable[76])),
								(Object) null);
					return null;
				}
				// An empty sequence still produces a path, built on an empty list.
				if (certValues.length == 0) {
					Object[] params = { (new String(stringTable[65])),
							Collections.emptyList() };
					try {
						CertPath certPath = (CertPath) path.newInstance(params);
						if (debug != null)
							debug.exit(Debug.TYPE_FINE, debugTag,
									(new String(stringTable[48])),
									(Object) certPath);
						return certPath;
					} catch (InstantiationException e) {
						if (debug != null) {
							debug.exception(Debug.TYPE_PUBLIC, debugTag,
									(new String(stringTable[21])), (Object) e);
							debug.exit(Debug.TYPE_FINE, debugTag,
									(new String(stringTable[71])),
									(Object) null);
						}
						return null;
					} catch (IllegalAccessException e) {
						if (debug != null) {
							debug.exception(Debug.TYPE_PUBLIC, debugTag,
									(new String(stringTable[21])), (Object) e);
							debug.exit(Debug.TYPE_FINE, debugTag,
									(new String(stringTable[55])),
									(Object) null);
						}
						return null;
					} catch (IllegalArgumentException e) {
						if (debug != null) {
							debug.exception(Debug.TYPE_PUBLIC, debugTag,
									(new String(stringTable[21])), (Object) e);
							debug.exit(Debug.TYPE_FINE, debugTag,
									(new String(stringTable[80])),
									(Object) null);
						}
						return null;
					} catch (InvocationTargetException e) {
						if (debug != null) {
							debug.exception(Debug.TYPE_PUBLIC, debugTag,
									(new String(stringTable[21])), (Object) e);
							debug.exit(Debug.TYPE_FINE, debugTag,
									(new String(stringTable[1])),
									(Object) null);
						}
						return null;
					}
				} else {
					List<Certificate> arrayList = new ArrayList<Certificate>(certValues.length);
					// Walks the sequence from its last element to its first, so the list holds the
					// certificates in reverse. For a sequence [A, B, C] the path receives [C, B,
					// A].
					for (int i = certValues.length - 1; i >= 0; i--) {
						ByteArrayInputStream bais2 = new ByteArrayInputStream(certValues[i].toByteArray());
						arrayList.add(engineGenerateCertificate(bais2));
						bais2.close();
					}
					// The list is wrapped as unmodifiable before it reaches the path.
					Object[] params = { (new String(stringTable[65])),
							Collections.unmodifiableList(arrayList) };
					CertPath certPath = null;
					try {
						certPath = (CertPath) path.newInstance(params);
						if (debug != null)
							debug.exit(Debug.TYPE_FINE, debugTag,
									(new String(stringTable[22])),
									(Object) certPath);
						return certPath;
					} catch (Exception e) {
						if (debug != null) {
							debug.exception(Debug.TYPE_PUBLIC, debugTag,
									(new String(stringTable[21])), (Object) e);
							debug.exit(Debug.TYPE_FINE, debugTag,
									(new String(stringTable[63])),
									(Object) null);
						}
					}
					return null;
				}
			} catch (IOException ioe) {
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, debugTag, (new String(stringTable[21])), (Object) ioe);
					debug.text(Debug.TYPE_PUBLIC, debugTag, (new String(stringTable[21])),
							(new String(stringTable[45])) + ioe);
				}
				throw new CertificateException((new String(stringTable[19])) + ioe);
			}
		} else {
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, debugTag,
						(new String(stringTable[73])),
						(new String(stringTable[47])));
			}
			throw new CertificateException(
					(new String(stringTable[31])));
		}
	}

	/**
	 * Dispatches on the encoding name: one table name reads every certificate with
	 * engineGenerateCertificates and builds the path from the resulting list, the other goes to
	 * the single-argument overload, and any other name throws CertificateException that includes
	 * the name. A null encoding throws NullPointerException from equals before the stream is read.
	 */
	@Override
	public CertPath engineGenerateCertPath(InputStream stream, String encoding)
			throws CertificateException {

		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugTag,
					(new String(stringTable[46])),
					(Object) stream, (Object) encoding);

		CertPath certPath = null;
		if (encoding.equals((new String(stringTable[34])))) {
			Collection<? extends Certificate> collCertificates = engineGenerateCertificates(stream);
			LinkedList<X509Certificate> arrayList = new LinkedList<X509Certificate>();

			// The unchecked cast holds for what engineGenerateCertificates returns, X509CertImpl
			// or X509Certificate entries from SignedData.
			for (X509Certificate cert : (Collection<X509Certificate>) collCertificates) {
				arrayList.add(cert);
			}
			certPath = engineGenerateCertPath(arrayList);
		} else if (encoding.equals((new String(stringTable[9])))) {
			certPath = engineGenerateCertPath(stream);
		} else {
			if (debug != null) {
				debug.text(Debug.TYPE_PUBLIC, debugTag,
						(new String(stringTable[73])),
						(new String(stringTable[62]))+ encoding
						+ (new String(stringTable[39])));
			}
			StringBuilder builder = new StringBuilder();
			builder.append((new String(stringTable[40])));
			builder.append(encoding);
			builder.append((new String(stringTable[3])));
			throw new CertificateException(builder.toString());
		}

		if (debug != null)
			debug.exit(Debug.TYPE_FINE, debugTag,
					(new String(stringTable[73])),
					(Object) certPath);

		return certPath;
	}

	/**
	 * Builds a cert path from a caller's list with the reflected (String, List) constructor of a
	 * class named in the table. An element that is not an X509Certificate causes
	 * CertificateException. A failure to load or invoke the constructor returns null.
	 */
	@Override
	public CertPath engineGenerateCertPath(List<? extends Certificate> certs) throws CertificateException {

		if (debug != null)
			debug.entry(Debug.TYPE_FINE, debugTag, (new String(stringTable[73])),
					(Object) certs);

		LinkedList<Certificate> arrayList = new LinkedList<Certificate>();
		X509Certificate array[] = new X509Certificate[certs.size()];
		CertPath certPath = null;

		try {
			// The array has exactly certs.size() slots, so toArray fills it in place. Storing a
			// non-X509Certificate element raises ArrayStoreException.
			certs.toArray(array);
		} catch (ArrayStoreException ase) {
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugTag,
						(new String(stringTable[49])), (Object) ase);
				debug.text(Debug.TYPE_PUBLIC, debugTag,
						(new String(stringTable[21])),
						(new String(stringTable[18])));
			}
			throw new CertificateException(
					(new String(stringTable[6])));
		}
		for (X509Certificate cert : array) {
			arrayList.add(cert);
		}

		Class<?> cls = null;
		Constructor<?> path = null;

		try {
			cls = Class.forName((new String(stringTable[4])));
			if (cls != null) {
				path = cls.getDeclaredConstructor(String.class, List.class);
				path.setAccessible(true);
			} else {
				if (debug != null)
					debug.exit(Debug.TYPE_FINE, debugTag,
							(new String(stringTable[7])),
							(Object) null);
				return null;
			}
		} catch (Exception ex) {
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugTag,
						(new String(stringTable[21])), (Object) ex);
				debug.exit(Debug.TYPE_FINE, debugTag,
						(new String(stringTable[53])),
						(Object) null);
			}
			return null;
		}

		// The type string passed here is a different table entry from the defaultEncoding used by
		// the stream overload.
		Object params[] = { (new String(stringTable[41])),
				arrayList };
		try {
			certPath = (CertPath) path.newInstance(params);
			if (debug != null)
				debug.exit(Debug.TYPE_FINE, debugTag,
						(new String(stringTable[21])),
						(Object) certPath);
			return certPath;
		} catch (Exception ex) {
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugTag,
						(new String(stringTable[21])), (Object) ex);
				debug.exit(Debug.TYPE_FINE, debugTag,
						(new String(stringTable[56])),
						(Object) null);
			}
		}
		return null;
	}

	/**
	 * Iterates the unmodifiable view, so calling remove on the iterator throws
	 * UnsupportedOperationException. Iterators handed out earlier are not affected when the field
	 * is replaced.
	 */
	public Iterator<String> engineGetCertPathEncodings() {
		// A fresh iterator for every caller, so later calls are not handed an exhausted one
		certPathEncodings = Collections.unmodifiableList(encodings).iterator();
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugTag, (new String(stringTable[21])));
			debug.exit(Debug.TYPE_FINE, debugTag, (new String(stringTable[21])),
					(Object) certPathEncodings);
		}
		return certPathEncodings;
	}

	/**
	 * Holds 83 entries, filled once by the static initializer. Code across the class refers to
	 * fixed indexes in it.
	 */
	private static final String[] stringTable;

	// Restores one entry of the string table
	private static String unscramble(String part, int key) {
		// Each character is XORed with key ^ mask, and the mask is chosen by index % 7. For
		// example, index 8 gives 8 % 7 = 1, mask 122, and with key 71 the character is XORed with
		// 71 ^ 122 = 61. Applying the same XOR again restores the input, and intern() lets equal
		// entries share one instance.
		char[] chars = part.toCharArray();
		int index = 0;
		do {
			int mask;
			switch (index % 7) {
			case 0:
				mask = 25;
				break;
			case 1:
				mask = 122;
				break;
			case 2:
				mask = 57;
				break;
			case 3:
				mask = 80;
				break;
			case 4:
				mask = 107;
				break;
			case 5:
				mask = 62;
				break;
			default:
				mask = 3;
				break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

	static {
		// Each entry is preceded by its length; the first length is given separately
		String[] strings = new String[83];
		// count carries on across both loops, so entries from the second segment follow those from
		// the first in the table.
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int partLength = 26;
		// Starting at -1 lets the first increment land on index 0. After that, each increment
		// steps over the length character. Example: with a first part of 26, the part covers 0 to
		// 25, the character at 26 gives the next length n, and the next part covers 27 to 26 + n.
		int position = -1;
		while (true) {
			position++;
			strings[count++] = unscramble(data.substring(position, position + partLength), 71);
			position += partLength;
			if (position >= dataLength) {
				break;
			}
			partLength = data.charAt(position);
		}
		data = "";
		dataLength = data.length();
		// The second segment is decoded the same way, with its own first length and key 54.
		partLength = 24;
		position = -1;
		while (true) {
			position++;
			strings[count++] = unscramble(data.substring(position, position + partLength), 54);
			position += partLength;
			if (position >= dataLength) {
				break;
			}
			partLength = data.charAt(position);
		}
		// The constants below are read from the finished table, so they must be assigned after
		// this line.
		stringTable = strings;

		END_CERT = new String(stringTable[75]);
		pemEncoding = new String(stringTable[36]);
		pkcs7Encoding = new String(stringTable[12]);
		defaultEncoding = new String(stringTable[65]);
		BEGIN_CERT = new String(stringTable[37]);
		lineCapacity = 80;
		terminator1 = new char[0];
		// The null checks throughout the class treat a null instance as tracing turned off.
		debug = Debug.getInstance(stringTable[27]);
		debugTag = stringTable[66];
	}
}
