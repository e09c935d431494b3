/*
 * Builds and shows themed toasts while keeping one static toast and the position it was made for.
 * makeToast reuses that toast when the position matches; otherwise it inflates a new layout with a
 * themed background and icon and sets gravity and offset from the position. The page-indicator
 * position lines the toast up with a pager view in the activity and caches that offset. showToast
 * posts makeToast and show onto the activity's UI thread.
 */
package pl.weltarix.lanrera.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrera.R;

public class LanreRaToast extends Toast {

    /**
     * -1 means not yet measured; once it is set from the pager's position, every later toast
     * reuses it.
     */
    private static int pagerIndicatorTop = -1;

    public LanreRaToast(Context context) {
        super(context);
    }

    /**
     * The last toast built and the position it was built for. The reuse check compares positions
     * only, not contexts.
     */
    private static Toast aPreviousToast;
    private static int aPreviousPosition;

    public static final int POS_BOTTOM = Gravity.BOTTOM;
    public static final int POS_TOP = Gravity.TOP;
    public static final int POS_CENTER = Gravity.CENTER;
    /**
     * -1 matches no Gravity value, so it selects the pager-aligned layout instead of a plain
     * gravity.
     */
    public static final int POS_PAGE_INDICATOR = -1;

    public static Toast makeToast(Context context, CharSequence text) {
        return makeToast(context, text, Toast.LENGTH_LONG, POS_PAGE_INDICATOR);
    }

    public static Toast makeToast(Context context, CharSequence text, int duration) {
        return makeToast(context, text, duration, POS_PAGE_INDICATOR);
    }

    @SuppressLint("ShowToast")
    public static Toast makeToast(Context context, CharSequence text, int duration,
                                  int position) {
        // The toast is reused, with the new text and duration, only for the same position, whose
        // layout and gravity it was made with.
        if (aPreviousToast != null && position == aPreviousPosition) {
            // The cached view is the layout inflated below, so only its text_view text changes.
            // The gravity from the first build stays, even a fallback offset chosen before the
            // pager was laid out.
            ViewGroup layout = (ViewGroup) aPreviousToast.getView();
            TextView textView = (TextView) layout.findViewById(R.id.text_view);
            textView.setText(text);
            aPreviousToast.setDuration(duration);
            return aPreviousToast;
        } else {
            aPreviousPosition = position;
            // Built from the application context, so the static field holds that context rather
            // than the passed activity.
            aPreviousToast = Toast.makeText(context.getApplicationContext(), text,
                    duration);

            LayoutInflater inflater = (LayoutInflater) context
                    .getApplicationContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);

            int layout_id = R.layout.toast_layout;
            if (position == POS_PAGE_INDICATOR) {
                layout_id = R.layout.toast_page_indicator_layout;
            }

            ViewGroup layout = (ViewGroup) inflater.inflate(layout_id, null);

            LinearLayout rootLayout = (LinearLayout) layout.findViewById(R.id.root_layout);
            rootLayout.setBackgroundResource(
                    LanreRaUtils.getThemedResource(context, R.drawable.beta_themed_n7toast));

            ImageView toastIcon = (ImageView) layout.findViewById(R.id.toast_icon);
            int iconResource = LanreRaUtils.getThemedResource(context, R.drawable.beta_themed_icon);
            toastIcon.setImageResource(iconResource);

            TextView textView = (TextView) layout.findViewById(R.id.text_view);
            textView.setText(text);

            aPreviousToast.setView(layout);

            Resources resources = context.getApplicationContext().getResources();
            if (position == POS_BOTTOM) {
                //move up toast by 50 dp
                int margin = LanreRaUtils.getPixelsFromDip(50, resources);
                aPreviousToast.setGravity(POS_BOTTOM, 0, margin);
            } else if (position == POS_PAGE_INDICATOR) {
                View miniatures_pager = null;
                if (context instanceof Activity) {
                    miniatures_pager = ((Activity) context).findViewById(R.id.miniatures_pager);
                }
                // Only an Activity can be searched for the pager. A height of 0 means it is not
                // laid out yet, so the 50 dp fallback is used.
                if (miniatures_pager != null && miniatures_pager.getHeight() != 0) {
                    if (pagerIndicatorTop == -1) {
                        int[] location = new int[2];
                        miniatures_pager.getLocationInWindow(location);
                        Rect rectgle = new Rect();
                        Window window = ((Activity) context).getWindow();
                        window.getDecorView()
                                .getWindowVisibleDisplayFrame(rectgle);
                        int statusBarHeight = rectgle.top;
                        // Example: with the pager top at window y 300, a 50 px status bar and 9 dp
                        // = 18 px at density 2.0, the offset is 300 - 50 - 18 = 232.
                        pagerIndicatorTop = location[1] - statusBarHeight - LanreRaUtils.getPixelsFromDip(9, context.getResources());
                    }
                    // The text view takes the pager's height, so the toast spans it vertically.
                    textView.setHeight(miniatures_pager.getHeight());
                    aPreviousToast.setGravity(POS_TOP | Gravity.FILL_HORIZONTAL, 0, pagerIndicatorTop);
                } else {
                    //move toast down from the top by 50 dp
                    int margin = LanreRaUtils.getPixelsFromDip(50, resources);
                    aPreviousToast.setGravity(POS_TOP | Gravity.FILL_HORIZONTAL, 0, margin);
                }
            } else {
                // Any other value, such as POS_TOP or POS_CENTER, is used directly as the gravity
                // with no offset.
                aPreviousToast.setGravity(position, 0, 0);
            }

            return aPreviousToast;
        }
    }

    public static void showToast(Activity activity, CharSequence text) {
        showToast(activity, text, Toast.LENGTH_LONG);
    }

    public static void showToast(final Activity activity, final CharSequence text,
                                 final int duration) {
        showToast(activity, text, duration, POS_PAGE_INDICATOR);
    }

    public static void showToast(final Activity activity, final CharSequence text,
                                 final int duration, final int position) {
        // makeToast and show then run on the activity's UI thread, whatever thread the caller is
        // on.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                makeToast(activity, text, duration, position).show();
            }
        });
    }
}
