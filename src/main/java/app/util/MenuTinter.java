package app.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Tints the icons of an options menu white, to stand out on the app's coloured toolbar.
 */
public class MenuTinter {

    public static void tintMenuIcons(Context context, Menu menu) {
        int color = ContextCompat.getColor(context, android.R.color.white);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                // mutate gives this icon its own state, so the tint does not reach other users of
                // the same drawable resource.
                icon = DrawableCompat.wrap(icon.mutate());
                DrawableCompat.setTint(icon, color);
                // Set back on the item, since wrap may return a different drawable.
                item.setIcon(icon);
            }
        }
    }
}
