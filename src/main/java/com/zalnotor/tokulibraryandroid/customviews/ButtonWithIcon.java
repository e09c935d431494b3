package com.zalnotor.tokulibraryandroid.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnotor.tokulibraryandroid.R;
import com.zalnotor.tokulibraryandroid.views.ViewUtils;

/**
 * A button with text and icon. Used for buttons with style: text and icon below
 *
 */
public class ButtonWithIcon extends LinearLayout
{

	private TextView aButtonTv;						// TV on this button

	private ImageView aIconIv; 						// IV on this button

	private String aText = "";						// text

	private float aTextSize;							// text font size

	private int aTextColorRes;						// text color

	private int aIconSourceRes;						// icon

	private boolean aWrapIcon;						// if to wrap icon

	private EIconSide aIconSide;						// icon side

	private boolean aTextBold = true;					// if is normal or bold

	private static final int DEFAULT_LAYOUT_RES = R.layout.image_button_default_layout;

	private int aCurrentLayoutRes = DEFAULT_LAYOUT_RES; // current layout

	/**
	 * Button's icon side
	 */
	public static enum EIconSide
	{
		LEFT( 1 ),
		TOP( 2 ),
		RIGHT( 3 ),
		BOTTOM( 4 );

		private int pId;

		private EIconSide( int id )
		{
			pId = id;
		}

		/**
		 * Maps the icon_side attribute value to a side. Unknown ids return null, including the
		 * default 0 used when the attribute is absent. A null side means text only, laid out
		 * horizontally.
		 */
		public static EIconSide getEIconSide( int id )
		{
			for ( EIconSide v : EIconSide.values() )
			{
				if ( v.pId == id )
					return v;
			}

			return null;
		}
	}


	public ButtonWithIcon( Context context )
	{
		super( context );

		init( context );
	}


	public ButtonWithIcon( Context context, AttributeSet attrs )
	{
		super( context, attrs );

		init( context, attrs );
	}

	/**
	 * Setting a background drawable can replace the view's padding with the drawable's own
	 * padding. The current padding is saved before the call and restored after it.
	 */
	@Override
	public void setBackgroundResource( int resid )
	{
		int paddingLeft = this.getPaddingLeft();
		int paddingTop = this.getPaddingTop();
		int paddingRight = this.getPaddingRight();
		int paddingBottom = this.getPaddingBottom();

		super.setBackgroundResource( resid );

		this.setPadding( paddingLeft, paddingTop, paddingRight, paddingBottom );
	}


	/**
	 * Change the state of this button to clickable and back
	 *
	 * @param isClickable
	 * 				if clickable
	 */
	public void changeClickableState( boolean isClickable )
	{
		 this.setClickable( isClickable );
		 this.setLongClickable( isClickable );
		 this.setFocusable( isClickable );
	}


	/**
	 * Set icon for this button
	 *
	 * @param iconSource
	 * 				icon resource (ignored if -1)
	 */
	public void setIconSourceRes( int iconSource )
	{
		// -1 is the "no resource" marker used throughout this class.
		if ( iconSource != -1 )
		{
			aIconIv.setImageResource( iconSource );
		}
	}


	/**
	 * Set text for this button
	 *
	 * @param newText
	 * 				new text
	 */
	public void setText( String newText )
	{
		// An empty string leaves the current text unchanged.
		if ( newText.length() != 0 ) // update text if is set
		{
			aButtonTv.setText( newText );
		}
	}


	/**
	 * With the default layout, the text and icon views are created here and added in icon-side
	 * order. With a custom layout, the first TextView and ImageView found in it are used instead,
	 * and either may be null.
	 */
	protected void setContainerParams( LinearLayout rl, Context context, EIconSide iconSide )
	{
		if ( isDefaultLayout() )
		{	// create layout in which image and text will be displayed
			// choose based on icon side
			if ( iconSide == null )
			{
				this.setOrientation( HORIZONTAL );
			}
			else
			{
				switch ( iconSide )
				{
					case LEFT:
					case RIGHT:
					{
						this.setOrientation( HORIZONTAL );
						break;
					}

					case TOP:
					case BOTTOM:
					{
						this.setOrientation( VERTICAL );
						break;
					}
				}
			}

			this.setGravity( Gravity.CENTER );

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
			this.setLayoutParams( lp );

			// get stuff inside
			aButtonTv = new TextView( context );
			aIconIv = new ImageView( context );

			// add icon and text
			// choose based on icon side
			if ( iconSide == null )
			{
				// With no side only the text is added, so aIconIv exists but is not in the
				// hierarchy. Setting an icon then has no visible effect.
				addText( context, iconSide );
			}
			else
			{
				switch ( iconSide )
				{
					// LEFT and TOP add the icon first so it comes before the text in the linear
					// order. RIGHT and BOTTOM add it after.
					case LEFT:
					case TOP:
					{
						addIcon( context, iconSide );
						addText( context, iconSide );
						break;
					}

					case RIGHT:
					case BOTTOM:
					{
						addText( context, iconSide );
						addIcon( context, iconSide );
						break;
					}
				}
			}
		}
		else
		{
			// look for the first textview and imageview in the custom layout
			aButtonTv = ViewUtils.getFirstViewByType( rl, TextView.class );
			aIconIv = ViewUtils.getFirstViewByType( rl, ImageView.class );
		}
	}


	/**
	 * Only inflates the default layout and makes its text view, with no icon side. No attributes
	 * are applied.
	 */
	protected void init( Context context )
	{
		LayoutInflater li = LayoutInflater.from( context );
		li.inflate( R.layout.image_button_default_layout, this );
		setContainerParams( this, context, aIconSide );
	}


	/**
	 * Initialize button's designer with passed attributes (first time initialization from xml)
	 *
	 * @param context
	 * 				context
	 * @param attrs
	 * 				attributes
	 */
	protected void init( Context context, AttributeSet attrs )
	{
		TypedArray ta = context.getTheme().obtainStyledAttributes( attrs, R.styleable.ButtonWithIcon, 0, 0 );

		aTextColorRes = ta.getResourceId( R.styleable.ButtonWithIcon_textColor, -1 );

		aTextSize = ta.getDimension( R.styleable.ButtonWithIcon_textSize, -1 );

		aIconSourceRes = ta.getResourceId( R.styleable.ButtonWithIcon_iconSrc, -1 );

		aText = ta.getString( R.styleable.ButtonWithIcon_text );

		int side = ta.getInt( R.styleable.ButtonWithIcon_icon_side, 0 );

		aWrapIcon = ta.getBoolean( R.styleable.ButtonWithIcon_wrap_icon, false );

		// The layout is overridden only when layoutRes is set. Otherwise isDefaultLayout stays
		// true.
		if ( ta.hasValue( R.styleable.ButtonWithIcon_layoutRes ) )
		{
			aCurrentLayoutRes = ta.getResourceId( R.styleable.ButtonWithIcon_layoutRes, -1 );
		}

		aTextBold = ta.getBoolean( R.styleable.ButtonWithIcon_isBold, true );

		ta.recycle();

		// An unknown or missing side becomes null and is handled as text only.
		aIconSide = EIconSide.getEIconSide( side );

		// get layout inflater
		LayoutInflater li = LayoutInflater.from( context );

		// create inner linear container
		LinearLayout rl = (LinearLayout) li.inflate( getButtonLayout(), this, true );

		// add stuff containing different params to this container
		applyAttributes( rl, context );
	}


	/**
	 * Get layout resource for this button (this is a generic button and we let inheritors be able to set own layouts)
	 *
	 * @return button layout resource
	 */
	protected int getButtonLayout()
	{
		return aCurrentLayoutRes;
	}


	protected boolean isDefaultLayout()
	{
		return getButtonLayout() == DEFAULT_LAYOUT_RES;
	}


	/**
	 * Load built-in and custom attributes for this button (properties)
	 *
	 * @param rl
	 * 				container layout
	 * @param context
	 * 				context
	 */
	private void applyAttributes( LinearLayout rl, Context context )
	{
		// change layout params for children and get them from container
		setContainerParams( rl, context, aIconSide );

		// aButtonTv is null when a custom layout contains no TextView.
		if ( aButtonTv != null )
		{	// apply custom xml attributes
			if ( aTextColorRes != -1 )
			{
				// set text color
				aButtonTv.setTextColor( context.getResources().getColor( aTextColorRes ) );
			}

			// -1 means textSize was not set. getDimension already gives pixels.
			if ( aTextSize != -1 )
			{
				// set text size
				aButtonTv.setTextSize( TypedValue.COMPLEX_UNIT_PX, aTextSize );
			}

			if ( !TextUtils.isEmpty( aText ) )
			{
				// set text
				aButtonTv.setText( aText );
			}

			if ( aTextBold )
			{
				aButtonTv.setTypeface( null, Typeface.BOLD );
			}
			else
			{
				aButtonTv.setTypeface( null, Typeface.NORMAL );
			}
		}


		// set icon
		if ( aIconIv != null && aIconSourceRes != -1 )
		{
			aIconIv.setImageResource( aIconSourceRes );
		}

		// Clicking, long clicking and focus are always enabled once attributes are applied.
		changeClickableState( true );
	}


	/**
	 * Add text in layout
	 *
	 * @param context
	 * 				context
	 * @param iconSide icon side
	 */
	private void addText( Context context, EIconSide iconSide )
	{
		// set params for text view (height and width) and then add
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );

		int marginLeft = 0;
		int marginTop = 0;
		int marginRight = 0;
		int marginBottom = 0;

		if ( iconSide != null )
		{
			switch ( iconSide )
			{
				case LEFT:
				{
					// A 15dp gap separates the text from the icon on the icon's side.
					marginLeft = ViewUtils.getPixelsFromDip( 15, context.getResources() );
					break;
				}
				case RIGHT:
				{
					marginRight = ViewUtils.getPixelsFromDip( 15, context.getResources() );
					break;
				}

				case TOP:
				case BOTTOM:
				{
					// Vertical stacking: the text is centered horizontally under or over the icon.
					aButtonTv.setGravity( Gravity.CENTER_HORIZONTAL );
					break;
				}
			}
		}

		lp.setMargins( marginLeft, marginTop, marginRight, marginBottom );

		aButtonTv.setLayoutParams( lp );

		this.addView( aButtonTv );
	}


	/**
	 * Add icon in layout
	 *
	 * @param context
	 * 				context
	 * @param iconSide
	 * 				icon side
	 */
	private void addIcon( Context context, EIconSide iconSide )
	{	// add icon in layout
		// set params for icon view (height and width) and then add
		LinearLayout.LayoutParams lp = null;

		int weight = 0;

		// aWrapIcon chooses between the icon's intrinsic size and filling the cross axis.
		int iconSize = aWrapIcon ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;

		if ( iconSide == null )
		{
			lp = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, iconSize );
		}
		else
		{
			switch ( iconSide )
			{
				case LEFT:
				case RIGHT:
				{
					lp = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, iconSize );
					break;
				}

				case TOP:
				case BOTTOM:
				{
					// Height 0 with weight 1 makes the icon take the vertical space left after the
					// text.
					lp = new LinearLayout.LayoutParams( iconSize, 0 );
					weight = 1;
					break;
				}
			}
		}

		// Weight stays 0 for horizontal sides, keeping the default params.
		if ( weight != 0 )
			lp.weight = weight;

		aIconIv.setLayoutParams( lp );
		// Keeps the icon's aspect ratio when its bounds are constrained.
		aIconIv.setAdjustViewBounds( true );

		this.addView( aIconIv );

	}
}
