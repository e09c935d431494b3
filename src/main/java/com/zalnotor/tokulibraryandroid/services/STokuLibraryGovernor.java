/*
 * Lazily created singleton governor. It marks its own startup as processed and hands out the
 * storage service singleton.
 */
package com.zalnotor.tokulibraryandroid.services;

import com.zalnotor.tokulibraryandroid.storage.IStorageService;
import com.zalnotor.tokulibraryandroid.storage.SStorageService;

public class STokuLibraryGovernor extends AGovernor implements ITokuLibraryServicesGovernor {

	private static ITokuLibraryServicesGovernor				aLibraryServicesGovernor;
	
	private STokuLibraryGovernor() {
		super();
	}
	
	/**
	 * Creates the instance on the first call and returns that same instance on later calls.
	 */
	public static ITokuLibraryServicesGovernor getGovernorSingleton() {
		if(aLibraryServicesGovernor == null) {
			aLibraryServicesGovernor = new STokuLibraryGovernor();
		}
		return aLibraryServicesGovernor;
	}
	
	@Override
	public void processServiceStartup() {
		
		// aPreviousInstanceOnStartupAllowed defaults to false in AService. So, unless it is
		// changed, startup sets the processed flag, and isServiceInitializedCorrectly then returns
		// true instead of throwing.
		if (!this.aPreviousInstanceOnStartupAllowed) {
			
			this.aServiceStartupProcessed = true;
		}
	}

		
	@Override
	public IStorageService getStorageService() {
		return SStorageService.getStorageSingleton();
	}
}
