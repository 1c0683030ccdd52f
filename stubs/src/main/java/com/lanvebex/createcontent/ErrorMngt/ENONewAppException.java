// Stand-in for the platform's creation-panel error (com.lanvebex.createcontent.ErrorMngt.ENONewAppException).
package com.lanvebex.createcontent.ErrorMngt;

public class ENONewAppException extends Exception {
    public enum ErrorCode {
        NO_CREATE_ACCESS
    }

    public ENONewAppException(ErrorCode errorCode, String title, Throwable cause, String detail) {
        super(errorCode + ": " + title + " " + detail, cause);
    }
}
