/*
 * Carries the book whose shelf was changed; posted after the update is saved.
 */
package net.dranotro.reading_diary.application.event;

import net.dranotro.reading_diary.application.common.data.Book;

public class BookMovedEvent {

    public Book book;

    public BookMovedEvent(Book book) {
        this.book = book;
    }
}
