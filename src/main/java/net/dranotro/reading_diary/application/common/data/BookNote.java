package net.dranotro.reading_diary.application.common.data;

import app.util.DateUtils;

import java.util.List;

public class BookNote {

	public String text;
	public int pageNumber;
	public int noteId;
	public int rating;
	public long createdTime;
	public List<String> tags;
	public String createdDate;

	/**
	 * createdDate is formatted once here, so later changes to createdTime do not update it. A
	 * negative startIndex means no page.
	 */
	public BookNote(int noteId, String text, List<String> tags, long createdTime, int rating, int startIndex) {
		this.noteId = noteId;
		this.text = text;
		this.tags = tags;
		this.createdTime = createdTime;
		this.createdDate = DateUtils.formatDate(createdTime, DateUtils.FULL_DATE_TIME_FORMAT);
		this.rating = rating;
		this.pageNumber = startIndex;
	}

	public String toDisplayString() {
		final StringBuilder sb = new StringBuilder();
		// A negative page drops the prefix. Page 12 gives "p. 12", a blank line, then the text.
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
			return "";
		}
	}
}
