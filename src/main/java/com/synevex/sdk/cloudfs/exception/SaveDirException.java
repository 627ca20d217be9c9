/*
 * Unchecked exception with a message and optional cause, used for directory saves.
 */
package com.synevex.sdk.cloudfs.exception;

public class SaveDirException extends RuntimeException {
    public SaveDirException(String message) {
        super(message);
    }

    public SaveDirException(String message, Exception e) {
        super(message, e);
    }
}
