package net.dranotro.reading_diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;

import booksearch.BookSearchServer;
import drive.DriveServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's start command: runs the stand-in servers of stubs/ on this machine with the settings
 * pointing at them, starts the app from its launcher and saves the first screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {
    @Test
    public void start() throws Exception {
        // The addresses are set as system properties before AppHost.launch, so the app starts with
        // them already in place.
        int bookSearchPort = BookSearchServer.start();
        System.setProperty("book_search.address", "http://127.0.0.1:" + bookSearchPort);
        // 15L << 30 is 15 × 1,073,741,824 = 16,106,127,360 bytes of quota.
        HttpServer drive = DriveServer.start(new File("target/drive"), 15L << 30);
        System.setProperty("drive.address", "http://127.0.0.1:" + drive.getAddress().getPort() + "/");
        // The receipt-validation server is a licence server: nothing here accepts a receipt.
        try (ServerSocket closed = new ServerSocket(0)) {
            // Port 0 takes a free port. Closing the socket at the end of this block leaves nothing
            // listening there, so connections to it are refused.
            System.setProperty("iap.address", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        try {
            Activity intro = AppHost.launch().get();
            assertEquals("Ver. 1.0", ((TextView) intro.findViewById(R.id.version)).getText().toString());
            assertTrue(AppHost.screenshot(intro, "1-intro").length() > 1000);
        } finally {
            // Runs even when an assertion fails, so the Drive server's port is released.
            drive.stop(0);
        }
    }
}
