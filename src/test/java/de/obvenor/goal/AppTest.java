/*
 * Runs the app in Robolectric with native graphics and drives it as a user does, by tapping
 * labelled views and sending keys, joystick motion and touches. It then reads back the settings,
 * the stored preferences, the engine's saved state and the picture's pixels. start destroys the
 * previous activity before building a new one, so a fresh onCreate reads what the last one stored.
 * The game threads really run, so checks on the engine go through waitFor, which polls while
 * draining the main looper. marker reads two ints from the front of the engine's save state, and
 * markerColour samples picture at them.
 */
package de.obvenor.goal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app run from MainActivity as a user runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
	ActivityController<MainActivity> controller;
	MainActivity activity;

	/**
	 * Tearing down first lets a second start in the same test see what the first one saved; setup
	 * takes the new activity through to resumed.
	 */
	MainActivity start() {
		if (controller != null) controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return activity = controller.get();
	}

	/**
	 * Every test calls start at least once, so controller is set here.
	 */
	@After public void end() { controller.pause().stop().destroy(); }

	/** All views of a type under root, in drawing order. */
	static <T extends View> List<T> all(View root, Class<T> type, List<T> found) {
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup) {
			// Depth-first, so parents come before their children.
			for (int index = 0; index < ((ViewGroup)root).getChildCount(); ++index) all(((ViewGroup)root).getChildAt(index), type, found);
		}
		return found;
	}

	/**
	 * The first match, or an exception when none is found.
	 */
	static <T extends View> T find(View root, Class<T> type) { return all(root, type, new ArrayList<>()).get(0); }

	static TextView text(View root, String text) {
		for (TextView view : all(root, TextView.class, new ArrayList<>())) if (text.equals(view.getText().toString())) return view;
		throw new AssertionError("no view shows " + text);
	}

	/**
	 * Runs queued main-thread work such as dialog listeners and posted invalidations.
	 */
	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	static void click(View root, String text) { text(root, text).performClick(); idle(); }

	View screen() { return activity.getWindow().getDecorView(); }

	/**
	 * The newest dialog's decor view, so searches cover its whole content, buttons included.
	 */
	static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 300 tries 10 ms apart, about three seconds, idling each time so main-thread work
		// posted by the game threads runs.
		for (int tries = 0; tries < 300 && !condition.getAsBoolean(); ++tries) { Thread.sleep(10); idle(); }
		assertTrue(condition.getAsBoolean());
	}

	static void touch(View view, int action, float x, float y) {
		// A single-pointer event with down time 0 and no meta state.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	@Test public void settingsAreKeptOnSaveAndUndoneOnCancel() {
		start();
		click(screen(), "Einstellungen");
		click(dialog(), "HD-Grafik");
		click(dialog(), "Speichern");
		// start here reloads from the store, so this checks the saved value rather than the live
		// object.
		assertFalse(start().settings.hd);
		click(screen(), "Einstellungen");
		assertFalse(((Switch)text(dialog(), "HD-Grafik")).isChecked());
		click(dialog(), "Größere Spielanzeige");
		click(dialog(), "Abbrechen");
		// Cancel must leave the live settings unchanged and, as the restart below shows, the store
		// too.
		assertFalse(activity.settings.hud);
		assertFalse(start().settings.hud);
	}

	@Test public void dragInTouchPreviewMovesButtonAndResetPutsItBack() {
		start();
		click(screen(), "Einstellungen");
		click(dialog(), "Touch");
		TouchSettingsPreview preview = find(dialog(), TouchSettingsPreview.class);
		assertTrue(preview.getHeight() > 0);
		float[] geometry = TouchSettingsPreview.geometry(preview.draft, preview);
		// DOWN at the right button's centre selects it as the nearer one; MOVE then puts it at 60%
		// of the width and 30% of the height, since 0.6*width*100/width rounds to 60.
		touch(preview, MotionEvent.ACTION_DOWN, geometry[1], geometry[2]);
		touch(preview, MotionEvent.ACTION_MOVE, preview.getWidth() * 0.6f, preview.getHeight() * 0.3f);
		assertEquals(60, preview.draft.rx);
		assertEquals(30, preview.draft.vertical);
		// The left button keeps its default of 15.
		assertEquals(15, preview.draft.lx);
		click(dialog(), "Touch zurücksetzen");
		assertEquals(85, preview.draft.rx);
		assertEquals(70, preview.draft.vertical);
	}

	@Test public void touchLayoutSlidersRedrawPreviewAndAreSaved() {
		start();
		click(screen(), "Touch-Layout");
		List<SeekBar> bars = all(dialog(), SeekBar.class, new ArrayList<>());
		View preview = find(dialog(), TouchLayoutPreview.class);
		// In label order: size, left, right, height and opacity, each within its slider's range.
		int[] values = {120, 10, 90, 50, 40};
		for (int index = 0; index < 5; ++index) {
			// Each change must invalidate the preview through the slider's listener.
			shadowOf(preview).clearWasInvalidated();
			bars.get(index).setProgress(values[index]);
			assertTrue(shadowOf(preview).wasInvalidated());
		}
		click(dialog(), "Speichern");
		SettingsDraft settings = start().settings;
		assertEquals(120, settings.size); assertEquals(10, settings.lx); assertEquals(90, settings.rx);
		assertEquals(50, settings.vertical); assertEquals(40, settings.opacity);
	}

	MainActivity play(String setting, int value) {
		// commit writes synchronously, and the second start creates an activity whose onCreate
		// loads the new value.
		start().preferences.edit().putInt(setting, value).commit();
		click(start().getWindow().getDecorView(), "Spiel starten");
		return activity;
	}

	int[] marker() {
		ByteBuffer state;
		synchronized (activity.engine) { state = ByteBuffer.wrap(activity.engine.save()); }
		// The first two ints of the state, used as x and y of a pixel.
		return new int[]{state.getInt(), state.getInt()};
	}

	int markerColour() { int[] marker = marker(); return activity.picture.getPixel(marker[0], marker[1]); }

	void stick(float x, float hatY) {
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		// Only the X axis and the hat Y axis are set; the joystick source and ACTION_MOVE make
		// MainActivity take the event.
		coords.setAxisValue(MotionEvent.AXIS_X, x); coords.setAxisValue(MotionEvent.AXIS_HAT_Y, hatY);
		activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
			new MotionEvent.PointerProperties[]{new MotionEvent.PointerProperties()},
			new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
	}

	@Test public void gameShowsThePictureInsideTheAspectsBounds() throws Exception {
		for (int aspect : new int[]{0, 1}) {
			View view = play("aspect", aspect).gameView;
			// Waits until the display thread has copied a frame, shown by the expected colour at
			// the picture's corner.
			waitFor(() -> activity.picture.getPixel(0, 0) == 0xFFC03020);
			Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(screen));
			float[] bounds = DisplayLayout.bounds(view.getWidth(), view.getHeight(), aspect);
			int middle = view.getWidth() / 2;
			// Pixels just inside the top and bottom bounds belong to the picture; two rows above
			// the top, clamped at row 0, the picture shows for aspect 0 and the black background
			// for aspect 1.
			assertEquals(0xFFC03020, screen.getPixel(middle, (int)bounds[1] + 2));
			assertEquals(0xFF1E7A32, screen.getPixel(middle, (int)bounds[3] - 3));
			assertEquals(aspect == 0 ? 0xFFC03020 : Color.BLACK, screen.getPixel(middle, Math.max(0, (int)bounds[1] - 2)));
		}
	}

	@Test public void stickHatTouchAndFireDriveTheEngine() throws Exception {
		// A deadzone of 40 becomes 0.4 in applySettings.
		play("deadzone", 40);
		int[] begin = marker();
		// An x of 0.35 stays under that, so after 200 ms the marker must not have moved.
		stick(0.35f, 0);
		Thread.sleep(200);
		assertArrayEquals(begin, marker());
		stick(1, 0);
		waitFor(() -> marker()[0] > begin[0] + 10);
		stick(0, -1);
		waitFor(() -> marker()[1] < begin[1] - 10);
		stick(0, 0);
		float[] geometry = TouchSettingsPreview.geometry(activity.settings, activity.gameView);
		int x = marker()[0];
		// Half a radius left of the left button's centre is an offset of -0.5, which must steer
		// left.
		touch(activity.gameView, MotionEvent.ACTION_DOWN, geometry[0] - geometry[3] / 2, geometry[2]);
		waitFor(() -> marker()[0] < x - 10);
		// UP lifts the only finger, clearing the touch directions before the fire checks.
		touch(activity.gameView, MotionEvent.ACTION_UP, geometry[0] - geometry[3] / 2, geometry[2]);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		// Fire changes the marker colour, and releasing A brings back white.
		waitFor(() -> markerColour() == 0xFFFFE040);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
		waitFor(() -> markerColour() == Color.WHITE);
		// A finger on the right button's centre fires as A does.
		touch(activity.gameView, MotionEvent.ACTION_DOWN, geometry[1], geometry[2]);
		waitFor(() -> markerColour() == 0xFFFFE040);
		// By now enough fields have been queued for runEngine to start playback.
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, activity.track.getPlayState());
	}

	/** Opens the pause menu and takes a choice, by touch or by the gamepad's keys. */
	void choose(int index, boolean gamepad) {
		if (gamepad) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START));
			Dialog menu = ShadowDialog.getLatestDialog();
			// START was held when the menu opened, so its release does nothing.
			menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_START));
			// Each DPAD_DOWN press and release moves the selection one row.
			for (int step = 0; step < index; ++step) {
				menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
				menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
			}
			assertTrue(menu.isShowing());
			// A down and then an up on the open menu confirm the selection.
			menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
			menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
		} else {
			// The touch path clicks the index-th button, so the menu's buttons must follow the
			// same order as the indices in MainActivity.choose.
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			all(dialog(), Button.class, new ArrayList<>()).get(index).performClick();
		}
		idle();
	}

	boolean pauseMenuShows() {
		return ShadowDialog.getLatestDialog() instanceof GamepadPauseDialog && ShadowDialog.getLatestDialog().isShowing();
	}

	@Test public void saveSlotsKeepTheGameAcrossStarts() throws Exception {
		play("slot", 0);
		// Index 7 saves into slot 0 and resumes.
		choose(7, true);
		assertFalse(activity.paused);
		int[] saved = marker();
		stick(1, 0);
		waitFor(() -> marker()[0] > saved[0] + 10);
		// Loading through the touch path must restore the saved marker and resume.
		choose(6, false);
		assertArrayEquals(saved, marker());
		assertFalse(activity.paused);
		choose(5, true);
		AlertDialog slots = (AlertDialog)ShadowDialog.getLatestDialog();
		// So far only slot 0 has a file.
		assertArrayEquals(new String[]{"Platz 1 (belegt)", "Platz 2 (leer)", "Platz 3 (leer)"}, shadowOf(slots).getItems());
		shadowOf(slots).clickOnItem(1);
		idle();
		// Choosing slot 1 stores it, and dismissing the list brings the pause menu back.
		assertEquals(1, activity.settings.slot);
		assertTrue(pauseMenuShows());
		all(dialog(), Button.class, new ArrayList<>()).get(6).performClick();
		idle();
		// Slot 1 has no file, so the load fails with a toast naming it as slot 2, and the menu
		// reopens.
		assertEquals("Kein Spielstand in Platz 2", ShadowToast.getTextOfLatestToast());
		assertTrue(pauseMenuShows());
		// Button 1 saves into slot 1 and quits, ending both threads.
		all(dialog(), Button.class, new ArrayList<>()).get(1).performClick();
		idle();
		assertFalse(activity.engineThread.isAlive() || activity.displayThread.isAlive());
		text(screen(), "Spiel starten");
		// The stopped engine keeps its last state, which slot 1 now holds.
		int[] left = marker();
		play("slot", 1);
		// A new game on slot 1 must load that same state.
		choose(6, true);
		assertArrayEquals(left, marker());
	}

	@Test public void pauseMenuReportsSettlesAndLeaves() throws Exception {
		play("volume", 50);
		choose(3, false);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		// preferences.getAll is rendered as a map, so the stored volume appears as volume=50.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("volume=50"));
		// The report reopens the pause menu, and the game stays paused.
		assertTrue(pauseMenuShows() && activity.paused);
		all(dialog(), Button.class, new ArrayList<>()).get(4).performClick();
		idle();
		// The test expects this option to be disabled when settings are opened from a running
		// game.
		assertFalse(text(dialog(), "Europa-Teams").isEnabled());
		click(dialog(), "HD-Grafik");
		click(dialog(), "Übernehmen & weiter");
		// Applying resumes the game and keeps hd off.
		assertFalse(activity.paused || activity.settings.hd);
		choose(4, true);
		click(dialog(), "Größere Spielanzeige");
		click(dialog(), "Abbrechen");
		assertFalse(activity.paused || activity.settings.hud);
		choose(0, true);
		assertFalse(activity.paused);
		// Index 2 quits without saving, so no slot file appears.
		choose(2, true);
		assertFalse(activity.engineThread.isAlive() || activity.displayThread.isAlive());
		assertFalse(new File(activity.getFilesDir(), "slot0.sav").exists());
		text(screen(), "Spiel starten");
	}
}
