/*
 * Builds the rows of the drawer menu, with one of three layouts picked by each item's type.
 * getItemViewType returns the type ordinal, so ListView only hands back a recycled row of the same
 * layout, and getView binds new data into it. getItemId returns the item's own id, which
 * MainActivity reads in onItemClick to pick a screen.
 */
package net.dranotro.reading_diary.application.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ViewUtils;

import java.util.List;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.common.data.CountMenuItem;
import net.dranotro.reading_diary.application.common.data.MainMenuItem;

public class MainMenuAdapter extends ArrayAdapter<MainMenuItem> {

	LayoutInflater inflater;
	/**
	 * The same list given to ArrayAdapter; getView reads it directly.
	 */
	List<MainMenuItem> items;

	public MainMenuAdapter(Context context, List<MainMenuItem> items) {
		super(context, 0, items);
		inflater = LayoutInflater.from(context);
		this.items = items;
	}

	/**
	 * Count rows show the icon, the title and the number as text, such as a shelf's book count.
	 */
	private void bindCountRow(CountMenuItem item, View view) {
		ImageView iconImage = ViewUtils.findViewByIdCached(view, R.id.row_icon);
		TextView title = ViewUtils.findViewByIdCached(view, R.id.row_title);
		TextView count = ViewUtils.findViewByIdCached(view, R.id.row_count);

		iconImage.setImageDrawable(item.icon);
		title.setText(item.title);
		count.setText(String.valueOf(item.count));
	}

	private void bindClickableRow(MainMenuItem item, View view) {
		ImageView iconImage = ViewUtils.findViewByIdCached(view, R.id.row_icon);
		TextView title = ViewUtils.findViewByIdCached(view, R.id.row_title);

		iconImage.setImageDrawable(item.icon);
		title.setText(item.title);
	}

	private void bindGroupRow(MainMenuItem item, View view) {
		TextView title = ViewUtils.findViewByIdCached(view, R.id.row_title);
		title.setText(item.title);
	}

	/**
	 * Any item typed CLICKABLE_COUNT_MENU must be a CountMenuItem, or the cast fails.
	 */
	private void bindRow(MainMenuItem item, View view) {
		switch (item.type) {
			case GROUP_MENU:
				bindGroupRow(item, view);
				break;
			case CLICKABLE_COUNT_MENU:
				bindCountRow((CountMenuItem) item, view);
				break;
			case CLICKABLE_MENU:
				bindClickableRow(item, view);
				break;
		}
	}

	/**
	 * A type not listed falls back to the group layout.
	 */
	private View inflateRow(MainMenuItem item, ViewGroup parent) {
		View convertView;

		switch (item.type) {
			case GROUP_MENU:
				convertView = inflater.inflate(R.layout.main_menu_group_row, parent, false);
				break;
			case CLICKABLE_COUNT_MENU:
				convertView = inflater.inflate(R.layout.main_menu_clickable_count_row, parent, false);
				break;
			case CLICKABLE_MENU:
				convertView = inflater.inflate(R.layout.main_menu_clickable_row, parent, false);
				break;
			default:
				convertView = inflater.inflate(R.layout.main_menu_group_row, parent, false);
				break;
		}
		return convertView;
	}

	@Override
	public long getItemId(int position) {
		// Menu id from buildMenuItems, such as 1003 for shelf seq 3, not the position.
		return getItem(position).id;
	}

	@Override
	public int getItemViewType(int position) {
		// Each ordinal must be under getViewTypeCount, so the type enum is limited to three values
		// for this adapter.
		return getItem(position).type.ordinal();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MainMenuItem item = items.get(position);

		// A recycled view already has this type's layout, since view types keep layouts apart.
		if (convertView == null) {
			convertView = inflateRow(item, parent);
		}

		// bind data
		bindRow(item, convertView);

		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		// Number of menu row types
		return 3;
	}
}
