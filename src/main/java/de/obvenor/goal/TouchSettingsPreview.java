package de.obvenor.goal;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows both touch buttons as the draft places them. A finger drags the nearer button; its new
 * place goes straight into the draft.
 */
final class TouchSettingsPreview extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final SettingsDraft draft;
	private boolean right;

	TouchSettingsPreview(Activity activity, SettingsDraft draft) { super(activity); this.draft = draft; }

	@Override protected void onMeasure(int widthSpec, int heightSpec) {
		setMeasuredDimension(getDefaultSize(0, widthSpec),
			Math.round(160 * getResources().getDisplayMetrics().density));
	}

	/** Left x, right x, y and radius of the buttons that the settings place in a view. */
	static float[] geometry(SettingsDraft draft, View view) {
		return TouchLayout.geometry(view.getWidth(), view.getHeight(), draft.size, draft.lx, draft.rx, draft.vertical);
	}

	/** Draws both buttons with the settings' opacity; the game draws them the same way. */
	static void drawButtons(Canvas canvas, Paint paint, SettingsDraft draft, View view) {
		float[] geometry = geometry(draft, view);
		paint.setColor(Color.argb(draft.opacity * 255 / 100, 235, 245, 239));
		canvas.drawCircle(geometry[0], geometry[2], geometry[3], paint);
		canvas.drawCircle(geometry[1], geometry[2], geometry[3], paint);
	}

	@Override protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(16, 75, 35));
		drawButtons(canvas, paint, draft, this);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(16);
		canvas.drawText("Vorschau", getWidth() / 2, 22, paint);
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		float[] geometry = geometry(draft, this);
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// The surrounding ScrollView must not take the drag over.
			getParent().requestDisallowInterceptTouchEvent(true);
			right = Math.abs(event.getX() - geometry[1]) < Math.abs(event.getX() - geometry[0]);
		}
		int x = Math.max(0, Math.min(100, Math.round(event.getX() * 100 / getWidth())));
		if (right) draft.rx = x; else draft.lx = x;
		draft.vertical = Math.max(0, Math.min(100, Math.round(event.getY() * 100 / getHeight())));
		invalidate();
		return true;
	}
}
