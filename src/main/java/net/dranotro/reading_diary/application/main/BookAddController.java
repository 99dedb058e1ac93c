/*
 * Keeps the shelf seq and read state picked on the main screen and hands them to whichever add
 * path the user starts: the manual edit dialog or the book search activity. Both setters must be
 * called first for the current choice to be passed on; until then the seq is 0 and the read state
 * is null.
 */
package net.dranotro.reading_diary.application.main;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.book_search.BookSearchAndAddActivity;
import net.dranotro.reading_diary.application.common.data.Book;
import net.dranotro.reading_diary.application.edit.BookEditDialog;

public class BookAddController {
    private int bookShelfSeq;
    private Book.ReadState readState;

    public void showAddBookDialog(final AppCompatActivity activity) {
        // R.string.add_book is the dialog title; the shelf seq and read state go in unchanged, so
        // -1 means all books, as set by the main screen.
        BookEditDialog dialog = BookEditDialog.newInstanceForId(R.string.add_book,
                bookShelfSeq, readState);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        dialog.show(fragmentManager, "dialog");
    }

    public void openBookSearch(AppCompatActivity activity) {
        Intent searchIntent = new Intent(activity, BookSearchAndAddActivity.class);
        // The seq extra is always put, even while it still holds its starting 0.
        searchIntent.putExtra("book_shelf_seq", bookShelfSeq);
        // readState stays null until the spinner reports a selection; the extra is then left out,
        // as newInstanceForId does. The receiving activity turns the ordinal back into a Book.ReadState.
        if (readState != null) {
            searchIntent.putExtra("book_read_state", readState.ordinal());
        }
        activity.startActivity(searchIntent);
    }

    public void setReadState(Book.ReadState readState) {
        this.readState = readState;
    }

    public void setBookShelfSeq(int bookShelfSeq) {
        this.bookShelfSeq = bookShelfSeq;
    }
}
