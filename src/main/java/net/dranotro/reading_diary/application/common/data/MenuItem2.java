package net.dranotro.reading_diary.application.common.data;

import android.graphics.drawable.Drawable;

public class MenuItem2 {
	public enum MenuItemType {GROUP_MENU, CLICKABLE_MENU, CLICKABLE_COUNT_MENU}
	public String title;
	public Drawable icon;
	public MenuItemType type;
	public int position;

	/**
	 * The group argument is stored in position, not in a separate group field.
	 */
	public MenuItem2(String title, Drawable icon, MenuItemType type, int group) {
		this.title = title;
		this.icon = icon;
		this.type = type;
		this.position = group;
	}


	/**
	 * Builds an item with a null icon.
	 */
	public MenuItem2(String title, MenuItemType type, int group) {
		this(title, null, type, group);
	}

}
