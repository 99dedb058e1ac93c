/*
 * Drives the book notes screen and the reading calendar through Robolectric. Each test seeds the
 * app's database through DatabaseManager, starts MainActivity, and builds BookNotesActivity from
 * the intent that a tap on the shelf grid started. Notes are added, edited and deleted through
 * whichever AlertDialog was shown last. Page and rating changes reach the main screen only after
 * the notes activity's result is passed back with receiveResult. The calendar tests open drawer
 * item 2 and wait for each month's adapter before reading its CalendarDay cells.
 */
package net.dranotro.reading_diary.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import net.dranotro.reading_diary.AppHost;
import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.book_note.BookNotesActivity;
import net.dranotro.reading_diary.application.common.data.Book;
import net.dranotro.reading_diary.application.common.data.CalendarDay;
import net.dranotro.reading_diary.application.database.DatabaseManager;
import net.dranotro.reading_diary.application.database.PrefData;
import net.dranotro.reading_diary.application.main.MainActivity;

/** A book's reading notes from the grid, and the calendar of reading days from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class BookNotesTest {

    /** Puts a book in the store of this test's app (the providers drop the last test's singletons). */
    private static void addBook() throws Exception {
        // The providers must be installed before getInstance runs, so the manager binds to this
        // test's context. The first test relies on this book being at page 0 of 300, still being
        // read, so that page 120 later shows as 40%.
        AppHost.installProviders();
        DatabaseManager.getInstance(AppHost.context()).addBook(
                new Book("", "데미안", "헤세", 0, 300, 1000L, 0L, 0L, 0, 0f));
    }

    /**
     * Asks the adapter for a fresh row view instead of reading a laid-out child, so it works even
     * when the ListView has not been measured.
     */
    private static String rowText(ListView list, int pos) {
        View row = list.getAdapter().getView(pos, null, list);
        return ((TextView) row.findViewById(R.id.note_text)).getText().toString();
    }

    /** Fills the open note dialog and saves it. */
    private static void saveNote(String text, String page) {
        // Assumes the note dialog is the latest dialog, so this must be called right after the
        // click that opens it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.note_text_et)).setText(text);
        ((EditText) dialog.findViewById(R.id.note_page_et)).setText(page);
        // Only the positive button persists the note; the list counts checked afterwards depend on
        // it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Waits for both the calendar view and its adapter, because the month's cells arrive after the
     * drawer switch.
     */
    private static MainActivity showDrawerItem(MainActivity main, int menuId) throws Exception {
        AppHost.tapDrawerItem(main, menuId);
        AppHost.idleUntil(() -> main.findViewById(R.id.calendar_view) != null
                && ((AdapterView<?>) main.findViewById(R.id.calendar_view)).getAdapter() != null);
        return main;
    }

    /** Clicks a month button and waits for the new month's adapter. */
    private static void clickMonth(MainActivity main, int buttonId) throws Exception {
        // The adapter is captured before the click and compared by identity, because each month
        // change installs a new adapter instance.
        AdapterView<?> days = main.findViewById(R.id.calendar_view);
        Object before = days.getAdapter();
        main.findViewById(buttonId).performClick();
        AppHost.idleUntil(() -> days.getAdapter() != before);
    }

    private static CalendarDay cell(MainActivity main, int pos) {
        // Cells are read from the adapter's items, where position 0 is the top-left cell.
        return (CalendarDay) ((AdapterView<?>) main.findViewById(R.id.calendar_view)).getItemAtPosition(pos);
    }

    @Test
    public void notesOfABookAndTheCalendar() throws Exception {
        addBook();
        MainActivity main = AppHost.startToMain().get();
        AdapterView<?> grid = main.findViewById(R.id.book_shelf_grid);
        AppHost.idleUntil(() -> grid.getCount() == 1);
        grid.performItemClick(null, 0, 0);
        // This intent is used twice: to build the notes activity and later to deliver its result
        // back to main.
        Intent started = shadowOf(main).getNextStartedActivity();
        Activity notes = Robolectric.buildActivity(BookNotesActivity.class, started).setup().get();
        assertEquals("데미안", ((TextView) notes.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, notes.findViewById(R.id.rating_bar).getVisibility()); // still being read

        notes.findViewById(R.id.add_note_button).performClick();
        saveNote("첫 노트", "12");
        // Gives the two notes different creation times, so newest-first order is fixed: the second
        // note at row 0, the first at row 1.
        Thread.sleep(5);
        notes.findViewById(R.id.add_note_button).performClick();
        saveNote("둘째 노트", "30");
        ListView list = notes.findViewById(R.id.note_list);
        assertEquals(2, list.getCount());

        // Newest first (the default order): row 1 is the first note.
        list.performItemClick(null, 1, 1);
        // The tap on row 1 opened the first note for editing; saving rewrites it, and the row
        // shows "p. 15", a blank line, then the text.
        saveNote("고친 노트", "15");
        assertEquals("p. 15\n\n고친 노트", rowText(list, 1));
        // A long press on row 0, the second note, asks for confirmation; the positive button
        // deletes it, leaving one row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition is true at once, so the call is made only for the idling it does before
        // the count is checked.
        AppHost.idleUntil(() -> true);
        assertEquals(1, list.getCount());
        assertEquals("p. 15\n\n고친 노트", rowText(list, 0));

        // The page label turns into an input; Done saves the page.
        ViewGroup seekBar = notes.findViewById(R.id.page_seek_bar);
        // Child 0 is the page label; tapping it shows the EditText at child 1, and the Done action
        // saves the page.
        seekBar.getChildAt(0).performClick();
        EditText pageInput = (EditText) seekBar.getChildAt(1);
        pageInput.setText("120");
        pageInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The value is read back from the database, not the view; with a single book stored, index
        // 0 is that book.
        assertEquals(120, DatabaseManager.getInstance(notes).getBooks(-1, "").get(0).currentPage);

        notes.finish();
        // Without handing back the result, the grid keeps its old Book with page 0.
        shadowOf(main).receiveResult(started, shadowOf(notes).getResultCode(), shadowOf(notes).getResultIntent());
        assertEquals(120, ((Book) grid.getItemAtPosition(0)).currentPage);
        View cell = grid.getAdapter().getView(0, null, grid);
        // 120 of 300 pages is 40 percent; the tag text ends with a space.
        assertEquals("40% ", ((TextView) cell.findViewById(R.id.book_tag)).getText().toString());

        // Drawer item 2 opens the calendar, with the current month shown first.
        showDrawerItem(main, 2);
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR) + "년 " + (now.get(Calendar.MONTH) + 1) + "월",
                ((TextView) main.findViewById(R.id.calendar_title)).getText().toString());
        AdapterView<?> days = main.findViewById(R.id.calendar_view);
        now.set(Calendar.DAY_OF_MONTH, 1);
        // The 1st sits at DAY_OF_WEEK - 1, but a month starting on Sunday is pushed to column 7.
        // Adding today's day - 1 gives today's cell. Example: a month starting on Wednesday (4)
        // gives 3; on the 10th, pos is 12.
        int pos = now.get(Calendar.DAY_OF_WEEK) - 1 + (now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : 0)
                + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1;
        View today = days.getAdapter().getView(pos, null, days);
        // Today carries the check mark because this test saved reading activity today, and it also
        // carries the today marker.
        assertEquals(View.VISIBLE, today.findViewById(R.id.check_image).getVisibility());
        assertEquals(View.VISIBLE, today.findViewById(R.id.today).getVisibility());
        // A neighbouring cell without activity must show no check mark.
        View other = days.getAdapter().getView(pos == 0 ? 1 : pos - 1, null, days);
        assertEquals(View.INVISIBLE, other.findViewById(R.id.check_image).getVisibility());
    }

    /** Opens the notes of the grid's book at pos, taps its rating bar at that fraction of its width, closes them. */
    private static void rate(MainActivity main, AdapterView<?> grid, int pos, float fraction) throws Exception {
        // Each call takes the next started intent, so calls must not overlap.
        grid.performItemClick(null, pos, pos);
        Intent started = shadowOf(main).getNextStartedActivity();
        Activity notes = Robolectric.buildActivity(BookNotesActivity.class, started).setup().get();
        // Touch positions map to stars only after layout, which is why it waits for a non-zero
        // width.
        AppHost.idleUntil(() -> notes.findViewById(R.id.rating_bar).getWidth() > 0);
        RatingBar bar = notes.findViewById(R.id.rating_bar);
        // The x position is the given fraction of the width inside the padding; the test expects
        // 0.75 to give 4 stars and 0.35 to give 2.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // A down and an up at the same point make a tap; y = 1 lies inside the bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
        notes.finish();
        shadowOf(main).receiveResult(started, shadowOf(notes).getResultCode(), shadowOf(notes).getResultIntent());
    }

    /** Title to rating of the grid's books, once it shows count books; each shows its stars. */
    private static Map<String, Float> ratings(AdapterView<?> grid, int count) throws Exception {
        // Waits for the count first; every cell must then show its star view, which the finished
        // books in these tests do.
        AppHost.idleUntil(() -> grid.getCount() == count);
        Map<String, Float> ratings = new HashMap<>();
        for (int i = 0; i < count; i++) {
            Book book = (Book) grid.getItemAtPosition(i);
            ratings.put(book.title, book.rating);
            View stars = grid.getAdapter().getView(i, null, grid).findViewById(R.id.rating_star_view);
            assertEquals(View.VISIBLE, stars.getVisibility());
        }
        return ratings;
    }

    @Test
    public void finishedBooksAreRatedInTheirNotes() throws Exception {
        AppHost.installProviders();
        DatabaseManager db = DatabaseManager.getInstance(AppHost.context());
        // Both books are at their last page and have a second time set, so their notes screens
        // offer a rating bar.
        db.addBook(new Book("", "데미안", "헤세", 300, 300, 1000L, 2000L, 0L, 0, 0f));
        db.addBook(new Book("", "변신", "카프카", 100, 100, 1000L, 2000L, 0L, 0, 0f));
        MainActivity main = AppHost.startToMain().get();
        AdapterView<?> grid = main.findViewById(R.id.book_shelf_grid);
        ratings(grid, 2);
        for (int i = 0; i < 2; i++) {
            // The grid's order is not assumed; the fraction is chosen by each book's title.
            rate(main, grid, i, "데미안".equals(((Book) grid.getItemAtPosition(i)).title) ? 0.75f : 0.35f);
        }
        assertEquals(Map.of("데미안", 4f, "변신", 2f), ratings(grid, 2));

        // A fresh MainActivity reloads from storage, so matching ratings show they were persisted,
        // not only held in memory.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Map.of("데미안", 4f, "변신", 2f), ratings(restarted.findViewById(R.id.book_shelf_grid), 2));
    }

    @Test
    public void noteOrderFollowsTheSetting() throws Exception {
        addBook();
        MainActivity main = AppHost.startToMain().get();
        DatabaseManager db = DatabaseManager.getInstance(main);
        // getBooks(-1, "") returns the single stored book, which the notes intent carries as
        // "selectedBook".
        Book book = db.getBooks(-1, "").get(0);
        // The older note has page -1, and its row later shows only the text, with no page line.
        db.insertThread(book.bookId, "옛 노트", "", 1000L, -1);
        db.insertThread(book.bookId, "새 노트", "", 2000L, 5);
        Intent intent = new Intent(main, BookNotesActivity.class).putExtra("selectedBook", book);

        ListView list = Robolectric.buildActivity(BookNotesActivity.class, intent).setup().get().findViewById(R.id.note_list);
        // With the default order, the note with the later time (2000) comes first.
        assertEquals("p. 5\n\n새 노트", rowText(list, 0));

        // The setting is saved before a new activity is built; the list's order is read when the
        // activity is set up.
        PrefData.getInstance().setThreadSortMethod("ASC");
        PrefData.getInstance().save(main);
        list = Robolectric.buildActivity(BookNotesActivity.class, intent).setup().get().findViewById(R.id.note_list);
        assertEquals("옛 노트", rowText(list, 0));
    }

    /** December's last cells are next January's first days; January's first cells, December's last. */
    @Test
    public void monthGridAcrossTheYearChange() throws Exception {
        // Drawer item 2 opens the calendar at the current month.
        MainActivity main = showDrawerItem(AppHost.startToMain().get(), 2);
        Calendar month = Calendar.getInstance();
        // MONTH is zero-based, so this clicks 11 minus the current month times; in March (2) that
        // is 9 clicks, and in December none.
        for (int i = month.get(Calendar.MONTH); i < 11; i++) {
            clickMonth(main, R.id.next_month_button);
        }
        // The captured Calendar is never moved, so it still holds the current year.
        int year = month.get(Calendar.YEAR);
        assertEquals(year + "년 12월", ((TextView) main.findViewById(R.id.calendar_title)).getText().toString());
        // Cell 41 is the last cell of the grid; month 12 is one past December's zero-based 11, and
        // it is not wrapped to 0.
        CalendarDay last = cell(main, 41);
        assertEquals(12, last.month);
        // startMillis must be the local midnight of that day in January of the next year.
        assertEquals(new Calendar.Builder().setDate(year + 1, 0, Integer.parseInt(last.label)).build().getTimeInMillis(),
                last.startMillis);

        clickMonth(main, R.id.next_month_button);
        assertEquals((year + 1) + "년 1월", ((TextView) main.findViewById(R.id.calendar_title)).getText().toString());
        CalendarDay first = cell(main, 0);
        // -1 is one before January's zero-based 0, the mirror of the 12 above.
        assertEquals(-1, first.month);
        // endMillis is midnight of the day after the label; for label 31 the builder's lenient
        // date, 32 December, rolls over to 1 January.
        assertEquals(new Calendar.Builder().setDate(year, 11, Integer.parseInt(first.label) + 1).build().getTimeInMillis(),
                first.endMillis);
        // The 1st of January sits in the column of its weekday (a Sunday start leaves a full week before it).
        int weekday = new Calendar.Builder().setDate(year + 1, 0, 1).build().get(Calendar.DAY_OF_WEEK);
        // Matches the Sunday rule of the first test: Sunday (1) gives 7, and Thursday (5) gives 4.
        int firstOfMonth = weekday == Calendar.SUNDAY ? 7 : weekday - 1;
        assertEquals("1", cell(main, firstOfMonth).label);
        assertTrue(cell(main, firstOfMonth).inCurrentMonth);
        // The cell just before the 1st shows 31 December.
        assertEquals("31", cell(main, firstOfMonth - 1).label);
    }
}
