package com.zalnotor.tokulibraryandroid.views;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * Small utils class for showing toast based tooltips for views.
 */
public class TooltipViewUtils {
    /**
     * The toast's real height is unknown before it is shown, so an estimate is used. At density
     * 3.0 it becomes 144 px.
     */
    private static final int ESTIMATED_TOAST_HEIGHT_DIPS = 48;

    /**
     * Sets up the tooltip on the given View by setting an OnLongClickListener and an OnClickListener.
     */
    public static void setup(View pTargetView) {
        // Returning the result consumes the long click only when a toast was actually shown.
        pTargetView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return showTooltip(pTargetView, pTargetView.getContentDescription());
            }
        });

        // Also shows the tooltip on a plain tap. This replaces any click listener set earlier on
        // the view.
        pTargetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The content description is read at click time, so later changes to it are picked
                // up.
                showTooltip(v, v.getContentDescription());
            }
        });
    }

    /**
     * Sets up the tooltip on the given View by setting an OnLongClickListener and an OnClickListener.
     */
    public static void setup(View pTargetView, final int pResId) {
        pTargetView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return showTooltip(v, v.getContext().getString(pResId));
            }
        });

        pTargetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTooltip(v, v.getContext().getString(pResId));
            }
        });
    }

    /**
     * Sets up the tooltip on the given View by setting an OnLongClickListener and an OnClickListener.
     */
    public static void setup(View pTargetView, final CharSequence pTooltipText) {
        pTargetView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return showTooltip(v, pTooltipText);
            }
        });

        pTargetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTooltip(v, pTooltipText);
            }
        });
    }

    /**
     * Removes the onClick/onLongClick listeners from the given view.
     *
     */
    public static void remove(View pTargetView) {
        // A null view is ignored.
        if (pTargetView != null) {
            pTargetView.setOnLongClickListener(null);
            pTargetView.setOnClickListener(null);
        }
    }

    /**
     * Tries to display a tooltip with the given text horizontally centered below or above the target view.
     *
     * @param pTargetView The view for which the tooltip should be displayed.
     * @param pTooltipText The text of the tooltip.
     * @return True if the Toast was displayed, otherwise false
     */
    private static boolean showTooltip(View pTargetView, CharSequence pTooltipText) {
        // Null or empty text shows nothing and returns false, so the long click is not consumed.
        if (pTargetView != null && !TextUtils.isEmpty(pTooltipText)) {
            int[] screenPos = new int[2]; // origin is device display
            Rect displayFrame = new Rect();
            pTargetView.getLocationOnScreen(screenPos);
            pTargetView.getWindowVisibleDisplayFrame(displayFrame);

            final Context context = pTargetView.getContext();
            final int width = pTargetView.getWidth();
            final int height = pTargetView.getHeight();
            // With CENTER_HORIZONTAL the x offset is measured from screen centre. Example: left
            // 100, width 200, screen 1080 gives midx 200 and an offset of -340.
            final int midx = screenPos[0] + width / 2;
            final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            final int estimatedToastHeight = (int) (ESTIMATED_TOAST_HEIGHT_DIPS * context.getResources().getDisplayMetrics().density);

            Toast cheatSheet = Toast.makeText(context, pTooltipText, Toast.LENGTH_SHORT);
            // Placed below when there is less than one estimated toast height above the view.
            boolean showBelow = (screenPos[1] < estimatedToastHeight);

            // Example of placing it above: view top 300, frame top 63, estimate 144 gives y = 300
            // - 63 - 144 = 93.
            if (showBelow) {
                // Show below
                // Offsets are after decorations (e.g. status bar) are factored in
                cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, midx - screenWidth / 2, screenPos[1] - displayFrame.top + height);
            } else {
                // Show above
                // Offsets are after decorations (e.g. status bar) are factored in
                cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, midx - screenWidth / 2, screenPos[1] - displayFrame.top - estimatedToastHeight);
            }

            cheatSheet.show();
            return true;
        }
        return false;
    }
}
