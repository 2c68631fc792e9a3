/*
 * Shows an eight-entry pause menu and reports the chosen entry index through Choice. The menu can
 * be driven by touch, by D-pad keys, by an analog stick or hat, and by confirm or cancel keys.
 * MenuNavigation keeps the selected index and the state of pressed keys: key and axis handlers
 * feed it events and refocus a button whenever it reports a change, while touch focus writes the
 * index back into it. Every cancel path, whether a cancel key or the dialog being cancelled,
 * reports index 0.
 */
package de.obvenor.goal;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

final class GamepadPauseDialog extends Dialog {
	interface Choice { void selected(int index); }

	/**
	 * Sized to the eight buttons; its selected index indexes buttons directly.
	 */
	private final MenuNavigation navigation = new MenuNavigation(8);
	private final Button[] buttons = new Button[8];
	private final Choice choice;

	GamepadPauseDialog(Context context, Choice choice, boolean controllerActive) {
		super(context); this.choice = choice;
		setTitle("Spiel pausiert");
		setCanceledOnTouchOutside(false);
		if (controllerActive) navigation.axis(0);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		// This padding is given in raw pixels.
		root.setPadding(20, 8, 20, 8);
		String[] labels = {"Weiterspielen", "Speichern und zum Start",
			"Ohne Speichern zum Start", "Fehlerbericht", "Einstellungen",
			"Speicherplatz wählen", "Vorherige Sicherung laden",
			"Speichern und weiterspielen"};
		for (int index = 0; index < labels.length; ++index) {
			Button button = new Button(context); buttons[index] = button;
			button.setText(labels[index]); button.setAllCaps(false);
			int selected = index;
			button.setOnClickListener(view -> activate(selected));
			// When focus is moved by touch or by the system, this keeps the navigation index in
			// step and repaints the buttons.
			button.setOnFocusChangeListener((view, focused) -> {
				if (focused) { navigation.selected = selected; highlight(); }
			});
			root.addView(button);
		}
		ScrollView scroll = new ScrollView(context);
		scroll.setFillViewport(true); scroll.addView(root); setContentView(scroll);
		// Once the dialog is on screen, the window becomes full width and the current entry gets
		// focus.
		setOnShowListener(shown -> { getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
			WindowManager.LayoutParams.WRAP_CONTENT); showSelection(); });
		setOnCancelListener(canceled -> this.choice.selected(0));
	}

	/**
	 * The dialog is dismissed before the callback, so the choice handler runs with the menu
	 * already closed.
	 */
	private void activate(int selected) { dismiss(); choice.selected(selected); }

	private void highlight() {
		for (int index = 0; index < buttons.length; ++index) {
			// Skips slots that are not yet filled.
			if (buttons[index] == null) continue;
			boolean selected = index == navigation.selected;
			buttons[index].setBackgroundTintList(android.content.res.ColorStateList.valueOf(
				selected ? Color.rgb(43, 83, 62) : Color.rgb(224, 228, 225)));
			buttons[index].setTextColor(selected ? Color.WHITE : Color.BLACK);
		}
	}

	private void showSelection() { buttons[navigation.selected].requestFocus(); highlight(); }

	private boolean confirm(int key) { return key == KeyEvent.KEYCODE_BUTTON_A
		|| key == KeyEvent.KEYCODE_BUTTON_X || key == KeyEvent.KEYCODE_ENTER
		|| key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER
		|| key == KeyEvent.KEYCODE_SPACE; }

	private boolean cancel(int key) { return key == KeyEvent.KEYCODE_BUTTON_START
		|| key == KeyEvent.KEYCODE_BUTTON_SELECT || key == KeyEvent.KEYCODE_BUTTON_B
		|| key == KeyEvent.KEYCODE_BACK; }

	@Override public boolean dispatchKeyEvent(KeyEvent event) {
		int key = event.getKeyCode();
		boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
		boolean up = event.getAction() == KeyEvent.ACTION_UP;
		if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
			// Only releases and first presses count, so auto-repeat does not scroll. Both
			// directions are consumed even when nothing changes, which keeps the default focus
			// search out.
			if ((up || down && event.getRepeatCount() == 0)
					&& navigation.key(key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1, down)) {
				showSelection();
			}
			return true;
		}
		if (confirm(key)) {
			if (down && event.getRepeatCount() == 0) navigation.confirmDown(key);
			// The entry fires on release, and only when confirmUp accepts this release and the
			// system has not cancelled the key.
			if (up && navigation.confirmUp(key) && !event.isCanceled()) {
				activate(navigation.selected);
			}
			return true;
		}
		if (cancel(key)) {
			if (down && event.getRepeatCount() == 0) navigation.cancelDown(key);
			// Cancel keys act like choosing the first entry.
			if (up && navigation.cancelUp(key) && !event.isCanceled()) activate(0);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Returns the device's flat region for the axis, or 0 when no device or range is reported.
	 */
	static float flat(InputDevice device, int axis, int source) {
		InputDevice.MotionRange range = device == null ? null
			: device.getMotionRange(axis, source);
		return range == null ? 0 : range.getFlat();
	}

	/** The stick and hat of a joystick event as ControllerInput directions; the game reads them too. */
	static int directions(MotionEvent event) {
		InputDevice device = event.getDevice();
		return ControllerInput.directions(event.getAxisValue(MotionEvent.AXIS_X),
			event.getAxisValue(MotionEvent.AXIS_Y),
			flat(device, MotionEvent.AXIS_X, event.getSource()),
			flat(device, MotionEvent.AXIS_Y, event.getSource()),
			event.getAxisValue(MotionEvent.AXIS_HAT_X),
			event.getAxisValue(MotionEvent.AXIS_HAT_Y));
	}

	@Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
		if (!event.isFromSource(InputDevice.SOURCE_JOYSTICK)
				|| event.getActionMasked() != MotionEvent.ACTION_MOVE) {
			return super.dispatchGenericMotionEvent(event);
		}
		int directions = directions(event);
		// Down gives 1, up gives -1, and neither gives 0; ControllerInput never sets both.
		int direction = ((directions & ControllerInput.DOWN) != 0 ? 1 : 0)
			- ((directions & ControllerInput.UP) != 0 ? 1 : 0);
		if (navigation.axis(direction)) showSelection();
		// Every joystick move is consumed, whether or not the selection moved.
		return true;
	}

	@Override public void onWindowFocusChanged(boolean focused) {
		super.onWindowFocusChanged(focused);
		// Key releases that happen while this window is unfocused never arrive here, which is why
		// navigation is told when focus is lost.
		if (!focused) navigation.focusLost();
	}
}
