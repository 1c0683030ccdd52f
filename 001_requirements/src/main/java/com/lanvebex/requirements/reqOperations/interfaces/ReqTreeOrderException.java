/*
 * Checked exception that carries only a message, with no extra fields.
 */
package com.lanvebex.requirements.reqOperations.interfaces;

public class ReqTreeOrderException extends java.lang.Exception {

    public ReqTreeOrderException(String message) {
        super(message);
    }

}
