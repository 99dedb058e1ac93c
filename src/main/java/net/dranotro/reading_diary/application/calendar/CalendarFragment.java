/*
 * Shows one month as a 42-cell grid, with a mark on each day that has a reading time in the
 * database. onResume sets the month to the first day of the current month, and the previous and
 * next buttons move it by one month and update the title. Each of these starts a LoadMonthTask,
 * which clones the month, builds the cells and looks up reading times with buildDays. When the
 * task finishes, it puts the new list in days, sets the title and gives the grid a new
 * CalendarDayAdapter. The calendar field must stay on day 1, because buildDays reads its weekday
 * as the weekday of the month's first day.
 */
package net.dranotro.reading_diary.application.calendar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import app.util.BackgroundTask;
import app.util.analytics.Analytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.common.data.CalendarDay;
import net.dranotro.reading_diary.application.shelf.BookShelfFragment;
import net.dranotro.reading_diary.application.database.DatabaseManager;

public class CalendarFragment extends BookShelfFragment implements View.OnClickListener {

	/**
	 * Cells of the month last loaded. Each finished LoadMonthTask replaces the whole list.
	 */
	private ArrayList<CalendarDay> days;
	private DatabaseManager repository;
	/**
	 * Month the buttons step through, always kept on day 1.
	 */
	private Calendar calendar;
	private CalendarDayAdapter adapter;
	private GridView grid;
	private TextView titleView;

	private Calendar preMonth(Calendar cal) {
		// Moving to day 1 before the add keeps DAY_OF_MONTH at 1, which buildDays needs in order
		// to read the month's first weekday. The title changes at once, before the task finishes.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1);
		cal.add(Calendar.MONTH, -1);
		titleView.setText(calendar.get(Calendar.YEAR) + "년 " + (calendar.get(Calendar.MONTH) + 1) + "월");
		return cal;
	}

	private Calendar nextMonth(Calendar cal) {
		// Works like preMonth, but one month forward. For example, from 1 December the add rolls
		// to 1 January of the next year.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1);
		cal.add(Calendar.MONTH, 1);
		titleView.setText(calendar.get(Calendar.YEAR) + "년 " + (calendar.get(Calendar.MONTH) + 1) + "월");
		return cal;
	}

	private void updateAdapter() {
		// A new adapter is built on each load, so the today date it holds is read again each time.
		adapter = new CalendarDayAdapter(getActivity(), days);
		grid.setAdapter(adapter);
	}

	/**
	 * Fills days with 42 cells (six weeks) from a calendar that must be on day 1 of the month to
	 * show, marks each cell that has a reading time, and returns the title text. The calendar is
	 * moved back a month and then forward again to read the previous month's length; starting from
	 * day 1, this returns to the same date.
	 */
	private String buildDays(Calendar calendar, ArrayList<CalendarDay> days) {
		days.clear();
		final int weekday = calendar.get(Calendar.DAY_OF_WEEK);
		int monthDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		calendar.add(Calendar.MONTH, -1);
		int previousMonthDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		calendar.add(Calendar.MONTH, 1);
		int firstWeekday = weekday;
		// Sunday is DAY_OF_WEEK 1, which would give no leading cells; making it 8 gives a full
		// first row of seven previous-month days instead. For example, a month starting on
		// Wednesday (4) gets 3 leading cells.
		if (firstWeekday == Calendar.SUNDAY) {
			firstWeekday = firstWeekday + 7;
		}
		// first day of the previous month shown in the leading cells
		int startDay = previousMonthDays - ((firstWeekday - 1) - 1);
		int iter;
		int iterNext;
		int calendarYear = calendar.get(Calendar.YEAR);
		int calendarMonth = calendar.get(Calendar.MONTH);
		String currentYearMonth = calendarYear + "년 " + (calendarMonth + 1) + "월";
		GregorianCalendar dayStartCal = new GregorianCalendar(calendarYear, calendarMonth - 1, 1);
		GregorianCalendar dayEndCal = new GregorianCalendar(calendarYear, calendarMonth - 1, 1);
		// Example: a Wednesday start after a 30-day month gives startDay 30 - 2 = 28, so the
		// leading cells are 28, 29 and 30. For January, calendarMonth - 1 is -1; the lenient
		// GregorianCalendar rolls this into December of the previous year, while the cell keeps
		// month -1.
		for (iter = 0; iter < (firstWeekday - 1); iter++) {
			final int startDayIter = iter + startDay;
			dayStartCal.set(calendarYear, calendarMonth - 1, startDayIter);
			// Each cell spans from its day's midnight to the next day's midnight. On a month's
			// last day, day + 1 rolls over into the following month.
			dayEndCal.set(calendarYear, calendarMonth - 1, startDayIter + 1);
			final CalendarDay day = new CalendarDay(calendarMonth - 1, Integer.toString(startDayIter), false, dayStartCal.getTimeInMillis(), dayEndCal.getTimeInMillis());
			days.add(day);
		}
		dayStartCal.set(GregorianCalendar.MONTH, calendarMonth);
		dayEndCal.set(GregorianCalendar.MONTH, calendarMonth);
		for (iter = 1; iter <= monthDays; iter = iterNext) {
			dayStartCal.set(calendarYear, calendarMonth, iter);
			iterNext = iter + 1;
			dayEndCal.set(calendarYear, calendarMonth, iterNext);
			final CalendarDay day = new CalendarDay(calendarMonth, Integer.toString(iter), true, dayStartCal.getTimeInMillis(), dayEndCal.getTimeInMillis());
			days.add(day);
		}
		dayStartCal.set(GregorianCalendar.MONTH, calendarMonth + 1);
		dayEndCal.set(GregorianCalendar.MONTH, calendarMonth + 1);
		// fill the rest of the six-week grid with the next month
		final int nextMonthLimit = 42 - (monthDays + firstWeekday - 1) + 1;
		for (iter = 1; iter < nextMonthLimit; iter = iterNext) {
			dayStartCal.set(calendarYear, calendarMonth + 1, iter);
			iterNext = iter + 1;
			dayEndCal.set(calendarYear, calendarMonth + 1, iterNext);
			final CalendarDay day = new CalendarDay(calendarMonth + 1, Integer.toString(iter), false, dayStartCal.getTimeInMillis(), dayEndCal.getTimeInMillis());
			days.add(day);
		}
		// The database is queried once for the whole span, from the first leading cell's start to
		// the last trailing cell's end.
		final long startTime = days.get(0).startMillis;
		final long endTime = days.get(days.size() - 1).endMillis;
		final List<Long> threadTimes = repository.getThreadTimes(startTime, endTime);
		final int numThreads = threadTimes.size();
		int startTimeIndex = 0;
		// Merges the times into the cells. Times before a cell's start are skipped. The first time
		// inside [start, end) marks the cell, and the next cell's scan begins from that time. The
		// first time at or past the end leaves the cell unmarked. This works as a merge only when
		// the times come in ascending order.
		for (final CalendarDay day : days) {
			for (int timeIndex = startTimeIndex; timeIndex < numThreads; timeIndex++) {
				final Long threadTime = threadTimes.get(timeIndex);
				if (threadTime < day.startMillis) {
					continue;
				}
				if (threadTime < day.endMillis) {
					day.hasReading = true;
					startTimeIndex = timeIndex;
					break;
				}
				day.hasReading = false;
				break;
			}
		}
		return currentYearMonth;
	}

	public static CalendarFragment newInstance() {
		return new CalendarFragment();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.pre_month_button:
				// The title changes here, and the cells follow when the task posts them.
				calendar = preMonth(calendar);
				new LoadMonthTask(getActivity()).execute();
				break;
			case R.id.next_month_button:
				calendar = nextMonth(calendar);
				new LoadMonthTask(getActivity()).execute();
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.calendar_layout, null);
		final Context context = getActivity();
		repository = DatabaseManager.getInstance(context);
		grid = view.findViewById(R.id.calendar_view);
		titleView = view.findViewById(R.id.calendar_title);
		final GridView gridWeek = view.findViewById(R.id.calendar_days);
		// The header is built once from a string array, and its order must match the day cells,
		// whose column 0 is Sunday.
		final String[] weekdayNames = getResources().getStringArray(R.array.days_array);
		final WeekdayAdapter weekAdapter = new WeekdayAdapter(context, weekdayNames);
		gridWeek.setAdapter(weekAdapter);
		final ImageButton btPreMonth = view.findViewById(R.id.pre_month_button);
		final ImageButton btNextMonth = view.findViewById(R.id.next_month_button);
		btPreMonth.setOnClickListener(this);
		btNextMonth.setOnClickListener(this);
		// Each load builds its own list and puts it here when done, and the adapter is given that list.
		this.days = new ArrayList<>();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume goes back to the current month, whatever month was shown before.
		calendar = Calendar.getInstance();
		calendar.set(GregorianCalendar.DAY_OF_MONTH, 1);
		new LoadMonthTask(getActivity()).execute();
	}

	@Override
	public void onStart() {
		super.onStart();
		Analytics.getInstance().trackScreen(getActivity(), "Calendar");
	}

	private class LoadMonthTask extends BackgroundTask<Void> {
		public LoadMonthTask(Context context) {
		}

		private String title;
		// A copy of the month and a list of its own, taken on the main thread, so the buttons'
		// calendar and the list the shown adapter reads are not changed by the background thread.
		private final Calendar month = (Calendar) calendar.clone();
		private final ArrayList<CalendarDay> monthCells = new ArrayList<>();

		@Override
		protected boolean doInBackground() {
			// Works only on the task's own month and list; days is swapped in afterwards.
			title = buildDays(month, monthCells);
			return true;
		}

		@Override
		protected void onPostExecute(boolean success) {
			// The finished list becomes days, and a new adapter is built on it, so the grid
			// switches to the new month in one step.
			days = monthCells;
			titleView.setText(title);
			updateAdapter();
		}
	}
}
