/*
 * Paces writes to a 44.1 kHz stereo sink: submitted counts shorts written, queuedFrames subtracts
 * the frames played from the frames written, and waitNanos turns any excess over the target into a
 * sleep time.
 */
package de.obvenor.goal;

final class AudioPacing {
	static final int RATE = 44_100, FIELD_FRAMES = 882;
	static final int FIELD_SHORTS = FIELD_FRAMES * 2, PRIME_FIELDS = 5, BUFFER_FIELDS = 10;

	private long playedFrames, writtenShorts, targetFrames = FIELD_FRAMES * PRIME_FIELDS;
	private long lastHead;

	void setTargetFrames(int frames) {
		if (frames < 1) throw new IllegalArgumentException("buffer target");
		targetFrames = frames;
	}

	/** Tracks the native 32-bit playback head across wraps. */
	long queuedFrames(int head) {
		long absolute = head & 0xFFFF_FFFFL;
		// Masking the difference keeps wraps positive: a head moving from 0xFFFFFFF0 to 0x10 adds
		// 32 frames.
		playedFrames += (absolute - lastHead) & 0xFFFF_FFFFL;
		lastHead = absolute;
		return Math.max(0, writtenShorts / 2 - playedFrames);
	}

	void submitted(int sampleShorts) {
		if (sampleShorts < 0) throw new IllegalArgumentException("samples");
		writtenShorts += sampleShorts;
	}

	boolean primed() { return writtenShorts / 2 >= targetFrames; }

	long waitNanos(int head) {
		long excess = queuedFrames(head) - targetFrames;
		// An excess of 441 frames gives exactly 10 ms, and larger excesses are capped there.
		return excess > 0 ? Math.min(10_000_000, excess * 1_000_000_000L / RATE) : 0;
	}
}
