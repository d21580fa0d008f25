package com.ibm.crypto.hdwrCCA.provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Plain stand-in for the host's key-ring service, which is not here. The
 * system property <code>com.ibm.crypto.hdwrCCA.provider.keyRings</code>
 * names a folder; the key ring R of user U is its folder U/R, and each
 * record of the ring is a file <i>alias</i>.properties there, with the
 * entries <code>certificate</code> (the certificate's DER encoding, in
 * Base64), <code>owner</code>, <code>usage</code> (2: a trusted
 * certificate, 8: a certificate with its private key), <code>keyType</code>
 * and <code>key</code> (the private key's bytes, in Base64).
 */
public class RACF {
    static final String KEY_RINGS = "com.ibm.crypto.hdwrCCA.provider.keyRings";

    private final Hashtable<String, RACFObject> records = new Hashtable<>();
    private boolean debug;

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Reads every record of a user's key ring; the stand-in knows one kind
     * of query, all the records. Returns 0 when the ring was read, 8 when
     * the ring is not there, 12 when no folder of key rings is set.
     */
    public int getRecords(String user, String query, String keyRing) throws IOException {
        records.clear();
        String folder = System.getProperty(KEY_RINGS);
        if (folder == null) {
            return 12;
        }
        File[] files = new File(new File(folder, user), keyRing).listFiles((dir, name) -> name.endsWith(".properties"));
        if (files == null) {
            return 8;
        }
        Base64.Decoder base64 = Base64.getMimeDecoder();
        for (File file : files) {
            Properties record = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                record.load(in);
            }
            String key = record.getProperty("key");
            String alias = file.getName().substring(0, file.getName().length() - ".properties".length());
            records.put(alias, new RACFObject(base64.decode(record.getProperty("certificate")),
                    record.getProperty("owner"), Integer.parseInt(record.getProperty("usage")),
                    Integer.parseInt(record.getProperty("keyType", "0")), key == null ? null : base64.decode(key)));
            if (debug) {
                System.err.println("RACF: read record " + alias + " of key ring " + user + "/" + keyRing);
            }
        }
        return 0;
    }

    /** The records that the last query read, by their aliases. */
    public Hashtable getRACFHashtable() {
        return records;
    }
}
