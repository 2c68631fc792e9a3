/*
 * Checks the app's pure rules with JUnit 4: audio pacing, controller direction and joystick
 * encoding, display fitting, the latest-frame video handoff, menu navigation and touch button
 * placement. Each test builds its own object or calls static methods. The only shared state is
 * ControllerInput.deadzone, which its test sets first.
 */
package de.obvenor.goal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest {
	@Test public void audioPacingFollowsTheWrappingHeadAndCapsTheWait() {
		AudioPacing pacing = new AudioPacing();
		// Four fields of shorts are not enough to prime playback, and the fifth field primes it.
		pacing.submitted(AudioPacing.FIELD_SHORTS * 4);
		assertFalse(pacing.primed());
		pacing.submitted(AudioPacing.FIELD_SHORTS);
		assertTrue(pacing.primed());
		assertEquals(0, pacing.waitNanos(0));
		pacing.submitted(882);
		// Once one more block of 882 shorts is queued, the expected wait is 10,000,000 ns, which
		// is the cap the test name refers to.
		assertEquals(10_000_000, pacing.waitNanos(0));
		assertEquals(882 * 5 + 441 - 100, pacing.queuedFrames(100));
		// The head is a 32-bit counter that wraps: going from 0xFFFF_FFF0 to 0x10 is a step of 32,
		// and the expected queue after that step is 0.
		pacing.queuedFrames(0xFFFF_FFF0);
		assertEquals(0, pacing.queuedFrames(0x10));
		assertThrows(IllegalArgumentException.class, () -> pacing.submitted(-1));
	}

	@Test public void controllerInputPrefersTheHatAndCancelsOpposites() {
		// The deadzone is static, so the test sets it here so that its results do not depend on
		// other tests.
		ControllerInput.deadzone = 0.24f;
		assertEquals(ControllerInput.RIGHT | ControllerInput.UP, ControllerInput.directions(-1, -1, 0, 0, 1, 0));
		assertEquals(0, ControllerInput.directions(0.3f, 0.2f, 0.35f, 0, 0, 0));
		assertEquals(ControllerInput.LEFT | ControllerInput.DOWN, ControllerInput.directions(-0.3f, 0.25f, 0, 0, 0, 0));
		assertEquals(0x200, ControllerInput.encode(ControllerInput.LEFT | ControllerInput.UP));
		assertEquals(0x003, ControllerInput.encode(ControllerInput.RIGHT));
		// LEFT and RIGHT together drop out, which leaves only DOWN's 0x001.
		assertEquals(0x001, ControllerInput.encode(ControllerInput.DOWN | ControllerInput.LEFT | ControllerInput.RIGHT));
		assertEquals(0, ControllerInput.encode(15));
	}

	@Test public void displayLayoutFitsAndCentres() {
		// A 1920x1080 window in mode 1 yields a 1440-wide box centred with 240 on each side.
		assertArrayEquals(new float[]{240, 0, 1680, 1080}, DisplayLayout.bounds(1920, 1080, 1), 0.01f);
		assertArrayEquals(new float[]{0, 285.71f, 1000, 714.29f}, DisplayLayout.bounds(1000, 1000, 5), 0.01f);
		assertArrayEquals(new float[]{0, 0, 800, 600}, DisplayLayout.bounds(800, 600, 0), 0);
		// A zero width yields an all-zero box rather than an error.
		assertArrayEquals(new float[4], DisplayLayout.bounds(0, 600, 2), 0);
	}

	@Test public void latestVideoFrameWinsAndCloseEndsTheReader() throws Exception {
		LatestVideoFrames frames = new LatestVideoFrames(1);
		int[] first = frames.beginWrite(); frames.publish(first);
		int[] second = frames.beginWrite(); frames.publish(second);
		// Publishing over a frame nobody has taken counts as one dropped frame.
		assertEquals(1, frames.dropped());
		assertSame(second, frames.take());
		int[] third = frames.beginWrite();
		assertThrows(IllegalStateException.class, frames::beginWrite);
		// A buffer that beginWrite never handed out is refused.
		assertThrows(IllegalStateException.class, () -> frames.publish(new int[1]));
		frames.publish(third);
		frames.release(second);
		frames.close();
		// After close, both the reader and the writer get null.
		assertNull(frames.take());
		assertNull(frames.beginWrite());
	}

	@Test public void menuNavigationMovesOncePerPushAndOnlyConfirmsSeenPresses() {
		MenuNavigation navigation = new MenuNavigation(3);
		// At the first of three entries, a move up is refused.
		assertFalse(navigation.axis(-1));
		assertTrue(navigation.axis(1));
		// A held axis moves only once per push.
		assertFalse(navigation.axis(1));
		assertFalse(navigation.axis(0));
		assertTrue(navigation.key(1, true));
		assertFalse(navigation.key(1, false));
		assertFalse(navigation.key(1, true));
		assertEquals(2, navigation.selected);
		assertTrue(navigation.axis(-1));
		navigation.focusLost();
		// focusLost clears the held state, so the same push counts again.
		assertTrue(navigation.axis(-1));
		assertEquals(0, navigation.selected);
		// A release counts as a confirm only after its press was seen.
		assertFalse(navigation.confirmUp(66));
		navigation.confirmDown(66);
		assertTrue(navigation.confirmUp(66));
		assertFalse(navigation.confirmUp(66));
		navigation.cancelDown(4);
		navigation.focusLost();
		// focusLost also discards the pending cancel press.
		assertFalse(navigation.cancelUp(4));
	}

	@Test public void touchLayoutPlacesButtonsByPercent() {
		// The first two values are 15% and 85% of 1000.
		assertArrayEquals(new float[]{150, 850, 280, 90}, TouchLayout.geometry(1000, 400, 150, 15, 85, 70), 0.01f);
	}
}
