package net.dranotro.reading_diary.application.book_search;

/**
 * Outcome of a search task, telling onPostExecute which message or update to show.
 */
public enum SearchStatus {
    SUCCESS, IOEXCEPTION, SAX_EXCEPTION
}
