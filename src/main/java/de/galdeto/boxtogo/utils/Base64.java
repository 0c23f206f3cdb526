package de.galdeto.boxtogo.utils;

/**
 * Base64 encoding for HTTP basic authentication, vCard photos and fax data.
 */
public class Base64 {

    private Base64() {
    }

    /**
     * Encodes the bytes as Base64 text. With lineSeparators the text is split into lines of 76
     * characters ending with "\r\n"; without, it is one line.
     */
    public static String encodeToString(byte[] data, boolean lineSeparators) {
        return android.util.Base64.encodeToString(data, lineSeparators ? android.util.Base64.CRLF : android.util.Base64.NO_WRAP);
    }
}
