/*
 * Governor provider that exposes the library's services governor.
 */
package com.zalnotor.tokulibraryandroid.services;

public interface ITokuGovernorProvider extends IGovernorProvider {

	public ITokuLibraryServicesGovernor getTokuLibraryGovernor();
}
