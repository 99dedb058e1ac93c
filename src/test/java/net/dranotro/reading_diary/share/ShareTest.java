/*
 * Registers share targets with Robolectric's package manager for ACTION_SEND with "text/plain",
 * opens the share dialog from the drawer, and checks the dialog's RecyclerView of targets. Taps
 * are sent as real touch events to the grid, so the item's touch handling decides the target. A
 * chosen target receives the share text as an explicit intent, and an empty target list still
 * shows the dialog.
 */
package net.dranotro.reading_diary.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import net.dranotro.reading_diary.AppHost;
import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.main.MainActivity;

/** Sharing the app: the drawer's share (id 5) offers the apps that take plain text. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * The activity name becomes the component class later asserted for the sent intent; the
     * package name doubles as the label.
     */
    private static void addTarget(MainActivity main, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".SendActivity";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = packageName;
        // Registered for the same action and type that the share dialog queries.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    /** Taps the drawer's share item and returns the share dialog's grid. */
    private static RecyclerView openShare(MainActivity main) throws Exception {
        AppHost.tapDrawerItem(main, 5);
        // The condition is true at once, so the call is made only for the idling that lets the
        // dialog show.
        AppHost.idleUntil(() -> true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.recycler_view);
    }

    private static void tap(View view, float x, float y) {
        // Both events share one down time, and the up event follows 50 ms later, so together they
        // form a single tap.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tappingASecondTargetSendsTheTextToIt() throws Exception {
        MainActivity main = AppHost.startToMain().get();
        addTarget(main, "com.example.first");
        addTarget(main, "com.example.second");

        RecyclerView grid = openShare(main);
        assertEquals(2, grid.getChildCount());
        View second = grid.getChildAt(1);
        // getX and getY are relative to the grid, so this is the centre of the second item in the
        // coordinates the grid's touch events use.
        tap(grid, second.getX() + second.getWidth() / 2f, second.getY() + second.getHeight() / 2f);

        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.second.SendActivity", sent.getComponent().getClassName());
        // The text is the share message, a newline, then the store link whose referrer names the
        // chosen package.
        assertEquals(main.getString(R.string.share_reading_diary_message)
                        + "\nhttps://play.google.com/store/apps/details?id=net.dranotro.reading_diary&referrer=utm_source%3Dcom.example.second",
                sent.getStringExtra(Intent.EXTRA_TEXT));
        // Choosing a target dismisses the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noTargetInstalledShowsAnEmptyDialog() throws Exception {
        MainActivity main = AppHost.startToMain().get();
        // Drains the intents started during startup, so the null check below sees only what the
        // share dialog started.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the start's own permission request
        }

        // With no targets, the dialog still shows, as openShare asserts, but its adapter holds no
        // items and nothing is started.
        assertEquals(0, openShare(main).getAdapter().getItemCount());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
