/*
 * Makes one local backup from the drawer's backup screen and restores it, checking the list and
 * the database along the way. The book is added before the backup so the backup holds it. It is
 * deleted before the restore, so only the restore can bring it back.
 */
package net.dranotro.reading_diary.backup;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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

/** Local backups (the drawer's menu id 3, BackupFragment in the main activity): make one, restore from it. */
@RunWith(RobolectricTestRunner.class)
public class LocalBackupTest {
    @Test
    public void backUpAndRestore() throws Exception {
        MainActivity main = AppHost.startToMain().get();
        DatabaseManager database = DatabaseManager.getInstance(main);
        database.addBook(new Book("", "데미안", "헤르만 헤세", 10, 200, 0, 0, 0, -1, 4f));
        AppHost.tapDrawerItem(main, 3);
        AppHost.idleUntil(() -> main.findViewById(R.id.backup_make_button) != null);
        ListView list = main.findViewById(R.id.list);
        // With no backups yet, the empty view shows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());

        main.findViewById(R.id.backup_make_button).performClick();
        // The make button asks for confirmation with this message before any backup runs.
        assertEquals("지금 백업할까요?", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The backup finishes later, so the test waits for the list to reach one row.
        AppHost.idleUntil(() -> list.getCount() == 1);
        assertEquals(main.getString(R.string.backup_success), ShadowToast.getTextOfLatestToast());

        database.deleteBook(database.getBooks(-1, null).get(0).bookId);
        // Tapping row 0 opens a dialog whose positive button restores that backup.
        list.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The restore also finishes later, so the test waits on its success toast.
        AppHost.idleUntil(() -> main.getString(R.string.backup_restore_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("데미안", database.getBooks(-1, null).get(0).title);
    }
}
