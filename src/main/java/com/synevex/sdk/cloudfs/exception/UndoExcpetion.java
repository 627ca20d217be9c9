/*
 * Checked exception with a fixed message, so callers must catch or declare it.
 */
package com.synevex.sdk.cloudfs.exception;

public class UndoExcpetion extends Exception {
    public UndoExcpetion() {
        super("undo the method.");
    }
}
