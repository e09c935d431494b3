package com.zalnotor.tokulibraryandroid.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.zalnotor.tokulibraryandroid.R;

/**
 * Draws an animated GIF through android.graphics.Movie, scaled and centered, and redraws every
 * frame while not paused and visible.
 */
public class GifView extends View
{

	/**
	 * Default duration (in case a gif has a null duration, we use this)
	 */
	private static final int DEFAULT_MOVIE_DURATION = 1000; 	// ms

	private Movie aMovieGifContainer; 					// movie and duration of it

	private int aGifRes; 							// gif resource

	private int aCurrentAnimationTime = 0; 				// in milliseconds

	private float aScale; 							// for resize the gif

	private int aMeasuredGifWidth; 					// actual gif width

	private int aMeasuredGifHeight;					// actual gif height

	private float aGifTop; 							// for animating the gif

	private float aGifLeft; 							// for animating the gif

	private boolean aStretchToFillParent = false; 		// if to display gif at max, up-scaled size

	private long aMovieStart; 						// for timing the time for animating

	private volatile boolean aPaused = false; 			// pausing for animation

	private boolean aVisible = true;					// if the view is visible


	public GifView( Context context )
	{
		super( context );
	}


	public GifView( Context context, AttributeSet attrs )
	{
		super( context, attrs );

		setViewAttributes( context, attrs );
	}


	public GifView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );

		setViewAttributes( context, attrs );
	}


	@SuppressLint("NewApi")
	private void setViewAttributes( Context context, AttributeSet attrs )
	{
		// Movie frames are drawn through a software layer. The layer API exists only from API 11.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			setLayerType( View.LAYER_TYPE_SOFTWARE, null );
		}

		TypedArray ta = context.getTheme().obtainStyledAttributes( attrs, R.styleable.GifView, 0, 0 );

		try
		{
			aGifRes = ta.getResourceId( R.styleable.GifView_gifSrc, -1 );

			aStretchToFillParent = ta.getBoolean( R.styleable.GifView_stretchToFillParent, false );
		}
		finally
		{
			ta.recycle();
		}

		// kickstart animate on setMovie()
		aPaused = false;

		// if a gif resource is set, load the gif from this res
		if ( aGifRes != -1 )
		{
			// -1 means no gifSrc attribute was given.
			aMovieGifContainer = Movie.decodeStream( getResources().openRawResource( aGifRes ) );
		}
	}


	/** Sets the content of this movie view to the specified resource. */
	public void setGifResource( int gifResId )
	{
		aGifRes = gifResId;

		aMovieGifContainer = Movie.decodeStream( getResources().openRawResource( aGifRes ) );

		// The measured size depends on the movie's dimensions, so a new layout pass is requested.
		requestLayout();
	}


	public void setGif( byte[] gifData )
	{
		if ( gifData != null )
		{
			aMovieGifContainer = Movie.decodeByteArray( gifData, 0, gifData.length );
		}
		else
		{
			aMovieGifContainer = null;
		}

		requestLayout();
	}


	public void setMovie( Movie movie )
	{
		aMovieGifContainer = movie;

		requestLayout();
	}


	/** Returns the Movie object currently playing in this view. */
	public Movie getMovie()
	{
		return aMovieGifContainer;
	}


	/** Sets the playback position in movie time. */
	public void setMovieTime( int time )
	{
		// Takes visible effect only while paused. When running, updateAnimationTime overwrites it
		// on the next frame.
		aCurrentAnimationTime = time;

		invalidate();
	}


	/** Sets the stretchToFill parameter, that decides if to zoom the gif to its max possible size. */
	public void setStretchToFillParent( boolean ifFillParent )
	{
		aStretchToFillParent = ifFillParent;
		requestLayout();
	}


	/** Sets if to pause gif */
	public void setPaused( boolean paused )
	{
		aPaused = paused;

		// Rebases the start so playback resumes from the current frame. Example: paused at 300 ms,
		// now 10000 gives start 9700, so the next frame time is 300.
		if ( !paused )
			aMovieStart = android.os.SystemClock.uptimeMillis() - aCurrentAnimationTime;

		invalidate();
	}


	public void pauseGifAnimation()
	{
		if ( !isPaused() )
			setPaused( true );
	}


	public void resumeGifAnimation()
	{
		if ( isPaused() )
			setPaused( false );
	}


	public boolean isPaused()
	{
		return aPaused;
	}


	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		if ( aMovieGifContainer != null )
		{
			int movieWidth = aMovieGifContainer.width();
			int movieHeight = aMovieGifContainer.height();

			float scaleH = 1f;
			float scaleW = 1f;
			// adjust for view bounds and scale gravity
			int mode = MeasureSpec.getMode( widthMeasureSpec );
			if ( mode != MeasureSpec.UNSPECIFIED )
			{
				int maximumWidth = MeasureSpec.getSize( widthMeasureSpec );

				// The shrink factor is above 1. Example: a movie 400 wide with a maximum of 200
				// gives 2.0, so aScale is 0.5 and the GIF is drawn 200 wide. When stretching, the
				// factor is the maximum over the movie size, below 1 for a larger movie.
				if ( movieWidth > maximumWidth && !aStretchToFillParent )
				{
					scaleW = (float) movieWidth / (float) maximumWidth;
				}
				else if ( aStretchToFillParent ) // stretch to maximum allowed by parent as width
				{
					scaleW = (float) maximumWidth / (float) movieWidth;
				}
			}

			int heightMode = MeasureSpec.getMode( heightMeasureSpec );
			if ( heightMode != MeasureSpec.UNSPECIFIED )
			{
				int maximumHeight = MeasureSpec.getSize( heightMeasureSpec );

				if ( movieHeight > maximumHeight && !aStretchToFillParent )
				{
					scaleH = (float) movieHeight / (float) maximumHeight;
				}
				else if ( aStretchToFillParent ) // stretch to maximum allowed by parent as height
				{
					scaleH = (float) maximumHeight / (float) movieHeight;
				}
			}

			// calculate the scaled dimensions for centering
			if ( !aStretchToFillParent )
			{	// map the bounding box to the actual size
				// The larger shrink factor wins, so both dimensions fit.
				aScale = 1f / Math.max( scaleW, scaleH );
			}
			else
			{	// scale to fittings dimensions (as allowed by WRAP_CONTENT from parent)
				// The smaller factor of the bounded dimensions wins, so both fit. Example: a movie
				// 100 x 20 with a maximum of 300 x 100 gives 3.0 and 5.0, drawn 300 x 60.
				aScale = mode == MeasureSpec.UNSPECIFIED ? scaleH : heightMode == MeasureSpec.UNSPECIFIED ? scaleW : Math.min( scaleW, scaleH );
			}

			aMeasuredGifWidth = (int) ( movieWidth * aScale );
			aMeasuredGifHeight = (int) ( movieHeight * aScale );

			// When shrunk or unscaled under a bounded width, the view takes the full width and
			// centers the GIF. Otherwise it is exactly the scaled GIF size.
			if ( ( aScale <= 1f ) && ( mode != MeasureSpec.UNSPECIFIED ) )
			{   // resize to fit specified width as boundary
				setMeasuredDimension( MeasureSpec.getSize( widthMeasureSpec ), aMeasuredGifHeight );
			}
			else
			{   // trying to completely fill the space of the specified height ...
				setMeasuredDimension( aMeasuredGifWidth, aMeasuredGifHeight );
			}
		}
		else
		{
			// No movie: only the suggested minimum size.
			setMeasuredDimension( getSuggestedMinimumWidth(), getSuggestedMinimumHeight() );
		}
	}


	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b )
	{
		super.onLayout( changed, l, t, r, b );

		// to display the gif in the center
		aGifLeft = ( getWidth() - aMeasuredGifWidth ) / 2f;
		aGifTop = ( getHeight() - aMeasuredGifHeight ) / 2f;

		aVisible = getVisibility() == View.VISIBLE;
	}


	@Override
	protected void onDraw( Canvas canvas )
	{
		if ( aMovieGifContainer != null )
		{
			if ( !aPaused )
			{
				updateAnimationTime();

				drawMovieFrame( canvas );

				// Schedules the next frame only while visible. The paused branch draws once
				// without rescheduling.
				invalidateView();
			}
			else
			{
				drawMovieFrame( canvas );
			}
		}
	}


	@SuppressLint("NewApi")
	private void invalidateView()
	{
		if ( aVisible ) // avoid invalidating invisible vies (prevent CPU usage from unnecessary re-drawings)
		{
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
			{
				postInvalidateOnAnimation(); // more granular support
			}
			else
			{
				invalidate();
			}

		}
	}


	private void updateAnimationTime()
	{	// fetching a new time-step on each animation loop
		long now = android.os.SystemClock.uptimeMillis();

		// 0 means not started yet, so the first drawn frame sets the start.
		if ( aMovieStart == 0 )
			aMovieStart = now; // first fame time

		int dur = aMovieGifContainer.duration();
		// Zero-duration GIFs use 1000 ms so the modulo below never divides by zero.
		if ( dur == 0 )
			dur = DEFAULT_MOVIE_DURATION;

		// Example: 2500 ms elapsed with a duration of 1000 gives frame time 500.
		aCurrentAnimationTime = (int) ( ( now - aMovieStart ) % dur );
	}


	private void drawMovieFrame( Canvas canvas )
	{
		aMovieGifContainer.setTime( aCurrentAnimationTime );

		canvas.save( Canvas.MATRIX_SAVE_FLAG );
		canvas.scale( aScale, aScale );

		// The canvas is scaled, so the view-pixel offsets are divided by aScale to land at the
		// same place.
		aMovieGifContainer.draw( canvas, aGifLeft / aScale, aGifTop / aScale );

		canvas.restore();
	}


	@SuppressLint("NewApi")
	@Override
	public void onScreenStateChanged( int screenState )
	{
		super.onScreenStateChanged( screenState );

		// Screen off stops the redraw loop. Screen on restarts it through invalidateView.
		aVisible = screenState == SCREEN_STATE_ON;

		invalidateView();
	}


	@SuppressLint("NewApi")
	@Override
	protected void onVisibilityChanged( View changedView, int visibility )
	{
		super.onVisibilityChanged( changedView, visibility );

		// Any visibility other than VISIBLE stops frame scheduling until it becomes visible again.
		aVisible = visibility == View.VISIBLE;

		invalidateView();
	}


	@Override
	protected void onWindowVisibilityChanged( int visibility )
	{
		super.onWindowVisibilityChanged( visibility );

		aVisible = visibility == View.VISIBLE;

		invalidateView();
	}
}
