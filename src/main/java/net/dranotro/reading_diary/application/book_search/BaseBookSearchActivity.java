/*
 * Runs a paged book search on a list screen and hands the tapped result to a subclass through
 * onBookSelected. A submitted query goes from search to requestPage, which starts a SearchTask.
 * The task fetches one page from NaverBookSearchClient, and its onPostExecute either replaces the
 * adapter (first page) or appends to it, then updates the empty view and the footer. Scrolling to
 * the end of the list calls requestPage again with the next start index. The loading flag,
 * currentQuery, totalCount and adapter are shared across these steps, and onCreateOptionsMenu must
 * run before any search because search uses the SearchView it sets up.
 */
package net.dranotro.reading_diary.application.book_search;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.google.android.gms.ads.AdView;

import app.util.BackgroundTask;
import app.util.MenuTinter;
import app.util.DialogUtils;
import app.util.StringUtils;
import app.util.ToastUtils;
import app.util.ads.AdFreeStatus;
import app.util.ads.AdManager;
import app.util.analytics.Analytics;

import java.io.IOException;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.common.data.Book;
import net.dranotro.reading_diary.application.common.data.BookSearchResult;
import net.dranotro.reading_diary.application.shelf.BaseActivity;

import org.xml.sax.SAXException;

public abstract class BaseBookSearchActivity extends BaseActivity
        implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
                   DialogInterface.OnCancelListener, SearchView.OnQueryTextListener {
    protected ListView listView;
    protected View footerView;
    /**
     * Null until the first successful result arrives. It is replaced on every first page and grown
     * in place for later pages.
     */
    protected BookSearchResultAdapter adapter;
    private AdManager adManager;

    /**
     * Query of the latest submitted search, reused by requestPage when scrolling asks for more
     * pages.
     */
    private String currentQuery;
    /**
     * True while a SearchTask is running, so requestPage starts no second task. onPostExecute or
     * onCancel sets it back to false.
     */
    private boolean loading;
    /**
     * Total hits reported with the first page. Once the adapter holds this many books, paging
     * stops and the footer is removed.
     */
    private int totalCount;
    private SearchView searchView;
    private View emptyView;
    /**
     * The latest task, kept so that cancelling the progress dialog can stop it.
     */
    private SearchTask searchTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.book_search_layout);
        setupToolbar();

        listView = findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        emptyView = findViewById(R.id.empty);

        // Footer stays attached until every result has been loaded, then is removed in onPostExecute.
        // It is no book: not selectable, so a tap on it reaches no onItemClick. A new search adds
        // it back.
        footerView = LayoutInflater.from(this).inflate(R.layout.footer_view, null);
        listView.addFooterView(footerView, null, false);

        AdView adView = findViewById(R.id.adView);
        AdFreeStatus adFreeStatus = new AdFreeStatus(this, "InAppPurchase", "ad_free");
        adManager = new AdManager(adView, adFreeStatus);
        adManager.load();

        loading = false;

        // The adapter is still null here, so the empty view shows in place of the list.
        updateEmptyState();
    }

    protected abstract void onBookSelected(Book book);

    private void setupToolbar() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.search_book);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        searchTask.cancel();
        loading = false;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.book_search_menu, menu);
        MenuTinter.tintMenuIcons(this, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.book_search_query_hint));
        searchView.setOnQueryTextListener(this);

        final SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Opens the search field at once, so the user can type without tapping the icon first.
        MenuItemCompat.expandActionView(searchItem);

        return true;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
        if (parent.equals(listView)) {
            final Book book = (Book) adapter.getItem(position);

            // Tags are stripped on a new Book, so the adapter's own entry keeps its markup for
            // display through Html.fromHtml.
            Book clone = new Book(book);
            clone.title = StringUtils.stripTags(clone.title);
            clone.author = StringUtils.stripTags(clone.author);

            onBookSelected(clone);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onQueryTextChange(final String query) {
        // Returning false leaves typing to SearchView, so searches start only on submit.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        search(query);
        // Returning true marks the submit as handled, so SearchView runs no default search action
        // of its own.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        adManager.resume();
    }

    /**
     * Asks for the next page when the last row comes into view, which is the footer while it is
     * attached. The start index is one past the books already held. For example, with 10 books
     * plus the footer, totalItemCount is 11; firstVisibleItem 5 with 6 visible gives 11, which
     * calls requestPage(11). This check runs on every scroll callback at the end of the list, so
     * requestPage's guards keep it to one task at a time.
     */
    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
            final int totalItemCount) {
        if (adapter != null) {
            int count = adapter.getCount();

            if (count != 0) {
                int lastIndex = firstVisibleItem + visibleItemCount;

                if (lastIndex == totalItemCount) {
                    requestPage(count + 1);
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
    }

    /**
     * An empty query only shows a message. Otherwise focus leaves the search field, the query is
     * kept for later pages and the first page is requested.
     */
    private void search(String query) {
        if (query.length() == 0) {
            DialogUtils.showMessage(this, -1, R.string.enter_a_book_name);
            return;
        }

        clearSearchFocus();
        currentQuery = query;

        Analytics.getInstance().logEvent("책 검색", "책 제목 검색", query);

        requestPage(1);
    }

    private void updateEmptyState() {
        if (adapter == null || adapter.getCount() == 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    protected void clearSearchFocus() {
        searchView.clearFocus();
    }

    /**
     * Starts one SearchTask for the given 1-based start index. Nothing starts while a task is
     * loading, so a submit during a running load is dropped. Later pages also stop once the
     * adapter holds totalCount books, while start 1 always passes that check.
     */
    protected void requestPage(int start) {
        if (loading)
            return;
        if (start != 1 && adapter != null && totalCount == adapter.getCount()) {
            return;
        }

        loading = true;
        searchTask = new SearchTask(this, currentQuery, start);
        searchTask.execute();
    }

    /**
     * Fetches one page, records the outcome in status and applies it in onPostExecute. Only a
     * first page shows a progress dialog; that dialog is cancelable, and cancelling it reaches
     * onCancel.
     */
    private class SearchTask extends BackgroundTask<Void> {
        private Context context;
        private ProgressDialog progressDialog;
        private SearchStatus status;
        private BookSearchResult result;
        private String query;
        private int page;

        public SearchTask(final Context context, String query, int page) {
            this.context = context;
            this.query = query;
            this.page = page;

            if (page == 1)
                progressDialog = ProgressDialog.show(context, "", context.getString(R.string.loading), false,
                        true, BaseBookSearchActivity.this);
        }

        @Override
        protected boolean doInBackground() {
            try {
                result = NaverBookSearchClient.search(query, page);
                status = SearchStatus.SUCCESS;
            } catch (IOException e) {
                status = SearchStatus.IOEXCEPTION;
            } catch (SAXException e) {
                status = SearchStatus.SAX_EXCEPTION;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final boolean success) {
            if (progressDialog != null)
                progressDialog.dismiss();

            // Cleared before the outcome is handled, so a failed page can be requested again by
            // the next scroll.
            loading = false;

            switch (status) {
                case IOEXCEPTION:
                    ToastUtils.showToast(context, R.string.io_exception);
                    break;
                case SAX_EXCEPTION:
                    ToastUtils.showToast(context, R.string.sax_exception);
                    break;
                case SUCCESS:
                    // A first page or first result replaces the adapter and resets totalCount,
                    // and puts back the footer an earlier search dropped; later pages are
                    // appended to the same list.
                    if (adapter == null || page == 1) {
                        if (listView.getFooterViewsCount() == 0) {
                            listView.addFooterView(footerView, null, false);
                        }
                        adapter = new BookSearchResultAdapter(BaseBookSearchActivity.this, result.getBooks());
                        listView.setAdapter(adapter);
                        totalCount = result.getTotal();

                        if (totalCount == 0) {
                            ToastUtils.showToast(BaseBookSearchActivity.this, R.string.no_result);
                        }
                    } else {
                        adapter.getBooks().addAll(result.getBooks());
                        adapter.notifyDataSetChanged();
                    }

                    updateEmptyState();

                    // When every reported book is in the list, the footer goes. After that,
                    // requestPage declines further pages even though onScroll still reaches the
                    // end.
                    if (totalCount == adapter.getCount()) {
                        listView.removeFooterView(footerView);
                    }
            }
        }
    }
}
