/*
 * Choices of where data is kept: only in shared preferences, or only in internal storage.
 */
package com.zalnotor.tokulibraryandroid.storage;

public enum EStorageDestination {

	SHARED_PREFERENCES_ONLY,
	INTERNAL_STORAGE_ONLY;
}
