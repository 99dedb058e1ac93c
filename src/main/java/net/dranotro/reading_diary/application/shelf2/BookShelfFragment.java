/*
 * Shows one category's books in a grid, narrowed by a read-state filter and a text query, and
 * keeps the grid in step with edits made elsewhere. Each change of filter or query reloads from
 * the database through BookLoadTask, while single-book changes from the notes screen or from event
 * bus events patch the adapter in place. Subclasses supply the category, whether header cells
 * appear, and the reaction to a new visible book count. The fragment registers with the default
 * EventBus in onCreate and unregisters in onDestroy, so events reach it only between those two
 * calls.
 */
package net.dranotro.reading_diary.application.shelf2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import app.util.BackgroundTask;
import app.util.analytics.Analytics;

import java.util.List;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.book_note.BookNotesActivity;
import net.dranotro.reading_diary.application.common.data.Book;
import net.dranotro.reading_diary.application.database.BookEditor;
import net.dranotro.reading_diary.application.database.DatabaseManager;
import net.dranotro.reading_diary.application.database.ReviewPrompt;
import net.dranotro.reading_diary.application.event.BookDeletedEvent;
import net.dranotro.reading_diary.application.event.BookMovedEvent;
import net.dranotro.reading_diary.application.event.CountEvent;
import net.dranotro.reading_diary.application.event.EventBase;
import net.dranotro.reading_diary.application.event.TextEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BookShelfFragment extends net.dranotro.reading_diary.application.shelf.BookShelfFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
    protected BookShelfAdapter bookAdapter;

    /**
     * 0 shows all books, 1 those being read, 2 those not started and 3 finished ones, matching the
     * queries chosen in BookLoadTask.
     */
    private int filterType = 0;
    private String queryText = "";

    /**
     * Created in onCreateView and used for the long-press edit menu.
     */
    private BookEditor bookEditor;
    private TextView queryTextView;
    private View queryLayout;
    private View loadingView;
    private TextView emptyView;
    protected GridView gridView;

    public BookShelfFragment() {
        super();
        setRetainInstance(false);
    }

    /**
     * Each load captures the filter and query current when it is created, so any later change
     * needs a new load.
     */
    private void reloadBooks() {
        new BookLoadTask(filterType, queryText).execute();
    }

    private void removeBook(Book book) {
        bookAdapter.removeBook(book);
        bookAdapter.notifyDataSetChanged();
        onBookCountChanged(bookAdapter.getBookCount());
    }

    /**
     * Runs after a book changes: it drops the book when its new state no longer matches the filter
     * or its category differs from this shelf's, and otherwise moves it to the front. For example,
     * under filter 1 a book just marked finished is removed and the count callback fires; under
     * filter 0 it moves to position 0.
     */
    private void refreshBookStatus(Book book) {
        Book.ReadState bookState = book.getReadStatus();
        boolean shouldRemove = false;
        switch (filterType) {
            case 1:
                if (!bookState.equals(Book.ReadState.NOW_READING)) {
                    shouldRemove = true;
                }
                break;
            case 2:
                if (!bookState.equals(Book.ReadState.WILL_READ)) {
                    shouldRemove = true;
                }
                break;
            case 3:
                if (!bookState.equals(Book.ReadState.READ_COMPLETE)) {
                    shouldRemove = true;
                }
                break;
        }

        // A category id of -1 means the shelf covers all categories, so the category check is
        // skipped.
        int id = getCategoryId();
        if (id != -1 && book.category != id) {
            shouldRemove = true;
        }

        if (shouldRemove) {
            bookAdapter.removeBook(book);
            onBookCountChanged(bookAdapter.getBookCount());
        } else {
            // Removing before inserting at 0 replaces the copy already in the list, so the book
            // never appears twice.
            bookAdapter.removeBook(book);
            bookAdapter.insertBook(book, 0);
        }
        bookAdapter.notifyDataSetChanged();
        ReviewPrompt.promptReviewIfEligible(getActivity());
    }

    private void openBookNotes(Book book) {
        Intent intent = new Intent(getActivity(), BookNotesActivity.class);
        intent.putExtra("selectedBook", book);
        // Request code 20 is matched in onActivityResult to read back what the notes screen
        // changed.
        startActivityForResult(intent, 20);
    }

    private void updateEmptyState(List<Book> books) {
        if (books == null || books.isEmpty()) {
            gridView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void setQuery(String query) {
        // Computed before queryText is overwritten; setting the same text again only updates the
        // query bar and does not reload.
        boolean triggerSearch = !queryText.equals(query);
        queryText = query;

        if (TextUtils.isEmpty(queryText)) {
            queryLayout.setVisibility(View.GONE);
        } else {
            queryLayout.setVisibility(View.VISIBLE);
            queryTextView.setText(queryText);
        }

        if (triggerSearch)
            reloadBooks();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // editType defaults to 1, which matches neither branch and leaves the grid as it is.
        if (requestCode == 20 && resultCode == Activity.RESULT_OK) {
            // Edit type 2 means the book's state changed and 3 means it was deleted; the affected
            // book comes back in the "book" extra.
            int editType = data.getIntExtra("editType", 1);
            Book book = data.getParcelableExtra("book");

            switch (editType) {
                case 2:
                    refreshBookStatus(book);
                    break;
                case 3:
                    removeBook(book);
                    break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.query_clear_button) {
            setQuery("");
        } else if (id == R.id.query_text_view) {
            showQueryDialog(queryText);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.book_shelf_layout, null);

        gridView = view.findViewById(R.id.book_shelf_grid);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        // The adapter and views are created here, so any method that touches bookAdapter, gridView
        // or the query views needs onCreateView to have run first.
        bookAdapter = new BookShelfAdapter(getActivity(), shouldShowHeaders());
        gridView.setAdapter(bookAdapter);

        queryLayout = view.findViewById(R.id.query_layout);
        queryTextView = view.findViewById(R.id.query_text_view);
        queryTextView.setOnClickListener(this);
        view.findViewById(R.id.query_clear_button).setOnClickListener(this);
        // queryText starts empty, so this call only hides the query bar; the explicit reloadBooks
        // below does the first load.
        setQuery("");

        loadingView = view.findViewById(R.id.loading);
        // The loading indicator stays visible until BookLoadTask.onPostExecute hides it.
        loadingView.setVisibility(View.VISIBLE);
        emptyView = view.findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        bookEditor = new BookEditor();
        reloadBooks();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CountEvent event) {
        int newFilterType = event.value;
        // Posting the current filter again is ignored, so there is no duplicate analytics entry
        // and no reload.
        if (filterType == newFilterType)
            return;
        // Logs the newly chosen filter to analytics before switching to it and reloading.
        switch (newFilterType) {
            case 1:
                Analytics.getInstance().logEvent("\ucc45\uc7a5", "\ucc45\uc7a5 \ud544\ud130 - \uc77d\uace0\uc788\ub294 \ucc45");
                break;
            case 2:
                Analytics.getInstance().logEvent("\ucc45\uc7a5", "\ucc45\uc7a5 \ud544\ud130 - \ub2e4\uc74c\uc5d0 \uc77d\uc744 \ucc45");
                break;
            case 3:
                Analytics.getInstance().logEvent("\ucc45\uc7a5", "\ucc45\uc7a5 \ud544\ud130 - \ub2e4 \uc77d\uc740 \ucc45");
                break;
            case 0:
                Analytics.getInstance().logEvent("\ucc45\uc7a5", "\ucc45\uc7a5 \ud544\ud130 - \ubaa8\ub4e0 \ucc45");
                break;
        }
        filterType = newFilterType;
        reloadBooks();
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
        Analytics.getInstance().logEvent("\ucc45", "\ucc45 \uc9e7\uac8c \ud130\uce58");
        // The position goes through the adapter's getItem, which already accounts for the header
        // offset.
        openBookNotes((Book) bookAdapter.getItem(pos));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapter, View view, int pos, long id) {
        Analytics.getInstance().logEvent("\ucc45", "\ucc45 \uae38\uac8c \ud130\uce58 - \ud3b8\uc9d1 \ud31d\uc5c5");
        Book book = (Book) bookAdapter.getItem(pos);
        // Returning true consumes the long press, so no ordinary click follows it.
        bookEditor.showEditMethods(getActivity(), this, book);
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueryInput(TextEvent event) {
        setQuery(event.text);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected abstract int getCategoryId();

    protected abstract boolean shouldShowHeaders();

    protected abstract void onBookCountChanged(int count);

    protected void openQueryDialog() {
        showQueryDialog(queryText);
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
            openQueryDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void showQueryDialog( String defaultQuery) {
        // Opens the dialog on the activity's support fragment manager, prefilled with the given
        // query.
        QueryDialogFragment.newInstance(defaultQuery).show(getActivity().getSupportFragmentManager(), "");
    }

    /**
     * Runs the filtered database query in doInBackground and applies the result in onPostExecute;
     * the constructor shows the loading view on the thread that creates the task.
     */
    private class BookLoadTask extends BackgroundTask<Void> {
        private List<Book> books;
        private int filterType;
        private String queryText;

        public BookLoadTask(int filterType, String queryText) {
            this.filterType = filterType;
            this.queryText = queryText;

            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected boolean doInBackground() {
            DatabaseManager manager = DatabaseManager.getInstance(getActivity());
            switch (filterType) {
                case 0:
                    books = manager.getBooks(getCategoryId(), queryText);
                    break;
                case 1:
                    books = manager.getReadingBooks(getCategoryId(), queryText);
                    break;
                case 2:
                    books = manager.getUnstartedBooks(getCategoryId(), queryText);
                    break;
                case 3:
                    books = manager.getFinishedBooks(getCategoryId(), queryText);
                    break;
                // An unknown filter value falls back to the unfiltered query, as filter 0 does.
                default:
                    books = manager.getBooks(getCategoryId(), queryText);
                    break;
            }
            return true;
        }

        @Override
        protected void onPostExecute(boolean success) {
            loadingView.setVisibility(View.GONE);
            // The loaded list itself becomes the adapter's list, so later in-place edits change it
            // directly.
            bookAdapter.setBooks(books);
            updateEmptyState(books);
            onBookCountChanged(books.size());
        }
    }

    /**
     * Event bus callbacks
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBase event) {
        // Generic events trigger a full reload; under EventBus's default event inheritance, posted
        // subclasses of EventBase also arrive here, in addition to any more specific handler.
        reloadBooks();
        ReviewPrompt.promptReviewIfEligible(getActivity());
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BookMovedEvent event) {
        // Moved and deleted books are patched in place rather than reloading the whole shelf.
        refreshBookStatus(event.book);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BookDeletedEvent event) {
        removeBook(event.book);
    }
}
