/*
 * Robolectric tests that attach the debug overlay to a freshly set-up activity and check the views
 * it builds, then drive it by button clicks, by the GC component's timer through its shadow, and
 * by idling the main looper. The window is looked up by its container id, and private fields (the
 * singleton, the GC component with its timer, the hide/show views list) are read by reflection.
 * Each test starts with the singleton cleared, so every attach builds a window for that test's own
 * activity. Value monitors and buttons are only checked after the main looper has been idled.
 */
package com.zalnotor.tokulibraryandroid.debugstatswindow;

import static com.zalnotor.tokulibraryandroid.debugstatswindow.DebugStatsWindow.EDebugWindowFlag.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalnotor.tokulibraryandroid.R;
import com.zalnotor.tokulibraryandroid.debugstatswindow.DebugStatsWindow.DebugWindowSettings;
import com.zalnotor.tokulibraryandroid.debugstatswindow.DebugStatsWindow.EDebugWindowPosition;
import com.zalnotor.tokulibraryandroid.debugstatswindow.DebugStatsWindow.IValueMonitor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCountDownTimer;

import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.List;

/** DebugStatsWindow.attach: the overlay, its memory rows, buttons and value monitors. */
@RunWith(RobolectricTestRunner.class)
public class DebugStatsWindowTest {

	/**
	 * Without this reset, attach could hand back a window still bound to an activity from a
	 * previous test, and views, timers and monitors would leak between tests.
	 */
	@Before
	public void forgetTheWindowOfEarlierTests() throws Exception {
		// The window is a process-wide singleton.
		field(DebugStatsWindow.class, "aSingleton").set(null, null);
	}

	/**
	 * Looks the field up on exactly the given class, not its superclasses, and opens it for
	 * access. A wrong name throws NoSuchFieldException, which fails the test instead of returning
	 * a null field.
	 */
	private static Field field(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Robolectric does not run CountDownTimers; the GC component's timer is driven through its shadow. */
	private static ShadowCountDownTimer memoryTimer(DebugStatsWindow window) throws Exception {
		// The timer sits two levels down: the window holds the GC component, and that component
		// holds the CountDownTimer whose shadow is returned.
		Object gcComponent = field(DebugStatsWindow.class, "aGcComponent").get(window);
		return Shadow.extract((CountDownTimer) field(GcComponent.class, "aMemoryTimer").get(gcComponent));
	}

	private static Activity activity() {
		// setup() takes the activity through create, start and resume, so it has a content view
		// that the overlay can be added to.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static DebugStatsWindow window(Activity activity) {
		// Gives null once the window has been detached or moved to another activity; several tests
		// rely on that to check removal.
		return activity.findViewById(R.id.debug_stats_container);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first search for the first TextView whose text equals the string exactly. A match
	 * deeper inside an earlier child wins over later siblings, and null means no such view, which
	 * tests use to assert that something is gone.
	 */
	private static TextView withText(ViewGroup root, String text) {
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			if (child instanceof TextView && text.equals(((TextView) child).getText().toString())) {
				return (TextView) child;
			}
			TextView inner = child instanceof ViewGroup ? withText((ViewGroup) child, text) : null;
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	private static void idle() {
		// Runs everything already posted to the main looper. The tests call this after adding
		// monitors or buttons and after value changes, before looking for the views these produce.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void attachShowsMemoryRowsThatEachTickUpdatesAndDetachStops() throws Exception {
		Activity activity = activity();
		// TOP_LEFT must give TOP|LEFT gravity. Before any tick, the total-memory row already shows
		// the memory class (for example "256 MB"), while the GC heap row stays empty.
		DebugStatsWindow.attach(activity, EnumSet.of(DISPLAY_GC_STATS, DISPLAY_MEMORY_INFO_STATS, ADD_GC_BUTTON), EDebugWindowPosition.TOP_LEFT);
		DebugStatsWindow window = window(activity);
		assertNotNull(window);
		assertEquals(Gravity.TOP | Gravity.LEFT, ((FrameLayout.LayoutParams) window.getLayoutParams()).gravity);
		int heapLimitMb = ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		assertEquals(heapLimitMb + " MB", text(window, R.id.debug_total_memory_tv));
		assertEquals("", text(window, R.id.debug_available_gc_heap_tv));

		ShadowCountDownTimer timer = memoryTimer(window);
		assertTrue(timer.hasStarted());
		// Fires one onTick with 100 ms left, which fills the GC heap row and the free-memory row.
		// With a memory class of 256 and no private dirty memory, the free-memory row reads "256.0
		// MB".
		timer.invokeTick(100);
		assertTrue(text(window, R.id.debug_available_gc_heap_tv).endsWith(" MB"));
		// Free memory is the heap limit less the private dirty memory (none under Robolectric).
		assertEquals(heapLimitMb + ".0 MB", text(window, R.id.debug_free_memory_tv));

		// Detach must remove the window from the activity and also cancel the memory timer, so no
		// more ticks reach the removed views.
		DebugStatsWindow.detach(activity);
		assertNull(window(activity));
		assertTrue(timer.isCancelled());
	}

	@Test
	public void hideButtonHidesAndShowsTheContentAndStartHiddenBeginsHidden() {
		Activity activity = activity();
		DebugStatsWindow.attach(activity);
		DebugStatsWindow window = window(activity);
		// The hide/show button carries the id debug_gc_button; the GC button has none.
		TextView hideButton = window.findViewById(R.id.debug_gc_button);
		TextView gcButton = withText(window, "GC");
		assertEquals("Hide", hideButton.getText().toString());

		// Hiding sets the content rows and the GC button to GONE but keeps the hide button
		// visible, with its label switched to "Show". A second click restores both.
		hideButton.performClick();
		assertEquals(View.GONE, window.findViewById(R.id.debug_available_gc_heap_tv).getVisibility());
		assertEquals(View.GONE, gcButton.getVisibility());
		assertEquals(View.VISIBLE, hideButton.getVisibility());
		assertEquals("Show", hideButton.getText().toString());
		hideButton.performClick();
		assertEquals(View.VISIBLE, window.findViewById(R.id.debug_available_gc_heap_tv).getVisibility());
		assertEquals(View.VISIBLE, gcButton.getVisibility());

		Activity other = activity();
		// Attaching to a second activity takes the singleton window away from the first, as the
		// null check on the first activity shows. START_HIDDEN with the hide/show button starts
		// with the rows GONE and the label "Show".
		DebugStatsWindow.attach(other, EnumSet.of(DISPLAY_GC_STATS, ADD_HIDE_SHOW_BUTTON, START_HIDDEN));
		assertEquals(View.GONE, window(other).findViewById(R.id.debug_total_memory_tv).getVisibility());
		assertEquals("Show", text(window(other), R.id.debug_gc_button));
		assertNull(window(activity));
		DebugStatsWindow.detach(other);
	}

	@Test
	public void cornerButtonMovesTheWindowClockwise() {
		Activity activity = activity();
		// No position is passed, so the window starts bottom-right. Each click then moves it one
		// corner clockwise: BOTTOM_RIGHT, BOTTOM_LEFT, TOP_LEFT, TOP_RIGHT.
		DebugStatsWindow.attach(activity, EnumSet.of(ADD_CHANGE_CORNER_BUTTON, ADD_HIDE_SHOW_BUTTON));
		DebugStatsWindow window = window(activity);
		View cornerButton = window.findViewById(R.id.debug_cc_button);
		ViewGroup buttonsRow = (ViewGroup) cornerButton.getParent();
		assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((FrameLayout.LayoutParams) window.getLayoutParams()).gravity);

		cornerButton.performClick();
		assertEquals(Gravity.BOTTOM | Gravity.LEFT, ((FrameLayout.LayoutParams) window.getLayoutParams()).gravity);
		// Left windows put the hide/show button at the row's outer (left) end.
		assertEquals(R.id.debug_gc_button, buttonsRow.getChildAt(0).getId());
		cornerButton.performClick();
		assertEquals(Gravity.TOP | Gravity.LEFT, ((FrameLayout.LayoutParams) window.getLayoutParams()).gravity);
		cornerButton.performClick();
		assertEquals(Gravity.TOP | Gravity.RIGHT, ((FrameLayout.LayoutParams) window.getLayoutParams()).gravity);
		// On right-side corners the hide/show button moves to the row's last index, its outer
		// (right) end.
		assertEquals(R.id.debug_gc_button, buttonsRow.getChildAt(buttonsRow.getChildCount() - 1).getId());
		DebugStatsWindow.detach(activity);
	}

	@Test
	public void valueMonitorsAndButtonsShowAndTheDetachableOnesGoWithTheActivity() throws Exception {
		Activity activity = activity();
		DebugStatsWindow.attach(activity);
		DebugStatsWindow window = window(activity);
		// Number of views in the hide/show list before any monitor is added. It is the baseline
		// for the final count.
		int windowViews = ((List<?>) field(DebugStatsWindow.class, "aWindowViews").get(window)).size();
		// "fps" and the "Reset" button are added with true as the last argument, and detach
		// removes both. "kept" is added without it and survives detach.
		IValueMonitor fps = DebugStatsWindow.addValueMonitor(activity, "fps", true);
		IValueMonitor kept = DebugStatsWindow.addValueMonitor(activity, "kept");
		int[] clicks = {0};
		DebugStatsWindow.addButton(activity, () -> clicks[0]++, "Reset", true);
		idle();
		assertSame(fps, DebugStatsWindow.getValueMonitor("fps"));
		assertNotNull(withText(window, "fps:"));
		// onValueChanged returns true while the monitor is still shown. The double 59.0 is
		// displayed as "59".
		assertTrue(fps.onValueChanged(59.0));
		assertTrue(kept.onValueChanged("on"));
		idle();
		assertNotNull(withText(window, "59"));
		assertNotNull(withText(window, "on"));
		withText(window, "Reset").performClick();
		assertEquals(1, clicks[0]);

		DebugStatsWindow.detach(activity);
		idle();
		assertNull(DebugStatsWindow.getValueMonitor("fps"));
		assertNull(DebugStatsWindow.getButtonListener("Reset"));
		assertNull(withText(window, "fps:"));
		assertNull(withText(window, "Reset"));
		// A monitor removed on detach reports false and no longer shows anything. The kept
		// monitor's label and value stay in the hide/show list, which is why the count grows by
		// exactly two.
		assertFalse(fps.onValueChanged(1));
		assertSame(kept, DebugStatsWindow.getValueMonitor("kept"));
		// the hide/show list keeps only the kept monitor's label and value
		assertEquals(windowViews + 2, ((List<?>) field(DebugStatsWindow.class, "aWindowViews").get(window)).size());
	}

	@Test
	public void gcButtonChoiceOfOneWindowLeavesTheDefaultsAlone() {
		Activity first = activity();
		// Turning the GC button off on one settings object must not change what a later
		// getDefaultSettings call returns, so the second window still has "GC".
		DebugStatsWindow.attach(first, DebugWindowSettings.getDefaultSettings().setIfAddGcButton(false));
		assertNull(withText(window(first), "GC"));
		DebugStatsWindow.detach(first);

		Activity second = activity();
		DebugStatsWindow.attach(second);
		assertNotNull(withText(window(second), "GC"));
		DebugStatsWindow.detach(second);

		// settings changed after a window was built from them give a new window
		DebugWindowSettings settings = DebugWindowSettings.getDefaultSettings().setWindowFlags(EnumSet.of(DISPLAY_GC_STATS, ADD_GC_BUTTON));
		Activity third = activity();
		DebugStatsWindow.attach(third, settings);
		assertNotNull(withText(window(third), "GC"));
		DebugStatsWindow.detach(third);
		// The same settings object, changed after a window was built from it, yields a window
		// without the GC button on the next attach.
		DebugStatsWindow.attach(third, settings.setIfAddGcButton(false));
		assertNull(withText(window(third), "GC"));
	}

	@Test
	public void misuseIsRejected() {
		// The singleton was cleared in @Before, so asking for a monitor before any attach throws
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> DebugStatsWindow.getValueMonitor("fps"));
		assertThrows(IllegalStateException.class, () -> DebugStatsWindow.addValueMonitor(activity(), "fps"));
		Activity activity = activity();
		// START_HIDDEN without ADD_HIDE_SHOW_BUTTON is rejected before anything is added to the
		// activity.
		assertThrows(IllegalArgumentException.class, () -> DebugStatsWindow.attach(activity, EnumSet.of(DISPLAY_GC_STATS, START_HIDDEN)));
		assertNull(window(activity));
	}
}
