/*
 * Row holder for changelog version headers; it shows the prefix and the version in one text view.
 */
package net.dranotro.reading_diary.application.shelf.dialog.changelog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.ItemViewHolder;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.common.data.ChangelogItem;

public class VersionViewHolder extends ItemViewHolder<ChangelogItem> {

    private TextView textView;

    public static VersionViewHolder create(ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.changelog_dialog_item_version, parent, false);
        return new VersionViewHolder(view);
    }

    private VersionViewHolder(View itemView) {
        super(itemView);
        textView = itemView.findViewById(R.id.text_view);
    }

    @Override
    public void bind(ChangelogItem item) {
        // Joined with no separator, so any spacing must come from the prefix string; prefix "v"
        // and version "1.4" would show as v1.4.
        textView.setText(item.prefix + item.text);
    }
}
