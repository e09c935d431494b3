/*
 * Builds each of the library's custom views inside a freshly set-up plain Activity, either from
 * code or from an attribute set made with Robolectric as a layout would pass it. Each test checks
 * the children, texts, colours, sizes and selection state the view ends up with. Some tests drive
 * the views further: clicking tabs and dialog items, measuring a GifView whose Movie size comes
 * from a Robolectric shadow, and dispatching touch events to an intercepting frame.
 */
package com.zalnotor.tokulibraryandroid.customviews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Movie;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnotor.tokulibraryandroid.R;
import com.zalnotor.tokulibraryandroid.customviews.LinkedButtonsOrTabs.TabMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/** The library's custom views, each through the way a caller builds it (layout attributes or code). */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

	/**
	 * Creates a new Activity, then starts and resumes it, to serve as the context of each view.
	 */
	private static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static boolean bold(TextView text) {
		// Bold can come from fake-bold painting or from a bold typeface, so both are checked.
		return text.getPaint().isFakeBoldText() || (text.getTypeface() != null && (text.getTypeface().getStyle() & Typeface.BOLD) != 0);
	}

	@Test
	public void buttonWithIconPutsTheIconOnTheSideGivenInTheLayout() {
		Activity activity = activity();
		ButtonWithIcon top = new ButtonWithIcon(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.icon_side, "top").addAttribute(R.attr.text, "Go")
				.addAttribute(R.attr.iconSrc, "@drawable/default_button_background").build());
		// icon_side top gives a vertical row with the icon first and the label second. The label
		// is bold even without any isBold attribute.
		assertEquals(LinearLayout.VERTICAL, top.getOrientation());
		assertTrue(top.getChildAt(0) instanceof ImageView);
		TextView label = (TextView) top.getChildAt(1);
		assertEquals("Go", label.getText().toString());
		assertTrue(bold(label));
		assertTrue(top.isClickable());
		top.setText("Stop");
		assertEquals("Stop", label.getText().toString());

		ButtonWithIcon right = new ButtonWithIcon(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.icon_side, "right").addAttribute(R.attr.isBold, "false").build());
		// icon_side right puts the icon after the label in a horizontal row, and isBold false
		// turns bold off.
		assertEquals(LinearLayout.HORIZONTAL, right.getOrientation());
		assertTrue(right.getChildAt(1) instanceof ImageView);
		assertFalse(bold((TextView) right.getChildAt(0)));

		// Without a side the button is text only.
		ButtonWithIcon textOnly = new ButtonWithIcon(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.text, "Go").build());
		assertEquals(1, textOnly.getChildCount());

		// Built in code, the button is text only as well and takes its text and icon.
		ButtonWithIcon inCode = new ButtonWithIcon(activity);
		inCode.setText("Go");
		inCode.setIconSourceRes(R.drawable.default_button_background);
		// Without icon_side, setIconSourceRes leaves the text view as the first child.
		assertEquals("Go", ((TextView) inCode.getChildAt(0)).getText().toString());
	}

	@Test
	public void textViewWithFontAtrGreysOutWhenDisabledAndGetsItsColourBack() {
		Activity activity = activity();
		// The colour is given as a resource id; R.color.red resolves to opaque red.
		TextViewWithFontAtr text = new TextViewWithFontAtr(activity, R.color.red, null);
		assertEquals(0xFFFF0000, text.getCurrentTextColor());

		// Disabling swaps in the text_disabled colour. Enabling brings red back and leaves the
		// view clickable.
		text.setEnabledState(false);
		assertEquals(activity.getResources().getColor(R.color.text_disabled), text.getCurrentTextColor());
		assertFalse(text.isEnabled());
		text.setEnabledState(true);
		assertEquals(0xFFFF0000, text.getCurrentTextColor());
		assertTrue(text.isEnabled());
		assertTrue(text.isClickable());

		text.setBoldState(true);
		assertEquals(Typeface.BOLD, text.getTypeface().getStyle() & Typeface.BOLD);
		text.setBoldState(false);
		assertFalse(bold(text));

		// A text layout stops the marquee and leaves the view enabled.
		text.measure(0, 0);
		assertTrue(text.isEnabled());
	}

	@Test
	public void tabsSelectOneTabAtATimeAndReportTheClick() {
		Activity activity = activity();
		List<Integer> selected = new ArrayList<>();
		LinkedButtonsOrTabs tabs = new LinkedButtonsOrTabs(activity, (index, metadata) -> selected.add(index),
				-1, R.drawable.default_button_background, R.string.ok, R.string.close_text);
		assertEquals(2, tabs.getChildCount());
		TextView first = (TextView) tabs.getChildAt(0), second = (TextView) tabs.getChildAt(1);
		assertEquals("OK", first.getText().toString());
		assertEquals("Close", second.getText().toString());

		// A click reports the tab's index to the listener and makes that tab the only selected
		// one; selectTab(0) moves the selection back.
		second.performClick();
		assertEquals(1, (int) selected.get(0));
		assertTrue(second.isSelected());
		assertFalse(first.isSelected());
		tabs.selectTab(0);
		assertTrue(first.isSelected());
		assertFalse(second.isSelected());

		// Selecting by this TabMetadata returns -1 and leaves the first tab selected.
		assertEquals(-1, tabs.selectTab(new TabMetadata(R.layout.tab_default_layout, 0, R.string.ok)));
		assertTrue(first.isSelected());
		tabs.setAreTabsClickable(false);
		assertFalse(first.isClickable());

		// From a layout, or with the context only, the row starts without tabs.
		assertEquals(0, new LinkedButtonsOrTabs(activity, Robolectric.buildAttributeSet().build()).getChildCount());
		assertEquals(0, new LinkedButtonsOrTabs(activity).getChildCount());
	}

	@Test
	public void multiSelectPreferenceStoresTheCheckedValuesAndDropsCancelledChoices() {
		Activity activity = activity();
		ListPreferenceMultiSelect preference = new ListPreferenceMultiSelect(activity);
		preference.setEntries(new CharSequence[] {"Red", "Green", "Blue"});
		preference.setEntryValues(new CharSequence[] {"r", "g", "b"});
		List<String[]> changes = new ArrayList<>();
		preference.setOnPreferenceChangeListener((p, newValue) -> changes.add(preference.getSelectedValues(newValue)));

		// Items 0 and 2 are checked, then the dialog closes with a positive result. r and b are
		// stored, and the change listener sees the same array once.
		ListView list = openDialog(activity, preference);
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(2);
		preference.onDialogClosed(true);
		assertArrayEquals(new String[] {"r", "b"}, preference.getSelectedValues());
		assertArrayEquals(new String[] {"r", "b"}, changes.get(0));

		// Reopening checks the stored items again. A new check on item 1 is dropped when the
		// dialog is cancelled, and the item is unchecked the next time it opens.
		list = openDialog(activity, preference);
		assertTrue(list.isItemChecked(0));
		assertFalse(list.isItemChecked(1));
		shadowOf(list).performItemClick(1);
		preference.onDialogClosed(false);
		assertArrayEquals(new String[] {"r", "b"}, preference.getSelectedValues());
		assertFalse(openDialog(activity, preference).isItemChecked(1));

		// removeSelection changes the stored values without calling the change listener, which
		// still holds its single entry.
		preference.removeSelection("r");
		assertArrayEquals(new String[] {"b"}, preference.getSelectedValues());
		assertEquals(1, changes.size());
		// g and b stored, b removed: g stays
		shadowOf(openDialog(activity, preference)).performItemClick(1);
		preference.onDialogClosed(true);
		preference.removeSelection("b");
		assertArrayEquals(new String[] {"g"}, preference.getSelectedValues());

		// One value for three entries makes preparing the dialog throw IllegalStateException.
		preference.setEntryValues(new CharSequence[] {"r"});
		assertThrows(IllegalStateException.class, () -> openDialog(activity, preference));
	}

	/**
	 * Shows the preference's choices in a real AlertDialog and idles the looper so its ListView is
	 * ready for clicks.
	 */
	private static ListView openDialog(Activity activity, ListPreferenceMultiSelect preference) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		preference.onPrepareDialogBuilder(builder);
		AlertDialog dialog = builder.create();
		dialog.show();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog.getListView();
	}

	@Test
	public void minMaxSeekBarMapsProgressToTheRangeInSteps() {
		MinMaxSeekBar bar = new MinMaxSeekBar(activity());
		// Progress counts steps from the minimum. (2 - 0.5) / 0.25 gives a max of 6. The value
		// 1.25 is (1.25 - 0.5) / 0.25 = 3 steps, read back as 0.5 + 3 * 0.25.
		bar.setRange(0.5f, 2f, 0.25f);
		assertEquals(6, bar.getMax());
		bar.setCurrentValue(1.25f);
		assertEquals(3, bar.getProgress());
		assertEquals(1.25f, bar.getCurrentValue(), 0f);

		bar.setRange(10, 50, 5);
		// (50 - 10) / 5 gives a max of 8, and 25 is (25 - 10) / 5 = 3 steps.
		assertEquals(8, bar.getMax());
		bar.setCurrentValue(25);
		assertEquals(3, bar.getProgress());
		assertEquals(25f, bar.getCurrentValue(), 0f);

		// A value above the maximum, an empty range and a zero step are each refused with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> bar.setCurrentValue(55));
		assertThrows(IllegalArgumentException.class, () -> bar.setRange(5, 5, 1));
		assertThrows(IllegalArgumentException.class, () -> bar.setRange(0, 5, 0));
	}

	@Test
	public void twoStateTextViewTogglesBetweenItsTexts() {
		TwoStateTextView view = new TwoStateTextView(activity());
		// With null as the second text, toogle alternates between On and an empty text, starting
		// with On.
		view.setTexts("On", null);
		view.toogle();
		assertEquals("On", view.getText().toString());
		view.toogle();
		assertEquals("", view.getText().toString());
		view.toogle();
		assertEquals("On", view.getText().toString());
	}

	@Test
	public void verticalLineCircleTakesTextColoursAndDiameterFromTheLayout() {
		Activity activity = activity();
		VerticalLineWithTextInsideCircle circle = new VerticalLineWithTextInsideCircle(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.circle_diameter, "40px").addAttribute(R.attr.circle_background_color, "#ff00ff00")
				.addAttribute(R.attr.textColor, "#ff0000ff").addAttribute(R.attr.text, "7").build());
		TextViewWithFontAtr text = circle.findViewById(R.id.text_view);
		View background = circle.findViewById(R.id.circle_background_view);
		assertEquals("7", text.getText().toString());
		assertEquals(0xFF0000FF, text.getCurrentTextColor());
		assertEquals(0xFF00FF00, ((ColorDrawable) background.getBackground()).getColor());
		// The 40px diameter sets both the text view's width and the background view's height.
		assertEquals(40, text.getLayoutParams().width);
		assertEquals(40, background.getLayoutParams().height);

		// opaque white is a colour like any other
		circle = new VerticalLineWithTextInsideCircle(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.circle_background_color, "#ffffffff").addAttribute(R.attr.textColor, "#ffffffff").build());
		assertEquals(0xFFFFFFFF, ((TextView) circle.findViewById(R.id.text_view)).getCurrentTextColor());
		assertEquals(0xFFFFFFFF, ((ColorDrawable) circle.findViewById(R.id.circle_background_view).getBackground()).getColor());
	}

	/** A decoded movie 50 wide and 20 high: Robolectric decodes no GIF into a Movie. */
	@Implements(Movie.class)
	public static class ShadowMovie50x20 {
		@Implementation
		protected int width() {
			return 50;
		}

		@Implementation
		protected int height() {
			return 20;
		}
	}

	@Test
	@Config(shadows = ShadowMovie50x20.class)
	public void stretchedGifKeepsTheWidthFactorBesideTheHeightFactor() throws Exception {
		GifView gif = new GifView(activity(), Robolectric.buildAttributeSet().addAttribute(R.attr.stretchToFillParent, "true").build());
		// The Movie is created through its declared long constructor by reflection; its size comes
		// from the shadow above.
		Constructor<Movie> movie = Movie.class.getDeclaredConstructor(long.class);
		movie.setAccessible(true);
		gif.setMovie(movie.newInstance(1L));

		// a parent 200 wide and 100 high: the width factor 4 is smaller than the height factor 5, so both fit
		gif.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
		assertEquals(200, gif.getMeasuredWidth());
		assertEquals(80, gif.getMeasuredHeight());

		// a parent narrower than the movie shrinks it: 25 wide gives the factor 0.5
		gif.measure(View.MeasureSpec.makeMeasureSpec(25, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
		assertEquals(25, gif.getMeasuredWidth());
		assertEquals(10, gif.getMeasuredHeight());
	}

	@Test
	public void interceptingFrameHandsTouchesToItsListenerInsteadOfTheChildren() {
		Activity activity = activity();
		FrameLayoutInterceptingTouch frame = new FrameLayoutInterceptingTouch(activity);
		View child = new View(activity);
		List<Integer> childTouches = new ArrayList<>(), listenerTouches = new ArrayList<>();
		child.setOnTouchListener((v, event) -> childTouches.add(event.getAction()));
		frame.addView(child);
		// Both views get bounds, so a touch at 50,50 lands on the child unless it is intercepted.
		frame.layout(0, 0, 100, 100);
		child.layout(0, 0, 100, 100);

		frame.setOnTouchedInterceptedListener(event -> listenerTouches.add(event.getAction()));
		// With a listener set, the down event goes to the listener and the child's touch listener
		// sees nothing.
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
		assertEquals(1, listenerTouches.size());
		assertEquals(0, childTouches.size());

		frame.removeOnTouchedInterceptedListener();
		// Once the listener is removed, the same event reaches the child.
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
		assertEquals(1, listenerTouches.size());
		assertEquals(1, childTouches.size());
	}
}
