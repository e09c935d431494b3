/*
 * Keeps a pager showing its newest page: each adapter data change scrolls with animation to the
 * last item, reports that index to the caller's listener and refreshes the page indicator. The
 * caller's listener is held in a field, while a private listener set on the base pager forwards
 * only scroll offsets, so swipes alone never report a selection. Once scrolling goes idle with
 * more items than the carousel capacity, the oldest carousel notification is removed through the
 * data link. The base pager's scroller is replaced by reflection to control scroll speed.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

import java.lang.reflect.Field;

import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.core.DataLinkManager;
import pl.weltarix.lanrera.helpers.customcontrols.pageindicator.ILanreRaOnPageChangedListener;

public class LanreRaViewPager extends BounceBackViewPager{
	
	protected static final int PAGE_SELECTION_TYPE_BY_USER = 0;
	protected static final int PAGE_SELECTION_TYPE_AUTO = 1;
	private IOnPageChangeListener mOnPageCHangeListener;
	public static final String TAG = "LanreRaViewPager";
	private ILanreRaOnPageChangedListener pOnPageChangedListener;

	public LanreRaViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Installs the forwarding listener on the base pager before any caller listener can be
		// set.
		setListeners();
		// Swap the private scroller of the base pager for one with a fixed speed
		try {
			Field scrollerField;
			scrollerField = ViewPagerBase.class.getDeclaredField("mScroller");
			scrollerField.setAccessible(true);
			FixedSpeedScroller scroller = new FixedSpeedScroller(getContext(), new DecelerateInterpolator());
			// If the field is absent or cannot be set, the exception is ignored and the base
			// scroller stays in use.
			scrollerField.set(this, scroller);
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
		
	}
	
	@Override
	void dataSetChanged() {
		super.dataSetChanged();
        int itemsCount = getAdapter().getCount();
        // With no items, no page is selected; only the indicator and this view are redrawn.
        if(itemsCount == 0) {
        	if(pOnPageChangedListener != null){
        		pOnPageChangedListener.invalidateView();
        	}
        	postInvalidate();
        	
        }else{
        	// For example, with 5 items this animates to index 4 and then reports 4 as selected.
        	setCurrentItem(itemsCount-1, true);
        	if(mOnPageCHangeListener != null){
        		mOnPageCHangeListener.onPageSelected(itemsCount-1);
        	}
        	if(pOnPageChangedListener != null){
        		pOnPageChangedListener.invalidateView();
        	}
        }
		
        
    }
	
	/**
	 * Stores the listener instead of passing it to the base, so the private forwarding listener
	 * stays installed.
	 */
	@Override
	public void setOnPageChangeListener(IOnPageChangeListener listener) {
		mOnPageCHangeListener = listener;		
	}
	
	public void setPageIndicator(ILanreRaOnPageChangedListener listener){	
		pOnPageChangedListener = listener;
	}
	
	private void setListeners(){
		// Calls the base method directly because the override here only stores the listener.
		super.setOnPageChangeListener(new IOnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if(mOnPageCHangeListener != null){
					mOnPageCHangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
				// Once scrolling stops, drop the oldest notification when there are more than 20
				if (state == ViewPager.SCROLL_STATE_IDLE && 
					getAdapter().getCount() > Finals.CAROUSEL_CAPACITY) {
					DataLinkManager.getInst().getDataLink().removeFirstCarouselNotification();
				}
			}
		});
	}
}
