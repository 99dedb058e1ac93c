package net.dranotro.reading_diary.application.bookshelf;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import app.util.ToastUtils;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.common.data.BookShelf;
import net.dranotro.reading_diary.application.database.DatabaseManager;
import net.dranotro.reading_diary.application.shelf.dialog.AddBookShelfDialog;

/**
 * Shows the dialog that adds a shelf and reports the stored shelf to the attached listener.
 */
public class ShelfAddHelper {
    /**
     * Only one listener is held; attach replaces the previous one, and null stops the reports.
     */
    private Listener listener;

    public void attach(Listener listener) {
        this.listener = listener;
    }

    /**
     * An empty name keeps the dialog open with a message. A good one is stored, then read back by
     * its name and color so the listener gets the shelf with its new seq.
     */
    public void showAddDialog(final Activity activity) {
        new AddBookShelfDialog(activity)
                .setTitle(R.string.add_new_book_shelf)
                .setPositiveButton(R.string.ok, new AddBookShelfDialog.SaveListener() {
                    @Override
                    public void onSave(DialogInterface dialog, String name, int color) {
                        if (TextUtils.isEmpty(name)) {
                            ToastUtils.showToast(activity, R.string.enter_a_book_shelf_name);
                            return;
                        }

                        // The insert's result is not used: the shelf is found again by name and
                        // colour. If two shelves share both, findBookShelf decides which one comes
                        // back.
                        DatabaseManager manager = DatabaseManager.getInstance(activity);
                        manager.insertBookShelf(name, color);
                        BookShelf shelf = manager.findBookShelf(name, color);
                        // The dialog closes only once a non-empty name is stored, so the listener
                        // runs after it is gone.
                        dialog.dismiss();

                        // With no listener attached, the shelf is still stored, just not reported.
                        if (listener != null) {
                            listener.onShelfAdded(shelf);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Only onShelfAdded is called from this class.
     */
    public interface Listener {
        void onShelfAdded(BookShelf shelf);

        void onShelfUpdated(BookShelf shelf);

        void onShelfSelected(BookShelf shelf);

        void onShelfListChanged();
    }
}
