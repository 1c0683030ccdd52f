// Stand-in for the platform's configuration exception (com.lanvebex.plm.config.expression.exception.CfgException).
package com.lanvebex.plm.config.expression.exception;

import matrix.db.Context;

public class CfgException extends Exception {
    public CfgException(String message) {
        super(message);
    }

    /** Hands the message to the session as a notice (a client task). */
    public void toMqlNotice(Context context) {
        context.addClientTask(getMessage());
    }
}
