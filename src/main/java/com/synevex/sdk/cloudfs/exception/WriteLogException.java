/*
 * Unchecked exception for failed log writes, carrying a message and an optional cause.
 */
package com.synevex.sdk.cloudfs.exception;

public class WriteLogException extends RuntimeException {
    public WriteLogException (String message){
        super(message);
    }
    public WriteLogException (String message, Throwable throwable){
        super(message, throwable);
    }
}
