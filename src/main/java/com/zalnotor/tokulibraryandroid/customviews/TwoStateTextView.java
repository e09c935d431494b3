/*
 * A TextView that shows one of two stored texts and records which one it shows in aIsTurnedOn.
 * setTexts only stores the texts; they appear when turnOn, turnOff or toogle is next called. The
 * flag starts false, so the first toogle turns it on.
 */
package com.zalnotor.tokulibraryandroid.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TwoStateTextView extends TextView {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Private field(s)
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean aIsTurnedOn;

    /**
     * Both texts stay null until setTexts is called.
     */
    private String aTurnedOnText, aTurnedOffText;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor(s)
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public TwoStateTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TwoStateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoStateTextView(Context context) {
        super(context);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Public API method(s)
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public void toogle() {
        // The next state follows the flag and not the displayed text, so text set directly with
        // setText does not affect it.
        if (aIsTurnedOn) {
            turnOff();
        } else {
            turnOn();
        }
    }

    public void turnOn() {
        setText(aTurnedOnText);
        aIsTurnedOn = true;
    }

    public void turnOff() {
        setText(aTurnedOffText);
        aIsTurnedOn = false;
    }

    public void setTexts(String turnOnText, String turnOffText) {
        // Null texts are stored as empty strings, so a state given null shows nothing.
        aTurnedOnText = turnOnText == null ? "" : turnOnText;
        aTurnedOffText = turnOffText == null ? "" : turnOffText;
    }
}
