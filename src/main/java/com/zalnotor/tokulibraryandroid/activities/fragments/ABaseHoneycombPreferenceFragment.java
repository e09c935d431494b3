/*
 * Gives the platform PreferenceFragment the same lifecycle debug toasts and helper methods as the
 * other base fragments. Each hook checks Test.turnedOnLifecycleToasts with its event type before
 * showing a toast with the class name. It has default title, back and up handlers with the same
 * signatures as IDrawerHelperFragment, plus shortcuts to boolean resources, the host context and
 * the host's InfoUtils.
 */
package com.zalnotor.tokulibraryandroid.activities.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceFragment;

import com.zalnotor.tokulibraryandroid.Test;
import com.zalnotor.tokulibraryandroid.utils.ToastUtils;
import com.zalnotor.tokulibraryandroid.views.InfoUtils;

/**
 * Does not implement IDrawerHelperFragment, so the matching methods below are plain public methods
 * and instances cannot be used where that interface type is expected.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class ABaseHoneycombPreferenceFragment extends PreferenceFragment {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Runs after super so the fragment is attached when resources and the activity are read.
        if (Test.turnedOnLifecycleToasts(getResources(), Test.EDebugToastType.ON_ATTACH))
            ToastUtils.displayLifecycleToast(getActivity(), getClass(), "onAttach");
    }

    @Override
    public void onPause() {
        if(Test.turnedOnLifecycleToasts(getResources(), Test.EDebugToastType.ON_PAUSE))
            ToastUtils.displayLifecycleToast(getActivity(), getClass(), "onPause");

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(Test.turnedOnLifecycleToasts(getResources(), Test.EDebugToastType.ON_RESUME))
            ToastUtils.displayLifecycleToast(getActivity(), getClass(), "onResume");
    }

    @Override
    public void onDetach() {
        if(Test.turnedOnLifecycleToasts(getResources(), Test.EDebugToastType.ON_DETACH))
            ToastUtils.displayLifecycleToast(getActivity(), getClass(), "onDetach");

        super.onDetach();
    }

    /****************************************************************************
     * Same methods as in IDrawerHelperFragment, override in your fragments
     ****************************************************************************/

    public String getFragmentsTitleToSet(Resources res) {
        return "";
    }

    public boolean onBackPressed() {
        // Default true for subclasses that don't override it; onUpButtonPressed does the same.
        return true;
    }

    public boolean onUpButtonPressed() {
        return true;
    }


    /****************************************************************************
     * Interface to access Application Resources and InfoUtils
     ****************************************************************************/

    protected boolean getBool(int boolResourceId) {
        // Throws Resources.NotFoundException when the id does not name a boolean resource.
        return getResources().getBoolean(boolResourceId);
    }

    protected InfoUtils getActivityInfoUtils() {
        // The host activity must implement InfoUtils.IInfoUtilsFetcher, otherwise this cast throws
        // ClassCastException.
        return ((InfoUtils.IInfoUtilsFetcher) getActivity()).getInfoUtils();
    }

    protected Context getActivityContext() {
        return getActivity();
    }

}
