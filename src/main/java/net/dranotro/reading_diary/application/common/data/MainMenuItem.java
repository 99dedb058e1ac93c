package net.dranotro.reading_diary.application.common.data;

import android.graphics.drawable.Drawable;

public class MainMenuItem {
	public enum MenuType {GROUP_MENU, CLICKABLE_MENU, CLICKABLE_COUNT_MENU}
	public String title;
	public Drawable icon;
	public MenuType type;
	public int id;

	/**
	 * The group argument is stored in id, not in a separate group field.
	 */
	public MainMenuItem(String title, Drawable icon, MenuType type, int group) {
		this.title = title;
		this.icon = icon;
		this.type = type;
		// Code that reads id gets this group value, since the class keeps no other number.
		this.id = group;
	}


	/**
	 * Builds an item with a null icon.
	 */
	public MainMenuItem(String title, MenuType type, int group) {
		this(title, null, type, group);
	}

}
