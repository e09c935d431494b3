package com.zalnotor.tokulibraryandroid.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.zalnotor.tokulibraryandroid.interfaces.IOnViewTouchedListener;

/**
 * FrameLayout who's able to intercept touches
 *
 */
public class FrameLayoutInterceptingTouch extends FrameLayout
{

	private boolean aInterceptingMode;						// if intercepting mode is on (switched on once we get a listener)

	private boolean aInterceptSingleTouch; 					// if interceptign a single touch or not

	protected IOnViewTouchedListener aTouchInterceptedListener; 	// listener for layout's touch interception


	public FrameLayoutInterceptingTouch( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
	}


	public FrameLayoutInterceptingTouch( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}


	public FrameLayoutInterceptingTouch( Context context )
	{
		super( context );
	}

	/**
	 * In intercepting mode with single touch, this layout handles events itself. Otherwise the
	 * listener decides. With no listener, every event is consumed by returning true.
	 */
	@Override
	public boolean onTouchEvent( MotionEvent event )
	{	// call just the super impl or propagate motion events to
		// the listener, if listener exists and if intercepting mode is on
		if ( ( aInterceptingMode ) && ( aInterceptSingleTouch ) )
		{
			return super.onTouchEvent( event );
		}
		else
		{
			if ( aTouchInterceptedListener != null )
			{
				return aTouchInterceptedListener.onTouched( event );
			}
		}

		return true;
	}


	/**
	 * The roles swap with onTouchEvent. In single-touch mode the listener is asked here, before
	 * children see the event, and returning true takes the gesture from them. With no listener,
	 * false lets children receive events.
	 */
	@Override
	public boolean onInterceptTouchEvent( MotionEvent me )
	{	// call just the super impl or propagate motion events to
		// the listener, if listener exists and if intercepting mode is on
		if ( ( aInterceptingMode ) && ( !aInterceptSingleTouch ) )
		{
			return super.onInterceptTouchEvent( me );
		}
		else
		{
			if ( aTouchInterceptedListener != null )
			{
				return aTouchInterceptedListener.onTouched( me );
			}
		}

		return false;
	}


	/**
	 * Intercept touches on this layout from now on
	 *
	 * @param listener
	 * 				listener receiving intercepted touches
	 */
	public void setOnTouchedInterceptedListener( IOnViewTouchedListener listener )
	{
		setOnTouchedInterceptedListener( listener, true );
	}


	/**
	 * Intercept touches on this layout from now on
	 *
	 * @param listener listener receiving intercepted touches
	 * @param interceptSingleTouch intercept a single touch or not (a set of touches starting with a finger touch message)
	 */
	public void setOnTouchedInterceptedListener( IOnViewTouchedListener listener, boolean interceptSingleTouch )
	{
		aTouchInterceptedListener = listener;
		aInterceptSingleTouch = interceptSingleTouch;

		// enable intercepting mode when we get a listener
		if ( listener != null )
			aInterceptingMode = true;
	}


	/**
	 * Stop intercepting touches on this layout (the method implementation will have a different result
	 * depending on the intercepting mode, that you set with the above 2 field setter methods)
	 */
	public void removeOnTouchedInterceptedListener()
	{
		// Clears the listener only. The mode and single-touch flags stay as they were, so the
		// choice of which handler calls super is unchanged.
		aTouchInterceptedListener = null;
	}
}
