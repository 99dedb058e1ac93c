package net.dranotro.reading_diary.application.common.data;

/**
 * One row of the changelog list. type 1 is a version header and 2 a numbered change; prefix is the
 * version prefix or the list number, such as "2.".
 */
public class ChangelogItem {
	public int type;
	public String prefix;
	public String text;

	/**
	 * Nothing is checked. Any type, and a null prefix or text, are stored as given.
	 */
	public ChangelogItem(int type, String prefix, String text) {
		this.type = type;
		this.prefix = prefix;
		this.text = text;
	}
}
