package com.dradalia.treeagepro.util;

/**
 * Unchecked exception that carries a checked cause up to the user.
 */
public class WrappedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WrappedException(String message, Throwable cause) {
        super(message, cause);
    }
}
