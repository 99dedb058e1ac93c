/*
 * Lets the user replace a stored book's details with a search result. The picked result keeps its
 * searched fields, while id, category, rating, page counts and dates are copied from the book
 * passed in the intent. The merged book then opens in the edit dialog.
 */
package net.dranotro.reading_diary.application.book_search;

import android.content.Intent;
import android.os.Bundle;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.common.data.Book;
import net.dranotro.reading_diary.application.edit.BookEditDialog;

import app.util.analytics.Analytics;

public class BookSearchAndEditActivity extends BaseBookSearchActivity {
    /**
     * The book being edited, read from the intent's parcelable extra in onCreate. onBookSelected
     * copies its stored fields onto the chosen result.
     */
    private Book book;

    @Override
    protected void onBookSelected(Book book) {
        book.bookId = this.book.bookId;

        book.category = this.book.category;
        book.rating = this.book.rating;
        book.currentPage = this.book.currentPage;
        book.totalPages = this.book.totalPages;
        book.startDate = this.book.startDate;
        book.finishDate = this.book.finishDate;

        BookEditDialog.newInstance(R.string.edit_book, book)
                .show(getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            book = intent.getParcelableExtra("book");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.getInstance().trackScreen(this, "Book Search And Edit");
    }
}
