/*
 * Hands the newest video frame from one writer thread to one reader thread through three fixed
 * buffers: one being written, one ready and one being displayed. Publishing while a ready frame is
 * still untaken replaces that frame and counts a drop. take blocks until a frame is ready or close
 * is called; after close, take and beginWrite return null.
 */
package de.obvenor.goal;

final class LatestVideoFrames {
	private final int[][] buffers = new int[3][];
	private int writing = -1, ready = -1, reading = -1;
	private long dropped;
	private boolean closed;

	LatestVideoFrames(int pixels) {
		for (int index = 0; index < buffers.length; ++index) buffers[index] = new int[pixels];
	}

	synchronized int[] beginWrite() {
		if (closed) return null;
		if (writing != -1) throw new IllegalStateException("Frame already being written");
		for (int index = 0; index < buffers.length; ++index) {
			// ready and reading hold at most two of the three slots, so one slot is always free
			// here.
			if (index != ready && index != reading) return buffers[writing = index];
		}
		throw new IllegalStateException("Frame buffer ownership");
	}

	synchronized void publish(int[] frame) {
		if (writing < 0 || buffers[writing] != frame) {
			throw new IllegalStateException("Foreign frame");
		}
		if (!closed) { if (ready >= 0) ++dropped; ready = writing; notifyAll(); }
		writing = -1;
	}

	synchronized int[] take() throws InterruptedException {
		if (reading != -1) throw new IllegalStateException("Frame still being displayed");
		while (!closed && ready < 0) wait();
		if (closed) return null;
		reading = ready;
		ready = -1;
		return buffers[reading];
	}

	synchronized void release(int[] frame) {
		if (reading < 0 || buffers[reading] != frame) {
			throw new IllegalStateException("Foreign displayed frame");
		}
		reading = -1;
	}

	synchronized long dropped() { return dropped; }

	synchronized void close() { closed = true; ready = -1; notifyAll(); }
}
