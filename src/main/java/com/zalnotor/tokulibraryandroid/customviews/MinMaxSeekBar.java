/*
 * Maps a SeekBar's integer progress onto a float range with a fixed step. setRange scales the
 * minimum, maximum and step by ten to the largest number of decimal places among them, so that all
 * three become integers; the bar's maximum is then the number of steps. getCurrentValue and
 * setCurrentValue convert between progress and value with those scaled numbers. Until setRange has
 * run, both of them use the raw progress.
 */
package com.zalnotor.tokulibraryandroid.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.zalnotor.tokulibraryandroid.utils.MathUtils;

public class MinMaxSeekBar extends SeekBar {
    /**
     * The extreme initial values stand only until setRange replaces them; aRangeInitialized tells
     * whether it has.
     */
    public float aMinValue = Integer.MAX_VALUE;
    public float aMaxValue = Integer.MIN_VALUE;
    public float aStep = Integer.MIN_VALUE;

    private int aFloatingPointPlaces = Integer.MIN_VALUE;
    private int aDecimalMultiplier = Integer.MIN_VALUE;
    private boolean aIntegerSeekBar = true;
    private int aDecimalMinValue = Integer.MAX_VALUE;
    private int aDecimalMaxValue = Integer.MIN_VALUE;
    private int aDecimalStep = Integer.MIN_VALUE;
    private boolean aRangeInitialized = false;

    public MinMaxSeekBar(Context context) {
        super(context);
    }

    public MinMaxSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MinMaxSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     *
     * @param minValue has to be smaller than maxValue
     * @param maxValue has to be larger than minValue
     * @param step has to be larger than 0
     */
    public void setRange(float minValue, float maxValue, float step) {
        if (minValue >= maxValue) {
            throw new IllegalArgumentException("minValue cannot be equal or larger than maxValue!");
        }

        if (step <= 0.f) {
            throw new IllegalArgumentException("step cannot be equal or smaller than 0!");
        }

        aMinValue = minValue;
        aMaxValue = maxValue;
        aStep = step;

        final int minFloatingPlaces = MathUtils.getNumberOfFloatingPlaces(minValue);
        final int maxFloatingPlaces = MathUtils.getNumberOfFloatingPlaces(maxValue);
        final int stepFloatingPlaces = MathUtils.getNumberOfFloatingPlaces(step);

        aFloatingPointPlaces = Math.max(
                Math.max(
                        minFloatingPlaces,
                        maxFloatingPlaces
                ),
                stepFloatingPlaces
        );

        // With two decimal places the multiplier is 100, so 0.5, 2 and 0.25 become 50, 200 and 25.
        aDecimalMultiplier = (int)Math.pow(10.0, aFloatingPointPlaces);

        aIntegerSeekBar = aFloatingPointPlaces == 0;

        if (!aIntegerSeekBar) {
            aDecimalMinValue = (int) (aMinValue * aDecimalMultiplier);
            aDecimalStep = (int) (aStep * aDecimalMultiplier);
            aDecimalMaxValue = (int) (aMaxValue * aDecimalMultiplier);
        } else {
            aDecimalMinValue = (int) aMinValue;
            aDecimalMaxValue = (int) aMaxValue;
            aDecimalStep = (int) aStep;
        }

        // Example: (200 - 50) / 25 = 6 steps, so progress runs from 0 to 6; a range that is not a
        // multiple of the step is truncated by the integer division.
        this.setMax((aDecimalMaxValue - aDecimalMinValue) / aDecimalStep);

        aRangeInitialized = true;
    }

    public float getCurrentValue() {
        // Example: progress 3 gives (3 * 25 + 50) / 100 = 1.25; integer ranges use progress * step
        // + min directly.
        return !aRangeInitialized ?
                this.getProgress() :
                aIntegerSeekBar ?
                        getProgress() * aStep + aMinValue :
                        (float)(getProgress() * aDecimalStep + aDecimalMinValue) / aDecimalMultiplier;
    }

    public void setCurrentValue(float newValue) {
        if (!aRangeInitialized) {
            setProgress((int)newValue);
        } else if (newValue > aMaxValue || newValue < aMinValue) {
            throw new IllegalArgumentException("given value: " + newValue + " is out of the given possible range (min: " + aMinValue + ", max: " + aMaxValue + ")");
        } else if (aIntegerSeekBar) {
            // Values between two steps are truncated down to the lower step.
            int newVal = newValue == aMinValue ? 0 : (int)((newValue - aMinValue) / aStep);
            setProgress(newVal);
        } else {
            // Example: 1.25 becomes 125 - 50 = 75, and 75 / 25 gives progress 3.
            int newVal = (int)(newValue * aDecimalMultiplier) - aDecimalMinValue;
            newVal = newVal == 0 ? newVal : (int)((float)newVal / aDecimalStep);
            setProgress(newVal);
        }
    }
}
