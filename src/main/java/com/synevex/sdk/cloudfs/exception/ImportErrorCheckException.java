/*
 * Unchecked exception that carries only a message, for failed import checks.
 */
package com.synevex.sdk.cloudfs.exception;

public class ImportErrorCheckException extends RuntimeException {
    public ImportErrorCheckException(String message) {
        super(message);
    }
}
