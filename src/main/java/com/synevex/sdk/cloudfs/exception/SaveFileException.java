/*
 * Unchecked exception for failed file saves, carrying a message and an optional cause.
 */
package com.synevex.sdk.cloudfs.exception;

public class SaveFileException extends RuntimeException {
    public SaveFileException(String message) {
        super(message);
    }

    public SaveFileException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
