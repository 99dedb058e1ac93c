package app.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Text columns are stored percent-encoded (UTF-8, as in URL form encoding): a encodes a value for
 * storage and f reads it back, so f(a(x)) equals x for any text. null stays null. Plain text that
 * holds no '%' or '+' reads back as it is.
 */
public class s {

    public static String a(String text) {
        if (text == null) {
            return null;
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String f(String stored) {
        if (stored == null) {
            return null;
        }
        try {
            return URLDecoder.decode(stored, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
