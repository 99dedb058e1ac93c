/*
 * Drives the cloud backup screen of MainActivity end to end against a DriveServer on a local port,
 * which the app finds through the drive.address system property. Every test calls openSignedIn
 * first. It starts the server with a given quota limit, opens the screen and completes Google
 * sign-in through a SignInHubActivity built by Robolectric. The other helpers then tap the make
 * button or a backup row and confirm the AlertDialogs that follow. Results are checked on screen
 * and in the server's folder, and stopServer stops the server and clears the property after each
 * test.
 */
package net.dranotro.reading_diary.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.sun.net.httpserver.HttpServer;

import drive.DriveServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.dranotro.reading_diary.AppHost;
import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.common.data.Book;
import net.dranotro.reading_diary.application.database.DatabaseManager;
import net.dranotro.reading_diary.application.database.FileManager;
import net.dranotro.reading_diary.application.main.MainActivity;

/** Cloud backup from the drawer, against the Drive stand-in: sign in, back up, restore, delete. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
    /**
     * Each test gets a fresh folder for the server's stored files, and counts its entries to see
     * what the server still holds.
     */
    @Rule
    public TemporaryFolder driveFolder = new TemporaryFolder();
    /**
     * Set by openSignedIn; stopServer uses it unchecked, so every test must call openSignedIn
     * before anything can fail.
     */
    private HttpServer server;
    private MainActivity main;

    /**
     * Stopping the server and clearing drive.address keeps the next test from reaching this test's
     * server.
     */
    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("drive.address");
    }

    /** Starts Drive with the quota's limit, opens cloud backup (drawer id 4) and signs in. */
    private void openSignedIn(long storageLimit) throws Exception {
        server = DriveServer.start(driveFolder.getRoot(), storageLimit);
        // The property is set before the main activity starts, so it is in place whenever the app
        // reads it.
        System.setProperty("drive.address", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        main = AppHost.startToMain().get();
        AppHost.tapDrawerItem(main, 4);
        AppHost.idleUntil(() -> main.findViewById(R.id.google_sign_in_button) != null);
        main.findViewById(R.id.google_sign_in_button).performClick();
        // Robolectric records the sign-in request instead of launching it. The test takes its
        // intent, runs the hub activity by hand and hands the hub's result code and data back to
        // main.
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, signIn).setup().get();
        shadowOf(main).receiveResult(signIn, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        // The make button turns visible only once the signed-in view shows, which marks sign-in as
        // complete.
        AppHost.idleUntil(() -> main.findViewById(R.id.backup_make_button).getVisibility() == View.VISIBLE);
    }

    /**
     * Clicks a button of whichever dialog was shown last, so each call must directly follow the
     * dialog it means to answer.
     */
    private void clickDialog(int button) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /** Taps the backup row and picks an option: 0 restore, 1 delete; then confirms. */
    private void chooseOption(int option) throws Exception {
        ListView list = main.findViewById(R.id.list);
        // Always taps row 0, the first listed backup.
        list.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * count is the total number of rows expected after this backup, not how many backups to make.
     */
    private void makeBackup(int count) throws Exception {
        main.findViewById(R.id.backup_make_button).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ListView list = main.findViewById(R.id.list);
        AppHost.idleUntil(() -> list.getCount() == count);
    }

    @Test
    public void backUpRestoreAndDelete() throws Exception {
        // 15L << 30 is 15 × 2^30 bytes, which the usage label prints as 15.0 GB beside 0 B used.
        openSignedIn(15L << 30);
        DatabaseManager database = DatabaseManager.getInstance(main);
        // The book is added before the backup, so the backup holds it.
        database.addBook(new Book("", "데미안", "헤르만 헤세", 10, 200, 0, 0, 0, -1, 4f));
        assertEquals("reader@localhost", ((TextView) main.findViewById(R.id.email_text_view)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_thumbnail_view).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.storage_usage_view_group).getVisibility());
        assertEquals("0 B/15.0 GB", ((TextView) main.findViewById(R.id.storage_usgae_text_view)).getText().toString());

        makeBackup(1);
        ListView list = main.findViewById(R.id.list);
        assertEquals(main.getString(R.string.backup_success), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, list.getVisibility());

        // Deleting the only book before restoring leaves the restore as the sole way it can come
        // back.
        database.deleteBook(database.getBooks(-1, null).get(0).bookId);
        chooseOption(0);
        AppHost.idleUntil(() -> main.getString(R.string.backup_restore_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("데미안", database.getBooks(-1, null).get(0).title);

        // Option 1 deletes the backup; once the last one is gone, the list hides and the empty
        // view shows.
        chooseOption(1);
        AppHost.idleUntil(() -> list.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());
        assertEquals(1, driveFolder.getRoot().list().length); // the backup folder alone

        main.findViewById(R.id.signout_button).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.google_sign_in_view_group).getVisibility());
        assertNull(GoogleSignIn.getLastSignedInAccount(main));
    }

    @Test
    public void noQuotaLimitHidesUsageAndFailedUploadIsReported() throws Exception {
        // A limit of 0 means no quota, and the usage group turns INVISIBLE rather than GONE.
        openSignedIn(0);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.storage_usage_view_group).getVisibility());

        // Stopping the server before the upload makes the upload fail.
        server.stop(0);
        main.findViewById(R.id.backup_make_button).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The wait must pass over the confirm dialog, which stays the latest dialog until the
        // failure dialog replaces it.
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != confirm
                && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.cloud_backup_failed), message.getText().toString());
        assertEquals(0, main.getCacheDir().list().length); // the zip is not left behind
    }

    @Test
    public void optionsActOnTheTappedBackupAfterAReload() throws Exception {
        openSignedIn(15L << 30);
        makeBackup(1);
        makeBackup(2);
        // Deleting starts a reload of the list.
        chooseOption(1); // delete the first; the list reloads
        View loading = main.findViewById(R.id.loading_view);
        // Runs main-looper tasks one at a time instead of idling, so the test can stop as soon as
        // the loading view appears and tap the list mid-reload.
        while (loading.getVisibility() != View.VISIBLE) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(10);
        }
        ListView list = main.findViewById(R.id.list);
        // Position 1 exists only in the old two-row list, and its options dialog opens before the
        // reload finishes.
        list.performItemClick(null, 1, 1); // the second, tapped while the list loads
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        AppHost.idleUntil(() -> loading.getVisibility() == View.GONE);
        // The option is picked only after loading ends, yet the delete must still hit the row
        // tapped earlier; afterwards the list is empty and only the backup folder is left on the
        // server.
        options.getListView().performItemClick(null, 1, 1);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        AppHost.idleUntil(() -> list.getVisibility() == View.GONE);
        assertEquals(1, driveFolder.getRoot().list().length);
    }

    @Test
    public void aFailedDownloadKeepsThePhotos() throws Exception {
        openSignedIn(15L << 30);
        makeBackup(1);
        // This cover is written after the backup, to check that a failed restore leaves it in
        // place.
        File cover = new File(FileManager.getBookDir(main), "cover.jpg");
        Files.write(cover.toPath(), new byte[]{1, 2, 3});
        // The .properties files stay, so the backup is still listed, but its content is gone and
        // the download fails.
        for (File stored : driveFolder.getRoot().listFiles()) {
            if (!stored.getName().endsWith(".properties")) {
                stored.delete(); // the backup's bytes are gone from Drive
            }
        }
        // After the restore is confirmed, the wait is for a new AlertDialog other than the confirm
        // dialog; that dialog carries the failure message.
        chooseOption(0);
        Dialog confirm = ShadowDialog.getLatestDialog(); // its tap reaches the fragment only when the looper runs
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog() != confirm);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.cloud_backup_restore_failed), message.getText().toString());
        assertTrue(cover.exists());
    }
}
