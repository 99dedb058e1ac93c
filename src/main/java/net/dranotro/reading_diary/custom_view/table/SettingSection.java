package net.dranotro.reading_diary.custom_view.table;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.custom_view.state.ItemState;
import net.dranotro.reading_diary.custom_view.state.Selectable;
import net.dranotro.reading_diary.custom_view.state.ViewSelector;

/**
 * Vertical settings table: a header title above one row per item, in the order the items were
 * added. An ItemState row shows its text and optional label and calls the item's listener when
 * tapped; a ViewSelector row shows its own view. A disabled item's row is not tappable. Nothing
 * is shown until refresh builds the rows.
 */
public class SettingSection extends LinearLayout {
    private LayoutInflater inflater;
    private String headerTitle;
    /**
     * List order is row order, and updateItems relies on item i being child i + 1.
     */
    private List<Selectable> items = new ArrayList<>();

    public SettingSection(Context context) {
        super(context);
        setOrientation(VERTICAL);
        inflater = LayoutInflater.from(context);
    }

    private View createItemRow(final ItemState item) {
        View row = inflater.inflate(R.layout.uitableview_list_item, this, false);
        bindItemRow(row, item);
        // Enabled is read when the row is built; a change shows only after refresh.
        if (item.isEnabled()) {
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.notifyListener();
                }
            });
        }
        return row;
    }

    private void bindItemRow(View row, ItemState item) {
        ((TextView) row.findViewById(R.id.title)).setText(item.getText());
        TextView labelView = row.findViewById(R.id.label);
        // A row without a label shows its text alone.
        if (item.getLabel() == null) {
            labelView.setVisibility(View.GONE);
        } else {
            labelView.setVisibility(View.VISIBLE);
            labelView.setText(item.getLabel());
        }
    }

    private View createViewRow(final ViewSelector selector) {
        // The selector's own view is added directly. It must have no other parent, or addView
        // throws; refresh frees it first with removeAllViews.
        View view = selector.getView();
        if (selector.isEnabled()) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selector.notifyChanged();
                }
            });
        }
        return view;
    }

    public void setHeaderTitle(String title) {
        headerTitle = title;
    }

    public void addItem(ItemState item) {
        items.add(item);
    }

    public void addViewItem(ViewSelector selector) {
        items.add(selector);
    }

    /**
     * Rebuilds the header and every row from the items.
     */
    public void refresh() {
        // Removes the old header and rows, so refresh can run again after items are added.
        removeAllViews();

        TextView headerView = (TextView) inflater.inflate(R.layout.uitableview_header, this, false);
        headerView.setText(headerTitle);
        addView(headerView);

        for (Selectable item : items) {
            if (item instanceof ItemState) {
                addView(createItemRow((ItemState) item));
            } else {
                addView(createViewRow((ViewSelector) item));
            }
        }
    }

    /**
     * Shows the current text and label of each ItemState row, for example after a label changed.
     * The rows must have been built by refresh; the header is child 0, so item i is child i + 1.
     */
    public void updateItems() {
        // Items added since the last refresh have no row yet, and getChildAt then returns null or
        // a wrong child.
        for (int i = 0; i < items.size(); i++) {
            Selectable item = items.get(i);
            if (item instanceof ItemState) {
                bindItemRow(getChildAt(i + 1), (ItemState) item);
            }
        }
    }
}
