package de.obvenor.goal;

final class TouchLayout {
	/**
	 * Places both touch buttons in an area of width by height. Positions are percentages of the
	 * area; the radius is 15% of its smaller side at size 100. Gives left x, right x, y, radius.
	 */
	static float[] geometry(int width, int height, int size, int lx, int rx, int vertical) {
		return new float[]{width * lx / 100f, width * rx / 100f, height * vertical / 100f,
			Math.min(width, height) * 0.15f * size / 100f};
	}
}
