/*
 * Base activity on the support action bar that reports its lifecycle to shared counters and, in
 * test mode, shows a toast per lifecycle step. onStart and onStop keep a static count of started
 * instances of this class and forward to the ActivityMetadata singleton, which runs the app's
 * foreground and background callbacks. onResume and onPause set the static aIsInForground flag and
 * the singleton's resumed count. Each step asks Test.turnedOnLifecycleToasts whether its toast
 * type is enabled. Subclasses choose the action bar theme through aApplyActionBarTheme, which must
 * be set before onCreate runs.
 */
package com.zalnotor.tokulibraryandroid.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.zalnotor.tokulibraryandroid.R;
import com.zalnotor.tokulibraryandroid.Test;
import com.zalnotor.tokulibraryandroid.Test.EDebugToastType;
import com.zalnotor.tokulibraryandroid.utils.ToastUtils;
import com.zalnotor.tokulibraryandroid.views.InfoUtils;

public abstract class ABaseActionBarActivity extends AppCompatActivity implements InfoUtils.IInfoUtilsFetcher {
	//================================================================================
	// ABaseActionBarActivity
	// Basic Activity for this application
	// ================================================================================

	//================================================================================
	// static auxiliary fields
	//================================================================================

	/*! 
	 * True between onResume and onPause of an activity of this type.
	 */
	public static boolean aIsInForground = false;
	/**
	 * Static, so it counts every started instance of this class and its subclasses: onStart adds
	 * one and onStop takes one away. Zero means no instance is between those two calls.
	 */
	private static int aActivityNotInBackgroundCounter = 0;
	
	/**
	 * Created together with the activity, handed out by getInfoUtils, and detached in onDestroy.
	 */
	protected InfoUtils aInfoUtils = new InfoUtils(this);
	
	
	//================================================================================
	// activity lifecycle methods:
	//================================================================================

	// whether the action bar theme is applied in onCreate
	protected boolean aApplyActionBarTheme = true;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that views created from then on use it.
		if(aApplyActionBarTheme)//by default
			setTheme(R.style.AppThemeWithActionBar);

		super.onCreate(savedInstanceState);
		
		// Without the action bar theme the title feature is dropped. This request has to come
		// before any content view is set.
		if(!aApplyActionBarTheme)
			supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if(Test.turnedOnLifecycleToasts(getResources(), EDebugToastType.ON_CREATE))
    		ToastUtils.displayLifecycleToast(this, "onCreate");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(Test.turnedOnLifecycleToasts(getResources(), EDebugToastType.ON_RESUME))
    		ToastUtils.displayLifecycleToast(this, "onResume");

    	// When one activity of this class opens another, the old one's onPause runs before the new
    	// one's onResume, so the shared flag ends up true.
    	aIsInForground = true;
    	ActivityMetadata.getInstance().onAnyActivityResumed();
    	
	}
	
	@Override
	protected void onPause() {
		// Cleared before super.onPause, so anything that runs later during the pause already sees
		// this activity as not in front.
		aIsInForground = false;
    	ActivityMetadata.getInstance().onAnyActivityPaused();
		if(Test.turnedOnLifecycleToasts(getResources(), EDebugToastType.ON_PAUSE))
    		ToastUtils.displayLifecycleToast(this, "onPause");

		super.onPause();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Counted after super.onStart. ActivityMetadata runs its foreground callbacks when this is
		// the first started activity of any base class.
		aActivityNotInBackgroundCounter++;
		ActivityMetadata.getInstance().onAnyActivityStarted();
	}
	
	@Override
	protected void onStop() {
		// Decremented before super.onStop, together with the singleton's count, which runs the
		// background callbacks when it reaches zero.
		aActivityNotInBackgroundCounter--;
		ActivityMetadata.getInstance().onAnyActivityStopped();
		if(Test.turnedOnLifecycleToasts(getResources(), EDebugToastType.ON_STOP))
    		ToastUtils.displayLifecycleToast(this, "onStop");
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		aInfoUtils.detach();
		if(Test.turnedOnLifecycleToasts(getResources(), EDebugToastType.ON_DESTROY))
    		ToastUtils.displayLifecycleToast(this, "onDestroy");
		super.onDestroy();
	}
	
	
	//================================================================================
	// InfoUtilsFetcher methods
	//================================================================================
	@Override
	public InfoUtils getInfoUtils(){
		return aInfoUtils;
	}
	
	//================================================================================
	// public methods
	//================================================================================
	
	public static boolean areAllActivitesInBackground(){
		// True when no instance of this class is between onStart and onStop, including before any
		// instance has started.
		return aActivityNotInBackgroundCounter == 0;
	}
	
	//================================================================================
	// protected - util
	//================================================================================
	
	protected boolean getBool(int boolResourceId) {
		return getResources().getBoolean(boolResourceId);
	}
	
	/**
	 * Returns the activity itself as a Context, for subclass code such as inner classes where this
	 * refers to another object.
	 */
	protected Context getActivityContext() {
		return this;
	}
	
}
