package app.lib.common.util;

import android.content.Context;

public class DisplayUtils {

    /**
     * The screen width in pixels.
     */
    public static int getDisplayWidth(Context context) {
        // This is the current orientation's width, so the value changes when the screen rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Density-independent pixels to pixels, rounded: 15 dp at 3x density give 45 px.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
