/*
 * Builds a horizontal row of selectable tab views, one for each TabMetadata, each inflated from
 * that tab's layout and given its label, selector background and its own metadata as a tag. Each
 * constructor fills aTabsMetadata and sizes aTabViews before calling init, because init ends in
 * applyAttributes, which inflates the tabs from those arrays. A click finds the tab's index
 * through its tag with selectTab(TabMetadata), marks only that view as selected, and then reports
 * the index to the listener. A direct call to selectTab changes the selection without notifying
 * the listener.
 */
package com.zalnotor.tokulibraryandroid.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnotor.tokulibraryandroid.R;
import com.zalnotor.tokulibraryandroid.views.ViewUtils;

public class LinkedButtonsOrTabs extends LinearLayout {
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Private field(s)
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // A row inflated from a layout, or built with the context only, has no tabs.
    private TabMetadata[] aTabsMetadata = new TabMetadata[0];
    /**
     * Kept index-parallel to aTabsMetadata; applyAttributes stores view i for metadata i, and both
     * selectTab methods rely on that pairing.
     */
    private TextView[] aTabViews = new TextView[0];
    /**
     * Called only from the click handlers that applyAttributes attaches, so a row built with the
     * context-only constructors never calls it.
     */
    private ISelectionChangedListener aSelectionChangedListener;
    private boolean aIsClickable;
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Static field(s)
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private static final int DEFAULT_TAB_LAYOUT_RES = R.layout.tab_default_layout;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor(s)
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public LinkedButtonsOrTabs(Context context) {
        super(context);
        init(context);
    }

    public LinkedButtonsOrTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Every label gets its own TabMetadata that shares the one layout and selector, so three label
     * ids give three tabs in argument order; a layout of -1 picks the default tab layout.
     */
    public LinkedButtonsOrTabs(Context activityContext, ISelectionChangedListener listener, int buttonLayoutRes, int buttonSelectorRes, int... tabsLabelsRes) {
        super(activityContext);

        // Setup meta data
        aSelectionChangedListener = listener;

        buttonLayoutRes = buttonLayoutRes == -1 ? DEFAULT_TAB_LAYOUT_RES : buttonLayoutRes;


        aTabsMetadata = new TabMetadata[tabsLabelsRes.length];
        for (int i = 0; i < tabsLabelsRes.length; i++) {
            aTabsMetadata[i] = new TabMetadata(buttonLayoutRes, buttonSelectorRes, tabsLabelsRes[i]);
        }
        // Must be sized before init, since applyAttributes writes each new view into this array by
        // index.
        aTabViews = new TextView[tabsLabelsRes.length];

        init(activityContext);
    }

    /**
     * The varargs array is stored as passed. selectTab(TabMetadata) matches by reference, so
     * callers must pass these same instances to select a tab.
     */
    public LinkedButtonsOrTabs(Context activityContext, ISelectionChangedListener listener, TabMetadata... tabsMetadata) {
        super(activityContext);

        // Setup meta data
        aSelectionChangedListener = listener;
        aTabsMetadata = tabsMetadata;
        aTabViews = new TextView[aTabsMetadata.length];

        init(activityContext);
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Public API method(s)
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void setBackgroundResource(int resid) {
        // Setting a background can replace the view's padding with the drawable's own padding, so
        // the current padding is read first and put back afterwards.
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();
        super.setBackgroundResource(resid);
        setPadding(left, top, right, bottom);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Private or protected method(s)
    ////////////////////////////////////////////////////////////////////////////////////////////////
    protected void setContainerParams(Context context) {
        this.setOrientation(LinearLayout.HORIZONTAL);

        // Tabs from different layouts are then not shifted vertically to line up their text
        // baselines.
        this.setBaselineAligned(false);

    }

    protected void init(Context context) {
        init(context, null);
    }
    
    protected void init(Context context, AttributeSet attrs) {
        TypedArray a;

        if (attrs != null) {
            a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.ButtonWithIcon,
                    0, 0
            );
        }

        // The tabs are built only from the fields set by the constructor; nothing read from attrs
        // reaches them.
        applyAttributes(context);
    }

    protected boolean isDefaultLayout(int tabIndex) {
        // Throws ArrayIndexOutOfBoundsException for an index outside the tabs.
        return aTabsMetadata[tabIndex].aButtonLayoutRes == DEFAULT_TAB_LAYOUT_RES;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Private method(s)
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void applyAttributes(Context context) {

        setContainerParams(context);

        for (int i = 0; i < aTabsMetadata.length; i++) {
            // Inflating with this as the root attaches the new layout as the last child of the
            // row, in metadata order.
            View.inflate(context, aTabsMetadata[i].aButtonLayoutRes, this);
            final TextView tab = ViewUtils.getLastViewByType(this, TextView.class, false);
            tab.setText(aTabsMetadata[i].aTabsLabelsRes);
            tab.setBackgroundResource(aTabsMetadata[i].aButtonSelectorRes);
            // The tag is the metadata instance itself, which the click handler uses to find the
            // tab's current index.
            tab.setTag(aTabsMetadata[i]);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is always one of aTabsMetadata, so the lookup finds it and never
                    // returns -1 here; the selection is updated before the listener runs.
                    final int tabIndex = selectTab((TabMetadata)tab.getTag());
                    aSelectionChangedListener.onTabSelected(tabIndex, aTabsMetadata[tabIndex]);
                }
            });

            aTabViews[i] = tab;
        }
    }

    /**
     *
     * @param tabIndexToSelect: the tabIndex to select
     * @return metadata of the currently selected tab
     */
    public TabMetadata selectTab(int tabIndexToSelect) {
        // Exactly the view at the index is selected and every other view is cleared. With three
        // tabs, index 1 gives false, true, false. An index out of range clears every view and then
        // throws when aTabsMetadata is read.
        for (int i = 0; i < aTabViews.length; i++) {
            if (i == tabIndexToSelect) {
                aTabViews[i].setSelected(true);
            } else {
                aTabViews[i].setSelected(false);
            }
        }
        return aTabsMetadata[tabIndexToSelect];
    }

    /**
     *
     * @param tabToSelect: the tab to select
     * @return the tabIndex of the tab selected, -1 if tab could not be found
     */
    public int selectTab(TabMetadata tabToSelect) {
        // Compares by reference, not by value, so a different TabMetadata with the same ids is not
        // found.
        int tabIndex = 0;
        boolean tabFound = false;
        for (TabMetadata tab : aTabsMetadata) {
            if (tab == tabToSelect) {
                tabFound = true;
                break;
            }
            tabIndex++;
        }
        // When nothing matches, -1 is returned and no view's selection is changed.
        if (!tabFound) {
            tabIndex = -1;
        } else {
            selectTab(tabIndex);
        }
        return tabIndex;
    }

    /**
     * Affects only the views that already exist.
     */
    public void setAreTabsClickable(boolean isClickable) {
        aIsClickable = isClickable;
        for (final View tab : aTabViews) {
            tab.setClickable(aIsClickable);
        }
    }

    /**
     * Holds three resource ids for one tab: the layout to inflate, the label text and the
     * background selector.
     */
    public static class TabMetadata {

        private int aButtonLayoutRes;
        private int aTabsLabelsRes;
        private int aButtonSelectorRes;

        public TabMetadata(int buttonLayoutRes, int buttonSelectorRes, int tabsLabelsRes) {
            aButtonLayoutRes = buttonLayoutRes;
            aButtonSelectorRes = buttonSelectorRes;
            aTabsLabelsRes = tabsLabelsRes;
        }
    }

    /**
     * Interface for listeners to tab changes
     */
    public interface ISelectionChangedListener {
        /**
         * @param tabIndex: the index of the now selected tab
         * @param tabMetadata: the metadata of this tab
         */
        void onTabSelected(int tabIndex, TabMetadata tabMetadata);
    }
}
