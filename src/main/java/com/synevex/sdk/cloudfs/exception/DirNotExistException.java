/*
 * Unchecked exception that carries only a message, about a missing directory.
 */
package com.synevex.sdk.cloudfs.exception;

public class DirNotExistException extends RuntimeException {
    public DirNotExistException(String message) {
        super(message);
    }
}
