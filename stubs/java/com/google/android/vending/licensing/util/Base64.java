/*
 * Stand-in for the Play licensing library's util.Base64 (no registry serves that library). It
 * decodes for real, through android.util.Base64.
 */
package com.google.android.vending.licensing.util;

/**
 * Base64 decoding of text; line breaks and other white space in the text are skipped, any other
 * character outside the Base64 alphabet is refused.
 */
public class Base64 {

    private Base64() {
    }

    public static byte[] decode(String s) throws Base64DecoderException {
        String data = s.replaceAll("\\s", "");
        if (!data.matches("[A-Za-z0-9+/]*={0,2}") || data.length() % 4 == 1) {
            throw new Base64DecoderException("invalid Base64 input");
        }
        try {
            return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
