package net.dranotro.reading_diary.application.bookshelf;

import app.util.Logger;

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
        // Category -1 stands for all shelves rather than one seq; giving a shelf seq here would
        // turn this into a one-shelf grid.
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
}
