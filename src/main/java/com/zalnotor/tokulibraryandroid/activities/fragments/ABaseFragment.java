/*
 * Abstract base for support-library fragments that shows a debug toast on attach, pause, resume
 * and detach whenever Test.turnedOnLifecycleToasts allows that event type. It also gives default
 * answers for IDrawerHelperFragment and shortcuts to resources and the host activity's InfoUtils.
 * Subclasses that override these lifecycle callbacks keep the toasts only if they call super.
 */
package com.zalnotor.tokulibraryandroid.activities.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;

import com.zalnotor.tokulibraryandroid.Test;
import com.zalnotor.tokulibraryandroid.utils.ToastUtils;
import com.zalnotor.tokulibraryandroid.views.InfoUtils;

public abstract class ABaseFragment extends Fragment implements IDrawerHelperFragment {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This check runs after super, so the fragment is attached and both getResources and
        // getActivity can reach the host.
        if (Test.turnedOnLifecycleToasts(getResources(), Test.EDebugToastType.ON_ATTACH))
            ToastUtils.displayLifecycleToast(getActivity(), getClass(), "onAttach");
    }

    @Override
    public void onPause() {
        // The toast comes before super here and in onDetach, so it is shown before the framework's
        // own pause or detach steps run.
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
        // Returns true for every subclass that does not override it; onUpButtonPressed below has
        // the same default.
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
        // The host activity must implement InfoUtils.IInfoUtilsFetcher, or this cast throws
        // ClassCastException; before attach, getActivity is null and the call fails with
        // NullPointerException.
        return ((InfoUtils.IInfoUtilsFetcher) getActivity()).getInfoUtils();
    }

    protected Context getActivityContext() {
        return getActivity();
    }

}
