package com.zalnotor.tokulibraryandroid.connection;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Base Class for each request and response.
 */
public abstract class ABaseRequestResponse {

    /**
     * Transient fields are left out of serialization. The state is null until it is set.
     */
    private transient AtomicReference<ERequestState> aRequestResponseState = new AtomicReference<ERequestState>();

    /** This Object can be used to recognize the request or response as you need it */
    public transient Object aTag;

    public transient boolean aLastRequestInSequence = true;

    public ABaseRequestResponse() {
    }

    public ERequestState getRequestResponseState() {
        return this.aRequestResponseState.get();
    }

    public void setRequestResponseState(ERequestState aNewState) {
        this.aRequestResponseState.set(aNewState);
    }


    public void marshallRequestDataFrom(ABaseRequestResponse previousRequestResponse) {
        // On null, nothing is copied and marshallAdditionalData is not called.
        if (previousRequestResponse != null) {
            // This copies the holder, not its value. Both objects then share one state, and a
            // later set on either is seen by both.
            this.aRequestResponseState = previousRequestResponse.aRequestResponseState;
            this.aTag = previousRequestResponse.aTag;
            this.aLastRequestInSequence = previousRequestResponse.aLastRequestInSequence;

            this.marshallAdditionalData(previousRequestResponse);
        }
    }

    public void marshallAdditionalData(ABaseRequestResponse previousRequestResponse) {
        // implement in subclasses to execute marshalling of additional data
    }

    public void marshallRequestDataTo(ABaseRequestResponse nextRequestResponse) {
        if (nextRequestResponse != null) {
            // This runs the next object's marshallRequestDataFrom, so that object's
            // marshallAdditionalData receives this one.
            nextRequestResponse.marshallRequestDataFrom(this);
        }
    }
}
