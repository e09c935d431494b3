/*
 * Tests for three view helpers, each in a fresh activity: expand and collapse animations, tooltip
 * toasts on tap and long press, and searches over a small view tree. Animations are not driven by
 * a frame clock here; finish jumps each one straight to its final frame so its end state can be
 * asserted.
 */
package com.zalnotor.tokulibraryandroid.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnotor.tokulibraryandroid.customviews.TextViewWithFontAtr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** ViewExpander, TooltipViewUtils and ViewUtils. */
@RunWith(RobolectricTestRunner.class)
public class ViewHelpersTest {

	private static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Runs the view's animation to its last frame. */
	private static void finish(View view) {
		// Restarting at time 0 and asking for the transformation at the full duration applies the
		// last frame, which is where the final height or visibility is set.
		Animation animation = view.getAnimation();
		animation.setStartTime(0);
		animation.getTransformation(animation.getDuration(), new Transformation());
	}

	@Test
	public void expandAnimatesAHiddenViewOpenAndCollapseHidesItAgain() {
		Activity activity = activity();
		LinearLayout parent = new LinearLayout(activity);
		parent.setOrientation(LinearLayout.VERTICAL);
		parent.addView(new TextViewWithFontAtr(activity));
		TextView details = new TextView(activity);
		details.setText("More\ntext");
		details.setVisibility(View.GONE);
		parent.addView(details, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		activity.setContentView(parent);
		// Runs the pending layout so the parent has a width to measure the hidden view against.
		shadowOf(Looper.getMainLooper()).idle();

		// Expanding measures the content, makes the view visible at height 0 and grows it from
		// there.
		ViewExpander.expand(details);
		int targetHeight = details.getMeasuredHeight();
		assertTrue(targetHeight > 0);
		assertEquals(View.VISIBLE, details.getVisibility());
		assertEquals(0, details.getLayoutParams().height);
		float density = activity.getResources().getDisplayMetrics().density;
		// The duration is the target height in dp times 2 ms: for example, 100 px at density 2 is
		// 50 dp, so 100 ms.
		assertEquals((int) (targetHeight / density) * 2, details.getAnimation().getDuration());
		finish(details);
		// At the end the height goes back to WRAP_CONTENT rather than staying at the measured
		// pixel value.
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, details.getLayoutParams().height);

		ViewExpander.collapse(details);
		finish(details);
		// Collapsing ends with the view GONE.
		assertEquals(View.GONE, details.getVisibility());
	}

	@Test
	public void tooltipShowsItsTextOnTapAndLongPressButNotWhenEmpty() {
		Activity activity = activity();
		Button button = new Button(activity);
		activity.setContentView(button);

		// Both tap and long press show the tooltip, giving two toasts, and the long press reports
		// the event handled.
		TooltipViewUtils.setup(button, "Sends the message");
		button.performClick();
		assertEquals("Sends the message", ShadowToast.getTextOfLatestToast());
		assertTrue(button.performLongClick());
		assertEquals(2, ShadowToast.shownToastCount());

		button.setContentDescription("Record");
		// Without a text argument, the content description is shown.
		TooltipViewUtils.setup(button);
		assertTrue(button.performLongClick());
		assertEquals("Record", ShadowToast.getTextOfLatestToast());

		button.setContentDescription(null);
		// With no description, the long press shows nothing and reports the event unhandled.
		assertFalse(button.performLongClick());
		// After remove, a tap shows no toast, so the count stays at 3.
		TooltipViewUtils.remove(button);
		button.setContentDescription("Record");
		button.performClick();
		assertEquals(3, ShadowToast.shownToastCount());
	}

	@Test
	public void viewUtilsFindViewsByTypeAndId() {
		Activity activity = activity();
		LinearLayout root = new LinearLayout(activity);
		TextView first = new TextView(activity);
		FrameLayout nested = new FrameLayout(activity);
		TextView inner = new TextView(activity);
		inner.setId(7);
		nested.addView(inner);
		Button button = new Button(activity);
		button.setId(7);
		root.addView(first);
		root.addView(nested);
		root.addView(button);

		// Button subclasses TextView, so it matches a TextView search too.
		assertSame(first, ViewUtils.getFirstViewByType(root, TextView.class));
		// The recursive search returns inner from the nested frame; limited to direct children,
		// the last match is button.
		assertSame(inner, ViewUtils.getLastViewByType(root, TextView.class));
		assertSame(button, ViewUtils.getLastViewByType(root, TextView.class, false));
		// Direct children only: first and button, with the nested frame's text view left out.
		assertEquals(Arrays.asList(first, button), ViewUtils.getViewsByType(root, TextView.class, false));
		// The id search looks into nested groups and finds both views with id 7.
		assertEquals(Arrays.asList(inner, button), ViewUtils.getViewsById(root, 7));
		assertEquals(2, ViewUtils.getIndexOfChildInParent(button, root));
	}
}
