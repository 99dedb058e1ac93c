/*
 * Opens the add-book dialog for a picked search result, filing it under the shelf and read state
 * passed in the starting intent.
 */
package net.dranotro.reading_diary.application.book_search;

import android.content.Intent;
import android.os.Bundle;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.common.data.Book;
import net.dranotro.reading_diary.application.edit.BookEditDialog;

import app.util.analytics.Analytics;

public class BookSearchAndAddActivity extends BaseBookSearchActivity {
    /**
     * Stays -1 when the intent carries no shelf. Its value is copied into the chosen book's
     * category.
     */
    private int shelfSeq = -1;
    /**
     * Stays WILL_READ only when the activity has no intent; otherwise the result of fromIndex
     * replaces it.
     */
    private Book.ReadState readState = Book.ReadState.WILL_READ;

    @Override
    protected void onBookSelected(Book book) {
        book.category = shelfSeq;
        BookEditDialog.newInstanceWithState(R.string.add_book, book, readState)
                .show(getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            shelfSeq = intent.getIntExtra("book_shelf_seq", -1);
            // A missing extra passes -1 to fromIndex.
            readState = Book.ReadState.fromIndex(intent.getIntExtra("book_read_state", -1));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.getInstance().trackScreen(this, "Book Search And Add");
    }
}
