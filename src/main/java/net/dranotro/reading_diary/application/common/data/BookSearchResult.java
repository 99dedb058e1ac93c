package net.dranotro.reading_diary.application.common.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of books together with the result total.
 */
public class BookSearchResult {
	/**
	 * getBooks returns this same list, so callers see and share later additions. total stays
	 * null until set.
	 */
	private List<Book> books = new ArrayList<Book>();
	private Integer total;

	public void addBook(Book book) {
		books.add(book);
	}

	public List<Book> getBooks() {
		return books;
	}

	public Integer getTotal() {
		return total;
	}

	public void setTotal(Integer total) {
		this.total = total;
	}
}
