package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.OAEPParameterSpec;

/**
 * This class identifies which type of hardware the key must be stored in. In addition the key label is also stored here.
 */
public class CCAAlgorithmParameterSpec
	implements AlgorithmParameterSpec
{
    private static Debug debug = null;
	private static String className = null;

	public final static byte CKDS = 0;
	@Deprecated
	public final static byte PROTECTED = 1;
	public final static byte CLEAR = 2;
	public final static byte SECURE_INTERNAL_TOKEN = 3;
	public static final byte WRAPPING_MODE_DEFAULT = (byte) 10;
	public static final byte WRAPPING_MODE_ECB = (byte) 11;
	public static final byte WRAPPING_MODE_CBC = (byte) 12;

	private int keySize					= 0;
	private byte hwType					= SECURE_INTERNAL_TOKEN;
	private String label				= null;
	private OAEPParameterSpec oaepParms = null;
	private byte tokenWrappingMode		= WRAPPING_MODE_DEFAULT;
	private boolean noCvKEK				= false;
	TR31OptionalDataBlock[] tr31OptionalDataBlocks = null;
	private SymmetricKeyConstants.KeyUsage keyUsage = null;
	private SecretKey key2KeyEncryptingKey = null;

	/**
	 * Constructs an empty object
	 */
	public CCAAlgorithmParameterSpec()
	{
		noCvKEK = false;
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[34]);
			debug.exit(Debug.TYPE_PUBLIC, className, strings[34]);
		}
	}

	/**
	 * Constructs an object with a keySize.
	 * 
	 * @param ks The size of the requested key
	 */
	public CCAAlgorithmParameterSpec(int ks)
	{
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[34],
						new Integer(ks));
		}
		setKeySize(ks);
		noCvKEK = false;
		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[34]);
		}
	}

	/**
	 * Constructs an object with a hardware type
	 * 
	 * @param t The type of hardware in which to store the key
	 */
	public CCAAlgorithmParameterSpec(byte t)
	{
		if (debug != null){
			String type = describeHwType(t);
			debug.entry(Debug.TYPE_PUBLIC, className, strings[34], t
																			   + strings[21] + type);
		}
		setHwType(t);
		noCvKEK = false;
		if (debug != null){
			debug.exit(Debug.TYPE_PUBLIC, className, strings[34]);
		}
	}

	/**
	 * Constructs an object with a keySize and a hardware type
	 * 
	 * @param ks The size of the requested key
	 * @param t  The type of hardware in which to store the key
	 */
	public CCAAlgorithmParameterSpec(int ks, byte t)
	{
		if (debug != null){
			String type = describeHwType(t);
			debug.entry(Debug.TYPE_PUBLIC, className, strings[6], Integer.valueOf(
																			   ks), t + strings[46] + type);
		}
		setKeySize(ks);
		setHwType(t);
		noCvKEK = false;
		if (debug != null){
			debug.exit(Debug.TYPE_PUBLIC, className, strings[34]);
		}
	}

	/**
	 * Constructs an object with a keySize, a hardware type and a label
	 * 
	 * @param ks The size of the requested key
	 * @param t The type of hardware in which to store the key
	 * @param l A label describing the key
	 */
	public CCAAlgorithmParameterSpec(int ks, byte t, String l)
	{
		if (debug != null){
			String type = describeHwType(t);
			debug.entry(Debug.TYPE_PUBLIC, className, strings[34], new Object[] {
																			   ks, t + strings[21] + type, l });
		}

		setKeySize(ks);
		setHwType(t);
		setLabel(l);
		noCvKEK = false;
		if (debug != null){
			debug.exit(Debug.TYPE_PUBLIC, className, strings[34]);
		}
	}

	/**
	 * Constructs an object with a hardware type and a label
	 * 
	 * @param t the type of hardware in which to store the key
	 * @param l A label describing the key
	 */
	public CCAAlgorithmParameterSpec(byte t, String l)
	{
		if (debug != null){
			String type = describeHwType(t);
			debug.entry(Debug.TYPE_PUBLIC, className, strings[34], t
																			   + strings[21] + type, l);
		}

		setHwType(t);
		setLabel(l);
		noCvKEK = false;
		if (debug != null){
			debug.exit(Debug.TYPE_PUBLIC, className, strings[34]);
		}
	}

	/**
	 * Constructs an object with a keySize, a hardware type, a label and a token wrapping mode
	 * 
	 * @param ks The size of the requested key
	 * @param t	 The type of hardware in which to store the key
	 * @param l	 A label describing the key
	 * @param m	 The mode in which the token is to be wrapped
	 */
	public CCAAlgorithmParameterSpec(int ks, byte t, String l, byte m)
	{
		if (debug != null){
			String type = describeHwType(t);
			String mode = describeWrappingMode(m);
			debug.entry(Debug.TYPE_PUBLIC, className, strings[34], new Object[] {
																			   ks, t + strings[21] + type, l, m + strings[21] + mode });
		}

		setKeySize(ks);
		setLabel(l);
		setHwType(t);
		setTokenWrappingMode(m);
		noCvKEK = false;
		if (debug != null){
			debug.exit(Debug.TYPE_PUBLIC, className, strings[34]);
		}
	}

	/**
	 * Returns the size of the requested key
	 * 
	 * @return int keySize
	 */
	public int getKeySize()
	{
		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[12], keySize);
		}
		return keySize;
	}

	/**
	 * Sets the size of the requested key
	 * 
	 * @param keySize
	 */
	public void setKeySize(int keySize)
	{
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[47],
						Integer.valueOf(keySize));
		}

		this.keySize = keySize;
	}

	/**
	 * Returns the hardware type in which the key will be stored
	 * 
	 * @return byte hwType
	 */
	public byte getHwType()
	{
		if (debug != null){
			String type = describeHwType(hwType);
			debug.exit(Debug.TYPE_PUBLIC, className, strings[38], hwType
																			   + strings[21] + type);
		}
		return hwType;

	}

	/**
	 * Sets the hardware type in which the key will be stored
	 * 
	 * @param hwType
	 */
	public void setHwType(byte hwType)
	{
		if (debug != null){
			String type = describeHwType(hwType);
			debug.entry(Debug.TYPE_PUBLIC, className, strings[13], hwType
																			   + strings[21] + type);
		}

		// Check to make sure that the hwType is VALID!
		if ((hwType != CCAAlgorithmParameterSpec.PROTECTED)
			&& (hwType != CCAAlgorithmParameterSpec.SECURE_INTERNAL_TOKEN)
			&& (hwType != CCAAlgorithmParameterSpec.CKDS)
			&& (hwType != CCAAlgorithmParameterSpec.CLEAR))
		{
			InvalidParameterException ipe = new InvalidParameterException(strings[26]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[1], ipe);
			}
			throw ipe;
		}
		this.hwType = hwType;
	}

    private final static String describeHwType(byte hwType) {
		switch (hwType) {
		case PROTECTED:
			return strings[17];
		case CLEAR:
			return strings[32];
		case SECURE_INTERNAL_TOKEN:
			return strings[9];
		case CKDS:
			return strings[20];
		default:
			return strings[48];
		}
	}

	/**
	 * Returns a label describing the newly generated key
	 * 
	 * @return String label
	 */
	public String getLabel()
	{
		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[35], label);
		}
		return label;
	}

	/**
	 * Sets a label describing the newly generated key
	 * 
	 * @param label
	 */
	public void setLabel(String label)
	{
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[23], label);
		}

		if ((null != label) && (!"".equals(label))) {
			if (label.length() > 64) {
				InvalidParameterException ipe = new InvalidParameterException(strings[49]);
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, className, strings[27],
									ipe);
				}
				throw ipe;
			}
		}
		this.label = label;
	}

	/**
	 * Returns the mode in which the token is to be wrapped
	 * 
	 * @return byte tokenWrappingMode
	 */
	public byte getTokenWrappingMode()
	{
		if (debug != null){
			String mode = describeWrappingMode(tokenWrappingMode);
			debug.exit(Debug.TYPE_PUBLIC, className, strings[10],
					   tokenWrappingMode + strings[21] + mode);
		}

		return tokenWrappingMode;
	}

	/**
	 * Sets the mode in which the token is to be wrapped
	 * 
	 * @param wrappingMode
	 */
	public void setTokenWrappingMode(byte wrappingMode) throws InvalidParameterException
	{
		if (debug != null) {
			String mode = describeWrappingMode(wrappingMode);
			debug.entry(Debug.TYPE_PUBLIC, className, strings[30],
						wrappingMode + strings[21] + mode);
		}
		if (wrappingMode == WRAPPING_MODE_DEFAULT) {
			tokenWrappingMode = WRAPPING_MODE_DEFAULT;
			return;
		}
		if (wrappingMode == WRAPPING_MODE_CBC) {
			tokenWrappingMode = WRAPPING_MODE_CBC;
			return;
		}
		if (wrappingMode == WRAPPING_MODE_ECB) {
			tokenWrappingMode = WRAPPING_MODE_ECB;
			return;
		}
		InvalidParameterException ipe = new InvalidParameterException(strings[37]);
		if (debug != null) {
			debug.exception(Debug.TYPE_PUBLIC, className, strings[31], ipe);
		}
		throw ipe;
	}

	private final static String describeWrappingMode(byte mode) {
		switch (mode) {
		case WRAPPING_MODE_DEFAULT:
			return strings[19];
		case WRAPPING_MODE_ECB:
			return strings[41];
		case WRAPPING_MODE_CBC:
			return strings[14];
		default:
			return strings[16];
		}
	}

	/**
	 * Store an OAEPParameterSpec
	 * @param oaep
	 */
	public void setOAEPParameterSpec(OAEPParameterSpec oaep){
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, strings[43], oaep);
		oaepParms = oaep;
	}

	/**
	 *
	 * Return the stored OAEPParameterSpec
	 */
	public OAEPParameterSpec getOAEPParameterSpec(){
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[39], oaepParms);
		return oaepParms;
	}

	/**
	 * Sets the noCvKEK parameter. Default is false.
	 * @param noCVKEK The value to use for the NO_CV flag.
	 */
	public void setNoCvKEK(boolean noCVKEK)
	{
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[44],
						Boolean.valueOf(noCVKEK));
		}

		noCvKEK = noCVKEK;
	}

	/**
	 * Return the noCvKEK parameter.
	 * @return the noCvKEK parameter.
	 */
	public boolean getNoCvKEK()
	{
		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[33], noCvKEK);
		}

		return noCvKEK;
	}

	/**
	 * Set the TR-31 Optional Data Blocks. The blocks are copied.
	 * @param tr31OptionalDataBlocks an array of TR31OptionalDataBlock objects.
	 */
	public void setTR31OptionalDataBlocks(TR31OptionalDataBlock[] tr31OptionalDataBlocks)
	{
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[24],
						tr31OptionalDataBlocks);
		}

		int odbCnt = 0;
		if (null != tr31OptionalDataBlocks) {
			odbCnt = tr31OptionalDataBlocks.length;
		}
		this.tr31OptionalDataBlocks = new TR31OptionalDataBlock[odbCnt];
		for (int i = 0; i < odbCnt; i++) {
			this.tr31OptionalDataBlocks[i] = new TR31OptionalDataBlock(tr31OptionalDataBlocks[i].getOptDataID(),
																	   tr31OptionalDataBlocks[i].getOptData());
		}

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[15]);
		}
	}

	/**
	 * Set a single TR-31 Optional Data Block. The block is copied.
	 * @param tr31OptionalDataBlock TR31OptionalDataBlock object.
	 */
	public void setTR31OptionalDataBlock(TR31OptionalDataBlock tr31OptionalDataBlock)
	{
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[42],
						tr31OptionalDataBlock);
		}

		int odbCnt = 0;
		if (null != tr31OptionalDataBlock) {
			odbCnt = 1;
		}
		tr31OptionalDataBlocks = new TR31OptionalDataBlock[odbCnt];

		if (null != tr31OptionalDataBlock) {
			tr31OptionalDataBlocks[0] = new TR31OptionalDataBlock(tr31OptionalDataBlock.getOptDataID(),
																  tr31OptionalDataBlock.getOptData());
		}

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[11]);
		}
	}

	/**
	 * Return copies of the stored TR-31 Optional Data Blocks.
	 * @return an array of TR31OptionalDataBlock objects.
	 */
	public TR31OptionalDataBlock[] getTR31OptionalDataBlocks()
	{
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[22]);
		}

		int odbCnt = 0;
		if (null != tr31OptionalDataBlocks) {
			odbCnt = tr31OptionalDataBlocks.length;
		}
		TR31OptionalDataBlock[] tempBlocks = new TR31OptionalDataBlock[odbCnt];
		for (int i = 0; i < odbCnt; i++) {
			tempBlocks[i] = new TR31OptionalDataBlock(tr31OptionalDataBlocks[i].getOptDataID(),
													  tr31OptionalDataBlocks[i].getOptData());
		}

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[2], tempBlocks);
		}

		return tempBlocks;
	}

	/**
	 * Set the key usage.
	 * @param keyUsage KeyUsage value to be stored in this parameter spec
	 */
	public void setKeyUsage(SymmetricKeyConstants.KeyUsage keyUsage)
	{
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[45], keyUsage);
		}

		this.keyUsage = keyUsage;
	}

	/**
	 * Return the key usage value.
	 * @return keyUsage KeyUsage value stored in this parameter spec
	 */
	public SymmetricKeyConstants.KeyUsage getKeyUsage()
	{
		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[18], keyUsage);
		}

		return keyUsage;
	}

	/**
	 * Set the Key Encrypting Key. This is an optional parameter. The key must be
	 * a DESedeKey or an AESKey.
	 * @param key2KeyEncryptingKey Key to be used as the Key Encrypting Key
	 */
	public void setKey2KeyEncryptingKey(SecretKey key2KeyEncryptingKey){
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, strings[4],
					    key2KeyEncryptingKey);

		validateKeyEncryptingKey(key2KeyEncryptingKey);
		this.key2KeyEncryptingKey = key2KeyEncryptingKey;
	}

	/**
	 * <p>Returns the Key Encrypting Key specified by the caller</p>
	 *
	 * @return Key specified by the caller
	 */
	public SecretKey getKey2KeyEncryptingKey() {
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[7],
					   key2KeyEncryptingKey);
		return key2KeyEncryptingKey;
	}

	/*
	 * This method indicates whether the specified hardware type is protected or not.
	 * 
	 * @return true if protected else false
	 */
	protected boolean isProtectedHwType() {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[28], Byte.valueOf(hwType));
		}

		// Determine whether this HW Type is protected or not
		boolean isProtected = false;
		if (hwType == SECURE_INTERNAL_TOKEN || hwType == PROTECTED) {
			isProtected = true;
		}

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[5], isProtected);
		}

		return isProtected;
	}

	/*
	 * This method verifies Key Encrypting Key is in the correct parameter for use.
	 */
	private final static void validateKeyEncryptingKey(SecretKey kek) {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[25], kek);
		}

		// If the kek is not a Triple DES or an AES key
		if ((null != kek) && (!(kek instanceof DESedeKey))
			&& (!(kek instanceof AESKey)))
		{
			InvalidParameterException ipe = new InvalidParameterException(strings[8]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[3], ipe);
				debug.exit(Debug.TYPE_PUBLIC, className, strings[3]);
			}
			throw ipe;
		} else if ((null != kek) && (strings[29].equals(kek.getFormat())))
		{
			// Reject a kek whose key format is not allowed
			InvalidParameterException ipe = new InvalidParameterException(strings[40]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, strings[3], ipe);
				debug.exit(Debug.TYPE_PUBLIC, className, strings[3]);
			}
			throw ipe;
		}

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, strings[3]);
		}
	}

    private final static String[] strings;

    // Decodes the string table: length-prefixed segments, each XORed with a rotating key
    static {
        String[] decoded = new String[50];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '\t';
        int pos = -1;
        int keyMask = 4;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] chars = encoded.substring(pos, pos + segmentLength).toCharArray();
            int length = chars.length;
            int m = 0;
            do {
                int x;
                switch (m % 7) {
                    case 0: x = 111; break;
                    case 1: x = 110; break;
                    case 2: x = 1; break;
                    case 3: x = 94; break;
                    case 4: x = 24; break;
                    case 5: x = 110; break;
                    default: x = 39; break;
                }
                chars[m] = (char) (chars[m] ^ (keyMask ^ x));
                m++;
            } while (m < length);
            decoded[count++] = new String(chars).intern();
            pos += segmentLength;
            if (pos < encodedLength) {
                segmentLength = encoded.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            segmentLength = '\u0012';
            pos = -1;
            keyMask = 25;
            secondPart = true;
        }
        strings = decoded;
        debug = Debug.getInstance(strings[0]);
        className = strings[36];
    }
}
