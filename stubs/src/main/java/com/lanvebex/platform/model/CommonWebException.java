// Stand-in for the platform's web-service exception (com.lanvebex.platform.model.CommonWebException).
package com.lanvebex.platform.model;

public class CommonWebException extends Exception {
    public CommonWebException(String message, Throwable cause) {
        super(message, cause);
    }
}
