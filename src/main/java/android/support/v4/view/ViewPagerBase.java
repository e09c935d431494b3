package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * The support library's ViewPager with a single IOnPageChangeListener of its own and a scroller
 * field, mScroller, that subclasses may replace (LanreRaViewPager sets a FixedSpeedScroller into it).
 * dataSetChanged, which the adapter's notifyDataSetChanged reaches, is ViewPager's own.
 */
public class ViewPagerBase extends ViewPager {

	/**
	 * Page callbacks; the states are ViewPager.SCROLL_STATE_IDLE, _DRAGGING and _SETTLING.
	 */
	public interface IOnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
		void onPageSelected(int position);
		void onPageScrollStateChanged(int state);
	}

	// ViewPager keeps its scroller in a private field of the same name. Every smooth scroll starts in
	// smoothScrollTo, so that is where mScroller is handed over to it; from then on ViewPager's
	// scrolling, computeScroll and touch code all run on mScroller. This keeps ViewPager's code whole
	// instead of copying it.
	private static final Field sPagerScroller = pagerField("mScroller");
	// The carousel's list changes on other threads, and its notifyDataSetChanged is posted to the
	// main thread. ViewPager's populate throws when the adapter's count differs from the one that
	// its last dataSetChanged took, so a layout pass between the change and the posted notify
	// takes the new count first, with ViewPager's own dataSetChanged.
	private static final Field sExpectedAdapterCount = pagerField("mExpectedAdapterCount");

	Scroller mScroller;
	private IOnPageChangeListener mPageChangeListener;

	public ViewPagerBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = pagerScroller();
		addOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (mPageChangeListener != null) {
					mPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				if (mPageChangeListener != null) {
					mPageChangeListener.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (mPageChangeListener != null) {
					mPageChangeListener.onPageScrollStateChanged(state);
				}
			}
		});
	}

	public void setOnPageChangeListener(IOnPageChangeListener listener) {
		mPageChangeListener = listener;
	}

	@Override
	void smoothScrollTo(int x, int y, int velocity) {
		if (pagerScroller() != mScroller) {
			try {
				sPagerScroller.set(this, mScroller);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		super.smoothScrollTo(x, y, velocity);
	}

	@Override
	void populate(int newCurrentItem) {
		try {
			if ((getAdapter() != null) && (getAdapter().getCount() != sExpectedAdapterCount.getInt(this))) {
				boolean current = (newCurrentItem == getCurrentItem());
				super.dataSetChanged();
				if (current) {
					newCurrentItem = getCurrentItem();
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		super.populate(newCurrentItem);
	}

	private Scroller pagerScroller() {
		try {
			return (Scroller) sPagerScroller.get(this);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field pagerField(String name) {
		try {
			Field field = ViewPager.class.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		}
	}
}
