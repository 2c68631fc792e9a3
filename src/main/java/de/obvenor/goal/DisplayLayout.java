/*
 * Computes a centred left, top, right, bottom rectangle for a surface: mode 0 fills it, modes 1,
 * 2, 3 and 5 use fixed ratios, and any other mode uses 1.25.
 */
package de.obvenor.goal;

final class DisplayLayout {
	static float[] bounds(int width, int height, int aspectMode) {
		if (width <= 0 || height <= 0) return new float[]{0, 0, 0, 0};
		if (aspectMode == 0) return new float[]{0, 0, width, height};
		float ratio = aspectMode == 1 ? 4f / 3f
			: aspectMode == 2 ? 16f / 9f
			: aspectMode == 3 ? 32f / 9f
			: aspectMode == 5 ? 7f / 3f
			: 1.25f;
		float drawWidth = width, drawHeight = drawWidth / ratio;
		// A 1920×1080 surface in mode 1 gives a 1440 × 1080 rectangle starting at left 240.
		if (drawHeight > height) { drawHeight = height; drawWidth = drawHeight * ratio; }
		float left = (width - drawWidth) / 2, top = (height - drawHeight) / 2;
		return new float[]{left, top, (width + drawWidth) / 2, (height + drawHeight) / 2};
	}
}
