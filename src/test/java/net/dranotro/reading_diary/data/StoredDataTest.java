package net.dranotro.reading_diary.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.dranotro.reading_diary.AppHost;
import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.common.data.Book;
import net.dranotro.reading_diary.application.database.DatabaseManager;
import net.dranotro.reading_diary.application.main.MainActivity;

/** What the app keeps for a reader: the review prompt's answer, the start's move of stored images. */
@RunWith(RobolectricTestRunner.class)
public class StoredDataTest {

    private static void pick(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Passes the adapter's row view rather than null, then idles so the choice is handled.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reviewAcceptedWithoutAStoreAppSaysSoAndIsKept() throws Exception {
        AppHost.installProviders();
        Context context = AppHost.context();
        // a reader of 8 days and 9 launches, last asked 6 days ago, with three books
        long day = 24L * 60 * 60 * 1000, now = Calendar.getInstance().getTimeInMillis();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // day is 24 × 60 × 60 × 1000 = 86,400,000 ms. commit() writes at once, so the values are
        // stored before the app starts.
        prefs.edit().putLong("ExecutionCount", 9).putLong("InstallTime", now - 8 * day)
                .putLong("LastReviewAskingTime", now - 6 * day).commit();
        for (String title : new String[] {"가", "나", "다"}) {
            DatabaseManager.getInstance(context).addBook(new Book("", title, "저자", 0, 100, 0, 0, 0, 0, 0f));
        }
        MainActivity main = AppHost.startToMain().get();
        // Dismissed so the latest dialog below is the long-press menu.
        ShadowDialog.getLatestDialog().dismiss(); // what's new

        // moves a book to the default shelf from its long-press menu; the grid then asks for a review
        GridView grid = main.findViewById(R.id.book_shelf_grid);
        AppHost.idleUntil(() -> grid.getCount() == 3);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        // Position 2 of the long-press menu is move. Position 0 of the shelf list is the default
        // shelf.
        pick(2);
        pick(0);
        AlertDialog review = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.review_exit_positive),
                review.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // With this on, starting an activity that nothing resolves throws
        // ActivityNotFoundException, as on a device with no store app.
        shadowOf(main.getApplication()).checkActivities(true); // no store app on this device
        review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("알림\n링크를 열 수 있는 앱이 없습니다.", ShadowToast.getTextOfLatestToast());
        // The answer is kept even though the link could not be opened.
        assertTrue(prefs.getBoolean("HaveWrittenReview", false));
    }

    @Test
    public void coverThatCannotBeMovedIsLeftAndTheMoveIsNotMarkedDone() throws Exception {
        AppHost.installProviders();
        Context context = AppHost.context();
        // an older version kept the cover in a folder of its own, which the app's book folder lacks
        File old = new File(Environment.getExternalStorageDirectory(), "net.dranotro.reading_diary/book/2019/cover.jpg");
        old.getParentFile().mkdirs();
        old.createNewFile();
        // The book records the old path, so the start tries to move this cover.
        DatabaseManager.getInstance(context).addBook(new Book(old.getPath(), "책", "저자", 0, 100, 0, 0, 0, -1, 0f));

        // Starting is enough to run the move, so the activity itself isn't needed.
        AppHost.startToMain();

        assertTrue(old.exists());
        // 0 is getInt's default here, so the move is not recorded as done.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(context).getInt("FilePathVersion", 0));
    }
}
