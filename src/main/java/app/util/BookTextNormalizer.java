package app.util;

/**
 * Normalises a book title or author before it is stored.
 */
public class BookTextNormalizer {

    /**
     * Leading and trailing white space removed; null stays null.
     */
    public static String normalize(String text) {
        if (text == null) {
            return null;
        }
        // trim removes only characters up to U+0020, so non-breaking spaces remain.
        return text.trim();
    }
}
