/*
 * Fingerprints text with SHA-256, so equal text always gives an equal 64-character string and any
 * change to the text gives a different one.
 */
package app.core.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    /**
     * SHA-256 of the text's UTF-8 bytes, as 64 lowercase hex digits.
     */
    public static String hash(String text) {
        try {
            // SHA-256 is an algorithm every Java platform must provide, so the catch below is not
            // expected to run.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff makes the byte an int from 0 to 255, so byte -1 prints as ff;
                // %02x pads 10 to 0a.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
