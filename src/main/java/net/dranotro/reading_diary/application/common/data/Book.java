/*
 * Holds one book's record and derives its reading state from the start and finish dates. A
 * startDate or finishDate of 0 or less means not set, and a bookId of -1 means the book has no id
 * yet. getInputPrompt picks the next value to ask for, and getReadStatus picks the state.
 * copyFrom, the Parcel constructor and writeToParcel move all eleven fields.
 */
package net.dranotro.reading_diary.application.common.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Calendar;

public class Book implements Parcelable {
	public String imagePath;
	public String title;
	public String author;
	/**
	 * -1 marks a book without an id, which hasBookId tests for.
	 */
	public int bookId = -1;
	public int currentPage = 0;
	public int totalPages = 0;
	public long startDate = 0;
	public long finishDate = 0;
	public long updateTime;
	public int category;
	public float rating;

	public boolean matches(String text) {
		// A null or empty query matches every book. Otherwise the text must appear,
		// case-sensitive, in title or author.
		return TextUtils.isEmpty(text) || ((title != null) && title.contains(text)) || ((author != null) && author.contains(text));
	}

	public enum InputPrompt {SHOULD_INPUT_TOTAL_PAGE, SHOULD_INPUT_READ_START_DATE, SHOULD_INPUT_CURRENT_PAGE, SHOULD_INPUT_RATING, NO_ACTION}

	/**
	 * Checks run in order, so the first missing value wins. Example: totalPages 300, startDate set
	 * and finishDate 0 give SHOULD_INPUT_CURRENT_PAGE; with finishDate set as well, the result is
	 * SHOULD_INPUT_RATING.
	 */
	public InputPrompt getInputPrompt() {
		if (totalPages <= 0) {
			return InputPrompt.SHOULD_INPUT_TOTAL_PAGE;
		}
		if (startDate <= 0) {
			return InputPrompt.SHOULD_INPUT_READ_START_DATE;
		}
		if (finishDate <= 0) {
			return InputPrompt.SHOULD_INPUT_CURRENT_PAGE;
		}
		return InputPrompt.SHOULD_INPUT_RATING;
	}

	public ReadState getReadStatus() {
		// A finish date without a start date falls through to WILL_READ.
		if ((startDate > 0) && (finishDate > 0)) {
			return ReadState.READ_COMPLETE;
		} else if ((startDate > 0) && (finishDate <= 0)) {
			return ReadState.NOW_READING;
		}
		return ReadState.WILL_READ;
	}

	public boolean hasBookId() {
		return bookId != -1;
	}

	/**
	 * Apart from a null source, every field is overwritten, bookId and rating included.
	 */
	public void copyFrom(Book book) {
		if (book == null) {
			return;
		}
		bookId = book.bookId;
		imagePath = book.imagePath;
		title = book.title;
		author = book.author;
		currentPage = book.currentPage;
		totalPages = book.totalPages;
		startDate = book.startDate;
		finishDate = book.finishDate;
		updateTime = book.updateTime;
		category = book.category;
		rating = book.rating;
	}

	/**
	 * Works like the constructor below, then sets the id; that constructor on its own leaves
	 * bookId at -1.
	 */
	public Book(String imagePath, String title, String author, int currentPage, int totalPages, long startDate, long finishDate, long updateTime, int category, int bookId, float rating) {
		this(imagePath, title, author, currentPage, totalPages, startDate, finishDate, updateTime, category, rating);
		this.bookId = bookId;
	}

	public Book(String imagePath, String title, String author, int currentPage, int totalPages, long startDate, long finishDate, long updateTime, int category, float rating) {
		this.imagePath = imagePath;
		this.title = title;
		this.author = author;
		this.currentPage = currentPage;
		this.totalPages = totalPages;
		this.startDate = startDate;
		this.finishDate = finishDate;
		this.updateTime = updateTime;
		this.category = category;
		this.rating = rating;
	}

	public Book(int category) {
		// Only updateTime and category are set, and updateTime is the current time.
		this.updateTime = Calendar.getInstance().getTimeInMillis();
		// bookId stays -1, and the page counts and dates stay 0, so getReadStatus gives WILL_READ
		// and getInputPrompt asks for the total pages first.
		this.category = category;
	}

	public Book(Book book) {
		// copyFrom can be overridden, so a subclass's version runs here before that subclass's own
		// field initializers, which run after this constructor returns. A null book leaves every
		// field at its default.
		copyFrom(book);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		// A null imagePath, title or author makes this false, even against the same object.
		// Rating is not compared.
		if (obj instanceof Book) {
			final Book book = (Book) obj;
			return ((imagePath != null) && imagePath.equals(book.imagePath)) && ((title != null) && title.equals(book.title)) && ((author != null) && author.equals(book.author)) && (currentPage == book.currentPage) && (this.totalPages == book.totalPages) && (startDate == book.startDate) && (finishDate == book.finishDate) && (this.bookId == book.bookId) && (updateTime == book.updateTime) && (this.category == book.category);
		}
		return false;
	}

	/**
	 * Reads in exactly the order writeToParcel writes, with bookId between finishDate and
	 * updateTime; a change to one must be made to the other.
	 */
	public Book(Parcel in) {
		imagePath = in.readString();
		title = in.readString();
		author = in.readString();
		currentPage = in.readInt();
		totalPages = in.readInt();
		startDate = in.readLong();
		finishDate = in.readLong();
		bookId = in.readInt();
		updateTime = in.readLong();
		category = in.readInt();
		rating = in.readFloat();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(imagePath);
		dest.writeString(title);
		dest.writeString(author);
		dest.writeInt(currentPage);
		dest.writeInt(totalPages);
		dest.writeLong(startDate);
		dest.writeLong(finishDate);
		dest.writeInt(bookId);
		dest.writeLong(updateTime);
		dest.writeInt(category);
		dest.writeFloat(rating);
	}

	/**
	 * Android uses this to rebuild a Book, or an array of them, from a Parcel.
	 */
	public static final Parcelable.Creator<Book> CREATOR = new Parcelable.Creator<Book>() {
		@Override
		public Book createFromParcel(Parcel in) {
			return new Book(in);
		}

		@Override
		public Book[] newArray(int size) {
			return new Book[size];
		}
	};

	public enum ReadState {
		NOW_READING,
		WILL_READ,
		READ_COMPLETE;

		/**
		 * values() returns a new array on each call, so the array is taken once.
		 */
		private static final ReadState[] STATES = values();

		/**
		 * Maps an ordinal to its state: 0 is NOW_READING, 1 is WILL_READ and 2 is READ_COMPLETE;
		 * any other index gives WILL_READ. Reordering the constants changes this mapping.
		 */
		public static ReadState fromIndex(int index) {
			if ((index >= 0) && (index < STATES.length)) {
				return STATES[index];
			}
			return WILL_READ;
		}
	}
}
