package app.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView row that shows one item of type T.
 */
public abstract class ItemViewHolder<T> extends RecyclerView.ViewHolder {

    public ItemViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * A recycled row is bound again, so bind must set every view it uses.
     */
    public abstract void bind(T item);
}
