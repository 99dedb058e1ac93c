package app.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Text columns are stored percent-encoded (UTF-8, as in URL form encoding): encode prepares a value
 * for storage and decode reads it back, so decode(encode(x)) equals x for any text. null stays
 * null. Plain text that holds no '%' or '+' reads back as it is.
 */
public class StoredText {

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Spaces become '+' and a literal '+' becomes %2B, so "a+b c" is stored as "a%2Bb+c".
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decode(String stored) {
        if (stored == null) {
            return null;
        }
        try {
            // A '%' not followed by two hex digits throws IllegalArgumentException here.
            return URLDecoder.decode(stored, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
