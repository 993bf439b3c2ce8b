/*
 * Pairs a display name with a value; toString returns the name, which ArrayAdapter uses as the row
 * text.
 */
package com.valmelia.ui.activities;

final class AppStoreItem {
	final AppStoreActivity activity;
	private String name;

	String value;

	AppStoreItem(AppStoreActivity activity, String name, String value) {
		this.activity = activity;
		this.name = name;
		this.value = value;
	}

	@Override
	public final String toString() {
		return name;
	}
}
