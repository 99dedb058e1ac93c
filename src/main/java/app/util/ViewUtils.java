package app.util;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;

public class ViewUtils {

    /**
     * findViewById for list rows: the children found are kept in the row's tag, so a recycled row
     * looks each id up only once. The row's tag must be left to this method.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewByIdCached(View row, int id) {
        // The cast is unchecked, so any other object set as the row's tag makes this throw
        // ClassCastException.
        SparseArray<View> cache = (SparseArray<View>) row.getTag();
        if (cache == null) {
            cache = new SparseArray<>();
            row.setTag(cache);
        }
        View view = cache.get(id);
        if (view == null) {
            view = row.findViewById(id);
            // An id that is not found is stored as null, and get returns null for it, so it is
            // looked up again on the next call.
            cache.put(id, view);
        }
        return (T) view;
    }

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }
}
