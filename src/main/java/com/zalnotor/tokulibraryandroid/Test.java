/*
 * Decides whether lifecycle debug toasts are shown, and keeps the answer in static fields that
 * every caller shares. Activities call turnedOnLifecycleToasts with their Resources and a toast
 * type. It first settles test mode once, from the test_mode_on boolean resource unless
 * setLifecycleToastTypes already set it. In test mode it then builds the set of enabled types from
 * boolean resources on the first query, if no set was given. setLifecycleToastTypes can override
 * both values and the toast length, and from then on the cached values are kept without reading
 * resources again.
 */
package com.zalnotor.tokulibraryandroid;

import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.widget.Toast;

import java.util.EnumSet;

public final class Test {
	
	/**
	 * Once this is true, checkIfTestModeInRes returns aIsTestModeOn without touching resources, so
	 * the test_mode_on resource is read at most once per process.
	 */
	private static boolean aTestModeChecked = false;
	private static boolean aIsTestModeOn = false;
	/**
	 * Null means the set is not settled yet; turnedOnLifecycleToasts fills it from resources on
	 * its first call in test mode.
	 */
	private static EnumSet<EDebugToastType> aDisplayToastsTypes = null;
	
	public static enum EDebugToastType{
		ON_PAUSE,
		ON_STOP,
		ON_CREATE,
		ON_DESTROY,
		ON_ATTACH,
		ON_RESUME,
		ON_DETACH
	}
	
	private Test(){}

	public static void setLifecycleToastTypes(Resources res, boolean testModeOn, EnumSet<EDebugToastType> toastsToDisplay){
		// Passes the current length through, so the toast duration stays as it is. With
		// aDebugToastsLength at LENGTH_SHORT the comparison is false, and the four-argument
		// overload writes LENGTH_SHORT back.
		setLifecycleToastTypes(res, testModeOn, toastsToDisplay, Finals.aDebugToastsLength == Toast.LENGTH_LONG);
	}
	
	public static void setLifecycleToastTypes(Resources res, boolean testModeOn, EnumSet<EDebugToastType> toastsToDisplay, boolean isToastVisibilityLong){
		checkIfTestModeInRes(res);
		// The explicit flag replaces any value just read from resources, and marks test mode as
		// settled.
		aIsTestModeOn = testModeOn;
		aTestModeChecked = true;
		// Passing null here leaves the set to be built from resources on the next query.
		aDisplayToastsTypes = toastsToDisplay;
		Finals.aDebugToastsLength = isToastVisibilityLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
	}
	
	public static boolean turnedOnLifecycleToasts(Resources res, EDebugToastType typeOfToast){
		// Outside test mode no toast-type resources are read, and every type answers false.
		if(!checkIfTestModeInRes(res)){
			return false;
		}
		else{
			// The all-toasts resource gives the starting set, and each per-type resource then adds
			// or removes its own type. A missing per-type resource throws NotFoundException, which
			// is caught, so that type keeps its starting value. Example: all-toasts true and only
			// test_display_on_stop_toasts false gives every type except ON_STOP.
			if (aDisplayToastsTypes == null){
				//first time it all may be null
				if(res.getBoolean(R.bool.test_display_all_lifecycle_toasts)){
					aDisplayToastsTypes = EnumSet.allOf(EDebugToastType.class);
				}
				else{
					aDisplayToastsTypes = EnumSet.noneOf(EDebugToastType.class);
				}
				try{
					if(res.getBoolean(R.bool.test_display_on_attach_toasts))
			    		aDisplayToastsTypes.add(EDebugToastType.ON_ATTACH);	
			    	else
			    		aDisplayToastsTypes.remove(EDebugToastType.ON_ATTACH);
				}
				catch(NotFoundException e){}
				try{
					if(res.getBoolean(R.bool.test_display_on_create_toasts))
			    		aDisplayToastsTypes.add(EDebugToastType.ON_CREATE);	
			    	else
			    		aDisplayToastsTypes.remove(EDebugToastType.ON_CREATE);
				}
				catch(NotFoundException e){}
				try{
					if(res.getBoolean(R.bool.test_display_on_destroy_toasts))
			    		aDisplayToastsTypes.add(EDebugToastType.ON_DESTROY);	
			    	else
			    		aDisplayToastsTypes.remove(EDebugToastType.ON_DESTROY);
				}
				catch(NotFoundException e){}
				try{
					if(res.getBoolean(R.bool.test_display_on_resume_toasts))
			    		aDisplayToastsTypes.add(EDebugToastType.ON_RESUME);	
			    	else
			    		aDisplayToastsTypes.remove(EDebugToastType.ON_RESUME);
				}
				catch(NotFoundException e){}
				try{
					if(res.getBoolean(R.bool.test_display_on_detach_toasts))
			    		aDisplayToastsTypes.add(EDebugToastType.ON_DETACH);	
			    	else
			    		aDisplayToastsTypes.remove(EDebugToastType.ON_DETACH);
				}
				catch(NotFoundException e){}
				try{
					if(res.getBoolean(R.bool.test_display_on_pause_toasts))
			    		aDisplayToastsTypes.add(EDebugToastType.ON_PAUSE);	
			    	else
			    		aDisplayToastsTypes.remove(EDebugToastType.ON_PAUSE);
				}
				catch(NotFoundException e){}
				try{
					if(res.getBoolean(R.bool.test_display_on_stop_toasts))
			    		aDisplayToastsTypes.add(EDebugToastType.ON_STOP);	
			    	else
			    		aDisplayToastsTypes.remove(EDebugToastType.ON_STOP);
				}
				catch(NotFoundException e){}
			}
			return aDisplayToastsTypes.contains(typeOfToast);
		}
	}
	
	private static boolean checkIfTestModeInRes(Resources res) {

		if(aTestModeChecked)
			return aIsTestModeOn;
		else{
			//first call: read the flag from resources
			aIsTestModeOn = res.getBoolean(R.bool.test_mode_on);
			aTestModeChecked = true;
			return aIsTestModeOn;
		}
	}
	
	
}
