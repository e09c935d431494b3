/*
 * Drives the library's base activity and fragment classes through Robolectric lifecycles and
 * checks two process-wide effects: the foreground and background callbacks registered on the
 * ActivityMetadata singleton, and the debug toasts switched on through
 * Test.setLifecycleToastTypes. The singleton outlives each test, so the @Before step zeroes its
 * visible-activity counter, and each test undoes in a finally block what it registered or switched
 * on.
 */
package com.zalnotor.tokulibraryandroid.activities;

import static org.junit.Assert.*;

import android.content.res.Resources;

import com.zalnotor.tokulibraryandroid.Test.EDebugToastType;
import com.zalnotor.tokulibraryandroid.activities.fragments.ABaseFragment;
import com.zalnotor.tokulibraryandroid.interfaces.ICallbackEmpty;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.EnumSet;

/** Lifecycle bookkeeping of the base activities: foreground/background callbacks and debug toasts. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivitiesTest {
	/**
	 * Empty subclasses, so the tests see only inherited behaviour; they are public static nested
	 * classes so Robolectric can instantiate them by reflection.
	 */
	public static class PlainActivity extends ABaseActivity {}
	public static class SupportActivity extends ABaseFragmentActivity {}
	public static class PlainFragment extends ABaseFragment {}

	/**
	 * Counters bumped by the callbacks below. JUnit builds a new instance for each test method, so
	 * both start at zero.
	 */
	private int aForegroundCalls, aBackgroundCalls;

	@Before
	public void forgetActivitiesOfEarlierTests() throws Exception {
		// ActivityMetadata is process-wide: activities other tests left started must not count here.
		Field visible = ActivityMetadata.class.getDeclaredField("aActivitiesVisibleCounter");
		visible.setAccessible(true);
		visible.setInt(ActivityMetadata.getInstance(), 0);
	}

	@Test
	public void appComesToForegroundWithTheFirstStartedActivityAndLeavesWithTheLastStopped() {
		// Each lambda is kept in a variable because the same instance must be passed to the remove
		// calls in the finally block.
		ICallbackEmpty onForeground = () -> aForegroundCalls++;
		ICallbackEmpty onBackground = () -> aBackgroundCalls++;
		ActivityMetadata metadata = ActivityMetadata.getInstance();
		metadata.addOnAppCameToForegroundCallback(onForeground);
		metadata.addOnAppWentToBackgroundCallback(onBackground);
		try {
			ActivityController<PlainActivity> first = Robolectric.buildActivity(PlainActivity.class).setup();
			ActivityController<SupportActivity> second = Robolectric.buildActivity(SupportActivity.class).setup();
			// Two activities are started but there is only one foreground call: only the first
			// start triggers it.
			assertEquals(1, aForegroundCalls);
			assertTrue(ActivityMetadata.isAppInForeground());

			// Stopping the first activity leaves the second visible, so there is no background
			// call yet. Only the stop of the last visible one fires it.
			first.pause().stop();
			assertEquals(0, aBackgroundCalls);
			second.pause().stop();
			assertEquals(1, aBackgroundCalls);
			assertTrue(ActivityMetadata.isAppInBackground());
		} finally {
			metadata.removeOnAppCameToForegroundCallback(onForeground);
			metadata.removeOnAppWentToBackgroundCallback(onBackground);
		}
	}

	@Test
	public void lifecycleToastsAreShownOnlyForTheChosenTypesWhileTestModeIsOn() {
		// get() without setup only creates the activity, which is enough to reach the
		// application's Resources.
		Resources res = Robolectric.buildActivity(PlainActivity.class).get().getApplicationContext().getResources();
		com.zalnotor.tokulibraryandroid.Test.setLifecycleToastTypes(res, true, EnumSet.of(EDebugToastType.ON_CREATE, EDebugToastType.ON_ATTACH));
		try {
			SupportActivity activity = Robolectric.buildActivity(SupportActivity.class).setup().get();
			activity.getSupportFragmentManager().beginTransaction().add(new PlainFragment(), "f").commitNow();

			// Only ON_CREATE and ON_ATTACH are chosen, so setup() and the fragment commit give
			// exactly one activity onCreate toast and one fragment onAttach toast. The hex suffix
			// is the hashCode of the class, not of the instance.
			assertEquals(2, ShadowToast.shownToastCount());
			assertTrue(ShadowToast.showedToast("onCreate - SupportActivity @" + Integer.toHexString(SupportActivity.class.hashCode())));
			assertTrue(ShadowToast.showedToast("onAttach - PlainFragment @" + Integer.toHexString(PlainFragment.class.hashCode())));
		} finally {
			com.zalnotor.tokulibraryandroid.Test.setLifecycleToastTypes(res, false, null);
		}
		// Test mode off: no type is shown, whatever the resources say.
		Robolectric.buildActivity(SupportActivity.class).setup().pause().stop().destroy();
		// The extra activity's full lifecycle adds no toast, so the count stays at 2.
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(com.zalnotor.tokulibraryandroid.Test.turnedOnLifecycleToasts(res, EDebugToastType.ON_CREATE));
	}
}
