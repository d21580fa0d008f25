package com.ibm.crypto.hdwrCCA.provider;

/** One optional data block of a TR-31 key block: its two-character identifier and its data. */
public class TR31OptionalDataBlock {
    private final String optDataID;
    private final String optData;

    public TR31OptionalDataBlock(String optDataID, String optData) {
        this.optDataID = optDataID;
        this.optData = optData;
    }

    public String getOptDataID() {
        return optDataID;
    }

    public String getOptData() {
        return optData;
    }

    /** The block on one line, indented by the given number of spaces. */
    public String toString(int indent) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < indent; i++) {
            text.append(' ');
        }
        return text.append("Optional data block ").append(optDataID).append(": ").append(optData).toString();
    }
}
