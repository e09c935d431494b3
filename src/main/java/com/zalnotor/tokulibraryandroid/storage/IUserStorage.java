/*
 * User persistence contract that takes a Context on every call. It stores, fetches and deletes
 * users by id and keeps a current user, with overloads adding a current user id, a force flag or
 * an always-get flag. The user subtype returned by the getters is inferred at each call site.
 */
package com.zalnotor.tokulibraryandroid.storage;

import android.content.Context;

public interface IUserStorage
{

    <UserItemType2 extends AUserItem> boolean storeUser(Context context, UserItemType2 userToStore);

    <UserItemType2 extends AUserItem> boolean storeUser(Context context, UserItemType2 userToStore, String currentUserId, boolean shouldForce);

    <UserItemType2 extends AUserItem> boolean storeUser(Context context, UserItemType2 userToStore, String currentUserId);

    <UserItemType2 extends AUserItem> UserItemType2 getUser(Context context, String userId);

	<UserItemType2 extends AUserItem> UserItemType2 getUser(Context context, String userId, boolean alwaysGet);

	<UserItemType2 extends AUserItem> boolean storeCurrentUser(Context context, UserItemType2 userToStore);

    <UserItemType2 extends AUserItem> boolean storeCurrentUser(Context context, UserItemType2 userToStore, boolean shouldForce);

	<UserItemType2 extends AUserItem> UserItemType2 getCurrentUserItem(Context context);

	<UserItemType2 extends AUserItem> UserItemType2 getCurrentUserItem(Context context, boolean alwaysGet);

    /**
     * Returns nothing, unlike deleteUser, which reports a boolean.
     */
    void clearCurrentUser(Context context);
    
	/**
	 * Identifies the user to remove only by its id string.
	 */
	public boolean deleteUser(Context context, String userId);
}
