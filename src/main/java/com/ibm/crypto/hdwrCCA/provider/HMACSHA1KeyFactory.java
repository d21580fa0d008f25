/*
 * Builds a key factory whose only work of its own is done at class load: a static initializer
 * decodes a table of strings from encoded blocks, then takes from it the debug tracer, class name
 * and algorithm name. The constructor passes one table entry to KeyFactoryBase, which does the
 * rest.
 */
package com.ibm.crypto.hdwrCCA.provider;

/**
 * Key factory for HMAC SHA-1 keys.
 */
public final class HMACSHA1KeyFactory extends KeyFactoryBase {
	
	private static Debug debug;
	
	private static String className;
	
    private static final String algorithmName;
	
	private static final String[] staticStrings;
	
	static {
        String[] strings = new String[5];
		
        int currString = 0;
        int mapper[] = new int[7];
        mapper[0] = 37;
        mapper[1] = 75;
        mapper[2] = 67;
        mapper[3] = 75;
        mapper[4] = 12;
        mapper[5] = 91;
        mapper[6] = 21;
        // Two encoded blocks, each with its own first chunk length and key;
        // every further chunk is preceded by its length character.
        String[] encodedStrings = { "", "" };
        char[] firstChunks = { '\u0012', '\b' };
        int[] xors = { 55, 10 };
        for (int block = 0; block < encodedStrings.length; block++) {
            String encodedString = encodedStrings[block];
            int maxLen = encodedString.length();
            char nextChunk = firstChunks[block];
            int xor = xors[block];
            // Starting one before zero lets the increment below step past the length character
            // ahead of each chunk.
            int curPosition = -1;
            while (true) {
                curPosition++;
                String stmp = encodedString.substring(curPosition, curPosition + nextChunk);
                char[] oneChunk = stmp.toCharArray();
                int maxLen2 = oneChunk.length;
                for (int i=0; i<maxLen2; i++) {
                    // Each character is XORed with the block key and a mapper entry chosen by its
                    // place in the chunk, so index 8 uses mapper[1].
                    oneChunk[i] = (char) ((oneChunk[i]) ^ (xor ^ mapper[i % mapper.length]));
                }
                String localStmp = new String(oneChunk).intern();
                strings[currString++] = localStmp;
                // This leaves curPosition on the next length character, or at or past the end,
                // which ends the block.
                curPosition += nextChunk;
                if (curPosition >= maxLen) {
                    break;
                }
                nextChunk = encodedString.charAt(curPosition);
            }
        }

        // The fields below read the table, so it must be filled first.
        staticStrings = strings;
        algorithmName = staticStrings[4];
        debug = Debug.getInstance(staticStrings[2]);
        className = staticStrings[1];
    }

    /**
     * Create an instance of an <code>HMACSHA1KeyFactory</code>
     */
    public HMACSHA1KeyFactory() {
    	super(staticStrings[3]);
        // Tracing runs only when Debug.getInstance returned a tracer.
        if (null != debug) { debug.exit(Debug.TYPE_FINE, className, staticStrings[0]); }
    }
    
}
