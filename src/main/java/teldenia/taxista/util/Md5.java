/*
 * Hashes text with MD5 and converts bytes to lower-case hex and back.
 */
package teldenia.taxista.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {

    /**
     * Lower-case hex of the MD5 of the UTF-8 bytes of texto.
     */
    public static String toMd5(String texto) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return toHex(md.digest(texto.getBytes(Charset.forName("UTF-8"))));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is required on every Java platform, so the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Two digits per byte, high nibble first. Masking undoes the sign, so byte -1 becomes "ff".
     */
    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * Reads pairs of characters: "0aff" gives {10, -1}. With an odd length, the last character is
     * ignored.
     */
    static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
