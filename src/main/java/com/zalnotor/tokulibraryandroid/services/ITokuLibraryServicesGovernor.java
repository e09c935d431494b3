/*
 * Services governor that provides the storage service and runs its own startup processing.
 */
package com.zalnotor.tokulibraryandroid.services;

import com.zalnotor.tokulibraryandroid.storage.IStorageServiceProvider;

public interface ITokuLibraryServicesGovernor
		extends IStorageServiceProvider {


	public void processServiceStartup();
}
