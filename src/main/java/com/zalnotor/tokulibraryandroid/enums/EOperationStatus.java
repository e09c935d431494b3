package com.zalnotor.tokulibraryandroid.enums;

/**
 * Only OK means the operation succeeded as intended. NOT_OK is a finished operation whose data was
 * rejected, and the remaining values name the kind of failure.
 */
public enum EOperationStatus {
    /** The operation has finished its execution and everything is alright */
    OK,
    /** The operation has finished its execution but the resulting data is not correct (ex: wrong
     * login credentials) */
    NOT_OK,
    /** An internal problem has occurred during the operation execution */
    GENERAL_ERROR,
    /** The internet connection is blocked (ex: needs login) */
    BLOCKED,
    /** The cause of the problem may or must be related with the connection between the host and
     * the destination server (ex: exceeds the specified timeout limit for connection) */
    GENERAL_NETWORK_PROBLEM,
    /** An unknown error has occurred */
    UNKNOWN_ERROR,
    /** A required URL is in the wrong format */
    WRONG_URL_FORMAT,
    /** The required host can not be found */
    UNKNOWN_HOST,
    /** The device does not have internet connection */
    NO_INTERNET_CONNECTION
}
