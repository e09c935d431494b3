package com.zalnotor.tokulibraryandroid.socialportal;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

/**
 * Each constant carries a numeric code, and fromInt maps a code back to its constant.
 */
public enum ESocialStatusCode {

    TWITTER_AUTHORIZING(1501),
    /**
     * Starts when the user logged in via Twitter
     */
    TWITTER_FINALIZING(1502),
    /**
     * Starts when the user logged in via LinkedIn
     */
    LINKEDIN_FINALIZING(1506),
    /**
     * Indicates successful login to LinkedIn
     * Starts Gathering user's data from LinkedIn
     */
    LINKEDIN_LOGGEDIN(1507),
    /**
     * Notification that we just open LinkedIn login page
     */
    LINKEDIN_LOGIN_PAGE_OPENED(1508),
    /**
     * Starts when the user logged in via Facebook
     */
    FACEBOOK_FINALIZING(1511),
    /**
     * Starts Gathering user's data from Facebook
     * Indicates successful login to Facebook
     */
    FACEBOOK_LOGGEDIN(1512),
    FACEBOOK_SESSION_RESTORED(1513),
    /**
     * Indicates social portal
     * share was successful
     */
    SOCIAL_PORTAL_SHARE_SUCCESFULL(1992),
    /**
     * Indicates social portal
     * share was unsuccessful
     */
    SOCIAL_PORTAL_SHARE_FAILED(1993),
    /**
     * User was successfully logged via social
     * client
     */
    SOCIAL_PORTAL_LOGGED_SUCCESFULL(1995),
    /**
     * User wasn't successfully
     * logged via social client
     */
    SOCIAL_PORTAL_LOGGED_ERROR(1996),
    /**
     * User canceled social portal
     * login
     */
    SOCIAL_PORTAL_LOGIN_CANCELED(1997);

    private final int val;

    ESocialStatusCode(int val) {
        this.val = val;
    }

    /**
     * Keys are boxed Integers in a HashMap; the lint warning that suggests SparseArray is
     * suppressed.
     */
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, ESocialStatusCode> mIntToTypeMap = new HashMap<Integer, ESocialStatusCode>();
    static {
        // Runs after all constants exist, so values() is complete; if two constants shared a code,
        // only the last would stay mapped.
        for (ESocialStatusCode type : ESocialStatusCode.values()) {
            ESocialStatusCode.mIntToTypeMap.put(type.val, type);
        }
    }

    /**
     * Returns null for codes that have no constant, for example fromInt(1500).
     */
    public static ESocialStatusCode fromInt(int i) {
        return ESocialStatusCode.mIntToTypeMap.get(Integer.valueOf(i));
    }
}
