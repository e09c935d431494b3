package com.zalnotor.tokulibraryandroid.connection;

/**
 * Base Class for each request.
 */
public abstract class ABaseRequest extends ABaseRequestResponse {
}
