/*
 * Row holder for changelog change entries; it shows the item's numbering prefix and its text in
 * two separate views.
 */
package net.dranotro.reading_diary.application.shelf.dialog.changelog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.ItemViewHolder;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.common.data.ChangelogItem;

public class ContentViewHolder extends ItemViewHolder<ChangelogItem> {

    private TextView prefixView;
    private TextView contentView;

    /**
     * Inflated against the parent to get the right layout params but not attached, because
     * RecyclerView attaches rows itself.
     */
    public static ContentViewHolder create(ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.changelog_dialog_item_content, parent, false);
        return new ContentViewHolder(view);
    }

    /**
     * Private, so instances come only from create with the matching layout.
     */
    private ContentViewHolder(View itemView) {
        super(itemView);
        prefixView = itemView.findViewById(R.id.prefix_text_view);
        contentView = itemView.findViewById(R.id.content_text_view);
    }

    @Override
    public void bind(ChangelogItem item) {
        prefixView.setText(item.prefix);
        contentView.setText(item.text);
    }
}
