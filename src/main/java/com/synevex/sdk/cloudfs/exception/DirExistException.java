/*
 * Unchecked exception with a message and an optional cause, used for directory conflicts.
 */
package com.synevex.sdk.cloudfs.exception;

public class DirExistException extends RuntimeException {
    public DirExistException(String message) {
        super(message);
    }

    public DirExistException(String message, Exception e) {
        super(message, e);
    }
}
