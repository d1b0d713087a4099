/*
 * A plain holder with package-private fields: title and icon are resource ids, and className names
 * the target activity.
 */
package com.lanrovan.takepic;

/**
 * One entry of the settings list: its title and icon resources and the activity class it opens.
 */
final class SettingItem {
	int title;
	int icon;
	String className;

	SettingItem(int title, int icon, String className) {
		this.title = title;
		this.icon = icon;
		this.className = className;
	}
}
