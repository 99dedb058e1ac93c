/*
 * Runs the book search screens against a local HTTP server started once for the class; the app
 * reads the server address from the "book_search.address" system property, set before each search.
 * submit types into the toolbar's SearchView and waits for the progress dialog to close;
 * pickAndSave opens the edit dialog fragment tagged "dialog" from a result row. The tests add a
 * book from the results, replace a stored book's details through search and edit, check the error
 * toasts, and tap the loading row after a failed next page.
 */
package net.dranotro.reading_diary.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import booksearch.BookSearchServer;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import net.dranotro.reading_diary.AppHost;
import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.book_search.BookSearchAndAddActivity;
import net.dranotro.reading_diary.application.book_search.BookSearchAndEditActivity;
import net.dranotro.reading_diary.application.common.data.Book;
import net.dranotro.reading_diary.application.database.DatabaseManager;
import net.dranotro.reading_diary.application.event.EventBase;
import net.dranotro.reading_diary.application.main.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Book search against the stand-in server of stubs/booksearch: add and edit from a result, and the error paths. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BookSearchTest {
    /**
     * Set once in the class setup and reused by every test that needs a working search.
     */
    private static String serverAddress;

    @BeforeClass
    public static void startServer() throws Exception {
        // BookSearchServer.start returns the port it listens on.
        serverAddress = "http://127.0.0.1:" + BookSearchServer.start();
    }

    private static ListView submit(Activity activity, String query) throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, true);
        // Assumes the query showed a dialog; the wait ends once that latest dialog is no longer
        // showing.
        AppHost.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return activity.findViewById(R.id.list);
    }

    /**
     * Picks a result and, once the BookEditDialog it opens shows its cover, types the total pages
     * (unless null) and saves; returns the title and the total pages shown before typing.
     */
    private static List<String> pickAndSave(AppCompatActivity search, ListView list, int position, String totalPages)
            throws Exception {
        list.performItemClick(null, position, position);
        // The edit dialog is a DialogFragment added under the tag "dialog"; it is looked up again
        // after the wait, because it appears asynchronously.
        AppHost.idleUntil(() -> search.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) search.getSupportFragmentManager()
                .findFragmentByTag("dialog")).getDialog();
        ImageView cover = dialog.findViewById(R.id.thumbnail_iv);
        // The cover loads asynchronously; the title and page fields are read only after it shows.
        AppHost.idleUntil(() -> cover.getDrawable() != null);
        TextView pages = dialog.findViewById(R.id.total_pages_et);
        List<String> shown = List.of(((TextView) dialog.findViewById(R.id.title_et)).getText().toString(),
                pages.getText().toString());
        // A null leaves whatever the dialog already shows, which the edit flow uses to keep the
        // stored page count.
        if (totalPages != null) {
            pages.setText(totalPages);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return shown;
    }

    @Test
    public void addAndEditFromSearch() throws Exception {
        // Set before the main screen starts, so the search activity built from it uses this
        // server.
        System.setProperty("book_search.address", serverAddress);
        MainActivity main = AppHost.startToMain().get();
        main.findViewById(R.id.add_books_search).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        BookSearchAndAddActivity add = Robolectric.buildActivity(BookSearchAndAddActivity.class, intent).setup().get();

        ListView list = submit(add, "한강");
        assertEquals(10, list.getAdapter().getCount() - 1); // ten hits and the loading footer
        AppHost.idleUntil(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.book_image)).getDrawable()
                instanceof BitmapDrawable);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // Picasso fades the covers in
        AppHost.screenshot(add, "search-results");
        // Selecting row 10, the footer, requests the next page; 12 rows with no footer means that
        // page added two results and no further page is expected.
        list.setSelection(10);
        AppHost.idleUntil(() -> list.getFooterViewsCount() == 0);
        assertEquals(12, list.getAdapter().getCount());

        // Position 10 is the 11th result; its page field starts empty, so 176 is typed before
        // saving.
        assertEquals(List.of("노랑무늬영원", ""), pickAndSave(add, list, 10, "176"));
        List<Book> books = DatabaseManager.getInstance(add).getBooks(-1, null);
        Book added = books.get(0);
        assertEquals("노랑무늬영원", added.title);
        assertEquals("한강", added.author);
        // Decodes the saved cover from imagePath and samples its top-left pixel.
        int pixel = BitmapFactory.decodeStream(new FileInputStream(added.imagePath)).getPixel(0, 0);
        // the served cover's colour (1e88e5), give or take the JPEG it is saved in
        assertTrue(Math.abs(Color.red(pixel) - 0x1e) + Math.abs(Color.green(pixel) - 0x88)
                + Math.abs(Color.blue(pixel) - 0xe5) < 8);

        assertEquals(176, added.totalPages);
        // the book is being read, at page 44
        added.startDate = 1000;
        added.currentPage = 44;
        DatabaseManager.getInstance(add).updateBook(added.bookId, added);
        EventBus.getDefault().post(new EventBase());

        // a long press on the book in the main screen, "search and edit"
        GridView grid = main.findViewById(R.id.book_shelf_grid);
        AppHost.idleUntil(() -> grid.getCount() > 0 && grid.getAdapter().getItem(grid.getCount() - 1) instanceof Book
                && ((Book) grid.getAdapter().getItem(grid.getCount() - 1)).currentPage == 44);
        // The long press on the last grid item opens a menu whose item 0 leads to search and edit.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, grid.getCount() - 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        BookSearchAndEditActivity edit = Robolectric.buildActivity(BookSearchAndEditActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Result 1 of the second search is picked; the "176" shown comes from the stored book, so
        // null keeps it.
        assertEquals(List.of("빛의 제국", "176"), pickAndSave(edit, submit(edit, "김영하"), 1, null));
        books = DatabaseManager.getInstance(edit).getBooks(-1, null);
        assertEquals(1, books.size());
        assertEquals("빛의 제국", books.get(0).title);
        // The edit replaces the title in place: the id, category, total pages and current page all
        // stay the same.
        assertEquals(added.bookId, books.get(0).bookId);
        assertEquals(added.category, books.get(0).category);
        assertEquals(176, books.get(0).totalPages);
        assertEquals(44, books.get(0).currentPage);
    }

    @Test
    public void errors() throws Exception {
        // The search activity is built directly, without main, so providers are installed here.
        AppHost.installProviders();
        BookSearchAndAddActivity search = Robolectric.buildActivity(BookSearchAndAddActivity.class).setup().get();

        // An empty query shows a prompt dialog instead of searching.
        search.onQueryTextSubmit("");
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(search.getString(R.string.enter_a_book_name),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());

        // Binding and then closing a socket yields a port with no listener, so the request fails
        // with an I/O error.
        ServerSocket closed = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        closed.close();
        System.setProperty("book_search.address", "http://127.0.0.1:" + closed.getLocalPort());
        submit(search, "토지");
        assertEquals(search.getString(R.string.io_exception), ShadowToast.getTextOfLatestToast());

        // The declared length of 14 matches the bytes written, so the response completes but holds
        // unclosed RSS, which the parser rejects.
        HttpServer malformed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        malformed.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 14);
            exchange.getResponseBody().write("<rss><channel>".getBytes());
            exchange.close();
        });
        malformed.start();
        System.setProperty("book_search.address", "http://127.0.0.1:" + malformed.getAddress().getPort());
        submit(search, "토지");
        // Stopped only after submit returns, which waited for the request to finish.
        malformed.stop(0);
        assertEquals(search.getString(R.string.sax_exception), ShadowToast.getTextOfLatestToast());

        System.setProperty("book_search.address", serverAddress);
        // The server has no hits for this query, so a no-result toast shows and the list stays
        // hidden.
        ListView list = submit(search, "없는 책");
        assertEquals(search.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());
        assertTrue(list.getVisibility() != View.VISIBLE);
    }

    /** The next page fails to come; a tap on the loading row left under the results picks no book. */
    @Test
    public void tapOnTheLoadingRow() throws Exception {
        System.setProperty("book_search.address", serverAddress);
        MainActivity main = AppHost.startToMain().get();
        main.findViewById(R.id.add_books_search).performClick();
        BookSearchAndAddActivity search = Robolectric.buildActivity(BookSearchAndAddActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = submit(search, "한강");
        // The first page came from the working server; pointing the address at a dead port makes
        // only the next page fail.
        ServerSocket closed = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        closed.close();
        System.setProperty("book_search.address", "http://127.0.0.1:" + closed.getLocalPort());
        list.setSelection(10);
        AppHost.idleUntil(() -> search.getString(R.string.io_exception).equals(ShadowToast.getTextOfLatestToast()));

        // Converts adapter position 10, the loading row, into a child index of the scrolled list.
        View footer = list.getChildAt(10 - list.getFirstVisiblePosition());
        float x = footer.getWidth() / 2f;
        float y = (footer.getTop() + footer.getBottom()) / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event is 10 ms after the down at the same point, so the list treats it as a tap
        // on that row.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // No dialog fragment and a count still at 11 show that the tap picked no book and the
        // loading row stayed.
        assertNull(search.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals(11, list.getCount());
    }
}
