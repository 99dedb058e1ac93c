/*
 * Handles the edit actions for one book from a single-choice dialog: search and edit, edit
 * directly, move to another shelf, or delete. Moving and deleting write through DatabaseManager
 * and then post BookMovedEvent or BookDeletedEvent on the default EventBus. deleteBook removes the
 * book's image file, the book row, every image file of the book's notes and then the note rows.
 * validateTotalPages checks a typed page count and shows a toast naming the problem when the check
 * fails.
 */
package net.dranotro.reading_diary.application.database;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.util.DialogUtils;
import app.util.FileUtils;
import app.util.StringUtils;
import app.util.ToastUtils;
import app.util.analytics.Analytics;

import java.util.List;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.book_search.BookSearchAndEditActivity;
import net.dranotro.reading_diary.application.common.data.Book;
import net.dranotro.reading_diary.application.common.data.BookNote;
import net.dranotro.reading_diary.application.common.data.BookShelf;
import net.dranotro.reading_diary.application.shelf.BookShelfAdapter;
import net.dranotro.reading_diary.application.event.BookDeletedEvent;
import net.dranotro.reading_diary.application.event.BookMovedEvent;
import net.dranotro.reading_diary.application.edit.BookEditDialog;

import org.greenrobot.eventbus.EventBus;

public class BookEditor {

    /**
     * The book's notes are read after the book row is deleted but before deleteThreadsOfBook,
     * because their image paths come from those rows. Swapping the last two steps would leave the
     * note images on disk. The sort method from PrefData only changes the order in which files are
     * deleted.
     */
    public static void deleteBook(Context context, Book book) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        FileUtils.deleteFile(book.imagePath); // image file
        databaseManager.deleteBook(book.bookId); // book
        int bookId = book.bookId;
        List<BookNote> threads = databaseManager.getThreads(bookId, PrefData.getInstance().getThreadSortMethod());
        for (BookNote bookNote : threads) {
            for (String filePath : bookNote.imagePaths) {
                FileUtils.deleteFile(filePath);
            }
        }

        databaseManager.deleteThreadsOfBook(bookId); // threads of the book
    }

    /**
     * Deletion and the event happen only on the positive button. No listener is passed for the
     * other button.
     */
    private void confirmDelete(Context context, Book book) {
        DialogUtils.showConfirmDialog(context, R.string.alert, R.string.sure_to_remove_the_book, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteBook(context, book);
                EventBus.getDefault().post(new BookDeletedEvent(book));
            }
        }, null);
    }

    /**
     * Lists every shelf through BookShelfAdapter. Choosing one sets the book's category to that
     * shelf's seq, saves the book and posts BookMovedEvent. The passed Book object itself is
     * changed, so any caller holding it sees the new category.
     */
    private void showMoveDialog(Activity activity, Book book) {
        final List<BookShelf> shelves = DatabaseManager.getInstance(activity).getBookShelves();
        BookShelfAdapter adapter = new BookShelfAdapter(activity, shelves);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clicked positions past the end of the shelf list are ignored.
                if (which < shelves.size()) {
                    BookShelf shelf = shelves.get(which);
                    book.category = shelf.seq;
                    DatabaseManager.getInstance(activity).updateBook(book.bookId, book);
                    EventBus.getDefault().post(new BookMovedEvent(book));
                }
            }
        };

        DialogUtils.showAdapterDialog(activity, activity.getString(R.string.book_shelf_move), adapter, listener, true);
    }

    /**
     * Returns true only for a non-empty string that passes the DIGITS_PATTERN check and parses to
     * an int above zero. Every false result shows exactly one toast: "" gives the enter-pages
     * toast, and "0" gives the must-be-bigger toast. A digit string past 2147483647 that passes
     * the pattern makes Integer.valueOf throw, which gives the format toast. A null string fails
     * at length().
     */
    public boolean validateTotalPages(Context context, String totalPagesString) {
        if (totalPagesString.length() > 0) {
            if (!StringUtils.matchesPattern(totalPagesString, StringUtils.DIGITS_PATTERN)) {
                ToastUtils.showToast(context, R.string.you_must_input_only_numbers_for_total_pages);
                return false;
            }

            try {
                int pages = Integer.valueOf(totalPagesString);
                if (pages <= 0) {
                    ToastUtils.showToast(context, R.string.total_pages_must_bigger_than_zero);
                    return false;
                }
                return true;
            } catch (NumberFormatException exception) {
                ToastUtils.showToast(context, R.string.total_pages_number_format_exception);
            }
        } else {
            ToastUtils.showToast(context, R.string.enter_total_pages);
        }

        return false;
    }

    /**
     * The choice index follows the order of the methods_to_edit_book array: 0 opens
     * BookSearchAndEditActivity, 1 shows BookEditDialog, 2 the shelf move dialog and 3 the delete
     * confirmation. Each choice logs an analytics event first. The dialog is cancelled after any
     * click, including an index outside 0–3.
     */
    public void showEditMethods(final FragmentActivity activity, final Fragment fragment, Book book) {
        Resources r = activity.getResources();
        final String[] items = r.getStringArray(R.array.methods_to_edit_book);

        DialogUtils.showSingleChoiceDialog(activity, activity.getString(R.string.how_to_edit_a_book), items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Analytics.getInstance().logEvent("책", "책 검색해서 수정");
                        Intent intent = new Intent(activity, BookSearchAndEditActivity.class);
                        // Putting the Book into an Intent extra requires Book to be Parcelable or
                        // Serializable.
                        intent.putExtra("book", book);
                        // Started from the fragment when one is given.
                        if (fragment != null) {
                            fragment.startActivity(intent);
                        } else {
                            activity.startActivity(intent);
                        }

                        break;
                    case 1:
                        Analytics.getInstance().logEvent("책", "책 직접 수정");
                        BookEditDialog.newInstanceWithState(R.string.edit_book, book, null).show(activity.getSupportFragmentManager(), "dialog");


                        break;
                    case 2:
                        Analytics.getInstance().logEvent("책", "책 책장 이동");
                        showMoveDialog(activity, book);

                        break;
                    case 3:
                        Analytics.getInstance().logEvent("책", "책 삭제");
                        confirmDelete(activity, book);

                        break;
                }

                dialog.cancel();
            }
        });

    }
}
