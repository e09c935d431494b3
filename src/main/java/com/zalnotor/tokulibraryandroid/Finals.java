package com.zalnotor.tokulibraryandroid;

import android.widget.Toast;

/**
 * Shared constants. aDebugToastsLength is mutable and is overwritten by
 * Test.setLifecycleToastTypes.
 */
public abstract class Finals {
	/**
	 * root name of package giving me a possibility to print [package name] at the beginning of logcat messages
	 */
	public static final String TLA_PACKAGE = "com.zalnotor.tokulibraryandroid";

	/**
	 * name of fonts folder in Assets folder
	 */
	public static final String FONTS_FOLDER_NAME = "fonts";
	
	/**
	 * Length of the lifecycle toasts and length of other non-priority toasts.
	 * Value allowed: view Toast.LENGTH_LONG and Toast.LENGTH_SHORT.
	 */
	public static int aDebugToastsLength = Toast.LENGTH_LONG;

}
