/*
 * Unchecked exception that carries only a message, about a missing file.
 */
package com.synevex.sdk.cloudfs.exception;

public class FileNotExistException extends RuntimeException {
    public FileNotExistException(String message) {
        super(message);
    }
}
