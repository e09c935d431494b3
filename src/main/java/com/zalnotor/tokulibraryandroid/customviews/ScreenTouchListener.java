/*
 * A FrameLayout that gives itself layout params filling its parent in both dimensions as soon as
 * it is constructed, from either constructor.
 */
package com.zalnotor.tokulibraryandroid.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * FrameLayout that sets itself to match its parent in both dimensions.
 */
public class ScreenTouchListener extends FrameLayout {
    public ScreenTouchListener(Context context) {
        super(context);
        setWholeScreenParameters();
    }

    public ScreenTouchListener(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setWholeScreenParameters();
    }

    private void setWholeScreenParameters() {
        // These params last only until something else calls setLayoutParams, for example a
        // parent's addView with explicit params.
        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        this.setLayoutParams(lp);
    }
}
