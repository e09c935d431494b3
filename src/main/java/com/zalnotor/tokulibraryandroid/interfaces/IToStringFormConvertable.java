/*
 * Contract for objects that produce a text form from Android resources; the result may be null.
 */
package com.zalnotor.tokulibraryandroid.interfaces;

import android.content.res.Resources;
import android.support.annotation.Nullable;

public interface IToStringFormConvertable {

    @Nullable
    public String getStringForm(Resources resources);
}
