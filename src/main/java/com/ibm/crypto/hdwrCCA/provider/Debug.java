package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Tracing of the provider's classes. Tracing is switched on by the system
 * property <code>com.ibm.crypto.hdwrCCA.provider.debug</code>, set to
 * <code>all</code> or to a comma-separated list of component names; the
 * trace is written to standard error.
 */
public class Debug {
    public static final long TYPE_PUBLIC = 0x2000L;
    public static final long TYPE_FINE = 0x400L;
    public static final long TYPE_FINER = 0x200L;
    public static final long TYPE_FINEST = 0x100L;

    private final String component;

    private Debug(String component) {
        this.component = component;
    }

    /** Returns the tracer of a component, or null when tracing is off for it. */
    public static Debug getInstance(String component) {
        String option = System.getProperty("com.ibm.crypto.hdwrCCA.provider.debug");
        if (option == null) {
            return null;
        }
        for (String name : option.split(",")) {
            if (name.trim().equalsIgnoreCase("all") || name.trim().equalsIgnoreCase(component)) {
                return new Debug(component);
            }
        }
        return null;
    }

    public static String toHexString(BigInteger value) {
        return value.toString(16);
    }

    public void entry(long type, String className, String method, Object... arguments) {
        print(type, className, method, "entry " + Arrays.deepToString(arguments));
    }

    public void exit(long type, String className, String method) {
        print(type, className, method, "exit");
    }

    public void exit(long type, String className, String method, Object result) {
        print(type, className, method, "exit " + Arrays.deepToString(new Object[] {result}));
    }

    public void text(long type, String className, String method, String... text) {
        print(type, className, method, String.join(" ", text));
    }

    public void exception(long type, String className, String method, Object exception) {
        print(type, className, method, "exception " + exception);
    }

    private void print(long type, String className, String method, String message) {
        System.err.println("[" + component + " 0x" + Long.toHexString(type) + "] "
                + className + "." + method + ": " + message);
    }
}
