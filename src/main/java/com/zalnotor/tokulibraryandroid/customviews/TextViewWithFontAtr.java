package com.zalnotor.tokulibraryandroid.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnotor.tokulibraryandroid.Finals;
import com.zalnotor.tokulibraryandroid.R;
import com.zalnotor.tokulibraryandroid.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class TextViewWithFontAtr extends TextView {
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Static field(s)
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private static Map<String, Typeface> pTypeFaceMap = new HashMap<>();

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Field(s)
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private int aTextColorRes;
    /**
     * Only the colorRes constructor sets this, so only that path applies a text color.
     */
    private boolean aTextColorIdGiven;

    @Nullable
    private String aFontFileName;

    /**
     * If true the font specified will be bold instead
     */
    private boolean aIsBold = false;

    /**
     * If true the textView will be enabled and keep its normal text color
     */
    private boolean aIsEnabled = true;

    /**
     * Captured on the first disable, so re-enabling restores the color the view had before.
     */
    private ColorStateList aEnabledColor;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor(s)
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public TextViewWithFontAtr(Context context) {
        super(context);

        init();
    }

    public TextViewWithFontAtr(Context context, int colorRes, @Nullable String fontFileName) {
        super(context);

        aTextColorRes = colorRes;
        aTextColorIdGiven = true;

        aFontFileName = fontFileName;

        init();
    }

    public TextViewWithFontAtr(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public TextViewWithFontAtr(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Public API method(s)
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public void setEnabledState(boolean isEnabled) {
        // Calls with the current state do nothing. The view starts enabled, so enabling first
        // never touches the color.
        if (aIsEnabled != isEnabled) {
            aIsEnabled = isEnabled;
            if (aIsEnabled) {
                setTextColor(aEnabledColor);
                setClickable(true);
                setEnabled(true);
            } else {
                if (aEnabledColor == null) {
                    aEnabledColor = getTextColors();
                }
                setTextColor(getResources().getColor(R.color.text_disabled));
                setClickable(false);
                setEnabled(false);
            }
        }
    }

    public boolean getEnabledState(){
        return aIsEnabled;
    }

    public void setBoldState(boolean isBold) {
        aIsBold = isBold;
        // Keeps the current typeface family and only switches its style. The family's normal
        // variant is the base, since a normal style does not strip a bold typeface.
        setTypeface(Typeface.create(getTypeface(), Typeface.NORMAL), isBold ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Sets the font of this TextViewWithFontAtr
     * @param fontFileName has to look like "name.extension" and the file has to be supplied in the assets folder => assets/fonts
     */
    public void setFont(String fontFileName) {
        // Null or empty names leave the current typeface unchanged.
        if (!StringUtils.isNullOrEmpty(fontFileName)) {
            setTypeface(getFont(fontFileName), aIsBold ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    public Typeface getFont(String fontFileName) {
        final Typeface newTypeface;
        if (pTypeFaceMap.containsKey(fontFileName)) {
            newTypeface = pTypeFaceMap.get(fontFileName);
        } else {
            // Looked up under assets/fonts/ using the name as given, extension included.
            newTypeface = Typeface.createFromAsset(getContext().getAssets(), Finals.FONTS_FOLDER_NAME + "/" + fontFileName);
            pTypeFaceMap.put(fontFileName, newTypeface);
        }

        return newTypeface;
    }

    /**
     * TextView also calls this before each new text layout, so it only stops the marquee.
     */
    @Override
    public void stopMarquee() {
        super.stopMarquee();
    }

    public void fireMarquee() {
        if (getEllipsize() == TextUtils.TruncateAt.MARQUEE) {
            setText(getText());
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Private or protected method(s)
    ////////////////////////////////////////////////////////////////////////////////////////////////
    protected void init() {
        applyAttributes(null);
    }

    protected void init(Context context, AttributeSet attrs) {
        init(context, attrs, 0);
    }

    protected void init(Context context, AttributeSet attrs, int defStyle) {

        TypedArray a;

        a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.TextViewWithFontAtr,
                defStyle, 0
        );

        try {

            aFontFileName = a.getString(R.styleable.TextViewWithFontAtr_font);

            // Both fields are read before applyAttributes, because setFont picks the bold style
            // from aIsBold.
            aIsBold = a.getBoolean(R.styleable.TextViewWithFontAtr_isBold, false);

            applyAttributes(null);

        } finally {
            // The TypedArray goes back to the pool even when reading fails.
            a.recycle();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Private method(s)
    ////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Applies the font and the text color stored in the fields.
     * @param layout not used
     */
    private void applyAttributes(RelativeLayout layout) {
        setFont(aFontFileName);

        if (aTextColorIdGiven) {
            setTextColor(getContext().getResources().getColor(aTextColorRes));
        }
    }
}
