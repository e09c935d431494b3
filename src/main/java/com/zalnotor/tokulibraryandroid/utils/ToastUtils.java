package com.zalnotor.tokulibraryandroid.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.zalnotor.tokulibraryandroid.Finals;

/***
 * Classes of this type and below provide single functions that help with everyday problems. Enjoy!
 */
@SuppressWarnings("unused")
public final class ToastUtils {

	private ToastUtils() {
		// I'm not being instantiated though
	}

	/**
	 * Display the Toast containing the message, class name and a hash code of the class
	 * @param referenceContext A context object
	 * @param eventName The eventName info
	 */
	public static void displayLifecycleToast(Context referenceContext, String eventName) {
		// Uses the runtime class of the context itself, so the hash shown is that of its Class
		// object.
		displayLifecycleToast(referenceContext, referenceContext.getClass(), eventName);
	}

	/**
	 * Display the Toast containing the message, class name and a hash code of the class
	 * @param activityContext A context object
	 * @param lifecycleClass The class to display info about
	 * @param eventName The eventName info
	 */
	public static void displayLifecycleToast(Context activityContext, Class<?> lifecycleClass, String eventName) {
		// The hash is of the Class object, not the instance, so every instance of one class shows
		// the same hex value. This runs on the caller's thread.
		Toast.makeText(activityContext, eventName + " - " + lifecycleClass.getSimpleName() + " @" + Integer.toHexString(lifecycleClass.hashCode()),
						Finals.aDebugToastsLength).show();
	}

	/**
	 * Add toast to the UI
	 * @param parent The Activity on which the toast will be shown on
	 * @param text The text to show in the Toast
	 */
	public static void showToast(final Activity parent, final String text) {
		// Posted through runOnUiThread so it can be called from background threads; on the UI
		// thread it runs immediately.
		parent.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(parent, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Add toast to the UI
	 * @param uiContext A context on which the toast will be shown
	 * @param text The text to show in the Toast
	 */
	public static void showToast(Context uiContext, String text) {
		// No thread switch is made here, so the caller must already be on the UI thread.
		Toast.makeText(uiContext, text, Toast.LENGTH_SHORT).show();
	}

}
