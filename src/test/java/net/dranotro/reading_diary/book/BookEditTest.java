/*
 * Exercises the add-book dialog opened from MainActivity's floating action menu, and the
 * long-press menu of the book grid. Helpers fill the dialog and answer the date pickers and the
 * gallery, camera and crop requests, which Robolectric records instead of launching. They also run
 * the main looper so posted work completes. The tests then check the database, the files the app
 * keeps and the counts in the drawer. One test takes a book from add through edit, move and
 * delete, one trips each form rule in turn, and one opens the notes screen of a new book.
 */
package net.dranotro.reading_diary.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.dranotro.reading_diary.AppHost;
import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.book_note.BookNotesActivity;
import net.dranotro.reading_diary.application.book_search.BookSearchAndEditActivity;
import net.dranotro.reading_diary.application.common.data.Book;
import net.dranotro.reading_diary.application.common.data.BookShelf;
import net.dranotro.reading_diary.application.common.data.CountMenuItem;
import net.dranotro.reading_diary.application.database.DatabaseManager;
import net.dranotro.reading_diary.application.database.FileManager;
import net.dranotro.reading_diary.application.main.MainActivity;

/** Adds a book through the FAB menu's dialog, then edits, moves and deletes it from the grid. */
@RunWith(RobolectricTestRunner.class)
public class BookEditTest {
    /**
     * Holds quotes, a comma, a percent sign and a plus sign; the test checks that the title comes
     * back unchanged from the database.
     */
    private static final String TITLE = "\"나무\", 그리고 100% 숲+";

    private MainActivity main;

    /**
     * Also sets main, which the other helpers use, so each test must call this first.
     */
    private AlertDialog openAddDialog() throws Exception {
        main = AppHost.startToMain().get();
        ((FloatingActionMenu) main.findViewById(R.id.floating_action_menu)).open(false);
        main.findViewById(R.id.add_books_manual).performClick();
        // the shelves arrive from the background
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.book_shelf_spinner) != null
                && ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.book_shelf_spinner)).getCount() > 0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * state is the reading-state spinner's index: 0 now reading, 1 will read, 2 read complete.
     * Idling lets the spinner's selection handler run, and that handler decides which date rows
     * show.
     */
    private static void fill(AlertDialog d, String title, String author, String pages, int state) {
        ((EditText) d.findViewById(R.id.title_et)).setText(title);
        ((EditText) d.findViewById(R.id.author_et)).setText(author);
        ((EditText) d.findViewById(R.id.total_pages_et)).setText(pages);
        ((Spinner) d.findViewById(R.id.reading_state_spinner)).setSelection(state);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * month is zero-based, as in DatePicker, so 0 is the first month.
     */
    private static void pickDate(AlertDialog d, int viewId, int year, int month, int day) {
        d.findViewById(viewId).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickItem(AlertDialog list, int position) {
        ListView lv = list.getListView();
        // Passes a real row view from the adapter rather than null.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void save(AlertDialog d) throws Exception {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The other program's answer to the last activity the app started for a result. */
    private void answer(Intent data) {
        // getNext removes the recorded request, so successive calls answer the requests in the
        // order they were made.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, data);
    }

    private Intent cropped(int color) {
        // Peeks without removing, so the following answer call still finds the crop request. The
        // colour only makes the two covers differ.
        Intent crop = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Bitmap bitmap = Bitmap.createBitmap(82, 116, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return new Intent().putExtra("data", bitmap);
    }

    /**
     * method indexes the long-press menu: 0 search and edit, 1 edit, 2 move, 3 delete.
     */
    private AlertDialog longPressFirstBook(int method) throws Exception {
        GridView grid = main.findViewById(R.id.book_shelf_grid);
        AppHost.idleUntil(() -> grid.getCount() > 0);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        clickItem((AlertDialog) ShadowDialog.getLatestDialog(), method);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The count the drawer shows for a shelf. */
    private int drawerCount(int shelfSeq) {
        // Shelf rows carry id 1000 plus the shelf's seq, so shelf 0 is id 1000; the method returns
        // -1 when no such row exists.
        ListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item instanceof CountMenuItem && ((CountMenuItem) item).id == 1000 + shelfSeq) {
                return ((CountMenuItem) item).count;
            }
        }
        return -1;
    }

    private void assertToast(int messageId) {
        assertEquals(main.getString(messageId), ShadowToast.getTextOfLatestToast());
    }

    private List<Book> books() {
        return DatabaseManager.getInstance(main).getBooks(-1, null);
    }

    @Test
    public void addEditMoveDelete() throws Exception {
        AlertDialog d = openAddDialog();
        // State 2 is read complete, which needs both dates, picked next.
        fill(d, TITLE, "김, '작가'", "320", 2);
        pickDate(d, R.id.read_start_content, 2024, 0, 5);
        pickDate(d, R.id.read_end_content, 2024, 1, 1);
        // cover from the gallery, through the crop
        d.findViewById(R.id.thumbnail_layout).performClick();
        // Option 1 of the picture menu is the gallery; its answer is followed by a crop request.
        clickItem((AlertDialog) ShadowDialog.getLatestDialog(), 1);
        answer(new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        answer(cropped(0xFF3366CC));
        save(d);

        Book book = books().get(0);
        assertEquals(TITLE, book.title);
        assertEquals("김, '작가'", book.author);
        // For read complete, the current page is saved as the full 320 pages.
        assertEquals(320, book.currentPage);
        // A new book goes to shelf 0, and the drawer counts it there.
        assertEquals(0, book.category);
        assertEquals(1, drawerCount(0));
        assertEquals(Book.ReadState.READ_COMPLETE, book.getReadStatus());
        File cover = new File(book.imagePath);
        assertTrue(cover.exists());
        assertTrue(book.imagePath.startsWith(FileManager.getBookDir(main)));
        GridView grid = main.findViewById(R.id.book_shelf_grid);
        AppHost.idleUntil(() -> grid.getCount() == 1);
        assertEquals(1, grid.getCount());

        // search and edit: the search screen gets the book
        longPressFirstBook(0);
        // Search and edit starts a plain activity, not one for a result, and passes the book as
        // the "book" extra.
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(BookSearchAndEditActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(TITLE, ((Book) search.getParcelableExtra("book")).title);

        // edit directly: a new title, and a cover from the camera
        d = longPressFirstBook(1);
        ((EditText) d.findViewById(R.id.title_et)).setText("새 제목");
        d.findViewById(R.id.thumbnail_layout).performClick();
        // Option 0 is the camera. The test creates the file named in EXTRA_OUTPUT in the cache
        // folder, where a camera would write it, and that file must be gone after the crop.
        clickItem((AlertDialog) ShadowDialog.getLatestDialog(), 0);
        Uri photo = shadowOf(main).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File temp = new File(main.getCacheDir(), photo.getLastPathSegment());
        assertTrue(temp.createNewFile());
        // The camera's answer carries no data.
        answer(null);
        answer(cropped(0xFF00AA00));
        assertFalse(temp.exists());
        save(d);
        book = books().get(0);
        assertEquals("새 제목", book.title);
        assertEquals("새 제목", ((Book) grid.getAdapter().getItem(0)).title);
        // Saving a new cover deletes the old cover file.
        assertFalse(cover.exists());
        cover = new File(book.imagePath);
        assertTrue(cover.exists());

        // move to a second shelf
        DatabaseManager.getInstance(main).insertBookShelf("둘째, \"칸\"", 0xFF0000FF);
        d = longPressFirstBook(2);
        // Item 1 of the move list is the second shelf; the counts show the book leaving shelf 0.
        clickItem(d, 1);
        BookShelf shelf = DatabaseManager.getInstance(main).getBookShelves().get(1);
        assertEquals("둘째, \"칸\"", shelf.title);
        assertEquals(shelf.seq, books().get(0).category);
        assertEquals(1, drawerCount(shelf.seq));
        assertEquals(0, drawerCount(0));

        // delete, with a note and its picture
        File picture = new File(FileManager.getThreadDir(main), "p.jpg");
        picture.getParentFile().mkdirs();
        picture.createNewFile();
        DatabaseManager.getInstance(main).insertThread(book.bookId, "메모, \"%+\" 끝", picture.getPath(), 1L, 3);
        assertEquals("메모, \"%+\" 끝", DatabaseManager.getInstance(main).getThreads(book.bookId, "ASC").get(0).text);
        d = longPressFirstBook(3);
        // Deleting asks for confirmation first.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> grid.getCount() == 0);
        assertTrue(books().isEmpty());
        assertFalse(cover.exists());
        assertFalse(picture.exists());
        assertTrue(DatabaseManager.getInstance(main).getThreads(book.bookId, "ASC").isEmpty());
        assertEquals(0, grid.getCount());
    }

    @Test
    public void rulesOfTheForm() throws Exception {
        AlertDialog d = openAddDialog();
        fill(d, "", "저자", "", 1);
        save(d);
        // An empty title with an author filled in is refused with the title-and-author message.
        assertToast(R.string.enter_title_and_author);
        fill(d, "제목", "저자", "12a", 1);
        save(d);
        assertToast(R.string.you_must_input_only_numbers_for_total_pages);
        fill(d, "제목", "저자", "0", 1);
        save(d);
        assertToast(R.string.total_pages_must_bigger_than_zero);
        // 3000000000 is above the int maximum of 2147483647, so parsing fails with a message
        // separate from the one for letters.
        fill(d, "제목", "저자", "3000000000", 1);
        save(d);
        assertToast(R.string.total_pages_number_format_exception);
        // Will read (state 1) shows no start row.
        assertEquals(View.GONE, d.findViewById(R.id.read_start_layout).getVisibility());

        // now reading: the start row alone, and a start date is needed
        fill(d, "제목", "저자", "200", 0);
        assertEquals(View.VISIBLE, d.findViewById(R.id.read_start_layout).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.read_end_layout).getVisibility());
        save(d);
        assertToast(R.string.enter_read_start_date);

        // read complete: an end date is needed, and not before the start
        fill(d, "제목", "저자", "200", 2);
        // The start is day 10 and the end day 9 of the same month, so the end comes before the
        // start and is refused.
        pickDate(d, R.id.read_start_content, 2024, 5, 10);
        save(d);
        assertToast(R.string.enter_read_end_date);
        pickDate(d, R.id.read_end_content, 2024, 5, 9);
        save(d);
        assertToast(R.string.read_end_date_should_older_than_read_start_date);
        // Each refused save keeps the dialog open and stores nothing.
        assertTrue(d.isShowing());
        assertTrue(books().isEmpty());

        // will read, no cover: the dates are dropped and the no_image picture is stored
        fill(d, "제목", "저자", "200", 1);
        // The dates picked earlier are saved as 0 for a will-read book.
        save(d);
        assertFalse(d.isShowing());
        Book book = books().get(0);
        assertEquals(0, book.startDate);
        assertEquals(0, book.finishDate);
        assertEquals(Book.ReadState.WILL_READ, book.getReadStatus());
        assertTrue(new File(book.imagePath).exists());
    }

    /**
     * The notes of a new 100-page book: the page label reads "0 / 100". In a note, the first of two
     * pictures is removed; the one left, which can't be read, shows no picture.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void notesOfAHundredPageBook() throws Exception {
        // A will-read book of 100 pages.
        AlertDialog d = openAddDialog();
        fill(d, "제목", "저자", "100", 1);
        save(d);
        GridView grid = main.findViewById(R.id.book_shelf_grid);
        AppHost.idleUntil(() -> grid.getCount() == 1);
        grid.performItemClick(null, 0, 0);
        // The grid tap starts BookNotesActivity; the test builds it from the recorded intent and
        // runs it through setup.
        Activity notes = Robolectric.buildActivity(BookNotesActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ViewGroup seekBar = notes.findViewById(R.id.page_seek_bar);
        // The seek bar's first child is its label, and a new will-read book is at page 0.
        assertEquals("0 / 100", ((TextView) seekBar.getChildAt(0)).getText().toString());

        File picture = new File(notes.getCacheDir(), "a.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 40 by 60 PNG that native graphics mode can decode; the empty .jpg made next
            // cannot be decoded.
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File unreadable = new File(notes.getCacheDir(), "b.jpg");
        assertTrue(unreadable.createNewFile());
        notes.findViewById(R.id.add_note_button).performClick();
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        for (File file : new File[] {picture, unreadable}) {
            note.findViewById(R.id.add_image_button).performClick();
            // Option 1 is the gallery, answered each time with a file URI.
            clickItem((AlertDialog) ShadowDialog.getLatestDialog(), 1);
            Intent asked = shadowOf(notes).getNextStartedActivityForResult().intent;
            shadowOf(notes).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        }
        ImageView first = (ImageView) ((ViewGroup) note.findViewById(R.id.note_images)).getChildAt(0);
        // Pictures load later, so the test waits for the first one to show.
        AppHost.idleUntil(() -> first.getDrawable() != null);
        // Tapping a picture asks to remove it, and the positive button confirms.
        first.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The unreadable picture now sits in the first slot and shows nothing.
        assertNull(first.getDrawable());
    }
}
