/*
 * Maps integer status codes to Book.ReadState values.
 */
package net.dranotro.reading_diary.application.shelf;

import net.dranotro.reading_diary.application.common.data.Book;

public final class BookStatuses {
    public static Book.ReadState statusFromCode(int code) {
        // Codes 1 and 3 map to reading and complete; every other code, including 0 and 2, falls
        // back to WILL_READ.
        switch (code) {
            case 1:
                return Book.ReadState.NOW_READING;
            case 3:
                return Book.ReadState.READ_COMPLETE;
            default:
                return Book.ReadState.WILL_READ;
        }
    }
}
