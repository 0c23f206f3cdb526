/*
 * Stand-in for the Play licensing library's util.Base64DecoderException (no registry serves that
 * library).
 */
package com.google.android.vending.licensing.util;

/**
 * Thrown by Base64.decode for text that is not Base64.
 */
public class Base64DecoderException extends Exception {

    private static final long serialVersionUID = 1L;

    public Base64DecoderException(String message) {
        super(message);
    }
}
