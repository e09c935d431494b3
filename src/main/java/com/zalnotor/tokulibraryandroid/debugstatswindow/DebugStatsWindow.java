/*
 * Builds a debug overlay, a two-column grid of label/value rows plus a horizontal row of buttons,
 * and pins it to one corner of an Activity's root frame. A single shared instance is created
 * through getSingleton and moved between activities by the static attach and detach calls, so
 * attach must run before the add/get/remove helpers, which otherwise throw. Value monitors and
 * dynamic buttons are registered in paired maps at once on the calling thread, while their views
 * are added to or removed from the grid by runnables posted to the main looper. Garbage-collection
 * stats are delegated to a GcComponent that attach starts and detach stops. A hide button toggles
 * every view recorded in aWindowViews, and a change-corner button rotates the window clockwise and
 * rebuilds the row's placement.
 */
package com.zalnotor.tokulibraryandroid.debugstatswindow;

import static com.zalnotor.tokulibraryandroid.debugstatswindow.DebugStatsWindow.EDebugWindowFlag.ADD_CHANGE_CORNER_BUTTON;
import static com.zalnotor.tokulibraryandroid.debugstatswindow.DebugStatsWindow.EDebugWindowFlag.ADD_GC_BUTTON;
import static com.zalnotor.tokulibraryandroid.debugstatswindow.DebugStatsWindow.EDebugWindowFlag.ADD_HIDE_SHOW_BUTTON;
import static com.zalnotor.tokulibraryandroid.debugstatswindow.DebugStatsWindow.EDebugWindowFlag.BUTTONS_ROW_TO_THE_CENTER;
import static com.zalnotor.tokulibraryandroid.debugstatswindow.DebugStatsWindow.EDebugWindowFlag.DISPLAY_GC_STATS;
import static com.zalnotor.tokulibraryandroid.debugstatswindow.DebugStatsWindow.EDebugWindowFlag.START_HIDDEN;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnotor.tokulibraryandroid.R;
import com.zalnotor.tokulibraryandroid.utils.StringUtils;
import com.zalnotor.tokulibraryandroid.views.ViewUtils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A view container that can be added to any Activity and displays arbitrary information.
 */
public class DebugStatsWindow extends GridLayout {
	/**
	 * The enum that controls window position
	 */
	public enum EDebugWindowPosition {
		/**
		 * Ids run clockwise from the top-left corner, and getNextClockwisePos relies on that order
		 * and on 3 being the last id.
		 */
		TOP_LEFT(0),
		TOP_RIGHT(1),
		BOTTOM_RIGHT(2),
		BOTTOM_LEFT(3);

		private int id;

		private EDebugWindowPosition(int id) {
			this.id = id;
		}

		/**
		 * Worked: BOTTOM_RIGHT has id 2, so fromInt(3) gives BOTTOM_LEFT; BOTTOM_LEFT has id 3, so
		 * the cycle wraps back to TOP_LEFT.
		 */
		public EDebugWindowPosition getNextClockwisePos() {
			// If we are in the last Enum return the first. Otherwise, return the next one by converting
			// from int.
			return id == 3 ? TOP_LEFT : fromInt(id + 1);
		}

		/**
		 * Linear scan over values(); an id with no matching constant yields null, which
		 * changeWindowPos treats as "do nothing".
		 */
		public EDebugWindowPosition fromInt(int id) {
			for (EDebugWindowPosition value : values()) {
				if (value.id == id) {
					return value;
				}
			}
			return null;
		}
	}

	/**
	 * Flags used to control window behaviour
	 */
	public enum EDebugWindowFlag {
		/**
		 * Display garbage collection stats.
		 */
		DISPLAY_GC_STATS,
		/**
		 * Display memory info stats.
		 */
		DISPLAY_MEMORY_INFO_STATS,
		/**
		 * Display a forced GC button.
		 */
		ADD_GC_BUTTON,
		/**
		 * Forces a garbage collection each time an activity is detached.
		 */
		GC_WITH_EACH_ACTIVITY_SWITCH,
		/**
		 * Add a hide/show button to the window.
		 */
		ADD_HIDE_SHOW_BUTTON,
		/**
		 * Add a change corner button to the window.
		 */
		ADD_CHANGE_CORNER_BUTTON,
		/**
		 * Window content starts hidden. It can later be shown with the hide/show button, so
		 * ADD_HIDE_SHOW_BUTTON is required together with this flag.
		 */
		START_HIDDEN,
		/**
		 * Switching this flag on will place the buttons row on the side of the stats window facing
		 * the center of the screen.
		 */
		BUTTONS_ROW_TO_THE_CENTER
	}

	/**
	 * Bookkeeping shared by value monitors and dynamic buttons; aDetached is set only inside the
	 * main-thread runnable that removes the views, so it can lag behind the map removal.
	 */
	private abstract static class ADynamicFieldMetaData {
		protected String aLabel;
		protected boolean aUnregisterWithActivityDetachment;
		protected boolean aDetached;
	}

	/**
	 * Holds the two grid cells of one monitor row so that removal can take both views out of the
	 * grid and out of aWindowViews.
	 */
	private static class ValueMonitorMetaData extends ADynamicFieldMetaData {
		private TextView aLabelTv;
		private TextView aValueTv;
	}

	/**
	 * aListener can be swapped in place by addButtonPrv when the same label is added again; the
	 * click handler reads it at click time.
	 */
	private static class DynamicButtonMetaData extends ADynamicFieldMetaData {
		private TextView aButtonTv;
		private IDebugButtonListener aListener;
	}

	/**
	 * Chainable settings object; its constructor is private, so instances come only from
	 * getDefaultSettings and are then adjusted with the setters.
	 */
	public static class DebugWindowSettings {
		public static DebugWindowSettings getDefaultSettings() {
			// The default flag set is copied so that setIfAddGcButton on the returned settings
			// cannot alter the shared static defaults.
			return new DebugWindowSettings(EnumSet.copyOf(DEFAULT_WINDOW_FLAGS), DEFAULT_WINDOW_POS, DEFAULT_FONT_SIZE,
					DEFAULT_BUTTON_FONT_SIZE_SP, DEFAULT_BUTTON_PADDING_DP);
		}

		/**
		 * Stores the caller's set itself, not a copy, so a later setIfAddGcButton call edits that
		 * same set.
		 */
		public DebugWindowSettings setWindowFlags(EnumSet<EDebugWindowFlag> flags) {
			aWindowFlags = flags;
			return this;
		}

		public DebugWindowSettings setWindowPos(EDebugWindowPosition windowPos) {
			aWindowPos = windowPos;
			return this;
		}

		public DebugWindowSettings setFontSizePt(int fontSizePt) {
			aFontSizePt = fontSizePt;
			return this;
		}

		public DebugWindowSettings setButtonsFontSizeSp(int buttonsFontSizeSp) {
			aButtonsFontSizeSp = buttonsFontSizeSp;
			return this;
		}

		public DebugWindowSettings setButtonsPadding(int paddingDp) {
			aButtonsPadding = paddingDp;
			return this;
		}

		/**
		 * Adds or removes ADD_GC_BUTTON in whatever set is currently held; EnumSet add and remove
		 * are no-ops when the flag is already present or absent.
		 */
		public DebugWindowSettings setIfAddGcButton(boolean shouldAdd) {
			if (!shouldAdd) {
				aWindowFlags.remove(ADD_GC_BUTTON);
			} else {
				aWindowFlags.add(ADD_GC_BUTTON);
			}
			return this;
		}

		private DebugWindowSettings(EnumSet<EDebugWindowFlag> windowFlags, EDebugWindowPosition windowPos, int fontSizePt,
				int buttonsFontSizeSp, int buttonsPadding) {
			aWindowFlags = windowFlags;
			aWindowPos = windowPos;
			aFontSizePt = fontSizePt;
			aButtonsFontSizeSp = buttonsFontSizeSp;
			aButtonsPadding = buttonsPadding;
		}

		/**
		 * Package-visible because getSingleton compares flag sets on both the old and the new
		 * settings to decide whether to rebuild.
		 */
		EnumSet<EDebugWindowFlag> aWindowFlags;
		private int aFontSizePt;
		private int aButtonsFontSizeSp;
		private EDebugWindowPosition aWindowPos;
		private int aButtonsPadding;
	}

	private static final int DEFAULT_FONT_SIZE = 5;
	private static final int DEFAULT_BUTTON_FONT_SIZE_SP = 20;
	private static final int DEFAULT_BUTTON_PADDING_DP = 6;
	private static final EDebugWindowPosition DEFAULT_WINDOW_POS = EDebugWindowPosition.BOTTOM_RIGHT;
	/**
	 * GC stats, a GC button and a hide/show button; START_HIDDEN is absent, so the defaults pass
	 * the constructor check.
	 */
	private static final EnumSet<EDebugWindowFlag> DEFAULT_WINDOW_FLAGS = EnumSet.of(DISPLAY_GC_STATS, ADD_GC_BUTTON, ADD_HIDE_SHOW_BUTTON);
	/**
	 * Tags mark grid children so that changeWindowPos can find value cells and re-apply
	 * corner-dependent layout params.
	 */
	private static final String STAT_ROW_LABEL_VIEW_TAG = "STAT_ROW_LABEL_VIEW_TAG";
	private static final String STAT_ROW_VALUE_VIEW_TAG = "STAT_ROW_VALUE_VIEW_TAG";
	/**
	 * Shared across activities; attach re-parents it, and getSingleton replaces it only when the
	 * flags change.
	 */
	private static DebugStatsWindow aSingleton;

	/**
	 * Starts from the default position, font and button sizes and overrides only the flag set.
	 */
	public static DebugStatsWindow getSingleton(Context activityContext, EnumSet<EDebugWindowFlag> statTypes) {
		return getSingleton(activityContext, DebugWindowSettings.getDefaultSettings().setWindowFlags(statTypes));
	}

	/**
	 * Only a difference in flags triggers a rebuild; a request with equal flags but another
	 * position or font size returns the existing window unchanged.
	 */
	public static DebugStatsWindow getSingleton(Context activityContext, DebugWindowSettings windowSettings) {
		if (aSingleton == null) {
			aSingleton = new DebugStatsWindow(activityContext, windowSettings);
		} else {
			// Flags changed, recreate the window.
			if (!aSingleton.aWindowSettings.aWindowFlags.equals(windowSettings.aWindowFlags)) {
				// Monitoring on the old instance is stopped before it is replaced, since nothing
				// else keeps a reference to stop it later.
				aSingleton.stopGcStatsMonitoring();
				aSingleton = new DebugStatsWindow(activityContext, windowSettings);
			}
		}
		return aSingleton;
	}

	public static void attach(Activity activity) {
		attach(activity, DEFAULT_WINDOW_FLAGS);
	}

	public static void attach(Activity activity, EnumSet<EDebugWindowFlag> debugStats) {
		attach(activity, debugStats, DEFAULT_WINDOW_POS);
	}

	public static void attach(Activity activity, EnumSet<EDebugWindowFlag> debugStats, EDebugWindowPosition windowPos) {
		attach(activity, debugStats, windowPos, DEFAULT_FONT_SIZE);
	}

	/**
	 * Convenience chain: all overloads end in the settings-based attach, filling in defaults for
	 * anything not given.
	 */
	public static void attach(Activity activity, EnumSet<EDebugWindowFlag> windowFlags, EDebugWindowPosition windowPos, int fontSizePt) {
		attach(activity, DebugWindowSettings.getDefaultSettings().setWindowFlags(windowFlags).
				setWindowPos(windowPos).setFontSizePt(fontSizePt));
	}

	public static void attach(Activity activity, DebugWindowSettings windowSettings) {
		DebugStatsWindow debugStatsWindow;
		// The window is looked up by its id in this activity's root frame to tell a first attach
		// from a repeated one.
		FrameLayout rootLayout = ViewUtils.getRootLayoutContainer(activity);
		if (rootLayout.findViewById(R.id.debug_stats_container) == null) {
			// A view may have only one parent, so the shared window is pulled out of the previous
			// activity's layout before it is added here.
			if (aSingleton != null && aSingleton.getParent() != null) {
				((ViewGroup) aSingleton.getParent()).removeView(aSingleton);
			}
			// The application context is passed, so the window's own context is not tied to any
			// one activity.
			debugStatsWindow = DebugStatsWindow.getSingleton(activity.getApplicationContext(), windowSettings);
			FrameLayout.LayoutParams debugStatsParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			// Corner position maps to frame gravity; the same mapping is repeated in
			// changeWindowPos.
			switch (debugStatsWindow.aWindowSettings.aWindowPos) {
				case BOTTOM_RIGHT:
					debugStatsParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
					break;
				case BOTTOM_LEFT:
					debugStatsParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
					break;
				case TOP_LEFT:
					debugStatsParams.gravity = Gravity.TOP | Gravity.LEFT;
					break;
				case TOP_RIGHT:
					debugStatsParams.gravity = Gravity.TOP | Gravity.RIGHT;
					break;
			}
			rootLayout.addView(debugStatsWindow, debugStatsParams);
		} else {
			debugStatsWindow = (DebugStatsWindow) rootLayout.findViewById(R.id.debug_stats_container);
		}
		// Runs on both the new and the already-present paths, and the activity is recorded so that
		// detach and the context-less addValueMonitor can use it.
		debugStatsWindow.startGcStatsMonitoring();
		debugStatsWindow.aAttachedActivity = activity;
	}

	public static void detach(Activity activity) {
		// Looks in android.R.id.content directly, not through ViewUtils as attach does.
		FrameLayout rootLayout = (FrameLayout) activity.findViewById(android.R.id.content);
		if (rootLayout.findViewById(R.id.debug_stats_container) != null) {
			rootLayout.removeView(rootLayout.findViewById(R.id.debug_stats_container));
		}
		if (aSingleton != null) {
			// Monitoring stops only when the detaching activity is the one last attached, so a
			// late detach of an older activity leaves the newer one running.
			if (aSingleton.aAttachedActivity == activity) {
				aSingleton.stopGcStatsMonitoring();
				aSingleton.aAttachedActivity = null;
			}
			// Fields flagged to go with activity detachment are dropped on every detach, whichever
			// activity it is.
			aSingleton.checkForAddedFieldsRemoval();
		}
		// When GC_WITH_EACH_ACTIVITY_SWITCH is set, each detach requests a collection.
		if (aSingleton != null
				&& aSingleton.aWindowSettings.aWindowFlags.contains(EDebugWindowFlag.GC_WITH_EACH_ACTIVITY_SWITCH)) {
			System.gc();
		}
	}

	/**
	 * Thin delegates to the GcComponent created in the constructor.
	 */
	public void startGcStatsMonitoring() {
		aGcComponent.startGcStatsMonitoring();
	}

	public void stopGcStatsMonitoring() {
		aGcComponent.stopGcStatsMonitoring();
	}

	public static IValueMonitor addValueMonitor(Context appContext, String label) {
		return addValueMonitor(appContext, label, false);
	}

	/**
	 * Uses the last attached activity as the context; when none is recorded, the call falls
	 * through to the dud monitor returned for a null context.
	 */
	public static IValueMonitor addValueMonitor(String label, boolean unregisterWithActivityDetachment) {
		return addValueMonitor(aSingleton.aAttachedActivity, label, unregisterWithActivityDetachment);
	}

	/**
	 * Throws IllegalStateException before any attach or getSingleton; otherwise returns the
	 * monitor described in addValueMonitorPrv.
	 */
	public static IValueMonitor addValueMonitor(Context appContext, String label, boolean unregisterWithActivityDetachment) {
		// We have a programmer error.
		if (aSingleton == null) {
			throw new IllegalStateException("The DebugStatsWindow was not initialized!");
		}
		return aSingleton.addValueMonitorPrv(appContext, label, unregisterWithActivityDetachment);
	}

	public static IValueMonitor getValueMonitor(String label) {
		// We have a programmer error.
		if (aSingleton == null) {
			throw new IllegalStateException("The DebugStatsWindow was not initialized!");
		}
		return aSingleton.getValueMonitorPrv(label);
	}

	public static void removeValueMonitor(IValueMonitor valueMonitor) {
		// We have a programmer error.
		if (aSingleton == null) {
			throw new IllegalStateException("The DebugStatsWindow was not initialized!");
		}
		aSingleton.removeValueMonitorPrv(valueMonitor);
	}

	public static void addButton(Context appContext, IDebugButtonListener listener, String label,
			boolean unregisterWithActivityDetachment) {
		// We have a programmer error.
		if (aSingleton == null) {
			throw new IllegalStateException("The DebugStatsWindow was not initialized!");
		}
		aSingleton.addButtonPrv(appContext, listener, label, unregisterWithActivityDetachment);
	}

	public static IDebugButtonListener getButtonListener(String label) {
		// We have a programmer error.
		if (aSingleton == null) {
			throw new IllegalStateException("The DebugStatsWindow was not initialized!");
		}
		return aSingleton.getButtonListenerPrv(label);
	}

	public static void removeButtonListener(IDebugButtonListener buttonListener) {
		// We have a programmer error.
		if (aSingleton == null) {
			throw new IllegalStateException("The DebugStatsWindow was not initialized!");
		}
		aSingleton.removeButtonListenerPrv(buttonListener);
	}

	/**
	 * Labels align to the right edge of their column with a 5 dp right margin, so the
	 * colon-terminated label sits close to its value.
	 */
	DebugStatsWindow.LayoutParams getLabelLayoutParams() {
		DebugStatsWindow.LayoutParams labelLp = generateDefaultLayoutParams();
		Spec spec = spec(GridLayout.UNDEFINED, RIGHT);
		labelLp.rightMargin = ViewUtils.getPixelsFromDip(5, getResources());
		labelLp.columnSpec = spec;
		return labelLp;
	}

	/**
	 * Right-corner windows keep the default column spec; left corners align values LEFT.
	 * changeWindowPos calls this again after a move.
	 */
	DebugStatsWindow.LayoutParams getValueLayoutParams() {
		DebugStatsWindow.LayoutParams valueLp = generateDefaultLayoutParams();
		Spec spec = null;
		switch(aWindowSettings.aWindowPos) {
			case BOTTOM_RIGHT:
			case TOP_RIGHT:
				// Already has by default.
				break;
			case BOTTOM_LEFT:
			case TOP_LEFT:
				spec = spec(GridLayout.UNDEFINED, LEFT);
				break;
		}
		if (spec != null) {
			valueLp.columnSpec = spec;
		}
		return valueLp;
	}

	/**
	 * Label cells use the DebugStatsTitle appearance, red text and the configured point size, and
	 * carry the label tag.
	 */
	TextView createLabelTv(Context activityContext) {
		TextView labelTv = new TextView(activityContext);
		labelTv.setTextAppearance(activityContext, R.style.DebugStatsTitle);
		labelTv.setTextColor(activityContext.getResources().getColor(R.color.red));
		labelTv.setTextSize(TypedValue.COMPLEX_UNIT_PT, aWindowSettings.aFontSizePt);
		labelTv.setTag(STAT_ROW_LABEL_VIEW_TAG);
		return labelTv;
	}

	/**
	 * Value cells match the label styling except for the title appearance, and carry the value tag
	 * that changeWindowPos searches for.
	 */
	TextView createValueTv(Context activityContext) {
		TextView valueTv = new TextView(activityContext);
		valueTv.setTextColor(activityContext.getResources().getColor(R.color.red));
		valueTv.setTextSize(TypedValue.COMPLEX_UNIT_PT, aWindowSettings.aFontSizePt);
		valueTv.setTag(STAT_ROW_VALUE_VIEW_TAG);
		return valueTv;
	}

	void addStatFieldToDebugWindow(View view) {
		addStatFieldToDebugWindow(view, null);
	}

	/**
	 * Inserts stat cells so they stay on the proper side of the buttons row; the row is last when
	 * it should be below the stats and first when above.
	 */
	void addStatFieldToDebugWindow(View view, LayoutParams params) {
		// Worked: bottom corner without the center flag and 3 children, the last being the row,
		// gives index 2, so the new cell goes just before the row. Top corner without the flag
		// gives index 3, which appends after the row at index 0.
		int buttonsContainerChildInd = -1;
		if (aButtonsContainer != null) {
			if (aWindowSettings.aWindowPos == EDebugWindowPosition.TOP_LEFT
					|| aWindowSettings.aWindowPos == EDebugWindowPosition.TOP_RIGHT) {
				if (this.aWindowSettings.aWindowFlags.contains(BUTTONS_ROW_TO_THE_CENTER)) {
					buttonsContainerChildInd = getChildCount() - 1;
				} else {
					buttonsContainerChildInd = getChildCount();
				}
			} else if (aWindowSettings.aWindowPos == EDebugWindowPosition.BOTTOM_LEFT
					|| aWindowSettings.aWindowPos == EDebugWindowPosition.BOTTOM_RIGHT) {
				if (this.aWindowSettings.aWindowFlags.contains(BUTTONS_ROW_TO_THE_CENTER)) {
					buttonsContainerChildInd = getChildCount();
				} else {
					buttonsContainerChildInd = getChildCount() - 1;
				}
			}
		}
		// Recorded once so the hide button can toggle this view later.
		if (!aWindowViews.contains(view)) {
			aWindowViews.add(view);
		}
		if (params == null) {
			if (buttonsContainerChildInd != -1) {
				addView(view, buttonsContainerChildInd);
			} else {
				addView(view);
			}
		} else {
			if (buttonsContainerChildInd != -1) {
				addView(view, buttonsContainerChildInd, params);
			} else {
				addView(view, params);
			}
		}
	}

	private DebugStatsWindow(Context activityContext) {
		super(activityContext);
	}

	private DebugStatsWindow(Context activityContext, AttributeSet attrs) {
		super(activityContext, attrs);
	}

	private DebugStatsWindow(Context activityContext, AttributeSet attrs, int defStyle) {
		super(activityContext, attrs, defStyle);
	}

	/**
	 * Rejects START_HIDDEN without ADD_HIDE_SHOW_BUTTON, since the content could then never be
	 * shown.
	 */
	private DebugStatsWindow(Context activityContext, DebugWindowSettings windowSettings) {
		super(activityContext);
		if (windowSettings.aWindowFlags.
				contains(START_HIDDEN) && !windowSettings.aWindowFlags.contains(ADD_HIDE_SHOW_BUTTON)) {
			throw new IllegalArgumentException("You cannot create a Debug Window that is hidden and at the same time," +
					" does not contain the unhide button. Either remove the flag to START_HIDDEN or add the" +
					" button to unhide (ADD_HIDE_SHOW_BUTTON) the window content");
		}
		// init does not read aWindowSettings, so it can run before the settings copy; everything
		// after it does read the copy.
		init(activityContext);
		// The window keeps its own copy, so later changes to the caller's settings reach it only
		// through getSingleton, which then sees the flags differ and rebuilds it.
		this.aWindowSettings = new DebugWindowSettings(EnumSet.copyOf(windowSettings.aWindowFlags), windowSettings.aWindowPos,
				windowSettings.aFontSizePt, windowSettings.aButtonsFontSizeSp, windowSettings.aButtonsPadding);
		// Array snapshot of the window's own flags, taken once at construction.
		this.aWindowFlagsArray = this.aWindowSettings.aWindowFlags.toArray(new EDebugWindowFlag[0]);
		// Must be set before the buttons are built, because initializeStatRowsAndButtons hides the
		// content and relabels the hide button when this is true.
		if (windowSettings.aWindowFlags.contains(START_HIDDEN)) {
			 this.aWindowContentHidden = true;
		}
		// Created before initializeStatRowsAndButtons, which first asks this component to add its
		// own rows.
		this.aGcComponent = new GcComponent(this);
		initializeStatRowsAndButtons(activityContext, this.aWindowSettings.aWindowFlags);
	}

	/**
	 * Inflates the base layout into this grid and sets the id that attach and detach search for,
	 * plus a 2 dp padding.
	 */
	private void init(Context activityContext) {
		LayoutInflater li = LayoutInflater.from(activityContext);
		li.inflate(R.layout.debug_stats_layout, this);
		setId(R.id.debug_stats_container);
		setBackgroundResource(R.color.debug_stats_background);
		int paddingPx = ViewUtils.getPixelsFromDip(2, getResources());
		setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
		// For ValueMonitors.
		setColumnCount(2);
	}

	/**
	 * Builds GC rows first, then the buttons row; with none of the three built-in button flags the
	 * row is still created but kept hidden, ready for dynamic buttons.
	 */
	private void initializeStatRowsAndButtons(Context activityContext, EnumSet<EDebugWindowFlag> windowFlags) {
		aGcComponent.initializeComponent(activityContext, windowFlags);
		if (!this.aWindowSettings.aWindowFlags.contains(ADD_GC_BUTTON)
				&& !this.aWindowSettings.aWindowFlags.contains(ADD_HIDE_SHOW_BUTTON)
				&& !this.aWindowSettings.aWindowFlags.contains(ADD_CHANGE_CORNER_BUTTON)) {
			createAndAddButtonsContainer(activityContext, false);
		} else {
			TextView hideButton = null;
			createAndAddButtonsContainer(activityContext, true);
			// Right corners add GC, corner, then hide, so hide is last in the row; other corners
			// put hide first.
			if (aWindowSettings.aWindowPos == EDebugWindowPosition.BOTTOM_RIGHT
					|| aWindowSettings.aWindowPos == EDebugWindowPosition.TOP_RIGHT) {
				if (this.aWindowSettings.aWindowFlags.contains(ADD_GC_BUTTON)) {
					addGcButton((LinearLayout) aButtonsContainer);
				}
				if (this.aWindowSettings.aWindowFlags.contains(ADD_CHANGE_CORNER_BUTTON)) {
					addOrReplaceChangeCornerButton((LinearLayout) aButtonsContainer);
				}
				if (this.aWindowSettings.aWindowFlags.contains(ADD_HIDE_SHOW_BUTTON)) {
					hideButton = addOrReplaceHideButton((LinearLayout) aButtonsContainer);
				}
			} else {
				if (this.aWindowSettings.aWindowFlags.contains(ADD_HIDE_SHOW_BUTTON)) {
					hideButton = addOrReplaceHideButton((LinearLayout) aButtonsContainer);
				}
				if (this.aWindowSettings.aWindowFlags.contains(ADD_GC_BUTTON)) {
					addGcButton((LinearLayout) aButtonsContainer);
				}
				if (this.aWindowSettings.aWindowFlags.contains(ADD_CHANGE_CORNER_BUTTON)) {
					addOrReplaceChangeCornerButton((LinearLayout) aButtonsContainer);
				}
			}
			// Hides every recorded view; the hide button itself is added through container.addView
			// and never recorded, so it stays visible to show the content again.
			if (hideButton != null && aWindowContentHidden) {
				for (View view : aWindowViews) {
					view.setVisibility(GONE);
				}
				hideButton.setText(activityContext.getString(R.string.debug_show_button_text));
			}
		}
	}

	private void addViewToDebugWindow(ViewGroup viewContainer, View view) {
		addViewToDebugWindow(viewContainer, view, true);
	}

	/**
	 * true appends (index -1), false inserts at index 0.
	 */
	private void addViewToDebugWindow(ViewGroup viewContainer, View view, boolean addAsLast) {
		if (addAsLast) {
			addViewToDebugWindow(viewContainer, view, -1);
		} else {
			addViewToDebugWindow(viewContainer, view, 0);
		}
	}

	/**
	 * Places a dynamic button before the built-in button that has the larger index among the one
	 * with id debug_gc_button, which addOrReplaceHideButton gives the hide button, and the one
	 * with id debug_cc_button.
	 */
	private void addViewToDebugWindow(ViewGroup viewContainer, boolean addBetweenGcSwButtons, View view) {
		View gcButton = viewContainer.findViewById(R.id.debug_gc_button);
		int gcButtonIndex = gcButton == null ? -1 : viewContainer.indexOfChild(gcButton);
		View ccButton = viewContainer.findViewById(R.id.debug_cc_button);
		int ccButtonIndex = ccButton == null ? -1 : viewContainer.indexOfChild(ccButton);
		int newViewPos = -1;
		// Worked: ids found at 0 and 2 gives position 2, so the new view lands before the one at
		// 2. A single match at index 0 gives -1, so the view is appended after it.
		if (gcButtonIndex >= 0) {
			if (ccButtonIndex >= 0) {
			// Get the larger number - greater index, at last.
			newViewPos = ccButtonIndex > gcButtonIndex ? ccButtonIndex : gcButtonIndex;
			} else {
				newViewPos = gcButtonIndex == 0 ? -1 : gcButtonIndex;
			}
		} else {
			if (ccButtonIndex >= 0) {
				newViewPos = ccButtonIndex == 0 ? -1: ccButtonIndex;
			}
		}
		addViewToDebugWindow(viewContainer, view, newViewPos);
	}

	/**
	 * ViewGroup.addView treats -1 as "append"; the view is also recorded for hide/show without
	 * duplicates.
	 */
	private void addViewToDebugWindow(ViewGroup viewContainer, View view, int viewPos) {
		viewContainer.addView(view, viewPos);
		if (!aWindowViews.contains(view)) {
			aWindowViews.add(view);
		}
	}

	/**
	 * The GC button gets no id and no stored reference; its click only calls System.gc.
	 */
	private void addGcButton(LinearLayout container) {
		TextView gcButton = createDefaultButton(container.getContext()); // No need to store reference.
		gcButton.setText(container.getContext().getString(R.string.debug_gc_button_text));
		gcButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				System.gc();
			}
		});
		addViewToDebugWindow(container, gcButton);
	}

	private void addOrReplaceChangeCornerButton(final LinearLayout container) {
		addOrReplaceChangeCornerButton(container, true);
	}

	/**
	 * Reuses an existing corner button by detaching it and re-adding it at the start or end, which
	 * keeps its click handler; otherwise a new one is built.
	 */
	private void addOrReplaceChangeCornerButton(final LinearLayout container, boolean addAsLast) {
		TextView ccButton;
		if (container.findViewById(R.id.debug_cc_button) != null) {
			ccButton = (TextView) container.findViewById(R.id.debug_cc_button);
			container.removeView(ccButton);
		} else {
			ccButton = createDefaultButton(container.getContext());
			ccButton.setText(container.getContext().getString(R.string.debug_cc_button_text));
			ccButton.setId(R.id.debug_cc_button);
			ccButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the current position at click time, so repeated clicks keep rotating
					// clockwise.
					changeWindowPos(aWindowSettings.aWindowPos.getNextClockwisePos());
				}
			});
		}
		addViewToDebugWindow(container, ccButton, addAsLast);
	}

	private TextView addOrReplaceHideButton(final LinearLayout container) {
		return addOrReplaceHideButton(container, true);
	}

	/**
	 * Same reuse rule as the corner button, but the hide button is added with container.addView
	 * directly, so it is never put into aWindowViews.
	 */
	private TextView addOrReplaceHideButton(final LinearLayout container, boolean addAsLast) {
		TextView hideButton;
		if (container.findViewById(R.id.debug_gc_button) != null) {
			hideButton = (TextView) container.findViewById(R.id.debug_gc_button);
			container.removeView(hideButton);
		} else {
			hideButton = createDefaultButton(container.getContext());
			hideButton.setId(R.id.debug_gc_button);
			hideButton.setText(container.getContext().getString(R.string.debug_hide_button_text));
			final TextView hideButtonRef = hideButton;
			hideButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles every recorded view between VISIBLE and GONE and swaps the button
					// text between the hide and show strings.
					if (aWindowContentHidden) {
						for (View view : aWindowViews) {
							view.setVisibility(VISIBLE);
						}
						hideButtonRef.setText(container.getContext().getString(R.string.debug_hide_button_text));
					} else {
						for (View view : aWindowViews) {
							view.setVisibility(GONE);
						}
						hideButtonRef.setText(container.getContext().getString(R.string.debug_show_button_text));
					}
					// Equivalent to negating the flag.
					aWindowContentHidden = !aWindowContentHidden ? true : false;
				}
			});
		}
		if (addAsLast) {
			container.addView(hideButton);
		} else {
			container.addView(hideButton, 0);
		}
		return hideButton;
	}

	/**
	 * Built-in and dynamic buttons share this style: background drawable, sp font size, 1 dp side
	 * margins.
	 */
	private TextView createDefaultButton(Context activityContext) {
		TextView defaultButton = new TextView(activityContext);
		defaultButton.setBackgroundResource(R.drawable.default_button_background);
		defaultButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, aWindowSettings.aButtonsFontSizeSp);
		int padding = ViewUtils.getPixelsFromDip(aWindowSettings.aButtonsPadding, this.getResources());
		// Bottom padding is half the horizontal padding by integer division; a converted padding
		// of 9 px gives 4 px at the bottom and none at the top.
		defaultButton.setPadding(padding, 0, padding, padding / 2);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		int sideMargins = ViewUtils.getPixelsFromDip(1, getResources());
		buttonParams.leftMargin = sideMargins;
		buttonParams.rightMargin = sideMargins;
		defaultButton.setLayoutParams(buttonParams);
		return defaultButton;
	}

	/**
	 * Null or a window not yet laid into a frame (no layout params) leaves everything unchanged.
	 */
	private void changeWindowPos(EDebugWindowPosition newPosition) {
		if (newPosition != null) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
			if (lp != null) {
				int layoutGravity = -1;
				// The row is taken out and re-added so its grid index matches the new corner,
				// using the same index rule as createAndAddButtonsContainer.
				removeView(aButtonsContainer);
				switch(newPosition) {
					case BOTTOM_RIGHT :
						layoutGravity = Gravity.BOTTOM | Gravity.RIGHT;
						break;
					case BOTTOM_LEFT :
						layoutGravity = Gravity.BOTTOM | Gravity.LEFT;
						break;
					case TOP_LEFT :
						layoutGravity = Gravity.TOP | Gravity.LEFT;
						break;
					case TOP_RIGHT :
						layoutGravity = Gravity.TOP | Gravity.RIGHT;
						break;
				}
				int containerPos = -1;
				switch (newPosition) {
					case BOTTOM_RIGHT :
					case BOTTOM_LEFT :
						if (aWindowSettings.aWindowFlags.contains(BUTTONS_ROW_TO_THE_CENTER)) {
							containerPos = 0;
						} else {
							containerPos = -1;
						}
						break;
					case TOP_LEFT :
					case TOP_RIGHT :
						if (aWindowSettings.aWindowFlags.contains(BUTTONS_ROW_TO_THE_CENTER)) {
							containerPos = -1;
						} else {
							containerPos = 0;
						}
						break;
				}
				// addView without params keeps the row's existing grid layout params, which the
				// cast below depends on.
				addView(aButtonsContainer, containerPos);
				DebugStatsWindow.LayoutParams buttonsContainerLp = (DebugStatsWindow.LayoutParams)
						aButtonsContainer.getLayoutParams();
				// Right corners put the hide button last and the corner button first; left corners
				// reverse both.
				switch (newPosition) {
					case BOTTOM_RIGHT :
					case TOP_RIGHT :
						buttonsContainerLp.setGravity(Gravity.RIGHT);
						addOrReplaceHideButton((LinearLayout) aButtonsContainer, true);
						addOrReplaceChangeCornerButton((LinearLayout) aButtonsContainer, false);
						break;
					case BOTTOM_LEFT :
					case TOP_LEFT :
						buttonsContainerLp.setGravity(Gravity.LEFT);
						addOrReplaceHideButton((LinearLayout) aButtonsContainer, false);
						addOrReplaceChangeCornerButton((LinearLayout) aButtonsContainer, true);
						break;
				}
				// The stored position is updated only here, after the frame gravity changes, so
				// getValueLayoutParams below sees the new corner.
				if (layoutGravity != -1) {
					lp.gravity = layoutGravity;
					setLayoutParams(lp);
					aWindowSettings.aWindowPos = newPosition;
					// Only value cells are refreshed; label params do not depend on the corner.
					for (int i = 0; i < getChildCount(); i++) {
						if (getChildAt(i).getTag() != null && getChildAt(i).getTag().equals(STAT_ROW_VALUE_VIEW_TAG)) {
							getChildAt(i).setLayoutParams(getValueLayoutParams());
						}
					}
				}
			}
		}
	}

	/**
	 * Collects first and removes afterwards, because the remove helpers edit the same maps being
	 * iterated and would otherwise raise ConcurrentModificationException.
	 */
	private void checkForAddedFieldsRemoval() {
		List<IValueMonitor> monitorsToRemove = new LinkedList<IValueMonitor>();
		for (Map.Entry<IValueMonitor, ValueMonitorMetaData> entry :
				aValueMonitors.entrySet()) {
			if (entry.getValue().aUnregisterWithActivityDetachment) {
				monitorsToRemove.add(entry.getKey());
			}
		}
		for (IValueMonitor monitor : monitorsToRemove) {
			removeValueMonitorPrv(monitor);
		}
		List<IDebugButtonListener> buttonsToRemove = new LinkedList<IDebugButtonListener>();
		for (Map.Entry<IDebugButtonListener, DynamicButtonMetaData> entry :
				aDynamicButtons.entrySet()) {
			if (entry.getValue().aUnregisterWithActivityDetachment) {
				buttonsToRemove.add(entry.getKey());
			}
		}
		for (IDebugButtonListener buttonListener : buttonsToRemove) {
			removeButtonListenerPrv(buttonListener);
		}
	}

	/**
	 * A null context returns an unregistered dud whose updates return false; an already-used label
	 * returns the existing monitor and ignores the new unregister flag.
	 */
	private IValueMonitor addValueMonitorPrv(Context appContext, final String label, final boolean
			unregisterWithActivityDetachment) {
		if (appContext == null) {
			// Return a dud monitor.
			return new IValueMonitor() {
				@Override
				public boolean onValueChanged(String newValue) {
					return false;
				}
				@Override
				public boolean onValueChanged(double newValue) {
					return false;
				}
			};
		} else if (aStringToMonitorMap.containsKey(label)) {
			return aStringToMonitorMap.get(label);
		}

		// Views are built on the calling thread but attached to the grid only in the posted
		// runnable below.
		final TextView labelTv = createLabelTv(appContext);
		final TextView valueTv = createValueTv(appContext);
		labelTv.setText(label + ":");
		final ValueMonitorMetaData metaData = new ValueMonitorMetaData();
		metaData.aLabel = label;
		metaData.aLabelTv = labelTv;
		metaData.aValueTv = valueTv;
		metaData.aUnregisterWithActivityDetachment = unregisterWithActivityDetachment;
		// Safe to call from any thread: text updates are posted to the main looper. It returns
		// true once an update is posted and false after the row has been detached.
		IValueMonitor valueMonitor = new IValueMonitor() {
			@Override
			public boolean onValueChanged(final String newValue) {
				if (metaData.aDetached) {
					return false;
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						valueTv.setText(newValue);
					}
				});
				return true;
			}
			@Override
			public boolean onValueChanged(double newValue) {
				// Doubles are formatted by StringUtils.getValueWithMinLength and then take the
				// string path.
				String newValueText = StringUtils.getValueWithMinLength(newValue);
				return onValueChanged(newValueText);
			}
		};
		// Registered before the views are posted, so getValueMonitor and a repeated add find it at
		// once.
		addMonitorToMaps(valueMonitor, metaData);
		// Add values to container only on Main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Hidden state is checked when the runnable runs, so a row added while hidden
				// starts GONE and is shown by the next toggle.
				if (aWindowContentHidden) {
					metaData.aValueTv.setVisibility(GONE);
					metaData.aLabelTv.setVisibility(GONE);
				}
				addStatFieldToDebugWindow(metaData.aLabelTv, getLabelLayoutParams());
				addStatFieldToDebugWindow(metaData.aValueTv, getValueLayoutParams());
			}
		});
		return valueMonitor;
	}

	/**
	 * Null for an unknown label.
	 */
	private IValueMonitor getValueMonitorPrv(String label) {
		return aStringToMonitorMap.get(label);
	}

	/**
	 * Unknown monitors are ignored. The maps are cleared at once while the view removal and the
	 * aDetached flag wait for the main thread, so updates in between still post.
	 */
	private void removeValueMonitorPrv(IValueMonitor valueMonitor) {
		final ValueMonitorMetaData metaData = aValueMonitors.get(valueMonitor);
		if (metaData != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					removeView(metaData.aValueTv);
					removeView(metaData.aLabelTv);
					aWindowViews.remove(metaData.aValueTv);
					aWindowViews.remove(metaData.aLabelTv);
					metaData.aDetached = true;
				}
			});
			removeMonitorFromMaps(valueMonitor);
		}
	}

	/**
	 * Keeps both maps in step: by monitor for metadata, by label for lookups and duplicate checks.
	 */
	private void addMonitorToMaps(IValueMonitor valueMonitor, ValueMonitorMetaData metaData) {
		aValueMonitors.put(valueMonitor, metaData);
		aStringToMonitorMap.put(metaData.aLabel, valueMonitor);
	}

	/**
	 * Finds the label through the metadata before removing that entry, since the label is needed
	 * to clear the second map.
	 */
	private void removeMonitorFromMaps(IValueMonitor valueMonitor) {
		if (aValueMonitors.containsKey(valueMonitor)) {
			aStringToMonitorMap.remove(aValueMonitors.get(valueMonitor).aLabel);
			aValueMonitors.remove(valueMonitor);
		}
	}

	/**
	 * The row spans both grid columns (start 0, size 2) and aligns toward the window's corner
	 * side.
	 */
	private void createAndAddButtonsContainer(Context activityContext, boolean isVisible) {
		DebugStatsWindow.LayoutParams bottomButtonsLp = generateDefaultLayoutParams();
		Spec columnSpec = null;
		if (aWindowSettings.aWindowPos == EDebugWindowPosition.BOTTOM_RIGHT
				|| aWindowSettings.aWindowPos == EDebugWindowPosition.TOP_RIGHT) {
			columnSpec = spec(0, 2, RIGHT);
		} else {
			columnSpec = spec(0, 2, LEFT);
		}
		bottomButtonsLp.columnSpec = columnSpec;
		LinearLayout ll = new LinearLayout(activityContext);
		aButtonsContainer = ll;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(lp);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		// Bottom corners append the row below the stats unless the center flag puts it at index 0;
		// top corners do the reverse.
		int containerPos = -1;
		switch (aWindowSettings.aWindowPos) {
			case BOTTOM_RIGHT :
			case BOTTOM_LEFT :
				if (aWindowSettings.aWindowFlags.contains(BUTTONS_ROW_TO_THE_CENTER)) {
					containerPos = 0;
				} else {
					containerPos = -1;
				}
				break;
			case TOP_LEFT :
			case TOP_RIGHT :
				if (aWindowSettings.aWindowFlags.contains(BUTTONS_ROW_TO_THE_CENTER)) {
					containerPos = -1;
				} else {
					containerPos = 0;
				}
				break;
		}
		if (isVisible) {
			aButtonsContainer.setVisibility(VISIBLE);
		} else {
			// Hide container initially.
			aButtonsContainer.setVisibility(GONE);
		}
		// The grid params passed here replace the LinearLayout params set above.
		addView(ll, containerPos, bottomButtonsLp);
	}

	/**
	 * A repeated label only swaps the listener of the existing button; the new context and
	 * unregister flag are then unused.
	 */
	private void addButtonPrv(Context appContext, final IDebugButtonListener listener, final String label,
			final boolean unregisterWithActivityDetachment) {
		if (aStringToDynamicButtonsMap.containsKey(label)) {
			// Just change the button's listener.
			aDynamicButtons.get(aStringToDynamicButtonsMap.get(label)).aListener = listener;
		} else {
			final TextView newButton = createDefaultButton(appContext);
			final DynamicButtonMetaData metaData = new DynamicButtonMetaData();
			metaData.aLabel = label;
			metaData.aButtonTv = newButton;
			metaData.aUnregisterWithActivityDetachment = unregisterWithActivityDetachment;
			metaData.aListener = listener;
			newButton.setText(label);
			newButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// When the stored listener is null, a click drops the button's map entries
					// found by its label and clears its click handler; the view stays in the row.
					if (metaData.aListener != null) {
						metaData.aListener.onClicked();
					} else {
						// Listener has been removed, drop the button's data.
						removeDynamicButtonsDataFromMaps(aStringToDynamicButtonsMap.get(metaData.aLabel));
						v.setOnClickListener(null);
					}
				}
			});
			// Maps are filled before the view is posted, matching the monitor flow.
			addDynamicButtonsDataToMaps(listener, metaData);
			// Add button on main thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// Adding a dynamic button always makes the row visible, even if it started
					// hidden for lack of built-in buttons.
					if (aWindowContentHidden) {
						metaData.aButtonTv.setVisibility(GONE);
					}
					// Make container visible.
					if (aButtonsContainer.getVisibility() != VISIBLE) {
						 aButtonsContainer.setVisibility(VISIBLE);
					}
					addViewToDebugWindow(aButtonsContainer, true, newButton);
				}
			});
		}
	}

	/**
	 * Null for an unknown label.
	 */
	private IDebugButtonListener getButtonListenerPrv(String label) {
		return aStringToDynamicButtonsMap.get(label);
	}

	/**
	 * Maps are cleared immediately; the view comes out of the buttons row on the main thread.
	 */
	private void removeButtonListenerPrv(IDebugButtonListener buttonListener) {
		final DynamicButtonMetaData metaData = aDynamicButtons.get(buttonListener);
		if (metaData != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// Dynamic buttons live in the buttons row, not in the grid itself.
					aButtonsContainer.removeView(metaData.aButtonTv);
					aWindowViews.remove(metaData.aButtonTv);
					metaData.aDetached = true;
				}
			});
			removeDynamicButtonsDataFromMaps(buttonListener);
		}
	}

	/**
	 * Mirrors addMonitorToMaps for buttons: by listener for metadata, by label for lookup.
	 */
	private void addDynamicButtonsDataToMaps(IDebugButtonListener buttonListener, DynamicButtonMetaData metaData) {
		aDynamicButtons.put(buttonListener, metaData);
		aStringToDynamicButtonsMap.put(metaData.aLabel, buttonListener);
	}

	/**
	 * Same order as removeMonitorFromMaps: read the label before dropping the listener entry.
	 */
	private void removeDynamicButtonsDataFromMaps(IDebugButtonListener buttonListener) {
		if (aDynamicButtons.containsKey(buttonListener)) {
			aStringToDynamicButtonsMap.remove(aDynamicButtons.get(buttonListener).aLabel);
			aDynamicButtons.remove(buttonListener);
		}
	}

	/**
	 * Interface to use for Value monitoring items.
	 */
	public interface IValueMonitor {
		/**
		 * Implementations may be called from any thread; the window's own monitors return whether
		 * an update was scheduled.
		 */
		public boolean onValueChanged(String newValue);
		public boolean onValueChanged(double newValue);
	}

	/**
	 * Interface to use for Button monitoring items.
	 */
	public interface IDebugButtonListener {
		/**
		 * Called from the button's click handler.
		 */
		public void onClicked();
	}

	EDebugWindowFlag[] aWindowFlagsArray;

	DebugWindowSettings aWindowSettings;

	/**
	 * True while the recorded views are GONE; read when new rows or buttons are added so they
	 * match.
	 */
	private boolean aWindowContentHidden;

	// Generic components.
	private Activity aAttachedActivity;
	/**
	 * Views toggled by the hide button: stat cells and buttons added through the helper methods,
	 * but not the hide button or the row container.
	 */
	private List<View> aWindowViews = new LinkedList<View>();
	/**
	 * Insertion-ordered so checkForAddedFieldsRemoval walks monitors in the order they were added.
	 */
	private Map<IValueMonitor, ValueMonitorMetaData> aValueMonitors =
			new LinkedHashMap<DebugStatsWindow.IValueMonitor, ValueMonitorMetaData>();
	/**
	 * Label index kept in step with aValueMonitors by addMonitorToMaps and removeMonitorFromMaps.
	 */
	private Map<String, IValueMonitor> aStringToMonitorMap = new HashMap<String, IValueMonitor>();
	private Map<IDebugButtonListener, DynamicButtonMetaData> aDynamicButtons =
			new LinkedHashMap<DebugStatsWindow.IDebugButtonListener, DynamicButtonMetaData>();
	private Map<String, IDebugButtonListener> aStringToDynamicButtonsMap =
			new HashMap<String, DebugStatsWindow.IDebugButtonListener>();

	/**
	 * Always created in the constructor, hidden or not, so dynamic buttons and changeWindowPos can
	 * use it without a null check.
	 */
	private ViewGroup aButtonsContainer;

	// Component to manage.
	private GcComponent aGcComponent;
}
