/*
 * Checked exception pairing a coverage-link operation with an error code, its message formatted as
 * operation/code. One constructor accepts any code except INTERNAL_ERROR, which only the other
 * constructor sets while wrapping a cause.
 */
package com.lanvebex.requirements.reqOperations.interfaces;

import java.util.Objects;

public class ReqCoverageLinkException extends Exception {
    public static enum ErrorCode {
        CREATE_LINK_EXISTS,
        CREATE_CYCLIC_LINK,
        SECURITYCONTEXT_MISMATCH,
        FINAL_LINK,
        AT_LEAST_PRIVATE_OR_OBSOLETE,
        BOTH_RELEASE_OR_OBSOLETE,
        NOT_INWORK_LIKE_STATE,
        NOT_INWORKFROZEN_LIKE_STATE,
        INTERNAL_ERROR
    }

    public enum Operation {CREATE, DELETE, EDIT}
    private final ErrorCode code;
    private final Operation operation;

    public ReqCoverageLinkException(Operation operation, ErrorCode code) {
        // For example CREATE with FINAL_LINK gives the message CREATE/FINAL_LINK; a null operation
        // would print as null.
        super(String.format("%s/%s", operation, code));
        Objects.requireNonNull(code);
        // Refusing INTERNAL_ERROR here means that code is only ever paired with a wrapped cause.
        if (code == ErrorCode.INTERNAL_ERROR) {
            throw new IllegalArgumentException();
        }
        this.code = code;
        this.operation =  operation;
    }

    public ReqCoverageLinkException(Operation operation, Throwable cause) {
        super(String.format("%s/%s", operation, ErrorCode.INTERNAL_ERROR), cause);
        this.code = ErrorCode.INTERNAL_ERROR;
        this.operation =  operation;
    }

    public ErrorCode getErrorCode() {
        return code;
    }

	public Operation getOperation() {
		return operation;
	}
}
