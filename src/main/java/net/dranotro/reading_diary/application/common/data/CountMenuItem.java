package net.dranotro.reading_diary.application.common.data;

import android.graphics.drawable.Drawable;

/**
 * A clickable menu item that carries a count.
 */
public class CountMenuItem extends MainMenuItem {
	public int count;

	/**
	 * The type is always CLICKABLE_COUNT_MENU. groupId ends up in id.
	 */
	public CountMenuItem(String title, Drawable icon, int groupId, int count) {
		super(title, icon, MenuType.CLICKABLE_COUNT_MENU, groupId);
		this.count = count;
	}
}
