/*
 * Checked exception carrying a message, with no extra fields or cause.
 */
package com.branovex.sdk.vguard3.exception;

public class LicenseErrorException extends Exception {
    public LicenseErrorException(String message) {
        super(message);
    }
}
