package com.zalnotor.tokulibraryandroid.connection;

/**
 * Enumerate that represents every possible status for a Request
 */
public enum ERequestState {

    /**
     * It was requested, but it is still not started (booting phase)
     */
    STARTED,

    /**
     * Request is ready and working
     */
    ONGOING,

    /**
     * Some error occurred when starting a request
     */
    ERROR,

    /**
     * Request is finished successfully
     */
    COMPLETED_SUCCESFULLY,

    /**
     * Request is finished with some error
     */
    COMPLETED_WITH_ERROR,

    /**
     * Request was cancelled
     */
    CANCELLED;
}
