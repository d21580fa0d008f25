/*
 * Wraps an elliptic-curve private key whose secret is held as a hardware key token or a stored
 * label, and exposes it through the standard ECPrivateKey interface without ever revealing the
 * private scalar. Each of the three constructors ends in the same state: the token or label in
 * internalKeyTokenOrLabel, an optional external token, the curve parameters, a private copy of the
 * type and usage attributes, and the inherited key field set to a DER SEQUENCE holding one OCTET
 * STRING with the internal token. Key type 2 marks keys that also carry an external token, and
 * getEncoded, getFormat and getSoftwareECPrivateKey branch on it, while the label operations
 * accept only type 0. Once destroy has zeroed the token arrays, the getters and operations check
 * isDestroyed first and throw IllegalStateException. All messages, format names and the debug
 * category come from LOOKUP_STRINGS, which the static block fills when the class loads.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.spec.ECPrivateKeySpec;

/**
 * An EC private key backed by a hardware key token or a key label.
 */
public final class ECPrivateHWKey extends com.ibm.security.pkcs8.PrivateKeyInfo
        implements java.security.interfaces.ECPrivateKey,
        java.security.interfaces.ECKey, java.io.Serializable {
    /**
     * package private constructor to initialize the decoded object from bytes
     */
    ECPrivateHWKey(byte[] encoded) throws java.security.InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[5],
                    encoded);
        }

        // A null encoding is rejected before anything is parsed, so decode never sees null.
        if (encoded == null) {
            InvalidKeyException ike = new InvalidKeyException(
                    LOOKUP_STRINGS[30]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, thisClass,
                        LOOKUP_STRINGS[5], ike);
                debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[5]);
            }
            throw ike;
        }

        // Both checked failures inside this block, IOException and InvalidKeySpecException, are
        // rewrapped as InvalidKeyException so callers see only the declared exception type. The
        // IOExceptions thrown by the tag and version checks are caught by the first handler below,
        // which means they are logged once where they are raised and again where they are wrapped.
        try {
            this.decode(encoded);
            // Reads the key field that the inherited decode has just filled from the encoding, and
            // expects its first element to be a SEQUENCE, as in the EC private key structure.
            DerValue mainSeq = new DerInputStream(key).getDerValue();
            if (mainSeq.getTag() != DerValue.tag_Sequence) {
                IOException ioe = new IOException(LOOKUP_STRINGS[52]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, thisClass,
                            LOOKUP_STRINGS[5], ioe);
                    debug.exit(Debug.TYPE_PUBLIC, thisClass,
                            LOOKUP_STRINGS[5]);
                }
                throw ioe;
            }
            DerInputStream in = mainSeq.getData();
            // Only version 1 is accepted. Any other integer, for example 0 or 2, raises the
            // IOException that the handler below turns into an InvalidKeyException.
            if (in.getInteger().intValue() != 1) {
                IOException ioe = new IOException(LOOKUP_STRINGS[36]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, thisClass,
                            LOOKUP_STRINGS[5], ioe);
                    debug.exit(Debug.TYPE_PUBLIC, thisClass,
                            LOOKUP_STRINGS[5]);
                }
                throw ioe;
            }
            // Only the version and the private-key OCTET STRING are read. Any fields that follow
            // in the sequence are ignored.
            byte[] privKey = in.getOctetString();
            // The signum of 1 makes the bytes an unsigned magnitude, so the single byte 0x80
            // yields 128 rather than -128.
            BigInteger s = new BigInteger(1, privKey);
            // parameterSpec must already hold the curve parameters at this point, because the spec
            // is built from it. Within this class it is assigned by parseKeyBits and by the other
            // constructors. The factory result is cast to this class, and only its tokens and
            // attributes are kept.
            ECPrivateHWKey generated = (ECPrivateHWKey) new ECKeyFactory()
                    .engineGeneratePrivate(new ECPrivateKeySpec(s,
                            this.parameterSpec));
            this.externalKeyToken = generated.getExternalKeyToken();
            this.internalKeyTokenOrLabel = generated.getToken();
            // A fresh attributes object is built from the generated key's type and usage, so this
            // key never shares that state with the generated one.
            this.keyAttributes = new ECHWKeyAttributes(
                    generated.getType(), generated.getUsage());

            // Replaces the decoded key field with a sequence holding only the internal token, so
            // after construction the inherited encoding carries the token rather than the private
            // scalar.
            DerValue[] seq = new DerValue[] { new DerValue(
                    DerValue.tag_OctetString, this.internalKeyTokenOrLabel) };

            DerOutputStream out = new DerOutputStream();
            out.putSequence(seq);
            this.key = out.toByteArray();
            out.close();
        } catch (IOException ioe) {
            InvalidKeyException ike = new InvalidKeyException(LOOKUP_STRINGS[8],
                    ioe);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, thisClass,
                        LOOKUP_STRINGS[5], ioe);
                debug.exception(Debug.TYPE_PUBLIC, thisClass,
                        LOOKUP_STRINGS[5], ike);
                debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[5]);
            }
            throw ike;
        } catch (java.security.spec.InvalidKeySpecException e) {
            InvalidKeyException ike = new InvalidKeyException(LOOKUP_STRINGS[13],
                    e);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, thisClass,
                        LOOKUP_STRINGS[5], e);
                debug.exception(Debug.TYPE_PUBLIC, thisClass,
                        LOOKUP_STRINGS[5], ike);
                debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[5]);
            }
            throw ike;
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[5]);
        }
    }

    /**
     * package private constructor to initialize the hw key object
     */
    ECPrivateHWKey(byte[] keyToken, java.security.spec.ECParameterSpec params,
            ECHWKeyAttributes keyAttributes)
            throws java.security.InvalidKeyException,
            java.security.spec.InvalidParameterSpecException {
        // The checks run in this order: a null token fails with InvalidKeyException before null
        // parameters or attributes are tested, and those fail with NullPointerException.
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[5],
                    keyToken, params, keyAttributes);
        }

        if (keyToken == null) {
            InvalidKeyException ike = new InvalidKeyException(
                    LOOKUP_STRINGS[10]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, thisClass,
                        LOOKUP_STRINGS[5], ike);
                debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[5]);
            }
            throw ike;
        }

        if ((params == null) || (keyAttributes == null)) {
            NullPointerException npe = new NullPointerException(
                    LOOKUP_STRINGS[0]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, thisClass,
                        LOOKUP_STRINGS[5], npe);
                debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[5]);
            }
            throw npe;
        }

        // key type 2: an external token that is imported into an internal one
        if (keyAttributes.getKeyType() == 2) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[5], LOOKUP_STRINGS[9]);
            }
            // The caller's array is cloned so that later changes to it, or zeroing it, cannot
            // alter this key. The internal token is whatever KeyPairUtils produces from the
            // external token for the EC algorithm.
            this.externalKeyToken = keyToken.clone();
            this.internalKeyTokenOrLabel = new KeyPairUtils().importExternalToken(
                        this.externalKeyToken,
                        KeyPairUtils.KeyPairAlgorithm.EC);
        } else {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[5], LOOKUP_STRINGS[49]);
            }
            // For every other key type the bytes are kept as they are, either a token or, for type
            // 0, a label, and no external token is stored, so getExternalKeyToken later returns
            // null for such keys.
            this.internalKeyTokenOrLabel = keyToken.clone();
        }

        this.parameterSpec = params;
        // The attributes are copied into a new object instead of being stored directly, so the
        // caller keeps no handle to this key's type and usage.
        this.keyAttributes = new ECHWKeyAttributes(keyAttributes.getKeyType(), keyAttributes.getKeyUsage());

        // set the algId
        algid = new com.ibm.security.x509.AlgorithmId(
                com.ibm.security.x509.AlgorithmId.EC_oid,
                ECParameters.toAlgorithmParameters(parameterSpec));

        // Builds the same single-OCTET-STRING sequence as the other constructors. The internal
        // token has been set just above, so its order relative to this step matters.
        try {
            DerValue[] seq = new DerValue[] { new DerValue(
                    DerValue.tag_OctetString, this.internalKeyTokenOrLabel) };
            DerOutputStream out = new DerOutputStream();
            out.putSequence(seq);
            key = out.toByteArray();
            out.close();
        } catch (IOException e) {
            InvalidKeyException ike = new InvalidKeyException(LOOKUP_STRINGS[12]
                    + e.getMessage(), e);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, thisClass,
                        LOOKUP_STRINGS[5], e);
                debug.exception(Debug.TYPE_PUBLIC, thisClass,
                        LOOKUP_STRINGS[5], ike);
                debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[5]);
            }
            throw ike;
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[5]);
        }
    }

    /**
     * package private constructor to initialize the hw key object from an
     * external and an internal key token
     */
    ECPrivateHWKey(byte[] externalToken, byte[] keyToken,
            java.security.spec.ECParameterSpec params,
            ECHWKeyAttributes keyAttributes)
            throws java.security.InvalidKeyException,
            java.security.spec.InvalidParameterSpecException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[24],
                    externalToken, keyToken, params, keyAttributes);
        }

        // Both tokens are required here because, unlike the previous constructor, this one
        // performs no import and stores the supplied internal token directly.
        if ((externalToken == null) || (keyToken == null)) {
            InvalidKeyException ike = new InvalidKeyException(
                    LOOKUP_STRINGS[29]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, thisClass,
                        LOOKUP_STRINGS[5], ike);
                debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[5]);
            }
            throw ike;
        }

        if ((params == null) || (keyAttributes == null)) {
            NullPointerException npe = new NullPointerException(
                    LOOKUP_STRINGS[44]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, thisClass,
                        LOOKUP_STRINGS[5], npe);
                debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[5]);
            }
            throw npe;
        }

        // Only type 2 keys come with an external token, so any other type is rejected. For
        // example, a type 0 label key must go through the two-argument token constructor instead.
        if (keyAttributes.getKeyType() != 2) {
            InvalidKeyException ike = new InvalidKeyException(
                    LOOKUP_STRINGS[50]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, thisClass,
                        LOOKUP_STRINGS[5], ike);
                debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[5]);
            }
            throw ike;
        }

        // Both arrays are cloned, so the key owns its copies and destroy can zero them without
        // touching the caller's data.
        this.externalKeyToken = externalToken.clone();
        this.internalKeyTokenOrLabel = keyToken.clone();
        this.parameterSpec = params;
        this.keyAttributes = new ECHWKeyAttributes(keyAttributes.getKeyType(), keyAttributes.getKeyUsage());

        // set the algId
        algid = new com.ibm.security.x509.AlgorithmId(
                com.ibm.security.x509.AlgorithmId.EC_oid,
                ECParameters.toAlgorithmParameters(parameterSpec));

        try {
            // encode the inner key token
            DerValue[] seq = new DerValue[] { new DerValue(
                    DerValue.tag_OctetString, this.internalKeyTokenOrLabel) };

            DerOutputStream out = new DerOutputStream();
            out.putSequence(seq);
            this.key = out.toByteArray();
            out.close();
        } catch (IOException e) {
            InvalidKeyException ike = new InvalidKeyException(LOOKUP_STRINGS[32]
                    + e.getMessage(), e);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, thisClass,
                        LOOKUP_STRINGS[5], e);
                debug.exception(Debug.TYPE_PUBLIC, thisClass,
                        LOOKUP_STRINGS[5], ike);
                debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[5]);
            }
            throw ike;
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[5]);
        }
    }

    /*
     * implement the base-class method to look up the corresponding algorithm
     * spec (algo parameters include domain parameters)
     */
    protected void parseKeyBits() throws IOException {
        // Sets parameterSpec from the curve parameters carried in the algorithm identifier. The
        // destroyed check sits outside the try block, so its IllegalStateException reaches the
        // caller unwrapped.
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[42]);

        if (true == isDestroyed()) {
            IllegalStateException ise = new IllegalStateException(LOOKUP_STRINGS[39]);
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[15], ise);
            throw ise;
        }

        try {
            AlgorithmParameters params = algid.getAlgParameters();
            // An identifier without parameters gives no curve, so it is reported as an
            // IOException. The catch below then wraps even this exception in a second IOException
            // with the same message.
            if (params == null) {
                IOException ioe = new IOException(LOOKUP_STRINGS[48]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, thisClass,
                            LOOKUP_STRINGS[15], ioe);
                    debug.exit(Debug.TYPE_PUBLIC, thisClass,
                            LOOKUP_STRINGS[15]);
                }
                throw ioe;
            }
            parameterSpec = params.getParameterSpec(
                    java.security.spec.ECParameterSpec.class);
        } catch (Exception e) {
            IOException ioe = new IOException(e.getMessage(), e);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, thisClass,
                        LOOKUP_STRINGS[15], e);
                debug.exception(Debug.TYPE_PUBLIC, thisClass,
                        LOOKUP_STRINGS[15], ioe);
                debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[15]);
            }
            throw ioe;
        }

        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[15]);
    }

    /**
     * Returns a clone, so a caller that zeroes or edits the result cannot change the stored token.
     * The null branch returns null instead of throwing when no token is held.
     */
    public byte[] getToken() {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[4]);

        if (true == isDestroyed()) {
            IllegalStateException ise = new IllegalStateException(LOOKUP_STRINGS[33]);
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[35], ise);
            throw ise;
        }

        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[35],
                    internalKeyTokenOrLabel);

        return (this.internalKeyTokenOrLabel != null)
                ? this.internalKeyTokenOrLabel.clone() : null;
    }


    /**
     * Gives the label of a type 0 key as text. Any other type is rejected with
     * InvalidKeyException, after the destroyed check.
     */
    public String getLabelString()
      throws java.security.InvalidKeyException
    {
      if (debug != null) {
        debug.entry(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[37]);
      }
      if (true == isDestroyed()) {
        IllegalStateException ise = new IllegalStateException(LOOKUP_STRINGS[39]);
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[17], ise);
        }
        throw ise;
      }
      // only label keys (type 0) carry a label
      if (0 != getType()) {
        InvalidKeyException ike = new InvalidKeyException(LOOKUP_STRINGS[61]);
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[17], ike);
          debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[17]);
        }
        throw ike;
      }
      // ISO-8859-1 maps each byte to exactly one char, so no byte is lost or replaced. For
      // example, the bytes 0x41 0x42 give "AB".
      String label = new String(this.internalKeyTokenOrLabel, ByteUtils.iso88591Charset);
      if (debug != null) {
        debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[17], label);
      }
      return label;
    }


    /**
     * Returns a copy of the external token. It is null for keys built from a non-type-2 token,
     * since only the type 2 paths store one.
     */
    public byte[] getExternalKeyToken() {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[28]);

        if (true == isDestroyed()) {
            IllegalStateException ise = new IllegalStateException(LOOKUP_STRINGS[39]);
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[2], ise);
            throw ise;
        }

        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[2],
                    externalKeyToken);

        return (this.externalKeyToken != null)
                ? this.externalKeyToken.clone() : null;
    }

    /**
     * Both accessors read the private attributes copy made at construction, so the values cannot
     * change over the key's life.
     */
    public byte getType() {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[58]);

        if (true == isDestroyed()) {
            IllegalStateException ise = new IllegalStateException(LOOKUP_STRINGS[39]);
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[2], ise);
            throw ise;
        }

        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[45],
                    keyAttributes.getKeyType());

        return keyAttributes.getKeyType();
    }

    public byte getUsage() {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[59]);

        if (true == isDestroyed()) {
            IllegalStateException ise = new IllegalStateException(LOOKUP_STRINGS[39]);
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[40], ise);
            throw ise;
        }

        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[40],
                    keyAttributes.getKeyUsage());

        return keyAttributes.getKeyUsage();
    }

    /**
     * @throws UnsupportedOperationException
     *             always
     */
    @Override
    public BigInteger getS() {
        UnsupportedOperationException uoe = 
            new UnsupportedOperationException(LOOKUP_STRINGS[20]);
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[19]);
            debug.exception(Debug.TYPE_PUBLIC, thisClass,
            		LOOKUP_STRINGS[38], uoe);
            debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[38]);
        }
        throw uoe;
    }

    /**
     * Returns the stored spec reference itself. It is the same object that was passed in or
     * derived by parseKeyBits.
     */
    @Override
    public java.security.spec.ECParameterSpec getParams() {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[6]);

        if (true == isDestroyed()) {
            IllegalStateException ise = new IllegalStateException(LOOKUP_STRINGS[39]);
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[53], ise);
            throw ise;
        }

        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[53],
                    parameterSpec);

        return this.parameterSpec;
    }

    /**
     * Return the binary encoding of this key: the external key token for
     * software keys, otherwise the internal key token or label.
     */
    @Override
    public synchronized byte[] getEncoded() {
        // The method is synchronized on this key. A type 2 key encodes as its external token, and
        // any other key as its internal token or label. In both cases the result is a fresh clone
        // from the getters, not the DER sequence kept in the inherited key field.
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[21]);

        if (true == isDestroyed()) {
            IllegalStateException ise = new IllegalStateException(LOOKUP_STRINGS[39]);
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[31], ise);
            throw ise;
        }

        // If the key value is in software format
        if (keyAttributes.getKeyType() == 2) {
            byte[] keyBytes = getExternalKeyToken();
            if (debug != null)
                debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[31],
                        keyBytes);
            return keyBytes;
        }

        // The key value is in hardware format
        byte[] keyBytes = getToken();
        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[31],
                    keyBytes);
        return keyBytes;
    }

    /**
     * Return the format name of this key, which depends on the key type.
     */
    @Override
    public String getFormat() {
        // The format name is chosen by the same type test as getEncoded, so the name and the bytes
        // returned for one key always belong to the same branch.
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[55]);

        if (true == isDestroyed()) {
            IllegalStateException ise = new IllegalStateException(LOOKUP_STRINGS[39]);
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[14], ise);
            throw ise;
        }

        // If the key value is in software format
        if (keyAttributes.getKeyType() == 2) {
            if (debug != null)
                debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[14],
                        LOOKUP_STRINGS[57]);
            return LOOKUP_STRINGS[16];
        }

        // The key value is in hardware format
        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[14],
                    LOOKUP_STRINGS[43]);
        return LOOKUP_STRINGS[25];
    }

    /**
     * Return the equivalent software key. Only keys of the software type are
     * supported.
     */
    public java.security.interfaces.ECPrivateKey getSoftwareECPrivateKey()
            throws InvalidKeyException {
        // Only a type 2 key can be turned into a software key, and HWKeyConverter receives this
        // whole key to do the conversion. Every other type ends in InvalidKeyException.
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[7]);

        if (true == isDestroyed()) {
            IllegalStateException ise = new IllegalStateException(LOOKUP_STRINGS[39]);
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[26], ise);
            throw ise;
        }

        // If the key value is in software format
        if (keyAttributes.getKeyType() == 2) {
            java.security.interfaces.ECPrivateKey softwareKey = HWKeyConverter.toPrivateKey(this);
            if (debug != null)
                debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[26],
                        softwareKey);
            return softwareKey;
        }

        // The key is not a known software key.
        InvalidKeyException ike = new InvalidKeyException(LOOKUP_STRINGS[1]);
        if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[26],
                    ike);
            debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[26]);
        }
        throw ike;
    }

    /**
     * Renders the internal token or label in Base64 after a fixed prefix and separator. It throws
     * rather than printing anything once the key is destroyed.
     */
    @Override
    public String toString() {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[41]);

        if (true == isDestroyed()) {
            IllegalStateException ise = new IllegalStateException(LOOKUP_STRINGS[39]);
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[11], ise);
            throw ise;
        }

        String prefix = new String(LOOKUP_STRINGS[18]);
        String encodedToken = (new Base64Encoder()).encodeBuffer(internalKeyTokenOrLabel);
        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[11]);
        return prefix + LOOKUP_STRINGS[56] + encodedToken + "\n";
    }

    /**
     * Removes the stored entry named by this key's label. Only type 0 keys are accepted, and the
     * destroyed check comes first. The key object itself is not destroyed by this call.
     */
    public void deletePKDSEntry() throws InvalidKeyException {
        if (debug != null) {
        	debug.entry(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[23]);
        }
        if (true == isDestroyed()) {
	        IllegalStateException ise = new IllegalStateException(LOOKUP_STRINGS[39]);
	        if (debug != null) {
	            debug.exception(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[47], ise);
	        }
	        throw ise;
        }
        // only label keys (type 0) have a PKDS entry
        if (0 != getType()) {
            InvalidKeyException ike = new InvalidKeyException(
            		LOOKUP_STRINGS[60]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[47], ike);
                debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[47]);
            }
            throw ike;
        }
        byte[] rawLabel = getToken();

        // labels longer than 64 bytes are rejected
        if (rawLabel.length > 64) {
            RuntimeException rte = new RuntimeException(LOOKUP_STRINGS[27]);
            if(debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[47], rte);
                debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[47]);
            }
            throw rte;
        }
        // The call is static and receives the label bytes, which are the clone returned by
        // getToken.
        KeyPairUtils.deletePKDSEntry(rawLabel);
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[47]);
        }
    }

    /**
     * Zeroes each token array in place before dropping the reference, so the bytes do not remain
     * in the array after the key is released. Calling it again is harmless: both fields are
     * already null, so only the flag is set again.
     */
    @Override
    public void destroy() throws javax.security.auth.DestroyFailedException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[22]);
        }

        if (null != internalKeyTokenOrLabel) {
            for (int i = 0; i < internalKeyTokenOrLabel.length; i++) {
                internalKeyTokenOrLabel[i] = 0;
            }

            internalKeyTokenOrLabel = null;
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[22], LOOKUP_STRINGS[3]);
            }
        }

        if (null != externalKeyToken) {
            for (int i = 0; i < externalKeyToken.length; i++) {
                externalKeyToken[i] = 0;
            }

            externalKeyToken = null;
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[22], LOOKUP_STRINGS[46]);
            }
        }

        // The flag is set after the arrays are cleared, and every guarded method tests it through
        // isDestroyed.
        hasBeenDestroyed = true;

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[22]);
        }
    }

    /**
     * Reports the flag without checking it, so this method and destroy still work on a destroyed
     * key. It logs only an exit record when debugging is on.
     */
    @Override
    public boolean isDestroyed() {
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, thisClass, LOOKUP_STRINGS[54], "" + hasBeenDestroyed);
        }
        
        return hasBeenDestroyed;
    }

    // instance variables
    private boolean hasBeenDestroyed = false;

    /**
     * Set only on the type 2 paths. It holds the token that getEncoded returns for software-format
     * keys.
     */
    private byte[] externalKeyToken = null;
    /**
     * Holds either a hardware token or, for type 0 keys, label bytes. It is what the inherited key
     * field wraps and what toString encodes.
     */
    private byte[] internalKeyTokenOrLabel = null;
    /**
     * Holds the curve parameters. getParams returns this reference and parseKeyBits replaces it.
     */
    private java.security.spec.ECParameterSpec parameterSpec = null;
    /**
     * A private copy that no caller holds, which is why the constructors build a new instance
     * instead of storing the argument.
     */
    private ECHWKeyAttributes keyAttributes = null;

    // debug
    private static Debug debug;

    // debug class name, used in all the debug statements
    private static String thisClass;

    /**
     * A fixed value, so serialized forms stay compatible as long as this number is unchanged.
     */
    static final long serialVersionUID = 3503623093811037403L;

    private static final String[] LOOKUP_STRINGS;

    // decrypt the packed string table: two blocks of length-prefixed strings
    static {
        // The table holds 62 entries, which matches the highest index used in this class, 61.
        String[] strings = new String[62];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // The first chunk's length is the code of this initial char. Every later length is read
        // from the char that follows the previous chunk.
        char chunkLength = 'Z';
        int offset = -1;
        int xorKey = 12;
        boolean lastBlock = false;
        while (true) {
            offset++;
            // offset was just advanced past the length char, which is why it starts at -1 for the
            // first chunk, which has no length char before it.
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles with period 7 by position within the chunk and is combined with
                // the block key. For example, position 0 of the first block uses 12 ^ 24 = 20,
                // position 1 uses 12 ^ 114 = 126, and position 7 wraps back to the mask of
                // position 0.
                switch (index % 7) {
                    case 0:
                        mask = 24;
                        break;
                    case 1:
                        mask = 114;
                        break;
                    case 2:
                        mask = 103;
                        break;
                    case 3:
                        mask = 86;
                        break;
                    case 4:
                        mask = 22;
                        break;
                    case 5:
                        mask = 32;
                        break;
                    default:
                        mask = 88;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (xorKey ^ mask));
                index++;
            } while (index < chars.length);
            // Entries are stored in the order the chunks appear, and that order gives each string
            // its LOOKUP_STRINGS index.
            strings[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            // Once the first block is used up, the loop restarts on the second block with key 44
            // and its own starting length. The lastBlock flag ensures exactly two passes.
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '1';
            offset = -1;
            xorKey = 44;
            lastBlock = true;
        }
        LOOKUP_STRINGS = strings;
        // debug and thisClass are assigned only after the table exists, because both come from it.
        // Until this point debug stays null, so the guarded logging calls elsewhere are skipped.
        debug = Debug.getInstance(LOOKUP_STRINGS[51]);
        thisClass = LOOKUP_STRINGS[34];
    }
}
