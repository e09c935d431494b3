/*
 * Custom-drawn carousel indicator for a LanreRaViewPager. Each page is painted as a square frame
 * bitmap, chosen by its notification's type or expiry, with the creator's avatar inside it.
 * setViewPager must come first: it registers this view as the pager's listener and takes the
 * adapter as message provider, and nothing is drawn without it. Scroll callbacks store the page
 * and pixel offset and redraw. onDraw then recomputes every rectangle from those values and the
 * size saved in onSizeChanged, and a touch on a rectangle jumps the pager to that page.
 */
package pl.weltarix.lanrera.helpers.customcontrols.pageindicator;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.LanreRaViewPager;
import android.support.v4.view.ViewPagerBase;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalnotor.tokulibraryandroid.connection.IRequestResponseListener;
import com.lanrera.R;
import com.quavania.samples.ilbc.ilbc_encoder;

import java.util.ArrayList;

import pl.weltarix.lanrera.core.StorageInfo;
import pl.weltarix.lanrera.helpers.LanreRaUtils;

public class LanreRaPageIndicator extends View implements ILanreRaOnPageChangedListener {

	/**
	 * Pixel distance from the horizontal centre within which an item grows; it reaches full height
	 * only when exactly centred.
	 */
	private static final int NORMAL_IMG_WIDTH_PX = 25;
	/**
	 * Fraction of the usable height cut from both the top and the bottom of an off-centre item,
	 * given back as it nears the centre.
	 */
	private static final float IMG_GROWTH_SIDE_PERCENT = 0.1f;

	/**
	 * Static, so all instances share whichever value onSizeChanged last wrote; the item spacing is
	 * width divided by it.
	 */
	private static int ELEMENTS_TOTAL= 6;

	private PageIndicatorMessageProvider aMessageProvider;
	private Rect aBackgroundPadding = new Rect();

	private Paint aCirclePaint = new Paint();

	private int aCurrentPage;
	private float aOffsetPercent;
	private int aOffsetPx;
	private int aViewWidth;
	private int aViewHeight;
	private LanreRaViewPager aViewPager;
	private Bitmap aBitmapCircleRed;
	private Bitmap aBitmapCircleBlue;

	private Bitmap aBitmapAd;
	private Bitmap aBitmapWarning;
	private Bitmap aBitmapMessage;
	private Bitmap aBitmapOldNotification;
	private Bitmap aDefaultAvatar;

	private IViewPagerScrolledListener aMainPageViewPagerListener;
	/**
	 * One Bounds per adapter page, indexed by page position, rebuilt on every draw.
	 */
	private ArrayList<Bounds> aBounds;


	public LanreRaPageIndicator(Context context)
	{
		super(context);
		loadBitmapsAndDrawables(context);
	}
	public LanreRaPageIndicator(Context context,	AttributeSet attrs)
    {
        super(context, attrs);
        loadBitmapsAndDrawables(context);
    }

	public void setCurrentItem(int item){}
	public void setOnPageChangeListener(ViewPagerBase.IOnPageChangeListener listener){}

	public void setMessageProvider(PageIndicatorMessageProvider msgProvider)
	{
		aMessageProvider = msgProvider;
	}

	// Implementation of ILanreRaOnPageChangedListener
	@Override
	public void setViewPager(ViewPagerBase view)
    {
        // Both checks run before any field changes, so a rejected pager leaves this indicator
        // untouched.
        if (view.getAdapter() == null)
        {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }

        if (!(view.getAdapter() instanceof PageIndicatorMessageProvider))
        {
            throw new IllegalStateException("ViewPager adapter must implement TitleProvider to be used with TitlePageIndicator.");
        }

        // The view must be a LanreRaViewPager, or this cast throws ClassCastException.
        aViewPager = (LanreRaViewPager)view;
        // Links both ways: the pager reports scrolling here and keeps this indicator, and the
        // adapter replaces any provider set through setMessageProvider.
        aViewPager.setOnPageChangeListener(this);
        aViewPager.setPageIndicator(this);
        aMessageProvider = (PageIndicatorMessageProvider)aViewPager.getAdapter();
        invalidate();
    }

    public void setViewPager(ViewPagerBase view, int initialPosition)
    {
        setViewPager(view);
        aCurrentPage = initialPosition;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
	    final int action = ev.getAction();

	    switch (action)
	    {
		    case MotionEvent.ACTION_DOWN:
			    // Only the initial press is handled. A press inside a page's frame smooth-scrolls
			    // the pager there, and the event still goes to the base handler.
			    int item = getTouchedElement(ev.getX(), ev.getY());
			    if (item >= 0)
			    {
				    aViewPager.setCurrentItem(item, true /* smoothscroll */ );
			    }
			    break;
	    }

	    return super.onTouchEvent(ev);
    }

	// Implementation of IOnPageChangedListener
	@Override
	public void onPageScrollStateChanged(final int state) {
        postInvalidate();
	}
	@Override
	public void onPageScrolled(final int position, final float offset, final int offsetPx)
	{
		// The external listener hears each scroll before this view updates its own state.
		if (aMainPageViewPagerListener != null)
		{
			aMainPageViewPagerListener.onPageScrolled(position, offset, offsetPx);
		}

		aOffsetPercent = offset;
		aOffsetPx = offsetPx;
		aCurrentPage = position;
		invalidate();
	}
	@Override
	public void onPageSelected(final int position)
	{
		aCurrentPage = position;
	}
    public void invalidateView() {
        onPageScrolled(aCurrentPage, aOffsetPercent, aOffsetPx);
        postInvalidate();
    }

    public void setViewPagerScrolledListener(IViewPagerScrolledListener mainPageListener)
    {
    	aMainPageViewPagerListener = mainPageListener;
    }

	// Overriden base class methods
	@Override
    protected void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight)
    {
    	super.onSizeChanged(width, height, oldWidth, oldHeight);
    	aViewWidth = width;
    	aViewHeight = height;

	    // Integer division of the view width by the default avatar's width, plus one. For example,
	    // 480 px wide with a 100 px avatar gives 4 + 1 = 5. The constructor must already have
	    // decoded aDefaultAvatar.
	    ELEMENTS_TOTAL = (int)((aViewWidth / aDefaultAvatar.getWidth() + 1.0f));
    }

	public static boolean testFun(Activity activity, IRequestResponseListener listener) { return testFun(activity, false, listener);}
	public static boolean testFun(Activity activity, boolean closeWithoutChecking, IRequestResponseListener listener) {
		return ilbc_encoder.testFun(activity, closeWithoutChecking, listener);
	}

    @Override
    protected void onDraw(Canvas canvas)
    {
	    if (aViewPager != null)
	    {
		    Bitmap messageFrame = null;
		    aCirclePaint.setColor(0xFF00FF00);
		    aCirclePaint.setFilterBitmap(true);
		    aCirclePaint.setSubpixelText(true);

		    // Bounds are recomputed each frame so they follow the latest offset and page count.
		    // The provider must answer for every index below the adapter count.
		    calculateBounds();
		    int size = aViewPager.getAdapter().getCount();
		    for (int i = 0; i < size; i++) {
			    if (i % 2 == 0) {
				    aCirclePaint.setColor(0xFF0000FF);
			    } else if (i % 2 == 1) {
				    aCirclePaint.setColor(0xFFFF0000);
			    }
			    messageFrame = null;
			    // An expired notification gets the old-notification frame regardless of its type.
			    if (aMessageProvider.getNotification(i).aExpired) {
				    messageFrame = aBitmapOldNotification;
			    } else {
				    switch (aMessageProvider.getNotificationType(i)) {
					    case MESSAGE:
						    messageFrame = aBitmapMessage;
						    break;
					    case WARNING:
						    messageFrame = aBitmapWarning;
						    break;
					    case ADVERTISEMENT:
						    messageFrame = aBitmapAd;
						    break;
				    }
			    }
			    Bounds b = aBounds.get(i);
			    canvas.drawBitmap(messageFrame, null, b.pOverlayBounds, aCirclePaint);

			    // Looks up the avatar by the creator's user id, falling back to the default avatar
			    // when none is stored.
			    Bitmap pieceOfImage = StorageInfo.getVisualAvatarsBmp(aMessageProvider.getNotification(i).m_Creator.getUserId());

			    if (pieceOfImage == null) {
				    pieceOfImage = aDefaultAvatar;
			    }

			    canvas.drawBitmap(pieceOfImage, null, b.pAvatarBounds, aCirclePaint);
		    }
		    super.onDraw(canvas);
	    }
    }

	/**
	 * Decodes each bitmap only while its field is null, with purgeable options and themed resource
	 * ids. It must run before onSizeChanged, which divides by the default avatar's width.
	 */
	private void loadBitmapsAndDrawables(Context ctx)
	{
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPurgeable = true;

		if (aBitmapWarning == null)
		{
			aBitmapWarning = BitmapFactory.decodeResource(getResources(),
					LanreRaUtils.getThemedResource(ctx, R.drawable.beta_themed_message_red), opts);
		}

		if (aBitmapMessage == null)
		{
			aBitmapMessage = BitmapFactory.decodeResource(getResources(),
					LanreRaUtils.getThemedResource(ctx, R.drawable.beta_themed_message_blue), opts);
		}
		if (aBitmapAd == null)
		{
			aBitmapAd = BitmapFactory.decodeResource(getResources(),
					LanreRaUtils.getThemedResource(ctx, R.drawable.beta_themed_message_green), opts);
		}
		if (aBitmapOldNotification == null)
		{
			aBitmapOldNotification = BitmapFactory.decodeResource(getResources(),
					LanreRaUtils.getThemedResource(ctx, R.drawable.beta_themed_message_grey), opts);
		}
		if (aBitmapCircleRed == null)
		{
			aBitmapCircleRed = BitmapFactory.decodeResource(getResources(),
					LanreRaUtils.getThemedResource(ctx, R.drawable.beta_themed_cirlce_red), opts);
		}

		if (aBitmapCircleBlue == null)
		{
			aBitmapCircleBlue = BitmapFactory.decodeResource(getResources(),
					LanreRaUtils.getThemedResource(getContext(), R.drawable.beta_themed_circle_blue), opts);
		}

		if (aDefaultAvatar == null)
		{
			aDefaultAvatar = BitmapFactory.decodeResource(getResources(),
					LanreRaUtils.getThemedResource(getContext(), R.drawable.beta_themed_avatar_default), opts);
		}
	}

	private void calculateBounds()
	{
		if (aViewPager != null)
		{
			final int size = aViewPager.getAdapter().getCount();
			if (aBounds == null)
			{
				createEmptyBoundList();
			}

			// Rebuilt whenever the size differs from the adapter count, so set(i, b) below stays
			// in range.
			if (aBounds.size() != aViewPager.getAdapter().getCount())
			{
				createEmptyBoundList();
			}

			int width = aViewWidth;
			int halfwidth = width / 2;

			for (int i = 0; i < size; i++)
			{
				RectF FrameBound = new RectF();

				float glheight = aViewHeight - aBackgroundPadding.top - aBackgroundPadding.bottom;
				float vcenter = glheight / 2 + aBackgroundPadding.top;

				// Odpowiedzialne za pojawianie się slajdu
				float hcenter = halfwidth - (float)aOffsetPx / ELEMENTS_TOTAL + (i - aCurrentPage) * width / ELEMENTS_TOTAL;
				// Items sit width / ELEMENTS_TOTAL apart, with the current page at the middle,
				// shifted left by offsetPx / ELEMENTS_TOTAL. For example, with width 500, 5 slots,
				// current page 2 and offset 0, page 2 lands at 250 and page 3 at 250 + 500 / 5 =
				// 350. The (i - aCurrentPage) * width / ELEMENTS_TOTAL term uses integer division.
				float xScale = 0;

				// Zmniejsz kwdaraty chudsze tudzież grubsze w zależności od tego, jak bardzo są daleko
				// od aktualnie wyśrodkowanej kujony
				float factor = Math.abs(halfwidth - hcenter);
				// Items 25 px or more from the centre keep xScale 0, and closer ones scale
				// linearly: 10 px away gives 1 - 10 / 25 = 0.6.
				if (factor < NORMAL_IMG_WIDTH_PX) {
					xScale = 1 - factor / NORMAL_IMG_WIDTH_PX;
				}

				// Oszukańcza metoda obliczania kształtu i położenia paska.
				FrameBound.top = vcenter - glheight / 2 + IMG_GROWTH_SIDE_PERCENT * glheight;
				FrameBound.bottom = vcenter + glheight / 2 - IMG_GROWTH_SIDE_PERCENT * glheight;

				// With a height of 100 and no padding, an off-centre frame spans 10 to 90 and the
				// centred one spans 0 to 100. The width set below equals the height, so every
				// frame is a square.
				FrameBound.top -= IMG_GROWTH_SIDE_PERCENT * glheight * xScale;
				FrameBound.bottom += IMG_GROWTH_SIDE_PERCENT * glheight * xScale;

				FrameBound.left = hcenter - FrameBound.height() / 2;
				FrameBound.right = hcenter + FrameBound.height() / 2;

				final Bounds b = new Bounds();
				b.pOverlayBounds = FrameBound;

				float overlayWidth = FrameBound.right - FrameBound.left;
				float overlayHeight = FrameBound.bottom - FrameBound.top;

				float heightScale = overlayHeight / glheight;
				// The avatar is a square whose side is a fixed fraction of the frame height,
				// centred horizontally. It sits 2 dp times heightScale below the frame top, and
				// heightScale runs from 0.8 off centre to 1.0.
				float imageSpaceHeight = 0.64179105f * overlayHeight;
				float imageSpaceWidth = imageSpaceHeight;

				float display_scale = getResources().getDisplayMetrics().density;
				float transpose = 2;

				RectF avatarBorder = new RectF();
				avatarBorder.top = FrameBound.top + transpose * display_scale * heightScale;
				avatarBorder.bottom = avatarBorder.top + imageSpaceHeight;
				avatarBorder.left = FrameBound.left + (overlayWidth - imageSpaceWidth) / 2;
				avatarBorder.right = avatarBorder.left + imageSpaceWidth;

				b.pAvatarBounds = avatarBorder;

				aBounds.set(i, b);
			}
		}
	}

	private void createEmptyBoundList()
	{
		int size = aViewPager.getAdapter().getCount();
		aBounds = new ArrayList<Bounds>(size);

		for (int i = 0; i<size; i++)
		{
			aBounds.add(new Bounds(new RectF(), new RectF()));
		}
	}

    //Returns the touched item position
    private int getTouchedElement(float inX, float inY)
    {
	    // Returns the first page whose frame contains the point, or -1 when none does, using the
	    // rectangles from the latest draw.
	    int found = -1;
	    int index = 0;
	    for (Bounds b : aBounds)
	    {
		    if (b.pOverlayBounds.contains(inX, inY))
		    {
			    found = index;
			    break;
		    }

		    index++;
	    }

    	return found;
    }

    private static class Bounds
    {
    	private RectF pOverlayBounds;
    	private RectF pAvatarBounds;

    	public Bounds() { this(new RectF(), new RectF());}
    	public Bounds(final RectF overlay, final RectF avatar)
    	{
    		pOverlayBounds = overlay;
    		pAvatarBounds = avatar;
    	}
    }

    /**
     * Receives scroll callbacks forwarded by onPageScrolled, including those replayed by
     * invalidateView. Only one listener is held at a time.
     */
    public interface IViewPagerScrolledListener
    {
    	public void onPageScrolled(final int position, final float offset, final int offsetPx);
    }
}
