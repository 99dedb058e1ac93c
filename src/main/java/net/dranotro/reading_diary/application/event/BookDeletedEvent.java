/*
 * Carries the book just deleted; confirmDelete posts it after deleteBook runs.
 */
package net.dranotro.reading_diary.application.event;

import net.dranotro.reading_diary.application.common.data.Book;

public class BookDeletedEvent {

    public Book book;

    public BookDeletedEvent(Book book) {
        this.book = book;
    }
}
