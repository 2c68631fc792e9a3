/*
 * Builds a three-tab settings dialog (picture, sound and gamepad, touch) over one SettingsDraft.
 * Every control writes into the draft the moment it changes, and nothing is copied or reverted
 * here. The positive button hands that draft, with all edits, to Listener.apply; the negative
 * button or a cancel only calls Listener.cancel and leaves the draft as it is. The constructor
 * builds the tabs and a height-limited scroll area with one page per tab, fills the pages, then
 * selects the stored tab; show must follow construction.
 */
package de.obvenor.goal;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

final class GameSettingsDialog {
	/**
	 * apply receives the same draft object the controls have been changing.
	 */
	interface Listener { void apply(SettingsDraft draft); void cancel(); }

	private final Activity activity;
	private final SettingsDraft draft;
	/**
	 * While a game is running, the team edition switch is locked and the positive button reads as
	 * apply-and-continue.
	 */
	private final boolean playing;
	private final Listener listener;
	private final LinearLayout body;
	private final ScrollView scroll;
	/**
	 * pages and tabs share indices, and select walks both with pages.length, so there must be
	 * exactly three tab names.
	 */
	private final LinearLayout[] pages = new LinearLayout[3];
	private final Button[] tabs = new Button[3];
	private final int gold = Color.rgb(240, 202, 94);
	private final int light = Color.rgb(235, 245, 239);
	private final int muted = Color.rgb(172, 198, 181);

	GameSettingsDialog(Activity activity, SettingsDraft draft, boolean playing, Listener listener) {
		this.activity = activity; this.draft = draft; this.playing = playing; this.listener = listener;
		body = new LinearLayout(activity);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(dp(16), dp(8), dp(16), dp(8));
		body.setBackground(surface(Color.rgb(13, 35, 25)));

		LinearLayout tabRow = new LinearLayout(activity);
		body.addView(tabRow);
		String[] names = {"Bild", "Ton & Gamepad", "Touch"};
		for (int index = 0; index < names.length; ++index) {
			Button tab = new Button(activity); tabs[index] = tab;
			tab.setText(names[index]); tab.setAllCaps(false); tab.setTextSize(14);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				0, dp(46), 1);
			params.setMargins(dp(2), 0, dp(2), 0);
			tabRow.addView(tab, params);
			// Copies the loop index into a local that the click lambda can capture.
			int selected = index; tab.setOnClickListener(v -> select(selected));
		}

		scroll = new ScrollView(activity); scroll.setFillViewport(true);
		LinearLayout pageRoot = new LinearLayout(activity);
		pageRoot.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(pageRoot);
		// The height is 48 % of the screen with a 150 dp floor: a 2000 px tall screen gives 960
		// px.
		int maxHeight = Math.max(dp(150), (int)(activity.getResources().
			getDisplayMetrics().heightPixels * 0.48f));
		body.addView(scroll, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, maxHeight));
		for (int index = 0; index < pages.length; ++index) {
			pages[index] = new LinearLayout(activity);
			pages[index].setOrientation(LinearLayout.VERTICAL);
			pages[index].setPadding(dp(8), dp(10), dp(8), dp(6));
			// All pages live in one column; select shows one and hides the rest with GONE.
			pageRoot.addView(pages[index]);
		}

		LinearLayout display = pages[0];
		text(display, "DARSTELLUNG", 14, gold);
		text(display, "Bildformat", 15, light);
		Spinner aspect = new Spinner(activity);
		aspect.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
			new String[]{"Display ausfüllen", "4:3", "16:9", "32:9", "Original", "21:9"}));
		// floorMod maps any stored value into 0..5, so -1 selects 5. Spinner positions are stored
		// straight into draft.aspect and line up with the modes of DisplayLayout.bounds.
		aspect.setSelection(Math.floorMod(draft.aspect, 6));
		aspect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { GameSettingsDialog.this.draft.aspect = position; }
			@Override public void onNothingSelected(AdapterView<?> parent) {}
		});
		display.addView(aspect);
		toggle(display, "HD-Grafik", draft.hd, value -> this.draft.hd = value);
		toggle(display, "Größere Spielanzeige", draft.hud, value -> this.draft.hud = value);
		// toggle returns the switch so that it can be locked below.
		Switch modern = toggle(display, "Europa-Teams", draft.modern, value -> this.draft.modern = value);
		modern.setEnabled(!playing);
		if (playing) text(display, "Die Mannschaftsedition lässt sich im Startmenü ändern.", 12, muted);

		LinearLayout sound = pages[1];
		text(sound, "TON", 14, gold);
		slider(sound, "Lautstärke", draft.volume, 0, 100, value -> this.draft.volume = value);
		text(sound, "GAMEPAD", 14, gold);
		slider(sound, "Stick-Totzone", draft.deadzone, 15, 40, value -> this.draft.deadzone = value);
		text(sound, "Höher einstellen, wenn sich Spieler ohne Stickbewegung bewegen.", 12, muted);

		buildTouch();
		select(Math.floorMod(draft.tab, pages.length));
	}

	/**
	 * Rounds a density-scaled size: 16 dp at density 2.75 gives 44 px.
	 */
	private int dp(float value) {
		return Math.round(value * activity.getResources().getDisplayMetrics().density);
	}

	private GradientDrawable surface(int color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color); drawable.setCornerRadius(dp(12)); return drawable;
	}

	private TextView text(LinearLayout page, String value, int size, int color) {
		TextView view = new TextView(activity);
		view.setText(value); view.setTextSize(size); view.setTextColor(color);
		view.setPadding(0, dp(6), 0, dp(6)); page.addView(view); return view;
	}

	private Switch toggle(LinearLayout page, String label, boolean initial,
			Consumer<Boolean> changed) {
		Switch view = new Switch(activity);
		view.setText(label); view.setTextColor(light); view.setTextSize(16);
		// The initial state is set before the listener is attached, so building the dialog does
		// not write back into the draft.
		view.setPadding(0, dp(10), 0, dp(10)); view.setChecked(initial);
		view.setOnCheckedChangeListener((button, checked) -> changed.accept(checked));
		page.addView(view); return view;
	}

	private SeekBar slider(LinearLayout page, String label, int initial, int minimum,
			int maximum, IntConsumer changed) {
		TextView value = text(page, label + "  " + initial + " %", 15, light);
		SeekBar seek = new SeekBar(activity);
		// The bar runs from 0 to maximum - minimum, and the listener adds minimum back: a size
		// range of 80..150 starting at 100 sits at progress 20 of 70.
		seek.setMax(maximum - minimum); seek.setProgress(initial - minimum);
		seek.setProgressTintList(android.content.res.ColorStateList.valueOf(gold));
		seek.setThumbTintList(android.content.res.ColorStateList.valueOf(gold));
		seek.setPadding(dp(4), dp(6), dp(4), dp(12));
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// The label and the draft both update on every move, not only when tracking stops.
				int actual = minimum + progress; value.setText(label + "  " + actual + " %");
				changed.accept(actual);
			}
			@Override public void onStartTrackingTouch(SeekBar bar) {}
			@Override public void onStopTrackingTouch(SeekBar bar) {}
		});
		page.addView(seek); return seek;
	}

	private void buildTouch() {
		// Clearing the page first lets reset call this method again to rebuild it from the reset
		// draft values.
		LinearLayout page = pages[2]; page.removeAllViews();
		text(page, "TOUCH-STEUERUNG", 14, gold);
		toggle(page, "Touch-Tasten anzeigen", draft.controls, value -> draft.controls = value);
		text(page, "Tasten in der Vorschau zum Positionieren ziehen.", 12, muted);
		TouchSettingsPreview preview = new TouchSettingsPreview(activity, draft);
		page.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT));
		// The preview is invalidated so it redraws after each change.
		slider(page, "Tastengröße", draft.size, 80, 150, value -> { draft.size = value; preview.invalidate(); });
		slider(page, "Deckkraft", draft.opacity, 20, 90, value -> { draft.opacity = value; preview.invalidate(); });
		Button reset = new Button(activity);
		reset.setText("Touch zurücksetzen"); reset.setAllCaps(false);
		reset.setTextColor(light);
		reset.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.rgb(35, 72, 50)));
		// Rebuilding after resetTouch refreshes the switch, preview and sliders, which would
		// otherwise still show the old values.
		reset.setOnClickListener(v -> { draft.resetTouch(); buildTouch(); });
		page.addView(reset);
	}

	private void select(int page) {
		// Also records the chosen tab in the draft.
		draft.tab = page;
		for (int index = 0; index < pages.length; ++index) {
			pages[index].setVisibility(index == page ? View.VISIBLE : View.GONE);
			tabs[index].setBackgroundTintList(android.content.res.ColorStateList.valueOf(
				index == page ? gold : Color.rgb(33, 65, 47)));
			tabs[index].setTextColor(index == page ? Color.rgb(19, 31, 23) : light);
		}
		// Posted so the scroll reset runs after the page swap has been laid out.
		scroll.post(() -> scroll.scrollTo(0, 0));
	}

	void show() {
		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle("Einstellungen").setView(body)
			.setPositiveButton(playing ? "Übernehmen & weiter" : "Speichern",
				(value, which) -> listener.apply(draft))
			.setNegativeButton("Abbrechen", (value, which) -> listener.cancel())
			.setOnCancelListener(value -> listener.cancel()).create();
		// Sizing and colouring happen in the show listener, once the window and buttons of the
		// shown dialog are available.
		dialog.setOnShowListener(shown -> {
			if (dialog.getWindow() != null) {
				// Uses the screen width less 24 dp, but never wider than 760 dp.
				dialog.getWindow().setLayout(Math.min(
					activity.getResources().getDisplayMetrics().widthPixels - dp(24),
					dp(760)), WindowManager.LayoutParams.WRAP_CONTENT);
			}
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(gold);
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(muted);
		});
		dialog.show();
	}
}
