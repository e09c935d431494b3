package android.support.v4.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller whose every scroll takes the same time, whatever its distance, so each smooth page
 * change of the pager animates alike.
 */
class FixedSpeedScroller extends Scroller {

	private static final int SCROLL_DURATION_MS = 400;

	public FixedSpeedScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	// Scroller's four-argument startScroll comes here too.
	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, SCROLL_DURATION_MS);
	}
}
