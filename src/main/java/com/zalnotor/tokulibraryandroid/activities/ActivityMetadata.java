/*
 * Process-wide singleton that turns lifecycle calls from the base activities into app-level state.
 * Start and stop calls keep a count of visible activities. The registered foreground callbacks run
 * on the step from 0 to 1, and the background callbacks run on the step from 1 to 0. Resume and
 * pause calls keep a separate count, and the static queries read both counts from the one
 * instance.
 */
package com.zalnotor.tokulibraryandroid.activities;

import com.zalnotor.tokulibraryandroid.interfaces.ICallbackEmpty;

import java.util.LinkedList;
import java.util.List;

public final class ActivityMetadata {
	/**
	 * Created eagerly in the static initializer, so getInstance never returns null.
	 */
	private static final ActivityMetadata SINGLETON;

	/**
	 * Number of activities between onResume and onPause. It is not tied to any callbacks.
	 */
	private int aActivitiesNotInBackgroundCounter;
	private int aActivitiesVisibleCounter;
	private List<ICallbackEmpty> aOnAppWentToBackgroundCallbacks;
	private List<ICallbackEmpty> aOnAppCameToForegroundCallbacks;
	static{
		SINGLETON = new ActivityMetadata();
	}
	
	private ActivityMetadata() {
		aOnAppWentToBackgroundCallbacks = new LinkedList<ICallbackEmpty>();
		aOnAppCameToForegroundCallbacks = new LinkedList<ICallbackEmpty>();
	}
	
	public static ActivityMetadata getInstance(){
		return SINGLETON;
	}
	
	public void onAnyActivityResumed(){
		aActivitiesNotInBackgroundCounter++;
	}
	
	public void onAnyActivityPaused(){
		aActivitiesNotInBackgroundCounter--;
	}
	
	public void onAnyActivityStarted(){
		// The check comes before the increment so that the step from 0 to 1 is caught. Example: A
		// starts, the count goes to 1 and the foreground callbacks run. When A opens B, B's
		// onStart (2) comes before A's onStop (1), so neither set of callbacks runs.
		if(aActivitiesVisibleCounter == 0) {
			// first visible activity: the app comes to foreground
			invokeOnAppCameToForegroundCallbacks();
		}
		aActivitiesVisibleCounter++;
	}
	
	public void onAnyActivityStopped(){
		// Decrement first, so that only the stop of the last visible activity triggers the
		// background callbacks.
		aActivitiesVisibleCounter--;
		if(aActivitiesVisibleCounter == 0) {
			// last visible activity stopped: the app goes to background
			invokeOnAppWentToBackgroundCallbacks();
		}
	}
	
	public static boolean areAllActivitesNotVisible() {
		return SINGLETON.aActivitiesVisibleCounter == 0;
	}
	
	public static boolean areAllActivitiesInBackground(){
		return SINGLETON.aActivitiesNotInBackgroundCounter == 0;
	}
	
	/**
	 * The app is considered in background when no activity is visible.
	 */
	public static boolean isAppInBackground() {
		return areAllActivitesNotVisible();
	}
	
	/**
	 * counterpart to {@link #isAppInBackground()} method
	 */
	public static boolean isAppInForeground() {
		return !isAppInBackground();
	}
	
	public void addOnAppWentToBackgroundCallback(ICallbackEmpty callback){
		// Duplicates are kept and run once per entry; remove drops a single matching entry.
		aOnAppWentToBackgroundCallbacks.add(callback);
	}
	
	public void removeOnAppWentToBackgroundCallback(ICallbackEmpty callback){
		aOnAppWentToBackgroundCallbacks.remove(callback);
	}
	
	public void addOnAppCameToForegroundCallback(ICallbackEmpty callback){
		aOnAppCameToForegroundCallbacks.add(callback);
	}
	
	public void removeOnAppCameToForegroundCallback(ICallbackEmpty callback){
		aOnAppCameToForegroundCallbacks.remove(callback);
	}
	
	private void invokeOnAppCameToForegroundCallbacks(){
		// Runs in registration order. A callback that adds to or removes from this same list
		// during the loop makes the for-each throw ConcurrentModificationException.
		for(ICallbackEmpty callback : aOnAppCameToForegroundCallbacks){
			callback.onCalledBack();
		}
	}
	
	private void invokeOnAppWentToBackgroundCallbacks(){
		for(ICallbackEmpty callback : aOnAppWentToBackgroundCallbacks){
			callback.onCalledBack();
		}
	}
	
}
