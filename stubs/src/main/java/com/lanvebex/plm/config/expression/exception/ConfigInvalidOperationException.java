// Stand-in for the platform's invalid configured operation (com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException).
package com.lanvebex.plm.config.expression.exception;

public class ConfigInvalidOperationException extends CfgException {
    public ConfigInvalidOperationException(String message) {
        super(message);
    }
}
