package net.dranotro.reading_diary.application.bookshelf;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.util.Logger;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.shelf2.BookShelfFragment;

/**
 * The grid of every book, whatever its shelf. Category -1 loads all shelves and keeps edited books
 * in the grid whichever shelf they move to.
 */
public class AllBooksFragment extends BookShelfFragment {

    public static AllBooksFragment newInstance() {
        return new AllBooksFragment();
    }

    @Override
    protected int getCategoryId() {
        return -1;
    }

    @Override
    protected boolean shouldShowHeaders() {
        return false;
    }

    @Override
    protected void onBookCountChanged(int count) {
        Logger.logDebug("AllBooksFragment", "onBookCountChanged() count = " + count);
    }

    /**
     * The query item opens the text filter dialog; once a filter is set, the query bar above the
     * grid opens it too.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.book_shelf_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_query) {
            refreshBooks();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
