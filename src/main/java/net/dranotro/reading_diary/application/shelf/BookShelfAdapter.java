/*
 * Adapts a list of BookShelf entries for a spinner, showing each as a colored icon beside its
 * title in both the closed view and the drop-down. getView and getDropDownView inflate or reuse
 * the same row layout and share bindView. bindView takes icons from a per-color cache, so shelves
 * of equal color share one drawable. replaceAll swaps the whole list and sends a single change
 * notification.
 */
package net.dranotro.reading_diary.application.shelf;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.common.data.BookShelf;
import net.dranotro.reading_diary.custom_view.IconDrawable;

public class BookShelfAdapter extends ArrayAdapter<BookShelf> {

    // one icon per shelf color, reused across rows
    private Map<Integer, IconDrawable> iconCache;
    /**
     * Translucent black laid over every icon; it is read once from resources in the constructor.
     */
    private int overlayColor;

    public BookShelfAdapter(Context context) {
        // Starts empty; content arrives later through replaceAll.
        this(context, new ArrayList<>());
    }

    public BookShelfAdapter(Context context, List<BookShelf> shelves) {
        // Resource id 0 is fine here because getView and getDropDownView inflate their own rows
        // and never use ArrayAdapter's default layout.
        super(context, 0, shelves);
        Resources resources = context.getResources();
        iconCache = new HashMap<>();
        overlayColor = resources.getColor(R.color.transparent_black_percent_10);
    }

    private void bindView(int position, View view) {
        BookShelf shelf = getItem(position);
        ImageView iv = ViewUtils.findViewByIdCached(view, R.id.row_icon);

        // The cache key is the shelf's color int, so two shelves both colored 0xFF336699 get the
        // same IconDrawable instance.
        IconDrawable iconDrawable = iconCache.get(shelf.color);
        if(iconDrawable == null) {
            iconDrawable = new IconDrawable(shelf.color, overlayColor, 5, 0);
            iconCache.put(shelf.color, iconDrawable);
        }
        iv.setImageDrawable(iconDrawable);


        TextView tv = ViewUtils.findViewByIdCached(view, R.id.row_title);
        tv.setText(shelf.title);
    }

    public void replaceAll(List<BookShelf> shelves) {
        // Suppresses the per-item notifications from clear and add; notifyDataSetChanged then
        // fires once and, in ArrayAdapter, also turns automatic notification back on.
        setNotifyOnChange(false);
        clear();
        for (BookShelf shelf : shelves) {
            add(shelf);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;
        // Reuses a recycled row when one is given; otherwise inflates without attaching it,
        // because the parent attaches rows itself.
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.spinner_book_shelf_row, parent,false);
        } else {
            view = convertView;
        }
        bindView(position, view);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.spinner_book_shelf_row, parent,false);
        } else {
            view = convertView;
        }
        bindView(position, view);
        return view;
    }

}
