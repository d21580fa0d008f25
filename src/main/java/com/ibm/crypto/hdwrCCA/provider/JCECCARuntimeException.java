package com.ibm.crypto.hdwrCCA.provider;

/**
 * A failure reported by a coprocessor verb: the kind of failure, the verb's
 * name, a message and the verb's return and reason codes.
 */
public class JCECCARuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int returnCode;
    private final int reasonCode;

    public JCECCARuntimeException(int kind, String verb, String message, int returnCode, int reasonCode) {
        super(verb + " (" + kind + "): " + message);
        this.returnCode = returnCode;
        this.reasonCode = reasonCode;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }

    /** Throws the failure of a verb whose return code is not 0. */
    static void check(String verb, hikmNativeInteger returnCode, hikmNativeInteger reasonCode) {
        if (returnCode.getValue() != 0) {
            throw new JCECCARuntimeException(1, verb, "return code " + returnCode.getValue() + ", reason code "
                    + reasonCode.getValue(), returnCode.getValue(), reasonCode.getValue());
        }
    }
}
