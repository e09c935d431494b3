/*
 * Compound view that inflates a fixed layout into itself and, when XML attributes are present,
 * styles a circle background view and a font-aware text view inside it. init checks that the host
 * app defines the line color resource, then inflates the layout, then reads the styleable
 * attributes into fields that applyAttributes pushes onto the child views. The single-argument
 * constructor passes no attributes, so it skips the styling step entirely.
 */
package com.zalnotor.tokulibraryandroid.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalnotor.tokulibraryandroid.R;
import com.zalnotor.tokulibraryandroid.utils.StringUtils;

public class VerticalLineWithTextInsideCircle extends RelativeLayout {
    private String aText;
    private float aCircleDiameter;
    private Integer aCircleBackgroundColor;
    private Integer aTextColor;
    private String aFontFilename;
    private boolean aIsTextBold;
    private float aTextSize;

    public VerticalLineWithTextInsideCircle(Context context) {
        super(context);
        init(context);
    }

    public VerticalLineWithTextInsideCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context) {
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        try {
            // The color value is discarded; the lookup only makes construction fail fast with
            // IllegalStateException when the host project lacks this resource.
            getResources().getColor(R.color.vertical_line_with_text_inside_circle_line_color);
        } catch (Resources.NotFoundException e) {
            throw new IllegalStateException(
                    "You are using VerticalLineWithTextCircle custom view, which requires your project to " +
                            "implement a color with a following key: vertical_line_with_text_inside_circle_line_color"
            );
        }

        LayoutInflater li = LayoutInflater.from(context);
        // Inflating with this as root attaches the children to this view, which is what lets
        // findViewById in applyAttributes find them, so this must come before applyAttributes.
        li.inflate(R.layout.vertical_line_with_text_inside_circle_layout, this);

        // With no attributes, as from the code-only constructor, nothing is styled and the
        // layout's own sizes stay in place.
        if (attrs != null) {
            final TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.VerticalLineWithTextInside, 0, 0);
            try {
                // null marks "not set" for the colors (-1 is opaque white) and -1 for the text size;
                // applyAttributes skips each of those setters while its field still holds it.
                aCircleDiameter = ta.getDimension(R.styleable.VerticalLineWithTextInside_circle_diameter, -1);
                aCircleBackgroundColor = ta.hasValue(R.styleable.VerticalLineWithTextInside_circle_background_color)
                        ? ta.getColor(R.styleable.VerticalLineWithTextInside_circle_background_color, 0) : null;
                aTextColor = ta.hasValue(R.styleable.VerticalLineWithTextInside_textColor)
                        ? ta.getColor(R.styleable.VerticalLineWithTextInside_textColor, 0) : null;
                aText = ta.getString(R.styleable.VerticalLineWithTextInside_text);
                aFontFilename = ta.getString(R.styleable.VerticalLineWithTextInside_font);
                aIsTextBold = ta.getBoolean(R.styleable.VerticalLineWithTextInside_isBold, false);
                // getDimension returns pixels already scaled from dp or sp, which is why
                // applyAttributes sets the size with COMPLEX_UNIT_PX.
                aTextSize = ta.getDimension(R.styleable.VerticalLineWithTextInside_textSize, -1);
                applyAttributes(context);
            } catch (Throwable e) {
                throw e;
            } finally {
                // Recycled in finally so the TypedArray is released even if reading or
                // applyAttributes throws.
                ta.recycle();
            }
        }
    }

    private void applyAttributes(Context context) {
        View circleBackgroundV = findViewById(R.id.circle_background_view);
        if (aCircleBackgroundColor != null) {
            circleBackgroundV.setBackgroundColor(aCircleBackgroundColor);
        }

        TextViewWithFontAtr textView = (TextViewWithFontAtr) findViewById(R.id.text_view);
        if (!StringUtils.isNullOrEmpty(aText)) {
            textView.setText(aText);
        }
        if (aTextColor != null) {
            textView.setTextColor(aTextColor);
        }
        if (!StringUtils.isNullOrEmpty(aFontFilename)) {
            textView.setFont(aFontFilename);
        }
        // Bold is only ever switched on here; false leaves the text view's own bold state
        // untouched.
        if (aIsTextBold) {
            textView.setBoldState(aIsTextBold);
        }
        if (aTextSize != -1) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, aTextSize);
        }

        ViewGroup.LayoutParams lp = textView.getLayoutParams();
        // The diameter is applied even when unset: the default -1 rounds to -1, the value of
        // LayoutParams.MATCH_PARENT. A set diameter of 48.6px rounds to 49 for both width and
        // height.
        lp.height = Math.round(aCircleDiameter);
        lp.width = Math.round(aCircleDiameter);
        textView.setLayoutParams(lp);
        // The same LayoutParams object goes to both views, so the background and the text share
        // one size.
        circleBackgroundV.setLayoutParams(lp);
    }
}
