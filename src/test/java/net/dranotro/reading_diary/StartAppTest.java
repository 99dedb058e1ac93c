package net.dranotro.reading_diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app from its launcher and saves the first screen (README: the start command). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {
    @Test
    public void start() throws Exception {
        Activity intro = AppHost.launch().get();
        assertEquals("Ver. 1.0", ((TextView) intro.findViewById(R.id.version)).getText().toString());
        assertTrue(AppHost.screenshot(intro, "1-intro").length() > 1000);
    }
}
