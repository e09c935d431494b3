/*
 * Abstract base for stored users, each identified by the string returned from getUserId.
 */
package com.zalnotor.tokulibraryandroid.storage;

public abstract class AUserItem {
	public abstract String getUserId();
}
