package de.obvenor.goal;

import android.content.SharedPreferences;

import java.lang.reflect.Field;

/**
 * The player's settings. Every field is stored in SharedPreferences under its own name; a loaded
 * copy serves as the draft that a dialog edits.
 */
final class SettingsDraft {
	int aspect, volume = 80, deadzone = 24, tab, slot;
	boolean hd = true, hud, modern;
	/** Touch buttons: size and opacity in percent, positions in percent of the width and height. */
	boolean controls;
	int size, opacity, lx, rx, vertical;

	SettingsDraft() { resetTouch(); }

	void resetTouch() { controls = true; size = 100; opacity = 60; lx = 15; rx = 85; vertical = 70; }

	static SettingsDraft load(SharedPreferences preferences) {
		SettingsDraft draft = new SettingsDraft();
		try {
			for (Field field : SettingsDraft.class.getDeclaredFields()) {
				if (field.getType() == int.class) field.setInt(draft, preferences.getInt(field.getName(), field.getInt(draft)));
				else field.setBoolean(draft, preferences.getBoolean(field.getName(), field.getBoolean(draft)));
			}
		} catch (IllegalAccessException e) { throw new IllegalStateException(e); }
		return draft;
	}

	void save(SharedPreferences preferences) {
		SharedPreferences.Editor editor = preferences.edit();
		try {
			for (Field field : SettingsDraft.class.getDeclaredFields()) {
				if (field.getType() == int.class) editor.putInt(field.getName(), field.getInt(this));
				else editor.putBoolean(field.getName(), field.getBoolean(this));
			}
		} catch (IllegalAccessException e) { throw new IllegalStateException(e); }
		editor.apply();
	}
}
