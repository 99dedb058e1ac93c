package net.dranotro.reading_diary.application.bookshelf;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.util.Logger;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.shelf2.BookShelfFragment;

/**
 * The grid of one shelf's books. The shelf seq is kept in the arguments, so a recreated fragment
 * shows the same shelf; a book edited onto another shelf leaves the grid.
 */
public class ShelfBooksFragment extends BookShelfFragment {

    public static ShelfBooksFragment newInstance(int shelfSeq) {
        ShelfBooksFragment fragment = new ShelfBooksFragment();
        Bundle args = new Bundle();
        args.putInt("shelfSeq", shelfSeq);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getCategoryId() {
        return getArguments().getInt("shelfSeq");
    }

    @Override
    protected boolean shouldShowHeaders() {
        return false;
    }

    @Override
    protected void onBookCountChanged(int count) {
        Logger.logDebug("ShelfBooksFragment", "onBookCountChanged() shelfSeq = " + getCategoryId() + ", count = " + count);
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
