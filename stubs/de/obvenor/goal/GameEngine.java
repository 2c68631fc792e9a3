package de.obvenor.goal;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stand-in for the game's engine, the emulated machine that runs the football game, which is not
 * part of this project. It only lets the app run: it moves a marker by the joystick bits, shows
 * fire, the score display and the team edition plainly, and sounds a tone while fire is held.
 */
final class GameEngine {
	/** A PAL picture. */
	static final int WIDTH = 320, HEIGHT = 256;
	private final boolean modern;
	private boolean hud;
	private int x = WIDTH / 2, y = HEIGHT / 2;
	private long sample;

	GameEngine(boolean modern) { this.modern = modern; }

	/** The larger score display. */
	void hud(boolean large) { hud = large; }

	/** Runs one field from the joystick bits that ControllerInput.encode packs. */
	void runField(int joystick, boolean fire, int[] frame, short[] samples) {
		boolean left = (joystick & 0x200) != 0, right = (joystick & 0x002) != 0;
		boolean up = left ^ (joystick & 0x100) != 0, down = right ^ (joystick & 0x001) != 0;
		x = Math.max(4, Math.min(WIDTH - 5, x + (right ? 2 : 0) - (left ? 2 : 0)));
		y = Math.max(4, Math.min(HEIGHT - 5, y + (down ? 2 : 0) - (up ? 2 : 0)));
		Arrays.fill(frame, 0xFF1E7A32);
		// The score display is a bar in the team edition's colour, twice as high when large.
		Arrays.fill(frame, 0, WIDTH * (hud ? 24 : 12), modern ? 0xFF2050C0 : 0xFFC03020);
		for (int row = y - 4; row <= y + 4; ++row) {
			Arrays.fill(frame, row * WIDTH + x - 4, row * WIDTH + x + 5, fire ? 0xFFFFE040 : 0xFFFFFFFF);
		}
		// A 441 Hz square wave on both channels while fire is held.
		for (int index = 0; index < samples.length; ++index) {
			samples[index] = (short)(fire ? ((sample + index / 2) / 50 % 2 == 0 ? 6000 : -6000) : 0);
		}
		sample += samples.length / 2;
	}

	byte[] save() { return ByteBuffer.allocate(8).putInt(x).putInt(y).array(); }

	void load(byte[] state) { ByteBuffer buffer = ByteBuffer.wrap(state); x = buffer.getInt(); y = buffer.getInt(); }
}
