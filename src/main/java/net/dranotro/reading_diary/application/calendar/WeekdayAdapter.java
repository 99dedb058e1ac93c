/*
 * Supplies the weekday names for the header row above the calendar grid, one inflated cell per
 * name, reusing the convertView the grid passes back. Each cell gets its name and a background
 * chosen by position: red for the first, blue for the seventh, plain for the rest. These are the
 * same colors the day cells use in those columns.
 */
package net.dranotro.reading_diary.application.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.ViewUtils;

import net.dranotro.reading_diary.R;

public class WeekdayAdapter extends BaseAdapter {

	private String[] names;
	private LayoutInflater inflater;

	public WeekdayAdapter(Context context, String[] names) {
		this.names = names;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public Object getItem(int position) {
		return names[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (convertView == null) {
			view = this.inflater.inflate(R.layout.day_of_week, null);
		}
		bindName(position, view);
		return view;
	}

	private void bindName(int position, View view) {
		final String name = names[position];
		final FrameLayout dayBg = ViewUtils.findViewByIdCached(view, R.id.day_background);
		final TextView dayTextView = ViewUtils.findViewByIdCached(view, R.id.day);
		if (name != null) {
			dayTextView.setText(name);
			// Colors follow the position, not the name, so the names array must list the weekdays
			// in the grid's column order, starting with the column that is red.
			switch (position) {
				case 0:
					dayBg.setBackgroundResource(R.drawable.calendar_grid_red);
					break;
				case 6:
					dayBg.setBackgroundResource(R.drawable.calendar_grid_blue);
					break;
				default:
					dayBg.setBackgroundResource(R.drawable.calendar_grid);
					break;
			}
		}
	}
}
