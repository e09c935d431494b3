package com.zalnotor.tokulibraryandroid.views;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.zalnotor.tokulibraryandroid.customviews.TextViewWithFontAtr;

/**
 * Just for having the expanding/collapsing thing easily implemented for several views.
 *
 *
 *
 */
public abstract class ViewExpander
{
	/**
	 * Milliseconds per dp of height. A 300 dp view animates for 600 ms.
	 */
	private final static  int aAnimationSpeedFactor = 2;

    /**
     * Expands the given view with an animation.
     * 
     * @param pView the view to expand.
     */
    public static void expand(View pView)
	{
		//get a date view to have a refence for determing the width of the expanded view
		final View dateView = ViewUtils.getFirstViewByType((ViewGroup)pView.getParent(),TextViewWithFontAtr.class);
		
        // The parent must be a ViewGroup that contains a TextViewWithFontAtr. The width is capped
        // at the parent width minus twice that view's left offset. Example: 1080 - 2 * 32 = 1016
        // at most.
        final int parentWidth = ((ViewGroup) pView.getParent()).getWidth();

		final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec((parentWidth - 2 * dateView.getLeft()), View.MeasureSpec.AT_MOST);
		// UNSPECIFIED ignores the size value, so the measured height is the full content height.
		final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
		
        pView.measure(widthMeasureSpec,heightMeasureSpec);
			
			final int targetetHeight = pView.getMeasuredHeight();
			
			// The height is zeroed before the view becomes VISIBLE, so it does not appear at full
			// size before the first frame.
			pView.getLayoutParams().height = 0;
			pView.setVisibility(View.VISIBLE);
			
			//create a new animation and set up the duration of the animation
			ExpandAnimation lExpandAnimation = new ExpandAnimation(pView);

			// The cast truncates before multiplying: 150.7 dp gives 150 * 2 = 300 ms.
			lExpandAnimation.setDuration((int) (targetetHeight / pView.getContext().getResources().getDisplayMetrics().density) * aAnimationSpeedFactor);
			
			//start the expand animation
			pView.startAnimation(lExpandAnimation);
			pView.postInvalidate();
    }

    /**
     * Collapses the given view with an animation and hides it afterwards.
     *
     * @param pView the view to collapse.
     */
    public static void collapse(View pView)
    {
		// Requires a prior layout pass. A view never measured gives 0 and therefore a zero-length
		// animation.
		final int initialHeight = pView.getMeasuredHeight();
		
		CollapseAnimation lCollapseAnimation = new CollapseAnimation(pView);
		lCollapseAnimation.setDuration((int) (initialHeight / pView.getContext().getResources().getDisplayMetrics().density) * aAnimationSpeedFactor);
		
		pView.startAnimation(lCollapseAnimation);
		pView.postInvalidate();
	}
	
	/**
	 * Just some Android specific class required for running an expand animation.
	 *
	 *
	 */
	public static class ExpandAnimation extends Animation
	{
		private final int _targetetHeight;
		private final View _view;
		
		public ExpandAnimation(View pView)
		{
			_view = pView;
			// Read at construction, so this must be created after measure(), as expand() does.
			_targetetHeight = _view.getMeasuredHeight();
		}
	
		@Override
		public boolean willChangeBounds()
		{
			return true;
		}
	
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t)
		{
			// Ends on WRAP_CONTENT so that later content changes can resize the view, instead of
			// it staying fixed at the measured height.
			_view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int)(_targetetHeight * interpolatedTime);
			_view.requestLayout();
		}
	}
	
	/**
	 * Just some Android specific class required for running a collapse animation.
	 *
	 *
	 */
	public static class CollapseAnimation extends Animation
	{
		private final int _initialHeight;
		private final View _view;
		
		public CollapseAnimation(View pView)
		{
			_view = pView;
			_initialHeight = _view.getMeasuredHeight();
		}
		
		@Override
		public boolean willChangeBounds()
		{
			return true;
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t)
		{
			// The last frame only sets GONE and leaves the height from the previous frame.
			// expand() resets the height to 0 before reuse.
			if(interpolatedTime == 1)
			{
				_view.setVisibility(View.GONE);
			}
			else
			{
				_view.getLayoutParams().height = _initialHeight - (int)(_initialHeight * interpolatedTime);
				_view.requestLayout();
			}
		}
	}
}
