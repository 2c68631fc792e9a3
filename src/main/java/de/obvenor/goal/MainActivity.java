/*
 * Builds every screen in code: a start menu leading to the game, a settings dialog and a touch
 * layout dialog. startGame creates the engine, a frame exchange sized to the picture and a
 * streaming AudioTrack, then starts two threads. The engine thread runs one field at a time from
 * the shared input fields into a frame and a block of samples; the display thread copies each
 * published frame into picture and asks the view to redraw. The UI thread also saves, loads and
 * draws, so the engine and picture are each guarded by their own monitor. stopGame ends both
 * threads before the track is released.
 */
package de.obvenor.goal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The start menu, the settings, the touch layout and the game. An engine thread runs one field
 * after another into the frames and the sound; a display thread hands the newest picture to the
 * game view.
 */
public class MainActivity extends Activity {
	private final int gold = Color.rgb(240, 202, 94);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** Where the picture goes on the screen; set anew on every draw. */
	private final RectF target = new RectF();
	/**
	 * Shared between the display thread, which fills it, and drawGame on the UI thread; both hold
	 * its monitor while touching it.
	 */
	final Bitmap picture = Bitmap.createBitmap(GameEngine.WIDTH, GameEngine.HEIGHT,
		Bitmap.Config.ARGB_8888);
	SharedPreferences preferences;
	SettingsDraft settings;
	/**
	 * Created anew for each game; runField, hud, save and load are called while holding its
	 * monitor, since the engine thread and the UI thread both use it.
	 */
	GameEngine engine;
	LatestVideoFrames frames;
	AudioTrack track;
	View gameView;
	Thread engineThread, displayThread;
	/**
	 * Written on the UI thread and read by the engine thread on each pass; running false ends its
	 * loop, and paused makes it idle.
	 */
	volatile boolean running, paused;
	/** Directions and fire from the gamepad and from the touch buttons. */
	private volatile int stick, touch;
	private volatile boolean fireKey, fireTouch;
	/** Whether the pause menu was last opened from a gamepad; it shows again the same way. */
	private boolean controller;

	@Override protected void onCreate(Bundle state) {
		super.onCreate(state);
		// Opened before anything else, because loading, saving, the slot choice and the report all
		// use this one store.
		preferences = getSharedPreferences("settings", MODE_PRIVATE);
		settings = SettingsDraft.load(preferences);
		// Only the deadzone takes effect here; the game parts wait until startGame calls it again.
		applySettings();
		showStart();
	}

	/** The value of a touch layout slider; TouchLayoutPreview reads them through it. */
	int progress(SeekBar bar) { return bar.getProgress(); }

	/**
	 * Scales density-independent units to pixels, rounded; at density 2.0, dp(240) gives 480.
	 */
	private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

	private void showStart() {
		LinearLayout menu = new LinearLayout(this);
		menu.setOrientation(LinearLayout.VERTICAL);
		menu.setGravity(Gravity.CENTER);
		menu.setBackgroundColor(Color.rgb(13, 35, 25));
		TextView title = new TextView(this);
		title.setText("Fußball"); title.setTextSize(32); title.setTextColor(gold); title.setGravity(Gravity.CENTER);
		menu.addView(title);
		String[] labels = {"Spiel starten", "Einstellungen", "Touch-Layout"};
		// Paired with labels by index, so both arrays must keep the same order and length.
		Runnable[] actions = {this::startGame, () -> openSettings(false), this::touchLayout};
		for (int index = 0; index < labels.length; ++index) {
			Button button = new Button(this);
			button.setText(labels[index]); button.setAllCaps(false);
			// The loop index changes, so the lambda captures this effectively final copy.
			Runnable action = actions[index]; button.setOnClickListener(v -> action.run());
			menu.addView(button, new LinearLayout.LayoutParams(dp(240),
				LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		setContentView(menu);
	}

	/** Edits a fresh copy of the stored settings, so that cancel only has to drop it. */
	private void openSettings(boolean playing) {
		// Both outcomes clear paused, which resumes a game when this was opened from the pause
		// menu and changes nothing on the start menu, where running is false.
		new GameSettingsDialog(this, SettingsDraft.load(preferences), playing, new GameSettingsDialog.Listener() {
			@Override public void apply(SettingsDraft draft) {
				// Save first, then swap in the draft as the live object, then apply it, so the
				// volume and hud of a running game follow.
				draft.save(preferences); settings = draft; applySettings(); paused = false;
			}
			@Override public void cancel() { paused = false; }
		}).show();
	}

	private void touchLayout() {
		LinearLayout body = new LinearLayout(this);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(dp(16), dp(8), dp(16), dp(8));
		String[] labels = {"Tastengröße", "Links", "Rechts", "Höhe", "Deckkraft"};
		// The sliders start from the live settings; minimum and maximum give each slider's range
		// in the same order as labels, e.g. size 80..150 and opacity 20..90.
		int[] values = {settings.size, settings.lx, settings.rx, settings.vertical, settings.opacity};
		int[] minimum = {80, 0, 0, 0, 20}, maximum = {150, 100, 100, 100, 90};
		SeekBar[] bars = new SeekBar[5];
		for (int index = 0; index < bars.length; ++index) {
			bars[index] = new SeekBar(this);
			bars[index].setMin(minimum[index]); bars[index].setMax(maximum[index]);
			bars[index].setProgress(values[index]);
		}
		// The preview reads the sliders directly on every draw, so each change listener below only
		// has to invalidate it.
		View preview = new TouchLayoutPreview(this, this, bars[0], bars[1], bars[2], bars[3], bars[4]);
		body.addView(preview, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, dp(160)));
		for (int index = 0; index < bars.length; ++index) {
			TextView label = new TextView(this); label.setText(labels[index]);
			body.addView(label); body.addView(bars[index]);
			bars[index].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) { preview.invalidate(); }
				@Override public void onStartTrackingTouch(SeekBar bar) {}
				@Override public void onStopTrackingTouch(SeekBar bar) {}
			});
		}
		ScrollView scroll = new ScrollView(this); scroll.addView(body);
		new AlertDialog.Builder(this).setTitle("Touch-Layout").setView(scroll)
			.setPositiveButton("Speichern", (dialog, which) -> {
				// Only the save button writes the sliders back, into the live settings object and
				// the store; cancel leaves both as they were.
				settings.size = bars[0].getProgress(); settings.lx = bars[1].getProgress();
				settings.rx = bars[2].getProgress(); settings.vertical = bars[3].getProgress();
				settings.opacity = bars[4].getProgress(); settings.save(preferences);
			})
			.setNegativeButton("Abbrechen", null).show();
	}

	private void applySettings() {
		// Percent to a fraction: the default 24 becomes 0.24.
		ControllerInput.deadzone = settings.deadzone / 100f;
		// track, engine and gameView exist only after startGame, so the rest waits for a running
		// game.
		if (!running) return;
		track.setVolume(settings.volume / 100f);
		synchronized (engine) { engine.hud(settings.hud); }
		gameView.invalidate();
	}

	private void startGame() {
		engine = new GameEngine(settings.modern);
		frames = new LatestVideoFrames(GameEngine.WIDTH * GameEngine.HEIGHT);
		// The buffer size is in bytes: FIELD_SHORTS shorts of two bytes each per field, times
		// BUFFER_FIELDS fields.
		track = new AudioTrack(AudioManager.STREAM_MUSIC, AudioPacing.RATE,
			AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
			AudioPacing.FIELD_SHORTS * 2 * AudioPacing.BUFFER_FIELDS, AudioTrack.MODE_STREAM);
		gameView = new View(this) {
			@Override protected void onDraw(Canvas canvas) { drawGame(canvas); }
			@Override public boolean onTouchEvent(MotionEvent event) { touch(event); return true; }
		};
		setContentView(gameView);
		// running must be true before applySettings, so that it also sets the volume and hud, and
		// before the threads start, so that their loops are entered.
		running = true; paused = false;
		applySettings();
		engineThread = new Thread(this::runEngine); engineThread.start();
		displayThread = new Thread(this::runDisplay); displayThread.start();
	}

	/**
	 * Each pass feeds the combined input to the engine, publishes the frame, queues the samples,
	 * and then sleeps for as long as pacing asks given the track's playback position. The pace
	 * therefore follows how far the track has played.
	 */
	private void runEngine() {
		AudioPacing pacing = new AudioPacing();
		short[] samples = new short[AudioPacing.FIELD_SHORTS];
		try {
			while (running) {
				// While paused, no frame is taken and nothing is queued; the loop only polls every
				// 20 ms.
				if (paused) { Thread.sleep(20); continue; }
				int[] frame = frames.beginWrite();
				// A null frame ends the loop; stopGame closes frames before it joins this thread.
				if (frame == null) break;
				synchronized (engine) {
					// Gamepad and touch directions are ORed before encoding, so either source
					// steers and both together combine.
					engine.runField(ControllerInput.encode(stick | touch), fireKey || fireTouch, frame, samples);
				}
				frames.publish(frame);
				track.write(samples, 0, samples.length);
				pacing.submitted(samples.length);
				// Playback starts only once pacing reports itself primed, and a track that is
				// already playing is left alone.
				if (pacing.primed() && track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) track.play();
				long wait = pacing.waitNanos(track.getPlaybackHeadPosition());
				// Splits nanoseconds into milliseconds and a remainder: 2_500_000 ns sleeps 2 ms
				// plus 500_000 ns.
				Thread.sleep(wait / 1_000_000, (int)(wait % 1_000_000));
			}
		} catch (InterruptedException ignored) {}
	}

	private void runDisplay() {
		try {
			// Each taken frame is handed back through release after it has been copied; a null
			// take ends the thread.
			for (int[] frame; (frame = frames.take()) != null; frames.release(frame)) {
				synchronized (picture) {
					picture.setPixels(frame, 0, GameEngine.WIDTH, 0, 0, GameEngine.WIDTH, GameEngine.HEIGHT);
				}
				// postInvalidate is used because this is not the UI thread; onDraw later draws
				// whatever picture holds by then.
				gameView.postInvalidate();
			}
		} catch (InterruptedException ignored) {}
	}

	private void drawGame(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		// bounds holds left, top, right and bottom for the chosen aspect; when hd is on, filtering
		// smooths the scaled picture.
		float[] bounds = DisplayLayout.bounds(gameView.getWidth(), gameView.getHeight(), settings.aspect);
		paint.setFilterBitmap(settings.hd);
		target.set(bounds[0], bounds[1], bounds[2], bounds[3]);
		synchronized (picture) { canvas.drawBitmap(picture, null, target, paint); }
		// The game draws its buttons over the picture with the same helper the settings preview
		// uses, so both look alike.
		if (settings.controls) TouchSettingsPreview.drawButtons(canvas, paint, settings, gameView);
	}

	/** The left button steers by a finger's offset from its centre, the right one fires. */
	private void touch(MotionEvent event) {
		// Holds the left x, the right x, the shared y and the radius.
		float[] geometry = TouchSettingsPreview.geometry(settings, gameView);
		int action = event.getActionMasked(), directions = 0;
		boolean fire = false;
		// With controls off, the loop never runs and both touch outputs are cleared below.
		for (int index = 0; settings.controls && index < event.getPointerCount(); ++index) {
			// A finger being lifted no longer counts.
			if (action == MotionEvent.ACTION_CANCEL || index == event.getActionIndex()
				&& (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)) continue;
			// y becomes an offset from the button row, which both buttons share along with the
			// radius.
			float x = event.getX(index), y = event.getY(index) - geometry[2], radius = geometry[3];
			if (Math.hypot(x - geometry[0], y) <= radius) {
				// Only a finger inside the left circle steers, with its offset scaled by the
				// radius: with radius 60, a finger 30 px left of centre gives -0.5.
				directions |= ControllerInput.directions((x - geometry[0]) / radius, y / radius, 0, 0, 0, 0);
			}
			// Any finger inside the right circle fires; several fingers OR together.
			fire |= Math.hypot(x - geometry[1], y) <= radius;
		}
		// Both values are rebuilt from all pointers on each event, so a lifted finger drops out
		// here.
		touch = directions; fireTouch = fire;
	}

	@Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
		// Only joystick moves during a game are taken; everything else gets the default handling.
		if (!running || !event.isFromSource(InputDevice.SOURCE_JOYSTICK)
				|| event.getActionMasked() != MotionEvent.ACTION_MOVE) {
			return super.dispatchGenericMotionEvent(event);
		}
		stick = GamepadPauseDialog.directions(event);
		return true;
	}

	@Override public boolean dispatchKeyEvent(KeyEvent event) {
		int key = event.getKeyCode();
		boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
		if (!running) return super.dispatchKeyEvent(event);
		// Fire follows A or X exactly: down sets it and up clears it.
		if (key == KeyEvent.KEYCODE_BUTTON_A || key == KeyEvent.KEYCODE_BUTTON_X) fireKey = down;
		else if (key == KeyEvent.KEYCODE_BUTTON_START || key == KeyEvent.KEYCODE_BUTTON_SELECT
				|| key == KeyEvent.KEYCODE_BACK) {
			// Only the first press opens the menu; repeats, releases and presses while paused are
			// swallowed. BACK opens it in touch form unless it comes from a gamepad.
			if (down && event.getRepeatCount() == 0 && !paused) {
				showPause(key != KeyEvent.KEYCODE_BACK || event.isFromSource(InputDevice.SOURCE_GAMEPAD));
			}
		} else return super.dispatchKeyEvent(event);
		return true;
	}

	private void showPause(boolean controllerActive) {
		paused = true; controller = controllerActive;
		// Keys and fingers held now are released inside the menu, so they are let go here.
		stick = touch = 0; fireKey = fireTouch = false;
		new GamepadPauseDialog(this, this::choose, controllerActive).show();
	}

	/**
	 * Indices: 0 resumes, 1 saves and quits, 2 quits without saving, 3 sends a report and reopens
	 * the menu, 4 opens settings, which resume on close, 5 picks a slot, 6 loads, 7 saves and
	 * resumes; any other index resumes as well.
	 */
	private void choose(int index) {
		if (index == 1 || index == 7) save();
		if (index == 1 || index == 2) { stopGame(); showStart(); }
		else if (index == 3) { report(); showPause(controller); }
		else if (index == 4) openSettings(true);
		else if (index == 5) chooseSlot();
		// A load that worked resumes like 0 and 7 below.
		else if (index == 6 && !load()) showPause(controller);
		else paused = false;
	}

	private File slot(int index) { return new File(getFilesDir(), "slot" + index + ".sav"); }

	private void save() {
		byte[] state;
		synchronized (engine) { state = engine.save(); }
		// Writes to the slot chosen in settings; a failed write only shows a toast.
		try { Files.write(slot(settings.slot).toPath(), state); }
		catch (IOException e) { Toast.makeText(this, "Speichern fehlgeschlagen", Toast.LENGTH_SHORT).show(); }
	}

	private boolean load() {
		try {
			// A missing or unreadable slot file lands in the catch, and the engine is not touched
			// then.
			byte[] state = Files.readAllBytes(slot(settings.slot).toPath());
			synchronized (engine) { engine.load(state); }
			return true;
		} catch (IOException e) {
			Toast.makeText(this, "Kein Spielstand in Platz " + (settings.slot + 1), Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	private void chooseSlot() {
		String[] slots = new String[3];
		for (int index = 0; index < slots.length; ++index) {
			// A slot counts as occupied when its file exists; it is not read.
			slots[index] = "Platz " + (index + 1) + (slot(index).exists() ? " (belegt)" : " (leer)");
		}
		new AlertDialog.Builder(this).setTitle("Speicherplatz wählen")
			.setSingleChoiceItems(slots, settings.slot, (dialog, which) -> {
				// The choice is stored at once; any dismissal, with or without a choice, reopens
				// the pause menu.
				settings.slot = which; settings.save(preferences); dialog.dismiss();
			})
			.setOnDismissListener(dialog -> showPause(controller)).show();
	}

	private void report() {
		// Gathers every stored preference, the platform version, the device and the frame
		// exchange's dropped count as plain text for a share chooser.
		String text = "Einstellungen: " + preferences.getAll()
			+ "\nAndroid " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
			+ "\nGerät: " + Build.MANUFACTURER + " " + Build.MODEL
			+ "\nVerworfene Bilder: " + frames.dropped();
		startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
			.putExtra(Intent.EXTRA_TEXT, text), "Fehlerbericht"));
	}

	private void stopGame() {
		if (!running) return;
		// The order matters: clearing running and closing frames let both loops end, the joins
		// wait for that, and only then is the track released, after the engine thread has stopped
		// writing to it.
		running = false;
		frames.close();
		try { engineThread.join(); displayThread.join(); }
		catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		track.release();
	}

	@Override protected void onPause() {
		super.onPause();
		// Leaving the app opens the menu in touch form, so the game stays paused on return; a menu
		// that is already open is left alone.
		if (running && !paused) showPause(false);
	}

	@Override protected void onDestroy() { stopGame(); super.onDestroy(); }
}
