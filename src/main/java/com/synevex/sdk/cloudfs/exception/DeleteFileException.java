/*
 * Unchecked exception for failed deletes, carrying a message and an optional cause.
 */
package com.synevex.sdk.cloudfs.exception;

public class DeleteFileException extends RuntimeException {
    public DeleteFileException(String message) {
        super(message);
    }

    public DeleteFileException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
