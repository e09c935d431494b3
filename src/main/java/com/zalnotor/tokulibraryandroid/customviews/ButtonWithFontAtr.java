/*
 * Builds a text view with a font file and colour that acts as a button. Each constructor passes
 * its arguments to the superclass and then makes the view clickable. The two factory methods read
 * the font face name, label, text size and padding from resources, apply them with a background,
 * and return the view with its content centred.
 */
package com.zalnotor.tokulibraryandroid.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Like {@link TextViewWithFontAtr} but being a button
 */
public class ButtonWithFontAtr extends TextViewWithFontAtr
{

	public ButtonWithFontAtr( Context context )
	{
		super( context );
		// Called after the superclass constructor on every construction path, so each instance
		// ends up clickable.
		makeTextViewAsButton();
	}

	public ButtonWithFontAtr( Context context, int fontColorRes, String fontFileName )
	{
		super( context, fontColorRes, fontFileName );
		makeTextViewAsButton();
	}


	public ButtonWithFontAtr( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		makeTextViewAsButton();
	}


	public ButtonWithFontAtr( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
		makeTextViewAsButton();
	}


	private void makeTextViewAsButton()
	{
		// text view is being redesigned to become a button
		setClickable( true );
	}


	public static ButtonWithFontAtr createButtonWithFontAtr( Context activityContext, int fontColorRes, int fontFaceRes, int labelRes, int fontSizeRes, int buttonPaddingRes, int backgroundRes )
	{
		// Resolves the label resource to a string and delegates, so both factories build the
		// button the same way.
		return createButtonWithFontAtr( activityContext, fontColorRes, fontFaceRes, activityContext.getString( labelRes ), fontSizeRes, buttonPaddingRes, backgroundRes );
	}


	public static ButtonWithFontAtr createButtonWithFontAtr( Context activityContext, int fontColorRes, int fontFaceRes, String label, int fontSizeRes, int buttonPaddingRes, int backgroundRes )
	{
		ButtonWithFontAtr buttonWithFont = new ButtonWithFontAtr( activityContext, fontColorRes, activityContext.getString( fontFaceRes ) );
		buttonWithFont.setText( label );
		// The dimension is already in pixels, so the pixel unit keeps it from being scaled a
		// second time.
		buttonWithFont.setTextSize( TypedValue.COMPLEX_UNIT_PX, activityContext.getResources().getDimensionPixelSize( fontSizeRes ) );


    		int padding = activityContext.getResources().getDimensionPixelSize( buttonPaddingRes );
    		buttonWithFont.setPadding( padding, padding, padding, padding ); // in pixels (left, top, right, bottom)

    		buttonWithFont.setBackgroundResource( backgroundRes );
    		buttonWithFont.setGravity( android.view.Gravity.CENTER );

		return buttonWithFont;
	}

}
