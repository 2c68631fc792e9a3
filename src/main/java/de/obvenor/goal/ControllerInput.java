/*
 * Turns stick and hat axis values into a four-bit direction mask, then packs that mask into output
 * bits.
 */
package de.obvenor.goal;

final class ControllerInput {
	static final int LEFT = 1, RIGHT = 2, UP = 4, DOWN = 8;
	static volatile float deadzone = 0.24f;

	static int axis(float value, float flat) {
		// The device's own flat region wins when it is wider than the shared deadzone, so 0.3 with
		// a flat of 0.1 counts as 1.
		float dead = Math.max(deadzone, flat);
		return value < -dead ? -1 : value > dead ? 1 : 0;
	}

	static int directions(float stickX, float stickY, float flatX,
		float flatY, float hatX, float hatY) {
		// A pressed hat overrides the stick, but only on its own axis.
		int x = axis(hatX, 0), y = axis(hatY, 0);
		if (x == 0) x = axis(stickX, flatX);
		if (y == 0) y = axis(stickY, flatY);
		return (x < 0 ? LEFT : x > 0 ? RIGHT : 0)
			| (y < 0 ? UP : y > 0 ? DOWN : 0);
	}

	/** Packs the direction mask into output bits; opposite directions cancel each other. */
	static int encode(int mask) {
		boolean left = (mask & LEFT) != 0;
		boolean right = (mask & RIGHT) != 0;
		boolean up = (mask & UP) != 0;
		boolean down = (mask & DOWN) != 0;
		if (left && right) left = right = false;
		if (up && down) up = down = false;
		// Because opposites cancel first, UP|LEFT|RIGHT encodes to 0x100 alone.
		return (left ? 0x200 : 0) | ((left ^ up) ? 0x100 : 0)
			| (right ? 0x002 : 0) | (right ^ down ? 0x001 : 0);
	}
}
