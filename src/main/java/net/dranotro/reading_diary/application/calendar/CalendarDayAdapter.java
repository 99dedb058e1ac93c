/*
 * Supplies the cells of a month grid to a GridView, one inflated cell per CalendarDay in the given
 * list, reusing the convertView the grid passes back. getView inflates a cell when needed and
 * hands it to bindDay. bindDay sets the label, shows the check mark for days with readings and the
 * today marker, and picks the background and text color from whether the day belongs to the shown
 * month and from its column. The list reference is stored as given and read on each call.
 */
package net.dranotro.reading_diary.application.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ViewUtils;

import java.util.Date;
import java.util.List;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.common.data.CalendarDay;

public class CalendarDayAdapter extends BaseAdapter {

	/**
	 * Cells in grid order: position p is cell p of the grid, and p % 7 is its column.
	 */
	private List<CalendarDay> days;
	private LayoutInflater inflater;
	/**
	 * currentMonth and currentYear come from Date.getMonth and Date.getYear, so the month is
	 * 0-based like Calendar.MONTH and the year is the year minus 1900.
	 */
	private int currentMonth;
	private int currentYear;
	/**
	 * Day of the month as plain digits, such as "7", in the same form as the labels built with
	 * Integer.toString.
	 */
	private String todayLabel;
	private int otherMonthTextColor;
	private int dayTextColor;

	public CalendarDayAdapter(Context context, List<CalendarDay> days) {
		final Resources resources = context.getResources();
		dayTextColor = resources.getColor(android.R.color.black);
		otherMonthTextColor = resources.getColor(R.color.grey_hex_c4);
		this.days = days;
		this.inflater = LayoutInflater.from(context);
		// Today's date, month and year are taken once, when the adapter is built, so the today
		// marker follows the date of the last reload.
		final Date today = new Date();
		todayLabel = String.valueOf(today.getDate());
		currentMonth = today.getMonth();
		currentYear = today.getYear();
	}

	@Override
	public int getCount() {
		return days.size();
	}

	@Override
	public Object getItem(int position) {
		return days.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled cell keeps whatever its last day set, so bindDay resets every part it
		// changes.
		if (convertView == null) {
			view = this.inflater.inflate(R.layout.day, null);
		}
		bindDay(position, view);
		return view;
	}

	private void bindDay(int position, View view) {
		final CalendarDay day = this.days.get(position);
		if (day != null) {
			final FrameLayout dayBg = ViewUtils.findViewByIdCached(view, R.id.day_background);
			final TextView dayTextView = ViewUtils.findViewByIdCached(view, R.id.day);
			final ImageView checkIv = ViewUtils.findViewByIdCached(view, R.id.check_image);
			final ImageView todayImageView = ViewUtils.findViewByIdCached(view, R.id.today);
			// Both markers are hidden first because a recycled view may still show them from
			// another day.
			checkIv.setVisibility(View.INVISIBLE);
			todayImageView.setVisibility(View.INVISIBLE);
			dayTextView.setText(day.label);
			if (day.hasReading) {
				checkIv.setVisibility(View.VISIBLE);
			}
			// Only cells of the shown month can get the today marker and the column colors. The
			// year is read from the cell's start time with the same 1900-based Date.getYear as
			// currentYear.
			if (day.inCurrentMonth) {
				// Day labels repeat every month, so the month and the year must match as well before
				// the today marker is shown.
				if ((day.month == currentMonth) && day.label.equals(todayLabel)
						&& (new Date(day.startMillis).getYear() == currentYear)) {
					todayImageView.setVisibility(View.VISIBLE);
				}
				dayTextView.setTextColor(dayTextColor);
				// Each grid row starts at a multiple of seven, so position % 7 is the column: 0
				// red, 6 blue, the rest plain, the same colors the weekday header gives those
				// columns. For example, position 13 gives 6, which is blue.
				switch (position % 7) {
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
			} else {
				// Leading and trailing days of the neighbouring months are all gray with lighter
				// text, whatever their column.
				dayBg.setBackgroundResource(R.drawable.calendar_grid_gray);
				dayTextView.setTextColor(otherMonthTextColor);
			}
		}
	}
}
