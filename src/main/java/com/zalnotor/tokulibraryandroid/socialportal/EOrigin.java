package com.zalnotor.tokulibraryandroid.socialportal;

/**
 * Tells startLogin why a login was requested.
 */
public enum EOrigin {
    STARTUP,
    /**
     * Use this origin if user requests to log in
     */
    SIGNIN,
    /**
     * Use this origin if user requested to share something
     * and needs to log in before doing that
     */
    SHARE;

}
