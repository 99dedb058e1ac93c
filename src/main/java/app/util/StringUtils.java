package app.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

    /**
     * One or more decimal digits and nothing else, for matchesPattern.
     */
    public static final String DIGITS_PATTERN = "[0-9]+";

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * True when the whole text matches the regular expression.
     */
    public static boolean matchesPattern(String text, String pattern) {
        // String.matches must match the whole text, so "12a" fails DIGITS_PATTERN.
        return text != null && text.matches(pattern);
    }

    /**
     * Keeps the entries in order, leaving out null and empty ones.
     */
    public static List<String> toNonEmptyList(String[] entries) {
        List<String> list = new ArrayList<>();
        // A null array throws, but the entries themselves may be null.
        for (String entry : entries) {
            if (!isNullOrEmpty(entry)) {
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * Joins the entries with the separator between them; an empty list gives "".
     */
    public static String join(List<String> entries, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < entries.size(); i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(entries.get(i));
        }
        return builder.toString();
    }

    /**
     * Removes markup tags, for example "<b>해리</b> 포터" becomes "해리 포터".
     */
    public static String stripTags(String text) {
        if (text == null) {
            return null;
        }
        // Cuts from each '<' to the next '>', so "a < b > c" also becomes "a  c".
        return text.replaceAll("<[^>]*>", "");
    }
}
