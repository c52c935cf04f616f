/*
 * Thrown by RootChecker when RootCheckUtil reports the service missing from the manifest.
 */
package com.branovex.sdk.vguard3.exception;

public class RTCheckServiceNotRegisteredException extends Exception {
    public RTCheckServiceNotRegisteredException(String message) {
        super(message);
    }
}
