package net.dranotro.reading_diary.application.common.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of books together with an optional group id.
 */
public class BookSearchResult {
	/**
	 * getBooks returns this same list, so callers see and share later additions. groupId stays
	 * null until set.
	 */
	private List<Book> books = new ArrayList<Book>();
	private Integer groupId;

	public void addBook(Book book) {
		books.add(book);
	}

	public List<Book> getBooks() {
		return books;
	}

	public Integer getGroupId() {
		return groupId;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}
}
