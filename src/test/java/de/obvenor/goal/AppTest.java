package de.obvenor.goal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The start menu, the settings and the touch layout, run from MainActivity as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
	ActivityController<MainActivity> controller;
	MainActivity activity;

	MainActivity start() {
		if (controller != null) controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return activity = controller.get();
	}

	@After public void end() { controller.pause().stop().destroy(); }

	/** All views of a type under root, in drawing order. */
	static <T extends View> List<T> all(View root, Class<T> type, List<T> found) {
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup) {
			for (int index = 0; index < ((ViewGroup)root).getChildCount(); ++index) all(((ViewGroup)root).getChildAt(index), type, found);
		}
		return found;
	}

	static <T extends View> T find(View root, Class<T> type) { return all(root, type, new ArrayList<>()).get(0); }

	static TextView text(View root, String text) {
		for (TextView view : all(root, TextView.class, new ArrayList<>())) if (text.equals(view.getText().toString())) return view;
		throw new AssertionError("no view shows " + text);
	}

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	static void click(View root, String text) { text(root, text).performClick(); idle(); }

	View screen() { return activity.getWindow().getDecorView(); }

	static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int tries = 0; tries < 300 && !condition.getAsBoolean(); ++tries) { Thread.sleep(10); idle(); }
		assertTrue(condition.getAsBoolean());
	}

	static void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	@Test public void settingsAreKeptOnSaveAndUndoneOnCancel() {
		start();
		click(screen(), "Einstellungen");
		click(dialog(), "HD-Grafik");
		click(dialog(), "Speichern");
		assertFalse(start().settings.hd);
		click(screen(), "Einstellungen");
		assertFalse(((Switch)text(dialog(), "HD-Grafik")).isChecked());
		click(dialog(), "Größere Spielanzeige");
		click(dialog(), "Abbrechen");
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
		touch(preview, MotionEvent.ACTION_DOWN, geometry[1], geometry[2]);
		touch(preview, MotionEvent.ACTION_MOVE, preview.getWidth() * 0.6f, preview.getHeight() * 0.3f);
		assertEquals(60, preview.draft.rx);
		assertEquals(30, preview.draft.vertical);
		assertEquals(15, preview.draft.lx);
		click(dialog(), "Touch zurücksetzen");
		assertEquals(85, preview.draft.rx);
		assertEquals(70, preview.draft.vertical);
	}

	@Test public void touchLayoutSlidersRedrawPreviewAndAreSaved() {
		start();
		click(screen(), "Touch-Layout");
		List<SeekBar> bars = all(dialog(), SeekBar.class, new ArrayList<>());
		View preview = find(dialog(), MainActivity$3.class);
		int[] values = {120, 10, 90, 50, 40};
		for (int index = 0; index < 5; ++index) {
			shadowOf(preview).clearWasInvalidated();
			bars.get(index).setProgress(values[index]);
			assertTrue(shadowOf(preview).wasInvalidated());
		}
		click(dialog(), "Speichern");
		SettingsDraft settings = start().settings;
		assertEquals(120, settings.size); assertEquals(10, settings.lx); assertEquals(90, settings.rx);
		assertEquals(50, settings.vertical); assertEquals(40, settings.opacity);
	}
}
