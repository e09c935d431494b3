package com.zalnotor.tokulibraryandroid.activities.fragments;

import android.content.res.Resources;

/**
 * This interface should be implemented by fragments which are controlled by an Activity containing a DrawerLayout.
 */
public interface IDrawerHelperFragment {

    /**
     * Title to show for this fragment. res lets implementations read string resources.
     */
    public abstract String getFragmentsTitleToSet(Resources res);
    public abstract boolean onBackPressed();
    public abstract boolean onUpButtonPressed();

}
