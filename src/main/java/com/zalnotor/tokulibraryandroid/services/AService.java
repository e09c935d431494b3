/*
 * Base for services that record whether startup has run. Subclasses set aServiceStartupProcessed,
 * and isServiceInitializedCorrectly reports that flag, either throwing or returning false when it
 * is unset.
 */
package com.zalnotor.tokulibraryandroid.services;

import android.content.Context;

public abstract class AService {
	
	protected boolean						aPreviousInstanceOnStartupAllowed	= false;
	protected Context				 		aAppContext;
	
	public boolean							aCheckForCorrectServiceInitialization = false;
	protected boolean						aServiceStartupProcessed;
	
	/**
	 * Throwing variant: it never returns false.
	 */
	public boolean isServiceInitializedCorrectly(Context serviceContext) {
		return isServiceInitializedCorrectly(serviceContext, true);
	}

	/**
	 * When startup has not run, this throws IllegalStateException if throwExceptionIfNotDone is
	 * true, and otherwise returns false. The serviceContext argument is not read.
	 */
	public boolean isServiceInitializedCorrectly(Context serviceContext, boolean throwExceptionIfNotDone) {
		boolean requiredStartupNotPerformed = !aServiceStartupProcessed;

		if (requiredStartupNotPerformed) {
			if (throwExceptionIfNotDone) {
				throw new IllegalStateException(
						"Service - " + this.getClass().getSimpleName()
								+ " - was not processed on startup. Make sure the Service's \"processServiceStartup\" method is run prior");
			}
		}
		return !requiredStartupNotPerformed;
	}
}
