/*
 * Robolectric tests of the two countdown timers, run by advancing the main looper's clock with
 * pass(). Each timer records the milliseconds left at every tick in m_Ticks and counts finishes in
 * m_Finished, and the tests compare both against the expected sequence.
 */
package com.zalnotor.tokulibraryandroid.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalnotor.tokulibraryandroid.helpers.CancellableCountDownTimer;
import com.zalnotor.tokulibraryandroid.helpers.PausableCountDownTimer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * CancellableCountDownTimer and PausableCountDownTimer on the main looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class TimersTest {

	private final List<Long> m_Ticks = new ArrayList<>();
	private int m_Finished;

	private static void pass(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private PausableCountDownTimer pausable() {
		return new PausableCountDownTimer(1000, 100) {
			@Override
			public void onTick(long millisUntilFinished) {
				m_Ticks.add(millisUntilFinished);
			}

			@Override
			public void onFinish() {
				m_Finished++;
			}
		};
	}

	/**
	 * Cancels from inside onTick once cancelOnTick ticks have been recorded. Passing -1 never
	 * matches, so the timer is never cancelled this way.
	 */
	private CancellableCountDownTimer cancellable(long millis, long interval, final int cancelOnTick) {
		return new CancellableCountDownTimer(millis, interval) {
			@Override
			public void onTick(long millisUntilFinished) {
				m_Ticks.add(millisUntilFinished);
				if (m_Ticks.size() == cancelOnTick) {
					cancel();
				}
			}

			@Override
			public void onFinish() {
				m_Finished++;
			}
		};
	}

	@Test
	public void cancellableTimerTicksThenFinishes() {
		// 1000 ms with 300 ms steps ticks with 1000, 700 and 400 left. At 100 ms left, less than
		// one interval remains, so there is no tick and only the finish follows, within the 1100
		// ms passed.
		cancellable(1000, 300, -1).start();
		pass(1100);
		assertEquals(Arrays.asList(1000L, 700L, 400L), m_Ticks);
		assertEquals(1, m_Finished);
	}

	@Test
	public void cancellingStopsTicksAndTheFinish() {
		CancellableCountDownTimer timer = cancellable(1000, 300, -1).start();
		pass(100);
		// Cancelling after 100 ms leaves only the first tick, and no more ticks arrive in the next
		// 2000 ms.
		timer.cancel();
		pass(2000);
		assertEquals(Arrays.asList(1000L), m_Ticks);

		m_Ticks.clear();
		cancellable(1000, 300, 2).start();
		pass(2000);
		assertEquals(Arrays.asList(1000L, 700L), m_Ticks);
		assertEquals(0, m_Finished);

		// A zero-length timer finishes inside start() itself, with no time passed.
		cancellable(0, 300, -1).start();
		assertEquals(1, m_Finished);
	}

	@Test
	public void pausedTimerHoldsItsRemainingTimeUntilResumed() {
		PausableCountDownTimer timer = pausable();
		// A new timer counts as paused until start() is called.
		assertTrue(timer.isPaused());
		timer.start();
		pass(350);
		assertFalse(timer.isPaused());
		timer.pause();
		int ticksBeforePause = m_Ticks.size();
		long lastBeforePause = m_Ticks.get(ticksBeforePause - 1);
		pass(5000);
		assertTrue(timer.isPaused());
		assertEquals(ticksBeforePause, m_Ticks.size());
		assertEquals(0, m_Finished);

		timer.resume();
		// The remaining time is kept from the last tick before the pause. If that tick reported
		// 700 ms, the finish arrives after 699 ms but before 701 ms of resumed time, and the first
		// tick after resuming reports no more than 700.
		pass(lastBeforePause - 1);
		assertEquals(0, m_Finished);
		assertTrue(m_Ticks.get(ticksBeforePause) <= lastBeforePause);
		pass(2);
		assertEquals(1, m_Finished);
	}

	@Test
	public void cancelledPausableTimerCannotBeResumed() {
		PausableCountDownTimer timer = pausable();
		// Resuming a timer that was never started does nothing. After cancel(), resume() also
		// brings back no ticks and no finish.
		timer.resume();
		pass(2000);
		assertTrue(m_Ticks.isEmpty());

		timer.start();
		pass(150);
		timer.cancel();
		int ticks = m_Ticks.size();
		timer.resume();
		pass(2000);
		assertEquals(ticks, m_Ticks.size());
		assertEquals(0, m_Finished);
	}

	@Test
	public void cancelledPausableTimerStartsAgainFromTheWholeTime() {
		PausableCountDownTimer timer = pausable();
		timer.start();
		pass(350);
		timer.cancel();
		// A cancelled timer reports paused, and the next start runs the whole 1000 ms again: the
		// first tick reports 1000, and the finish comes between 999 and 1001 ms later.
		assertTrue(timer.isPaused());
		m_Ticks.clear();
		timer.start();
		pass(999);
		assertEquals(Long.valueOf(1000L), m_Ticks.get(0));
		assertEquals(0, m_Finished);
		pass(2);
		assertEquals(1, m_Finished);
	}
}
