/*
 * Robolectric tests that drive the main screen's shelf views end to end. Each test gets a main
 * screen from AppHost.startToMain and writes books straight into DatabaseManager. It then posts an
 * EventBus event so the fragment on screen reloads, and reads the result back through the GridView
 * and drawer ListView adapters. The helpers at the bottom hide the drawer's slide and the
 * asynchronous load: frames pumps the main looper and calls computeScroll until the drawer
 * settles, and grid idles until the fragment's loading view is gone. Reading an adapter without
 * going through grid could return the list from before the post.
 */
package net.dranotro.reading_diary.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.dranotro.reading_diary.AppHost;
import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.book_search.BookSearchAndAddActivity;
import net.dranotro.reading_diary.application.common.data.Book;
import net.dranotro.reading_diary.application.common.data.BookShelf;
import net.dranotro.reading_diary.application.database.DatabaseManager;
import net.dranotro.reading_diary.application.event.BookMovedEvent;
import net.dranotro.reading_diary.application.event.EventBase;
import net.dranotro.reading_diary.application.main.MainActivity;
import net.dranotro.reading_diary.custom_view.ColorPickerView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The book grid, its filters, shelves from the drawer and the FAB menu, from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BookShelfTest {

    /**
     * Creates a shelf through the drawer's add dialog with a picked colour and fills it with two
     * books plus one unshelved book. It then checks the shelf's own view, its drawer count, a move
     * out of it, and that both add buttons carry the shelf's seq.
     */
    @Test
    public void addedShelfShowsOnlyItsBooks() throws Exception {
        MainActivity main = AppHost.startToMain().get();
        // A fresh install has no books, so the empty view shows before anything is added.
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());
        // Drawer item id 1 opens the add shelf dialog, which ShadowDialog then reports as the
        // latest dialog.
        clickDrawerItem(main, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.add_book_shelf_name)).setText("소설");
        dialog.findViewById(R.id.add_book_shelf_color).performClick();
        // The colour button opens a framework android.app.AlertDialog, not the appcompat one,
        // hence the different cast.
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup custom = picker.findViewById(android.R.id.custom);
        // The picker is reached by position: the first child of the first child of the custom
        // frame, so a change to that dialog's layout breaks this path.
        ColorPickerView colorView = (ColorPickerView) ((ViewGroup) custom.getChildAt(0)).getChildAt(0);
        // A single ACTION_UP at (5, 5) picks a colour, and the test later compares against
        // getColor rather than a fixed value, so it does not depend on which colour lies at that
        // point.
        colorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picker is confirmed before the shelf dialog so the chosen colour is already set when
        // the shelf is saved.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        List<BookShelf> shelves = DatabaseManager.getInstance(main).getBookShelves();
        // The new shelf is taken to be the last one getBookShelves returns.
        BookShelf shelf = shelves.get(shelves.size() - 1);
        assertEquals("소설", shelf.title);
        assertEquals(colorView.getColor(), shelf.color);
        // A shelf's drawer row carries the item id 1000 plus its seq; drawerRow and drawerCount
        // look rows up by this id.
        int menuId = 1000 + shelf.seq;
        assertEquals("0", drawerCount(main, menuId));

        addBook(main, "데미안", "헤세", shelf.seq, 0, 0);
        addBook(main, "변신", "카프카", shelf.seq, 0, 0);
        // Shelf -1 means no shelf: this book counts in the all-books grid but not in the new
        // shelf's drawer count.
        addBook(main, "코스모스", "세이건", -1, 0, 0);
        // The database writes alone do not refresh the screen; this event makes the grid and
        // drawer reload.
        EventBus.getDefault().post(new EventBase()); // as the edit dialog does after adding
        // Three here means the two shelved books plus the unshelved one in the all-books view.
        assertEquals(3, titles(grid(main)).size());
        assertEquals("2", drawerCount(main, menuId));

        clickDrawerItem(main, menuId);
        GridView grid = grid(main);
        // The grid lists newest first, so the order is the reverse of insertion.
        assertEquals(List.of("변신", "데미안"), titles(grid));
        // Choosing a shelf closes the drawer, so after a second of frames it is no longer open.
        assertFalse(frames(main));

        // the same item again only closes the drawer; Back closes an open drawer and nothing else
        Fragment shelfFragment = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The currently selected item again must keep the same fragment instance, checked just
        // below.
        clickDrawerItem(main, menuId);
        assertFalse(frames(main));
        assertEquals(shelfFragment, main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        openDrawer(main);
        // Back is sent as a down and an up event, as a real key press would be.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(frames(main));
        // Back consumed by the open drawer must not finish the activity.
        assertFalse(main.isFinishing());

        // a move, as the long-press menu posts it
        Book moved = (Book) grid.getAdapter().getItem(0);
        // The first grid item is the newest book; it moves to the first shelf in the list.
        moved.category = shelves.get(0).seq;
        DatabaseManager.getInstance(main).updateBook(moved.bookId, moved);
        // Only BookMovedEvent is posted here, not EventBase, so the grid must drop the book and
        // the count must go from 2 to 1 on that event alone.
        EventBus.getDefault().post(new BookMovedEvent(moved));
        assertEquals(List.of("데미안"), titles(grid));
        assertEquals("1", drawerCount(main, menuId));

        main.findViewById(R.id.add_books_search).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(BookSearchAndAddActivity.class.getName(), search.getComponent().getClassName());
        // The default is -2 so that a missing extra cannot pass as -1, the no-shelf value.
        assertEquals(shelf.seq, search.getIntExtra("book_shelf_seq", -2));
        main.findViewById(R.id.add_books_manual).performClick();
        // The edit dialog fragment is added asynchronously, so the looper is idled until a
        // fragment tagged "dialog" exists.
        AppHost.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        Fragment edit = main.getSupportFragmentManager().findFragmentByTag("dialog");
        // The book handed to the edit dialog is prefilled with this shelf as its category.
        assertEquals(shelf.seq, ((Book) edit.getArguments().getParcelable("book")).category);
    }

    /**
     * Spinner positions as these asserts use them: 0 all, 1 reading, 2 not started, 3 finished.
     */
    @Test
    public void spinnerFiltersByReadState() throws Exception {
        MainActivity main = AppHost.startToMain().get();
        // Page 37 of 120 with no finish time puts this book in the reading filter.
        addBook(main, "읽는 책", "가", -1, 37, 0);
        addBook(main, "안 읽은 책", "나", -1, 0, 0);
        // Page 120 with a finish time of 2000 puts this book in the finished filter.
        addBook(main, "다 읽은 책", "다", -1, 120, 2000);
        EventBus.getDefault().post(new EventBase());
        Spinner spinner = main.findViewById(R.id.toolbar_spinner);

        spinner.setSelection(1);
        assertEquals(List.of("읽는 책"), titles(grid(main)));
        View cell = cell(main);
        // 37 of 120 is 30.8 percent, shown as "30% ", so the tag truncates rather than rounds and
        // ends with a space.
        assertEquals("30% ", ((TextView) cell.findViewById(R.id.book_tag)).getText().toString());

        spinner.setSelection(2);
        assertEquals(List.of("안 읽은 책"), titles(grid(main)));

        spinner.setSelection(3);
        assertEquals(List.of("다 읽은 책"), titles(grid(main)));
        cell = cell(main);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.book_complete_tag).getVisibility());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.rating_star_view).getVisibility());
        main.findViewById(R.id.add_books_search).performClick();
        // With the finished filter selected, the search button passes that read state's ordinal to
        // the search screen.
        assertEquals(Book.ReadState.READ_COMPLETE.ordinal(),
                shadowOf(main).getNextStartedActivity().getIntExtra("book_read_state", -1));

        spinner.setSelection(0);
        // Position 0 brings all three books back.
        assertEquals(3, titles(grid(main)).size());
    }

    /** On a 360 dp screen the progress tag climbs over the cover, clear of the title; a finished book's stars sit under it. */
    @Test
    public void progressTagStaysOffTheTitle() throws Exception {
        MainActivity main = AppHost.startToMain().get();
        // Built by hand so its sixth argument is 1000 while the page stays 0; the "0% " tag
        // expected below shows this counts as being read at zero progress.
        DatabaseManager.getInstance(main).addBook(new Book("", "채식주의자", "한강", 0, 120, 1000, 0, 0, -1, 0f));
        // 60 of 120 gives "50% "; the Latin title gives the title view a different text width from
        // the Korean ones.
        addBook(main, "The Hobbit", "Tolkien", -1, 60, 0);
        addBook(main, "다 읽은 책", "다", -1, 120, 2000);
        EventBus.getDefault().post(new EventBase());
        GridView grid = grid(main);
        // Laid-out children are needed because the test compares pixel positions; adapter.getView
        // alone would give views with no layout.
        AppHost.idleUntil(() -> grid.getChildCount() == 3);
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            View cell = grid.getChildAt(i);
            View title = cell.findViewById(R.id.title);
            TextView tag = cell.findViewById(R.id.book_tag);
            View stars = cell.findViewById(R.id.rating_star_view);
            // Only books in progress show a tag; the finished book takes the else branch.
            if (tag.getVisibility() == View.VISIBLE) {
                tags.add(tag.getText().toString());
                // The tag must end at or above the top of the title, so the two never overlap.
                assertTrue(tag.getBottom() <= title.getTop());
            } else {
                assertEquals(View.VISIBLE, stars.getVisibility());
                // The finished book's stars must start at or below the bottom of the title.
                assertTrue(stars.getTop() >= title.getBottom());
            }
        }
        // Child order is not relied on; natural sort places "0% " before "50% ".
        tags.sort(null);
        assertEquals(List.of("0% ", "50% "), tags);
    }

    /**
     * The query dialog filters by title or author, the query bar reopens it with its text, and the
     * clear button removes the filter and hides the bar.
     */
    @Test
    public void textFilterMatchesTitleOrAuthorAndClears() throws Exception {
        MainActivity main = AppHost.startToMain().get();
        addBook(main, "데미안", "헤르만 헤세", -1, 0, 0);
        addBook(main, "수레바퀴 아래서", "헤르만 헤세", -1, 0, 0);
        addBook(main, "변신", "카프카", -1, 0, 0);
        EventBus.getDefault().post(new EventBase());

        // The dialog first opens with empty text; "헤세" matches two books by author only.
        assertEquals("", query(main, () -> shadowOf(main).clickMenuItem(R.id.action_query), "헤세"));
        // Matches keep the grid's newest-first order.
        assertEquals(List.of("수레바퀴 아래서", "데미안"), titles(grid(main)));
        TextView queryView = main.findViewById(R.id.query_text_view);
        assertEquals("헤세", queryView.getText().toString());
        // the query bar reopens the dialog with the current text
        assertEquals("헤세", query(main, queryView::performClick, "변신"));
        assertEquals(List.of("변신"), titles(grid(main)));

        // Clearing restores all three books and hides the query bar.
        main.findViewById(R.id.query_clear_button).performClick();
        assertEquals(3, titles(grid(main)).size());
        assertEquals(View.GONE, main.findViewById(R.id.query_layout).getVisibility());
    }

    /**
     * A name of two spaces counts as empty, so the shelf is refused with a toast.
     */
    @Test
    public void emptyShelfNameIsRefused() throws Exception {
        MainActivity main = AppHost.startToMain().get();
        int before = DatabaseManager.getInstance(main).getBookShelfCount();
        clickDrawerItem(main, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.add_book_shelf_name)).setText("  ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.enter_a_book_shelf_name), ShadowToast.getTextOfLatestToast());
        // On refusal the positive button leaves the dialog open, and no shelf is written.
        assertTrue(dialog.isShowing());
        assertEquals(before, DatabaseManager.getInstance(main).getBookShelfCount());
    }

    /** Add shelf changes no screen, so recreation (a rotation) after it opens the dialog no second time. */
    @Test
    public void recreationDoesNotReopenAddShelf() throws Exception {
        // Recreating the activity must not reopen the add shelf dialog.
        ActivityController<MainActivity> controller = AppHost.startToMain();
        clickDrawerItem(controller.get(), 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        controller.recreate();
        // Idling lets any dialog restored by recreation show before the check.
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The check fails only if a dialog is both showing and holds the shelf name field.
            assertFalse(dialog.isShowing() && dialog.findViewById(R.id.add_book_shelf_name) != null);
        }
    }

    /**
     * Writes a book of 120 pages rated 4.5 to the database; its sixth argument is 1000 only when
     * page is above 0. It does not refresh the screen, so callers post an event afterwards.
     */
    private static void addBook(MainActivity main, String title, String author, int shelf, int page, long finish) {
        DatabaseManager.getInstance(main).addBook(
                new Book("", title, author, page, 120, page > 0 ? 1000 : 0, finish, 0, shelf, 4.5f));
    }

    /** Opens the query dialog, replaces the text it shows (returned) and confirms. */
    private static String query(MainActivity main, Runnable open, String text) throws Exception {
        // The previous latest dialog is kept so the wait below ends only when a new dialog has
        // shown.
        Dialog before = ShadowDialog.getLatestDialog();
        open.run();
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != before);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText editText = dialog.findViewById(R.id.edit_text);
        // The text is read before it is replaced, so the method returns what the dialog opened
        // with.
        String shown = editText.getText().toString();
        editText.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return shown;
    }

    /** The home button, then the frames of the drawer's slide. */
    private static void openDrawer(MainActivity main) {
        // Then asserts that the drawer is open once the frames have run.
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertTrue(frames(main));
    }

    /** Runs a second of frames (the drawer slides in computeScroll); true if the drawer is then open. */
    private static boolean frames(MainActivity main) {
        DrawerLayout drawerLayout = main.findViewById(R.id.drawer_layout);
        // 60 steps of 16 ms, just under a second; computeScroll is called by hand because nothing
        // draws here to drive the slide.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawerLayout.computeScroll();
        }
        // Child 1 of the layout is taken as the drawer view; child 0 holds the content.
        return drawerLayout.isDrawerOpen(drawerLayout.getChildAt(1));
    }

    /** Opens the drawer (it stays open behind the add shelf dialog) and taps the row of the menu id. */
    private static void clickDrawerItem(MainActivity main, int menuId) {
        // frames also lets any slide in progress finish; the home button is pressed only when the
        // drawer is not already open, so an open drawer is not toggled shut.
        if (!frames(main)) {
            openDrawer(main);
        }
        ListView list = main.findViewById(R.id.left_drawer);
        int row = drawerRow(list, menuId);
        // getChildAt takes an index among the visible rows, so the first visible position is
        // subtracted from the adapter position.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, menuId);
    }

    /**
     * Linear search of the adapter for the row whose item id equals menuId; returns its position.
     */
    private static int drawerRow(ListView list, int menuId) {
        int row = 0;
        while (list.getAdapter().getItemId(row) != menuId) {
            row++;
        }
        return row;
    }

    /** The count the drawer row of a shelf shows. */
    private static String drawerCount(MainActivity main, int menuId) {
        ListView list = main.findViewById(R.id.left_drawer);
        // Builds a fresh row from the adapter, so the count can be read whether or not the drawer
        // is open or the row is visible.
        View row = list.getAdapter().getView(drawerRow(list, menuId), null, list);
        return ((TextView) row.findViewById(R.id.row_count)).getText().toString();
    }

    /** The grid of the fragment on screen, once its books are loaded. */
    private static GridView grid(MainActivity main) throws Exception {
        // Pending work is drained first. The fragment is then looked up on every check, because a
        // drawer click may have replaced it.
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.idleUntil(() -> {
            View view = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
            return view != null && view.findViewById(R.id.loading).getVisibility() == View.GONE;
        });
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                .getView().findViewById(R.id.book_shelf_grid);
    }

    private static View cell(MainActivity main) throws Exception {
        GridView grid = grid(main);
        // A fresh view for the first book with no view to reuse, so it reflects the current
        // filter's data.
        return grid.getAdapter().getView(0, null, grid);
    }

    /**
     * Titles in adapter order, which can differ from on-screen children order.
     */
    private static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            titles.add(((Book) grid.getAdapter().getItem(i)).title);
        }
        return titles;
    }
}
