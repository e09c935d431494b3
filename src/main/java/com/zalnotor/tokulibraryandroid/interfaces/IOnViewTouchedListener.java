/*
 * Callback that receives a touch event and returns a boolean result.
 */
package com.zalnotor.tokulibraryandroid.interfaces;

import android.view.MotionEvent;

public interface IOnViewTouchedListener {

    public boolean onTouched(MotionEvent motionEvent);
}
