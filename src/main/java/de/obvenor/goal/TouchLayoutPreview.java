/*
 * Draws a preview of the two touch buttons as translucent circles on a green field, using the
 * current values of five sliders read through MainActivity.progress. It does not listen to the
 * sliders itself, so it redraws only when invalidated.
 */
package de.obvenor.goal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.SeekBar;

class TouchLayoutPreview extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final MainActivity activity;
	final SeekBar size, lx, rx, vertical, opacity;

	TouchLayoutPreview(MainActivity activity, Context context, SeekBar size,
	SeekBar lx, SeekBar rx, SeekBar vertical, SeekBar opacity) {
		super(context); this.activity = activity; this.size = size;
		this.lx = lx; this.rx = rx; this.vertical = vertical; this.opacity = opacity;
	}

	@Override protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(16, 75, 35));
		// Geometry holds left x, right x, shared y and radius, taken from the four slider values
		// through MainActivity.progress.
		float[] geometry = TouchLayout.geometry(getWidth(), getHeight(),
			activity.progress(size),
			activity.progress(lx),
			activity.progress(rx),
			activity.progress(vertical)
		);
		// Percent opacity becomes alpha through integer math, multiplying first: 60 gives 153.
		paint.setColor(Color.argb(activity.progress(opacity) * 255 / 100,
			235, 245, 239));
		canvas.drawCircle(geometry[0], geometry[2], geometry[3], paint);
		canvas.drawCircle(geometry[1], geometry[2], geometry[3], paint);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		// The text size and baseline are given in raw pixels.
		paint.setTextSize(16);
		canvas.drawText("Vorschau", getWidth() / 2, 22, paint);
	}
}
