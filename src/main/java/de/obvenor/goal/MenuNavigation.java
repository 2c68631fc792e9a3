package de.obvenor.goal;

import java.util.HashSet;
import java.util.Set;

/**
 * Moves a selection within 0..size-1. A held stick or d-pad moves it once until it is centred or
 * released; a confirm or cancel key counts only on the release of a press seen by this menu.
 */
final class MenuNavigation {
	int selected;
	private final int size;
	private int held;
	private final Set<Integer> pressed = new HashSet<>();

	MenuNavigation(int size) { this.size = size; }

	/** Takes the stick's direction, -1 up, 0 centred, 1 down; true when the selection moved. */
	boolean axis(int direction) {
		if (direction == held) return false;
		held = direction;
		int next = Math.max(0, Math.min(size - 1, selected + direction));
		if (next == selected) return false;
		selected = next; return true;
	}

	boolean key(int direction, boolean down) { return axis(down ? direction : 0); }

	void confirmDown(int key) { pressed.add(key); }

	boolean confirmUp(int key) { return pressed.remove(key); }

	void cancelDown(int key) { pressed.add(key); }

	boolean cancelUp(int key) { return pressed.remove(key); }

	void focusLost() { pressed.clear(); held = 0; }
}
