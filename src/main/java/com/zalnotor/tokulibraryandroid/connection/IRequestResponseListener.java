package com.zalnotor.tokulibraryandroid.connection;

import com.zalnotor.tokulibraryandroid.enums.EOperationStatus;

/**
 * Interface for receiving callback from Async requests
 */
public interface IRequestResponseListener {
    /**
     * Text is null for byte requests, whose bytes arrive in tag.
     */
    public abstract void onResponse(EOperationStatus eRequestStatus, String text, Object tag);
}
