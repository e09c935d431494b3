/*
 * Same base behaviour as the support-library version, built on the platform android.app.Fragment.
 * When the Test resource check allows an event type, a toast is shown on attach, pause, resume and
 * detach. It also supplies default IDrawerHelperFragment answers and helpers for boolean
 * resources, the host context and the host's InfoUtils.
 */
package com.zalnotor.tokulibraryandroid.activities.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.zalnotor.tokulibraryandroid.Test;
import com.zalnotor.tokulibraryandroid.utils.ToastUtils;
import com.zalnotor.tokulibraryandroid.views.InfoUtils;

/**
 * TargetApi only tells lint that this class is meant for Honeycomb and later. It adds no runtime
 * version check, so platform Fragment APIs must still exist on the device.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class ABaseHoneycombFragment extends Fragment implements IDrawerHelperFragment {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Placed after super.onAttach so the fragment already has a host when it reads resources
        // and the activity for the toast.
        if (Test.turnedOnLifecycleToasts(getResources(), Test.EDebugToastType.ON_ATTACH))
            ToastUtils.displayLifecycleToast(getActivity(), getClass(), "onAttach");
    }

    @Override
    public void onPause() {
        // Toasting before super.onPause, as onDetach also does, lets the message appear before the
        // framework's teardown for that step.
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
     * Implementation of IDrawerHelperFragment, override in your fragments
     ****************************************************************************/

    @Override
    public String getFragmentsTitleToSet(Resources res) {
        return "";
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public boolean onUpButtonPressed() {
        return true;
    }


    /****************************************************************************
     * Interface to access Application Resources and InfoUtils
     ****************************************************************************/

    protected boolean getBool(int boolResourceId) {
        return getResources().getBoolean(boolResourceId);
    }

    protected InfoUtils getActivityInfoUtils() {
        // Works only if the attached activity implements InfoUtils.IInfoUtilsFetcher; any other
        // host throws ClassCastException at this cast.
        return ((InfoUtils.IInfoUtilsFetcher) getActivity()).getInfoUtils();
    }

    protected Context getActivityContext() {
        return getActivity();
    }

}
