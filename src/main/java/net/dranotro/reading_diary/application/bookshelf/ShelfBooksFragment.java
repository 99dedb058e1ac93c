package net.dranotro.reading_diary.application.bookshelf;

import android.os.Bundle;

import app.util.Logger;

import net.dranotro.reading_diary.application.shelf2.BookShelfFragment;

/**
 * The grid of one shelf's books. The shelf seq is kept in the arguments, so a recreated fragment
 * shows the same shelf; a book edited onto another shelf leaves the grid.
 */
public class ShelfBooksFragment extends BookShelfFragment {

    public static ShelfBooksFragment newInstance(int shelfSeq) {
        ShelfBooksFragment fragment = new ShelfBooksFragment();
        Bundle args = new Bundle();
        // This key must match the one getCategoryId reads.
        args.putInt("shelfSeq", shelfSeq);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getCategoryId() {
        // Only newInstance sets the arguments, so a fragment made with the bare constructor has
        // none here.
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
}
