/*
 * Encrypts and decrypts text with a key given as a hex string, using a transformation chosen by
 * the caller over an AES key, and encodes ciphertext as uppercase hex. encrypt turns the key into
 * bytes, encrypts the text's bytes in the platform default charset, and hex-encodes the result.
 * decrypt reverses each of those steps, so both sides must use the same key, transformation and
 * default charset.
 */
package de.galdeto.boxtogo.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SimpleCrypt {

    private static final String HEX = "0123456789ABCDEF";

    public SimpleCrypt() {
    }

    public static String encrypt(String keySeed, String clearText, String algo)
            throws Exception {
        byte[] rawKey = toByte(keySeed);
        byte[] result = encrypt(algo, rawKey, clearText.getBytes());
        return toHex(result);
    }

    public static String decrypt(String keySeed, String encrypted, String algo)
            throws Exception {
        byte[] rawKey = toByte(keySeed);
        byte[] enc = toByte(encrypted);
        byte[] result = decrypt(algo, rawKey, enc);
        return new String(result);
    }

    private static byte[] encrypt(String algo, byte[] raw, byte[] clear) throws Exception {
        // The key has half as many bytes as the key hex has characters; Cipher.init rejects
        // lengths AES does not accept, which are anything other than 16, 24 or 32 bytes.
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance(algo);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(clear);
    }

    private static byte[] decrypt(String algo, byte[] raw, byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance(algo);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(encrypted);
    }

    /**
     * Reads two hex digits per byte, in either case; an odd trailing digit is ignored, and a pair
     * that is not hex throws NumberFormatException. Example: "7F0A" becomes {127, 10}, and "FF"
     * becomes -1 after the cast.
     */
    public static byte[] toByte(String hexString) {
        byte[] result = new byte[hexString.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int index = i * 2;
            int value = Integer.valueOf(hexString.substring(index, index + 2), 16);
            result[i] = (byte) value;
        }
        return result;
    }

    public static String toHex(byte[] buf) {
        // A null array gives an empty string instead of an exception.
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (byte b : buf) {
            appendHex(result, b);
        }
        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // The shift sign-extends a negative byte, and the mask keeps only its high four bits, so
        // -1 becomes "FF" and 10 becomes "0A".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }
}
