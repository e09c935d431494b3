package com.zalnotor.tokulibraryandroid.connection;

/**
 * Base Class for response of a request.
 */
public abstract class ABaseResponse extends ABaseRequestResponse {
    /**
     * Only calls the base constructor. The request state stays null until it is set.
     */
    public ABaseResponse() {
        super();
    }
}
