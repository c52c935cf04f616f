/*
 * Checked exception carrying only a message, so callers must declare or catch it.
 */
package com.branovex.sdk.vguard3.exception;

public class InvalidParamException extends Exception {
    public InvalidParamException(String message) {
        super(message);
    }
}
