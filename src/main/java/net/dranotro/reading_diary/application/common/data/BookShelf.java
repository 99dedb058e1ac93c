package net.dranotro.reading_diary.application.common.data;

public class BookShelf {
	public long createdTime;
	public int pageNumber;

	public String text;

	public int color;

	public int chapter;

	/**
	 * startIndex2 is stored as pageNumber. createdTime is left at 0.
	 */
	public BookShelf(int startIndex2, String text, int color) {
		this.pageNumber = startIndex2;
		this.text = text;
		this.chapter = color;
	}
}
