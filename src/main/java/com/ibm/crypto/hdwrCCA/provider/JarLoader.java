/*
 * Checks that every file in a jar reached from a URL is signed by a certificate chain that ends
 * at, or was issued by, one of the supplied certificates, then does the same for each jar named on
 * its manifest Class-Path. verify starts at the constructor's URL and calls verifyUrl, which loads
 * and checks one jar through loadManifestClassPath and then hands any Class-Path to
 * verifyClassPath, which resolves each entry and recurses back into verifyUrl. A shared Vector of
 * URL strings stops repeat visits. The root jar's JarFile is cached for getJarFile, and signer
 * chains are split by buildCertificateChain and judged by isTrustedChain.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.NoSuchProviderException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Set;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * JarLoader Class. Verifies the signatures of the hardware provider jar
 * and of the jars named on its manifest class path against a set of
 * trusted certificates.
 */
class JarLoader {
    /**
     * Root jar location; loadManifestClassPath compares its own url argument with this to decide
     * whether to cache the opened JarFile.
     */
    private URL url;

    /**
     * Set only while loading the root URL, before its manifest and signature checks run, so it can
     * be set even when verify later throws; null until then.
     */
    private JarFile jarFile;
    private boolean jarFileReturned;

    /**
     * May be null, so every trace call in the class is guarded by a null check.
     */
    private static Debug debug;
    private static String debugName;
    /**
     * Decoded text table indexed by every method for trace labels, exception messages and the
     * string constants used in the checks.
     */
    private static final String[] messages;
    static {
        // Decodes the message table from its two packed parts
        String[] strings = new String[51];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // Length of the first packed part; after each part, the char that follows it supplies the
        // next part's length.
        int partLength = '\n';
        int offset = -1;
        int mask = 31;
        boolean lastPart = false;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + partLength).toCharArray();
            int index = 0;
            do {
                int key;
                // The key cycles through seven constants by index mod 7 and is combined with the
                // current mask, so a char's key depends only on its position within its part.
                switch (index % 7) {
                case 0:
                    key = 89;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 22;
                    break;
                case 4:
                    key = 35;
                    break;
                case 5:
                    key = 109;
                    break;
                default:
                    key = 106;
                    break;
                }
                chars[index] = (char) (chars[index] ^ (mask ^ key));
                index++;
            } while (index < chars.length);
            // Parts are stored in decoding order, which fixes the indexes used into messages
            // elsewhere.
            strings[count++] = new String(chars).intern();
            offset += partLength;
            // More parts remain in the current packed string, so read the next length and decode
            // again.
            if (offset < packedLength) {
                partLength = packed.charAt(offset);
                continue;
            }
            // The first packed string is exhausted: switch to the second with its own mask and
            // start length, and mark it as last so its exhaustion ends the loop.
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            partLength = '!';
            offset = -1;
            mask = 21;
            lastPart = true;
        }

        messages = strings;
        // Debug.getInstance may return null, which turns every trace call off.
        debug = Debug.getInstance(messages[7]);
        debugName = messages[49];
    }

    /**
     * Only stores the URL; nothing is opened or checked until verify is called.
     */
    JarLoader(URL jar) {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugName, messages[19], jar);
            debug.exit(Debug.TYPE_PUBLIC, debugName, messages[35]);
        }

        this.url = jar;
    }

    /**
     * A null seen list marks the root call. NoSuchProviderException and CertificateException
     * become a JarException naming the URL; IOException and unchecked exceptions, including the
     * SecurityException from a failed open, pass through unchanged, and the exit trace runs only
     * on success.
     */
    public void verify(X509Certificate[] trustedCerts)
        throws JarException, IOException {

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugName, messages[34], trustedCerts);
        }

        try {
            verifyUrl(this.url, null, trustedCerts);
        } catch (NoSuchProviderException nspe) {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC,
                            debugName,
                            messages[40], nspe);

            throw new JarException(messages[30] + this.url.toString());
        } catch (CertificateException ce) {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC,
                            debugName,
                            messages[40], ce);

            throw new JarException(messages[11] + this.url.toString());
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugName, messages[40]);
        }
    }

    /**
     * Returns whatever the last load of the root URL cached, or null if verify has not reached
     * that point.
     */
    public JarFile getJarFile() {

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugName, messages[0]);
            debug.exit(Debug.TYPE_PUBLIC, debugName, messages[5], jarFile);
        }
        jarFileReturned = true;
        return jarFile;
    }// getJarFile

    /**
     * The seen list is created only once the root jar turns out to have a Class-Path, seeded with
     * the root's URL string so a Class-Path pointing back at the root is skipped. URLs are
     * compared by toString, so two spellings of one location are both visited.
     */
    private void verifyUrl(URL url,
                            Vector seenUrls,
                            X509Certificate[] trustedCerts)
        throws NoSuchProviderException, CertificateException, IOException {
        String urlString = url.toString();

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugName,
                        messages[6], seenUrls, 
                           trustedCerts);
        }

        // Example: A lists B and B lists A. A loads and seen becomes [A], B loads and seen becomes
        // [A, B], and B's reference to A is skipped, so the recursion ends.
        if ((seenUrls == null) || (!seenUrls.contains(urlString))){
            String manifestClassPath = loadManifestClassPath(url, trustedCerts);

            // Recorded only after loadManifestClassPath returns, so a jar that fails its checks
            // throws before it is recorded.
            if (seenUrls != null) {
                seenUrls.addElement(urlString);
            }

            if (manifestClassPath != null) {
                if (seenUrls == null) {
                    seenUrls = new Vector();
                    seenUrls.addElement(urlString);
                }
                verifyClassPath(url, manifestClassPath, seenUrls, trustedCerts);
            }
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugName, messages[13]);
        }
    }

    /**
     * Entries are resolved against the URL of the jar that named them, so codebase
     * file:/x/lib/a.jar with entry b.jar gives file:/x/lib/b.jar. Jars are checked depth first in
     * listed order, and the first failure stops the rest.
     */
    private void verifyClassPath(final URL codebase,
                            final String classPath,
                            Vector seenUrls,
                            X509Certificate[] trustedCerts)
        throws NoSuchProviderException, CertificateException, IOException {

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugName,
                        messages[12], codebase, classPath, seenUrls, trustedCerts);
        }

        String[] cp;

        try {
            cp = parseClassPath(classPath);

            for (int i = 0; i<cp.length; i++) {
                URL url = new URL(codebase, cp[i]);
                verifyUrl(url, seenUrls, trustedCerts);
            }
        } catch (MalformedURLException mue) {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC,
                            debugName,
                            messages[17], mue);

            // Rethrown with the codebase added so the message shows which jar's Class-Path held
            // the bad entry.
            throw new MalformedURLException(messages[45] + codebase.toString() +
                messages[24] + mue);
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugName, messages[17]);
        }
    }

    /**
     * Opens the jar, reads every entry so JarFile can attach signer certificates, requires a
     * manifest, requires each non-directory entry either to carry certificates or to match the
     * exempt name prefix, and requires at least one of each entry's signer chains to pass
     * isTrustedChain. Returns the manifest's Class-Path main attribute, or null when it has none.
     */
    private String loadManifestClassPath(URL url, X509Certificate[] trustedCerts)
        throws NoSuchProviderException, CertificateException, IOException {

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC,debugName,
                        messages[9], url, trustedCerts);
        }

        // A URL whose protocol matches the table string, ignoring case, is opened as is; any other
        // is wrapped between two table strings to form the URL that is opened.
        final URL finalURL =
                               url.getProtocol().equalsIgnoreCase(messages[26]) ?
                               url : new URL(messages[48] + url.toString() +
                                             messages[39]);
        JarFile jarFile;
        try {
            // Runs the open under doPrivileged so it uses this class's permissions, not the
            // callers'. Checked exceptions from run, such as an IOException while opening, arrive
            // wrapped in PrivilegedActionException and leave as SecurityException.
            jarFile = (JarFile) AccessController.doPrivileged(
                    new PrivilegedExceptionAction() {
                        // Decoded by the same scheme as the outer table, but with a fixed mask and
                        // a single packed string.
                        private static final String[] strings;
                        static {
                            // Decodes the message table of this action
                            String[] decoded = new String[2];
                            int count = 0;
                            String packed = "";
                            int packedLength = "".length();
                            int partLength = '\u0013';
                            int offset = -1;
                            while (true) {
                                offset++;
                                char[] chars = packed.substring(offset, offset + partLength).toCharArray();
                                int index = 0;
                                do {
                                    int key;
                                    switch (index % 7) {
                                    case 0:
                                        key = 63;
                                        break;
                                    case 1:
                                        key = 120;
                                        break;
                                    case 2:
                                        key = 117;
                                        break;
                                    case 3:
                                        key = 101;
                                        break;
                                    case 4:
                                        key = 125;
                                        break;
                                    case 5:
                                        key = 89;
                                        break;
                                    default:
                                        key = 87;
                                        break;
                                    }
                                    chars[index] = (char) (chars[index] ^ (52 ^ key));
                                    index++;
                                } while (index < chars.length);
                                decoded[count++] = new String(chars).intern();
                                offset += partLength;
                                // Only one packed string here, so running past its end finishes
                                // decoding.
                                if (offset >= packedLength) {
                                    break;
                                }
                                partLength = packed.charAt(offset);
                            }
                            strings = decoded;
                        }

                        @Override
                        public Object run() throws Exception {

                            if (debug != null) {
                                debug.entry(Debug.TYPE_PUBLIC, debugName, strings[1]);
                            }

                            URL url = finalURL;
                            // The cast expects the opened URL to yield a JarURLConnection; a
                            // ClassCastException is unchecked and so leaves doPrivileged
                            // unwrapped.
                            JarURLConnection juc =
                                           (JarURLConnection) url.openConnection();
                            JarFile jar = juc.getJarFile();

                            if (debug != null) {
                                debug.exit(Debug.TYPE_PUBLIC, debugName, strings[0], jar);
                            }

                            return jar;
                        }
                    }
                );
        } catch (PrivilegedActionException priv) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC,
                            debugName,
                            messages[28], priv);
            }

            throw new SecurityException(messages[31] + finalURL.toString() + priv);
        }

        // Use an 8k buffer to read the entries
        byte[] buffer = new byte[8192];
        // Entries are kept in enumeration order so the signature pass can walk them again after
        // all have been read.
        Vector entries = new Vector();
        Enumeration list = jarFile.entries();
        int n;

        // An entry's certificates are only available once the entry
        // has been read completely.

        while (list.hasMoreElements()) {
            JarEntry e = (JarEntry) list.nextElement();
            entries.addElement(e);
            // Reading each stream to its end is what lets getCertificates return the signers
            // afterwards.
            InputStream is = jarFile.getInputStream(e);

            // We do not verify the content in this part of Jar verification.
            while ((n = is.read(buffer, 0, buffer.length)) != -1) {
                // just read
            }

            is.close();
        }

        // Compares the url argument, not finalURL, so only the URL that verify passed in is
        // cached, and it is cached before any manifest or signature check.
        if (url.equals(this.url)) {
            //
            // Cache the JarFile
            //

            this.jarFile = jarFile;
        }

        // read and verify the manifest file.
        Manifest manifest = jarFile.getManifest();

        // A jar without a manifest fails outright, whatever its entries hold.
        if (manifest == null) {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC,
                            debugName,
                            messages[28], (url.toString() +
                                           messages[15]));

            throw new JarException(url.toString() + messages[29]);
        }

        // check the Jar entries
        // cache the certificates that have been verified already
        Vector verifiedCerts = new Vector(2);

        // verify each entry
        Enumeration eList = entries.elements();
        while (eList.hasMoreElements()) {
            JarEntry entry = (JarEntry) eList.nextElement();
            // Directory entries carry no signer certificates, so they are skipped rather than
            // rejected.
            if (entry.isDirectory()) {
                // directories are not verified
                continue;
            }
            Certificate[] certificates = entry.getCertificates();
            // An unsigned entry is allowed only when its name starts with the table's exempt
            // prefix; any other unsigned entry fails the whole jar.
            if (certificates == null || certificates.length == 0) {
                // check if exempted from verification
                if (entry.getName().startsWith(messages[33])) {
                    continue;
                }
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC,
                            debugName,
                            messages[28], (url.toString() +
                                           messages[20]));

                throw new JarException(url.toString() + messages[10]);
            }

            // build certificate chain and verify it
            boolean foundTrustedCert = false;
            // getCertificates may hold several signers' chains back to back. buildCertificateChain
            // takes one chain from buildIndex, which then moves past it. Example: [S1, CA1, S2,
            // CA2] with CA1 issuing S1 gives [S1, CA1] and then [S2, CA2], stopping at the first
            // chain accepted.
            int buildIndex = 0;
            int startIndex;
            X509Certificate[] certsArray;
            while ((certsArray = buildCertificateChain(certificates, buildIndex))
                                       != null) {
                // foundTrustedCert ends true if the chain's first certificate was already accepted
                // or isTrustedChain accepts the chain now, and false if the chain is rejected.
                for (startIndex = 0; startIndex < certsArray.length; startIndex++){
                    foundTrustedCert = true;
                    if (verifiedCerts.contains(certsArray[0])){
                        // The certificate chain has been verified
                        break;
                    }

                    // Determining if the certificate is to be trusted
                    if (!isTrustedChain(certsArray, trustedCerts)){
                        foundTrustedCert = false;
                        continue;
                    }

                    verifiedCerts.addElement(certsArray[0]);
                    break; // no need to continue if cert is verified.
                }

                buildIndex += certsArray.length;
                if (foundTrustedCert) {
                    break; // this loop to build cert chain & verify chain
                }
            }

            // No trusted certificates match - so the signature cannot be verified
            if (!foundTrustedCert) {
                // Reached only when no signer chain of this entry was accepted.
                throw new JarException(url.toString()+ messages[23]);
            }
        }
        // Null when the attribute is absent, which ends the recursion in verifyUrl.
        return manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
    }

    /**
     * Splits the trimmed attribute at single spaces and trims the remainder each time, so runs of
     * spaces act as one separator but tabs do not. Example: "x  y" gives token "x", remainder "y",
     * then the last token "y". Every token must end with the table's suffix, or a JarException
     * rejects the whole attribute.
     */
    private String[] parseClassPath(String classPath) throws JarException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugName,
                        messages[36], classPath);
        }

        String cpUrl = classPath.trim();
        int index = cpUrl.indexOf(' ');
        //
        // Parses tags in the Class-Path attribute
        //
        boolean lastFound = false;
        String token = null;
        Vector urls = new Vector();
        while (!lastFound) {
            // After trimming the string cannot start with a space, so an index of zero does not
            // occur here and a negative index means the last token.
            if (index > 0) {
                token = cpUrl.substring(0, index);
                cpUrl = cpUrl.substring(index + 1).trim();
                index = cpUrl.indexOf(' ');
            } else {
                token = cpUrl;
                lastFound = true;
            }

            // check the token's suffix
            if (token.endsWith(messages[21])) {
                urls.addElement(token);
                if (lastFound) {
                    String[] cp = new String[urls.size()];
                    urls.copyInto(cp);
                    if (debug != null) {
                        debug.exit(Debug.TYPE_PUBLIC, 
                                    debugName, 
                                    messages[32], cp);
                    }
                    return cp;
                }
            } else {
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC,
                                debugName,
                                messages[32], messages[1]);

                throw new JarException(messages[42]);
            }
        } // while
        return null;
    }

    /**
     * Passes in three stages. Each certificate must pass checkCriticalExtensions at its position
     * and be signed by the next one's key, and any exception means false. Then the last
     * certificate may equal a supplied one, or a supplied certificate whose subject DN matches the
     * last one's issuer DN must verify its signature. Example: [leaf, inter] with root supplied:
     * inter verifies leaf, no equal match, root is found by issuer DN and verifies inter.
     */
    private boolean isTrustedChain(X509Certificate[] certChain, 
                                    X509Certificate[] trustedCerts) {

        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, 
                        debugName, 
                        messages[50], 
                        certChain, trustedCerts);
        }

        // verify critical extensions, and that each certificate is signed by the next one
        for (int i=0; i<certChain.length; i++) {
            X509Certificate cert = certChain[i];
            try{
                checkCriticalExtensions(cert, i);
                if (i < certChain.length - 1) {
                    cert.verify(certChain[i + 1].getPublicKey());
                }
            } catch (Exception ex) {
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC,
                                    debugName,
                                    messages[25], ex);

                    debug.exit(Debug.TYPE_PUBLIC,
                           debugName,
                           messages[38], Boolean.FALSE);
                }

                return false;
            }
        }

        // test if the last certificate in the chain is the same as a trusted certificate
        X509Certificate lastCert = certChain[certChain.length - 1];
        for (int nTrustedCertsChecked = 0;
             nTrustedCertsChecked < trustedCerts.length;
             nTrustedCertsChecked++) {
            // The subject DN comparison filters candidates before the full equals check.
            if (lastCert.getSubjectDN().equals(trustedCerts[nTrustedCertsChecked].getSubjectDN())){
                if (lastCert.equals(trustedCerts[nTrustedCertsChecked])){
                    if (debug != null) {
                        debug.exit(Debug.TYPE_PUBLIC, 
								debugName, 
								messages[27], Boolean.TRUE);
                    }
                    return true;
                }
            }
        }

        // test if certificate chain is verified
        for (int nTrustedCerts = 0;
                nTrustedCerts < trustedCerts.length;
                nTrustedCerts++) {
            if (lastCert.getIssuerDN().equals(trustedCerts[nTrustedCerts].getSubjectDN())){

                //
                // Does the lastCert actually have a signature mathematically
                // linking it to this purported issuer?
                //

                try {
                   // A failure here is logged and the next supplied certificate with a matching
                   // subject DN is tried.
                   lastCert.verify(trustedCerts[nTrustedCerts].getPublicKey());
                   if (debug != null) {
                      debug.exit(Debug.TYPE_PUBLIC, 
		       		 debugName, messages[43], Boolean.TRUE);
                   }

                   return true;

                } catch( Exception otherError ) {
                   //
                   // We do nothing here
                   // There may be more certs to check,
                   // and if there are not - we return false anyway
                   //
                   if (debug != null) {
                      debug.exception(Debug.TYPE_PUBLIC, 
		       		 debugName, messages[44], otherError);
                   }
                }
            }
        }

        // no trusted certificate matches or issued the end of the chain
        if (debug != null) {
           debug.exit(Debug.TYPE_PUBLIC, debugName, messages[41], Boolean.FALSE);
        }

        return false;
    }

    /**
     * Returns null once startIndex is past the end; otherwise at least one certificate. The chain
     * grows while the next certificate's subject DN equals the current one's issuer DN and stops
     * at the first mismatch or the end. Example: [S1, CA1, S2] from 0 adds S1, stops at CA1
     * because S2's subject is not CA1's issuer, and returns [S1, CA1].
     */
    private X509Certificate[] buildCertificateChain(Certificate[] certificates,
                                                    int startIndex) {
        Vector result = new Vector(3);
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC,
                        debugName,
                        messages[3], certificates,
                           new Integer(startIndex));
        }

        // check if there are more certificates
        if (startIndex > certificates.length - 1) {
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, 
                    debugName, messages[22], null);
            }

            return null;
        }

        // adding first certificate to result
        int nextCertificateIndex;
        for (nextCertificateIndex = startIndex;
             nextCertificateIndex < certificates.length - 1;
             nextCertificateIndex++) {
            // test if Subject_DN of the next x509 certificate is the same as Issuer_DN of current certificate
            if (((X509Certificate) certificates[nextCertificateIndex + 1]).getSubjectDN().equals(((X509Certificate) certificates[nextCertificateIndex]).getIssuerDN())) {
                result.addElement(certificates[nextCertificateIndex]);
            } else {
                break;
            }
        }
        // processed all certificates or chain is broken
        result.addElement(certificates[nextCertificateIndex]);
        X509Certificate[] certsArray = new X509Certificate[result.size()];
        result.copyInto(certsArray);

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, 
					debugName, 
					messages[4], certsArray);
        }
        return certsArray;
    }

    /**
     * Processes critical extensions across the X509 Certificate passed.
     *
     * @exception Exception if the basic constraints check fails
     */
    private void checkCriticalExtensions(X509Certificate cert, 
						int position) 
		throws Exception {
       //
       // Get Certificate's set of critical OIDs; only the basic
       // constraints are checked.
       //             
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, 
						debugName,
						messages[14], cert, new Integer(position));
		}

       // A certificate with no critical extensions passes without any further check.
       Set cSet = cert.getCriticalExtensionOIDs();
		if ((cSet == null) || (cSet.size() == 0)) {
			if (debug != null)
		   	debug.exit(Debug.TYPE_PUBLIC, debugName, messages[8]);
			return;
		}

		// Check for basic constraints
    	//
    	checkBasicConstraints(cert, cSet, position);


		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, debugName, messages[2]);
		}

    }	// checkCriticalExtensions


    /*
     * Checks if the Basic Constraint is allowed for the signer certificate.
     * Only this constraint (if present) is verified at runtime.
     */
    private void checkBasicConstraints(X509Certificate cert, Set set, 
						int position) 
		throws Exception {

		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, 
					debugName, 
					messages[16], cert, set, new Integer(position));
		}

       // Verify the Basic Constraint Extension
       //
       if ((set == null) || (set.isEmpty())) { 
		if (debug != null)
		    debug.exit(Debug.TYPE_PUBLIC, debugName, messages[18]);
		return; 
	}
        // The match is by string content through contains, against the table's constraint
        // identifier.
        if (set.contains(new String(messages[37]))) {
            int pathLen;
            // getBasicConstraints returns -1 for a non-CA certificate, so such a certificate and
            // the one at position 0 are never rejected here. Example: pathLen 0 at position 2
            // gives 1 > 0 and throws, while at position 1 it gives 0 > 0 and passes.
            if (((pathLen = cert.getBasicConstraints()) >= 0) &&
                (position > 0) && ((position-1) > pathLen)) {
				if (debug != null)
					debug.exit(Debug.TYPE_PUBLIC, debugName, messages[18], messages[47]);
				throw new Exception(messages[46] );

            }	//	if (cert.getBasicConstraints())
        }
		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, 
					debugName, 
					messages[18]);
		}

    }	// checkBasicConstraints

}
