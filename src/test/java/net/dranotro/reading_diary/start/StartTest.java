/*
 * Robolectric tests of app start, run through AppHost. AppHost.launch gives the intro activity and
 * startToMain runs the whole first start through to the main screen. The tests check what that
 * start leaves behind, such as drawer rows, the permission request, remote config, the backup
 * folder, moved files and preferences. They also check which dialogs ShadowDialog reports as
 * shown.
 */
package net.dranotro.reading_diary.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.dranotro.reading_diary.AppHost;
import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.common.data.Book;
import net.dranotro.reading_diary.application.common.data.MainMenuItem;
import net.dranotro.reading_diary.application.database.DatabaseManager;
import net.dranotro.reading_diary.application.database.FileManager;
import net.dranotro.reading_diary.application.main.MainActivity;

/** The start of the app: intro, first-launch setup, privacy agreement, main screen, later launches. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * After first setup, the drawer must contain the default shelf and the backup folder must
     * exist. The what's-new dialog must also be up.
     */
    @Test
    public void firstLaunchSetsUpAndOpensMainWithTheDefaultShelf() throws Exception {
        MainActivity main = AppHost.startToMain().get();

        ListAdapter drawer = ((ListView) main.findViewById(R.id.left_drawer)).getAdapter();
        boolean defaultShelf = false;
        for (int i = 0; i < drawer.getCount(); i++) {
            // Set if any drawer row's title is the default shelf's name.
            defaultShelf |= ((MainMenuItem) drawer.getItem(i)).title.equals(main.getString(R.string.left_menu_default_bookshelf));
        }
        assertTrue(defaultShelf);
        // The last permission request must ask for external storage writing as its second
        // permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[1]);
        // Setup leaves 5 in remote config for the interstitial offset key.
        assertEquals(5, FirebaseRemoteConfig.getInstance().getLong("interstitial_ad_show_offset"));
        assertTrue(new File(FileManager.getBackupDir(main)).isDirectory());
        // what's new: the version row and its five changes
        RecyclerView changes = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        // Six rows: one for the version and five for its changes.
        assertEquals(6, changes.getAdapter().getItemCount());
    }

    @Test
    public void laterLaunchSkipsConfirmationPrivacyAndWhatsNew() throws Exception {
        AppHost.startToMain();
        Dialog whatsNew = ShadowDialog.getLatestDialog();
        // Dismissed so the first start is fully done before the second launch.
        whatsNew.dismiss();
        // a new process (AppHost drops what the last one held in memory)
        Activity intro = AppHost.launch().get();
        // On a later launch the permission confirmation layout stays hidden.
        assertEquals(View.GONE, intro.findViewById(R.id.permission_confirm_layout).getVisibility());
        // The intro starts the main screen by itself after some delay, so the looper is idled
        // until that intent appears.
        AppHost.idleUntil(() -> shadowOf(intro).peekNextStartedActivity() != null);
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());
        // The main screen is built from the intro's own intent so it starts as the app would start
        // it.
        Robolectric.buildActivity(MainActivity.class, next).setup();
        // neither the privacy dialog nor what's new again
        assertSame(whatsNew, ShadowDialog.getLatestDialog());
    }

    @Test
    public void firstLaunchMovesStoredImagesIntoTheAppAndDropsUnusedOnes() throws Exception {
        AppHost.installProviders();
        Context context = AppHost.context();
        // an older version kept the cover on external storage
        File old = new File(Environment.getExternalStorageDirectory(), "net.dranotro.reading_diary/book/cover.jpg");
        old.getParentFile().mkdirs();
        old.createNewFile();
        // An image in the app's book folder that no book refers to.
        File unused = new File(FileManager.getBookDir(context), "unused.jpg");
        unused.getParentFile().mkdirs();
        unused.createNewFile();
        DatabaseManager.getInstance(context).addBook(new Book(old.getPath(), "책", "저자", 0, 100, 0, 0, 0, -1, 0f));

        // The first start must move the referenced cover into the book folder and delete the
        // unreferenced image.
        AppHost.startToMain();

        assertTrue(new File(FileManager.getBookDir(context), "cover.jpg").exists());
        assertFalse(old.exists());
        assertFalse(unused.exists());
        // FilePathVersion is 1 after the move, recording that it has run.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("FilePathVersion", 0));
    }

    @Test
    public void privacyNeedsTheBoxTickedAndCancelClosesTheApp() throws Exception {
        Activity intro = AppHost.launch().get();
        // The confirm button opens the privacy dialog asynchronously, hence the wait for it.
        intro.findViewById(R.id.permission_confirm_button).performClick();
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();

        // Agreeing without ticking the box gives a toast and leaves the dialog open with nothing
        // started.
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(intro.getString(R.string.privacy_agree_message), ShadowToast.getTextOfLatestToast());
        assertTrue(privacy.isShowing());
        assertNull(shadowOf(intro).getNextStartedActivity());

        // Cancel finishes the intro without starting any other screen.
        privacy.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idleUntil(intro::isFinishing);
        assertTrue(intro.isFinishing());
        assertNull(shadowOf(intro).getNextStartedActivity());
    }
}
