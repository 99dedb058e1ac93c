package net.dranotro.reading_diary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;


import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import net.dranotro.reading_diary.application.main.MainActivity;

/**
 * Does the host's part for the app under Robolectric: creates the content providers the manifest
 * declares (as Android does before the app starts), resolves the launcher activity from the
 * manifest and starts it, and saves what a screen shows as a PNG under target/screenshots.
 */
public final class AppHost {
    private AppHost() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Creates every provider of the manifest, in its initOrder, the way Android starts an app. Each
     * Robolectric test is a new process, so the singletons an earlier test left are dropped first.
     */
    @SuppressWarnings("unchecked")
    public static void installProviders() throws Exception {
        // Each entry is a class name and a static field name, split at the last dot. The class
        // must load and the field must exist, or setup throws.
        for (String singleton : new String[] {
                "net.dranotro.reading_diary.application.database.DatabaseManager.instance",
                "net.dranotro.reading_diary.application.database.PrefData.instance",
                "net.dranotro.reading_diary.application.database.FileManager.dataStoringPath",
                "com.google.firebase.remoteconfig.FirebaseRemoteConfig.instance"}) {
            int dot = singleton.lastIndexOf('.');
            java.lang.reflect.Field field =
                    Class.forName(singleton.substring(0, dot)).getDeclaredField(singleton.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        // FileProvider keeps the roots (the earlier test's folders) in a static cache.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        Context context = context();
        PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
        // Sorted on a copy, so the package info's own array keeps its order.
        ProviderInfo[] providers = info.providers.clone();
        // Higher initOrder first, e.g. 100 before 0.
        java.util.Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
        for (ProviderInfo provider : providers) {
            // provider.name must be a full class name; create(provider) hands the provider its
            // manifest info.
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name))
                    .create(provider);
        }
    }

    /** The activity the launcher opens: MAIN/LAUNCHER from the manifest. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        installProviders();
        Context context = context();
        // Null if the manifest has no MAIN/LAUNCHER activity, and the next line then throws.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /**
     * A first launch from the launcher through to the main screen, as a user goes: the intro's
     * confirm button, the setup, the privacy dialog with its box ticked and OK; then the
     * MainActivity that the intro started.
     */
    public static ActivityController<MainActivity> startToMain() throws Exception {
        Activity intro = launch().get();
        intro.findViewById(R.id.permission_confirm_button).performClick();
        // The privacy dialog may appear only after background work, so it is polled rather than
        // waited for with a single idle.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) privacy.findViewById(R.id.checkbox)).setChecked(true);
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Null if the intro started nothing, in which case building MainActivity fails.
        Intent next = shadowOf(intro).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // The main screen counts as ready once its loading view is gone.
        idleUntil(() -> main.get().findViewById(R.id.loading).getVisibility() == View.GONE);
        return main;
    }

    /** Taps the main screen's drawer row whose menu id is given, as a user picks it. */
    public static void tapDrawerItem(MainActivity main, int menuId) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getItemIdAtPosition(i) == menuId) {
                // There is no break, so every row with that id is clicked, and an unknown id
                // clicks nothing.
                drawer.performItemClick(null, i, menuId);
            }
        }
    }

    /**
     * Runs main-thread work until the background tasks have delivered, or 30 s are up. The main
     * thread's clock moves on with the time waited, so delayed work (Picasso's batches) runs too.
     */
    public static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 3000 rounds of 10 ms give the 30 s bound. On timeout it returns without failing, so
        // callers must check the result themselves.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            // A real sleep gives background threads time; moving the looper clock alone would not
            // run them.
            Thread.sleep(10);
        }
        // One last idle runs the work posted by the final delivery.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window into target/screenshots/name.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        return screenshot(activity.getWindow().getDecorView(), name);
    }

    public static File screenshot(View root, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // A view never laid out has size 0, and createBitmap throws on a zero width or height.
        assertTrue("not laid out", root.getWidth() > 0 && root.getHeight() > 0);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory the tests run in.
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
