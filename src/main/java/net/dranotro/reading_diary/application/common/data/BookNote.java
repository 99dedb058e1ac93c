/*
 * Holds one note on a book, with its text, page, images and creation time, and renders the page
 * and text for display.
 */
package net.dranotro.reading_diary.application.common.data;

import app.util.DateUtils;

import java.util.List;

public class BookNote {

	public String text;
	public int pageNumber;
	public int bookId;
	public int noteId;
	public long createdTime;
	public List<String> imagePaths;
	public String createdDate;

	/**
	 * createdDate is formatted once here, so later changes to createdTime do not update it. A
	 * negative pageNumber means no page.
	 */
	public BookNote(int bookId, String text, List<String> imagePaths, long createdTime, int noteId, int pageNumber) {
		this.bookId = bookId;
		this.text = text;
		this.imagePaths = imagePaths;
		this.createdTime = createdTime;
		this.createdDate = DateUtils.formatDate(createdTime, DateUtils.FULL_DATE_TIME_FORMAT);
		this.noteId = noteId;
		this.pageNumber = pageNumber;
	}

	public String toDisplayString() {
		final StringBuilder sb = new StringBuilder();
		// Page 0 is still shown; only negative pages are left out. Example: page 12 with text
		// "abc" gives "p. 12", two line breaks, then "abc".
		if (pageNumber >= 0) {
			sb.append("p. ").append(pageNumber).append("\n\n");
		}
		sb.append(text);
		return sb.toString();
	}

	public String getPageText() {
		if (pageNumber >= 0) {
			return String.valueOf(pageNumber);
		} else {
			// Notes without a page give empty text, not null.
			return "";
		}
	}
}
