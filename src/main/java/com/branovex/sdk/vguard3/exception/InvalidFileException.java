/*
 * Checked exception for a failed engine file restore or engine load.
 */
package com.branovex.sdk.vguard3.exception;

public class InvalidFileException extends Exception {
    public InvalidFileException(String message) {
        super(message);
    }
}
