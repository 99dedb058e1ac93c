package net.dranotro.reading_diary.application.common.data;

public class BookShelf {
	public long lastUpdateTime;
	public int seq;

	public String title;

	public int color;

	public int bookCount;

	/**
	 * seq is the shelf's row seq. lastUpdateTime and bookCount are left at 0.
	 */
	public BookShelf(int seq, String title, int color) {
		this.seq = seq;
		this.title = title;
		this.color = color;
	}
}
