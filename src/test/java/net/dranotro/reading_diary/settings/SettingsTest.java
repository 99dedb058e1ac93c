/*
 * Walks the settings screen opened from drawer item 6; row lazily starts MainActivity once per
 * test and caches it in main. restore opens the restore activity from section 1, row 0, types a
 * URL served by a local HttpServer, and returns the message of the next AlertDialog. The server
 * started by serve is stopped after each test.
 */
package net.dranotro.reading_diary.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.util.PrefsHelper;
import net.dranotro.reading_diary.AppHost;
import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.database.FileManager;
import net.dranotro.reading_diary.application.main.MainActivity;
import net.dranotro.reading_diary.application.restore_from_web.RestoreFromWebActivity;

/** The settings screen from the drawer: note order, restore photos from the web, service info. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Created by serve and stopped in stopServer; null in a test that serves nothing.
     */
    private HttpServer server;
    /**
     * Null until row first runs; restore and the tests read it after that.
     */
    private MainActivity main;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves body on 127.0.0.1 and gives its address. */
    private String serve(byte[] body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 tells HttpServer that there is no body, since 0 would mean a chunked
            // one; writing an empty array then adds nothing.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The "/" context matches any path, so the file name in the URL only shapes the address.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/photos.zip";
    }

    /** The row'th row of the section'th section of the settings screen, opened from the drawer. */
    private View row(int section, int row) throws Exception {
        if (main == null) {
            main = AppHost.startToMain().get();
            AppHost.tapDrawerItem(main, 6);
            AppHost.idleUntil(() -> main.findViewById(R.id.container) != null);
        }
        ViewGroup container = main.findViewById(R.id.container);
        // The row index is shifted by one within the section's children, so row 0 is child 1.
        return ((ViewGroup) container.getChildAt(section)).getChildAt(row + 1);
    }

    /** Types the address in the restore screen, taps download and waits for the closing message. */
    private String restore(String url) throws Exception {
        // Captured so the wait below detects a dialog shown by this restore, not one left from
        // earlier.
        Dialog before = ShadowDialog.getLatestDialog();
        row(1, 0).performClick();
        RestoreFromWebActivity activity = Robolectric.buildActivity(RestoreFromWebActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((TextView) activity.findViewById(R.id.url_edit_text)).setText(url);
        activity.findViewById(R.id.download_button).performClick();
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog() != before);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void noteOrderIsKeptAndPhotosComeBackFromTheWeb() throws Exception {
        // Picking item 0 of the order dialog sets ascending order, stored as "ASC" under
        // "ThreadSortMethod".
        row(0, 0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals("오래된 순", ((TextView) row(0, 0).findViewById(R.id.label)).getText().toString());
        assertEquals("ASC", PrefsHelper.getPreferences(main).getString("ThreadSortMethod", null));
        assertEquals("1.0", ((TextView) row(2, 0).findViewById(R.id.version)).getText().toString());

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // Each entry's content is its own name, so each extracted file shows which entry it
            // came from. The three names cover a package-prefixed path, a bare path and a folder
            // outside the other two.
            for (String name : new String[] {"net.dranotro.reading_diary/book/1.jpg", "thread/2.jpg", "other/3.jpg"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes("UTF-8"));
            }
        }
        assertEquals("사진을 복구했습니다.", restore(serve(zip.toByteArray())));
        File appDir = new File(FileManager.getAppDataDir(main));
        // The package-name prefix is dropped, so that entry lands at book/1.jpg under the app
        // folder.
        assertEquals("net.dranotro.reading_diary/book/1.jpg", new String(Files.readAllBytes(new File(appDir, "book/1.jpg").toPath()), "UTF-8"));
        assertEquals("thread/2.jpg", new String(Files.readAllBytes(new File(appDir, "thread/2.jpg").toPath()), "UTF-8"));
        // Only checks that the other folder's file was not written as 3.jpg directly under the app
        // folder.
        assertFalse(new File(appDir, "3.jpg").exists());
    }

    @Test
    public void emptyDownloadIsInvalidAndLinksWithoutViewerSaySo() throws Exception {
        // An empty download is rejected as an invalid backup.
        assertEquals("올바른 사진 백업 파일이 아닙니다.", restore(serve(new byte[0])));

        Dialog before = ShadowDialog.getLatestDialog();
        // Row 2, 1 must show a new dialog, which is checked by identity.
        row(2, 1).performClick();
        assertNotSame(before, ShadowDialog.getLatestDialog());

        // With checkActivities on, starting an activity that no app handles throws, so row 2, 2
        // shows its no-viewer toast.
        shadowOf(main.getApplication()).checkActivities(true);
        row(2, 2).performClick();
        assertEquals("이용약관\n링크를 열 수 있는 앱이 없습니다.", ShadowToast.getTextOfLatestToast());
    }
}
