package net.dranotro.reading_diary.application.common.data;

public class UpdatedBook extends Book {
	public boolean changed = false;

	/**
	 * Constructor by Book object
	 *
	 * @param book Book object
	 */
	public UpdatedBook(Book book) {
		// super(book) runs the copyFrom override before the changed initializer runs, so a new
		// instance still starts with changed false.
		super(book);
	}

	@Override
	public void copyFrom(Book book) {
		// changed only ever goes from false to true here. A copy that equals this book leaves it
		// as it was.
		if (!equals(book)) {
			changed = true;
		}
		super.copyFrom(book);
	}

	/**
	 * Returns Book object
	 *
	 * @return Book object
	 */
	public Book toBook() {
		return new Book(this);
	}

	public UpdatedBook(Book book, boolean changed) {
		super(book);
		this.changed = changed;
	}
}
