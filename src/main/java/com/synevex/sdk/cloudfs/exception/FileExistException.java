/*
 * Unchecked exception with a message and optional cause, used for file conflicts.
 */
package com.synevex.sdk.cloudfs.exception;

public class FileExistException extends RuntimeException {
    public FileExistException(String s) {
        super(s);
    }

    public FileExistException(String s, Throwable e) {
        super(s, e);
    }
}
