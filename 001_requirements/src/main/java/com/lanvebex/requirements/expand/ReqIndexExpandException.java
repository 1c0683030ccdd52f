package com.lanvebex.requirements.expand;

/**
 * Index expand exception.
 **/
public class ReqIndexExpandException extends ReqExpandException {
    /**
     * Categorises the failure so callers can tell invalid roots and cycles apart from other
     * errors.
     */
    private final ErrorCode code;

    /** Expand error codes. **/
    public enum ErrorCode {

            // All other expand errors
            DEFAULT_ERROR,
            
            // Invalid expand root
            INVALID_ROOT,

            // Cycle detected during expand
            CYCLE_DETECTED
    }

    public ReqIndexExpandException(ErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public ReqIndexExpandException(ErrorCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public ErrorCode getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Prefixes the code, e.g. "CYCLE_DETECTED: <message>".
        return String.format("%s: %s", code, this.getMessage());
    }

}
