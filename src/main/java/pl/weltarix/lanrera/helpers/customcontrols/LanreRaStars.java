/*
 * Five-star rating strip inflated from a layout that holds five unmarked and five marked star
 * ImageViews. Both constructors inflate the layout into this LinearLayout and then give every star
 * its image, so setStars can be called any time after construction to reveal the first N marked
 * stars.
 */
package pl.weltarix.lanrera.helpers.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanrera.R;

import pl.weltarix.lanrera.helpers.LanreRaUtils;

public class LanreRaStars extends LinearLayout
{
	int aNumOfStars = 0;

	public LanreRaStars(Context context)
	{
		super(context);
		View root = inflate(context, R.layout.stars_layout, this);
		setResourceDrawables(context, root);
	}

	public LanreRaStars(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		View root = inflate(context, R.layout.stars_layout, this);
		setResourceDrawables(context, root);
	}

	public void setStars(int stars)
	{
		// Shows the first stars children of marked_stars_layout. An index past the child count
		// gives null and is skipped, and a zero or negative count changes nothing. Children are
		// only ever switched to VISIBLE here, never hidden.
		aNumOfStars = stars;
		LinearLayout layout = (LinearLayout) findViewById(R.id.marked_stars_layout);
		for (int i = 0; i < stars; ++i)
		{
			View v = layout.getChildAt(i);
			if (v != null)
			{
				v.setVisibility(VISIBLE);
			}
		}
	}

	private void setResourceDrawables(Context ctx, View root)
	{
		// Every drawable id is resolved through LanreRaUtils.getThemedResource with the caller's
		// context before it is set. Each view id must exist in the inflated layout, or
		// findViewById returns null and the call fails.
		ImageView unmarked1 = (ImageView) root.findViewById(R.id.unmarked_1);
		unmarked1.setImageResource(LanreRaUtils.getThemedResource(ctx, R.drawable.beta_themed_star_unselected));
		ImageView unmarked2 = (ImageView) root.findViewById(R.id.unmarked_2);
		unmarked2.setImageResource(LanreRaUtils.getThemedResource(ctx, R.drawable.beta_themed_star_unselected));
		ImageView unmarked3 = (ImageView) root.findViewById(R.id.unmarked_3);
		unmarked3.setImageResource(LanreRaUtils.getThemedResource(ctx, R.drawable.beta_themed_star_unselected));
		ImageView unmarked4 = (ImageView) root.findViewById(R.id.unmarked_4);
		unmarked4.setImageResource(LanreRaUtils.getThemedResource(ctx, R.drawable.beta_themed_star_unselected));
		ImageView unmarked5 = (ImageView) root.findViewById(R.id.unmarked_5);
		unmarked5.setImageResource(LanreRaUtils.getThemedResource(ctx, R.drawable.beta_themed_star_unselected));

		ImageView star1 = (ImageView) root.findViewById(R.id.star_1);
		star1.setImageResource(LanreRaUtils.getThemedResource(ctx, R.drawable.beta_themed_star_selected));
		ImageView star2 = (ImageView) root.findViewById(R.id.star_2);
		star2.setImageResource(LanreRaUtils.getThemedResource(ctx, R.drawable.beta_themed_star_selected));
		ImageView star3 = (ImageView) root.findViewById(R.id.star_3);
		star3.setImageResource(LanreRaUtils.getThemedResource(ctx, R.drawable.beta_themed_star_selected));
		ImageView star4 = (ImageView) root.findViewById(R.id.star_4);
		star4.setImageResource(LanreRaUtils.getThemedResource(ctx, R.drawable.beta_themed_star_selected));
		ImageView star5 = (ImageView) root.findViewById(R.id.star_5);
		star5.setImageResource(LanreRaUtils.getThemedResource(ctx, R.drawable.beta_themed_star_selected));
	}
}
