/*
 * One grid cell, with its month, label and time span; the reading check treats startMillis as
 * inclusive and endMillis as exclusive.
 */
package net.dranotro.reading_diary.application.common.data;

public class CalendarDay {
	/**
	 * Neighbouring-month cells can hold -1 or 12 at the year's ends.
	 */
	public int month;
	public boolean inCurrentMonth;
	public String label;
	public boolean hasReading;
	public long startMillis;
	public long endMillis;

	public CalendarDay(int month, String label, boolean inCurrentMonth, long startTime, long endTime) {
		this.month = month;
		this.label = label;
		this.inCurrentMonth = inCurrentMonth;
		this.startMillis = startTime;
		this.endMillis = endTime;
		this.hasReading = false;
	}
}
