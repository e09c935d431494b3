package android.support.v4.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.OvershootInterpolator;

/**
 * A pager that, dragged past its last page, pulls its pages along with an elastic resistance and
 * springs them back on release. A release past the last page is told to the IPagerScrollListener,
 * once per gesture.
 */
public class BounceBackViewPager extends ViewPagerBase {

	/** Share of the finger's travel past the last page that the pages follow. */
	private static final float OVERSCROLL_RESISTANCE = 0.5f;
	private static final int BOUNCE_BACK_DURATION_MS = 300;

	public interface IPagerScrollListener {
		/** @return whether something was added after the last page */
		boolean onOverscrolled();
	}

	private IPagerScrollListener mPagerScrollListener;
	private final int mTouchSlop;
	private float mLastRawX = Float.NaN;
	/** Finger travel past the last page in this gesture, in px. */
	private float mOverscroll;
	/** How far left the pages are drawn, in px. */
	private float mOverscrollOffset;
	private ValueAnimator mBounceAnimator;

	public BounceBackViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setPagerScrollListener(IPagerScrollListener listener) {
		mPagerScrollListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = super.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				// The first move of a gesture (a drag taken over from a child has no down here) only
				// records where the finger is.
				if (!Float.isNaN(mLastRawX) && !canScrollHorizontally(1)) {
					mOverscroll = Math.max(0, mOverscroll + mLastRawX - ev.getRawX());
					if (mBounceAnimator != null) {
						mBounceAnimator.cancel();
					}
					setOverscrollOffset(mOverscroll * OVERSCROLL_RESISTANCE);
				}
				mLastRawX = ev.getRawX();
				break;
			case MotionEvent.ACTION_UP:
				if (mOverscroll > mTouchSlop && mPagerScrollListener != null) {
					mPagerScrollListener.onOverscrolled();
				}
				// fall through
			case MotionEvent.ACTION_CANCEL:
				mLastRawX = Float.NaN;
				mOverscroll = 0;
				bounceBack();
				break;
		}
		return handled;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		canvas.translate(-mOverscrollOffset, 0);
		super.dispatchDraw(canvas);
		canvas.restore();
	}

	private void bounceBack() {
		if (mOverscrollOffset == 0) {
			return;
		}
		mBounceAnimator = ValueAnimator.ofFloat(mOverscrollOffset, 0);
		mBounceAnimator.setDuration(BOUNCE_BACK_DURATION_MS);
		mBounceAnimator.setInterpolator(new OvershootInterpolator());
		mBounceAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOverscrollOffset((Float) animation.getAnimatedValue());
			}
		});
		mBounceAnimator.start();
	}

	private void setOverscrollOffset(float offset) {
		mOverscrollOffset = offset;
		invalidate();
	}
}
