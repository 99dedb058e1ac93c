/*
 * RecyclerView adapter over a fixed list of changelog items; it picks each row type from the
 * item's type field.
 */
package net.dranotro.reading_diary.application.shelf.dialog.changelog;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ItemViewHolder;

import java.util.List;

import net.dranotro.reading_diary.application.common.data.ChangelogItem;

public class ChangelogAdapter extends RecyclerView.Adapter<ItemViewHolder<ChangelogItem>> {
    private List<ChangelogItem> items;

    public ChangelogAdapter(List<ChangelogItem> items) {
        // The list is held by reference, and the adapter itself never changes it.
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item type doubles as the view type: 1 selects the version holder, and anything else
        // selects the content holder.
        return items.get(position).type;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder<ChangelogItem> holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public ItemViewHolder<ChangelogItem> onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            // Type 2 and unknown types both map to ContentViewHolder, so an unexpected type still
            // shows as a plain row.
            case 1:
                return VersionViewHolder.create(parent);
            case 2:
                return ContentViewHolder.create(parent);
            default:
                return ContentViewHolder.create(parent);
        }
    }
}
