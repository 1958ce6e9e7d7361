/*
 * A checked exception with only a message, passed to PellerenListener.onPellerenError.
 */
package com.pelleren.utils;

/**
 * A failed pelleren request or an invalid input; the message says which.
 */
public class PellerenError extends Exception {
    private static final long serialVersionUID = 1L;

    public PellerenError(String message) {
        super(message);
    }
}
