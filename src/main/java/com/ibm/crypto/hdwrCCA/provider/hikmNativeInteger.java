package com.ibm.crypto.hdwrCCA.provider;

/**
 * An int passed by reference to the coprocessor's verbs (HIKM): return and
 * reason codes, lengths and counts, read and set by the verb.
 */
public class hikmNativeInteger {
    private int value;

    public hikmNativeInteger(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
