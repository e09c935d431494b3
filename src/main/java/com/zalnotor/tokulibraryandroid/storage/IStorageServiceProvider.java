/*
 * Contract for objects that hand out a storage service.
 */
package com.zalnotor.tokulibraryandroid.storage;

public interface IStorageServiceProvider {

    public IStorageService getStorageService();
}
