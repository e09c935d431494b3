package com.zalnotor.tokulibraryandroid.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.zalnotor.tokulibraryandroid.utils.StringUtils;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Persists user items as JSON, either in SharedPreferences or as "<userId>.usr" files through the
 * storage service. A read-write transaction is opened by passing true to a get method and closed
 * by passing true to a store method; both use the same single permit.
 */
public class UserStorage<UserItemType extends AUserItem> implements IUserStorage {

    private static final String CURRENT_USER_ITEM_KEY = "current_user_item_key";
    private static final String FOLDER_USERS_ITEM_PATH = "UsersItem";

    /**
     * One permit with fair ordering: at most one transaction holds the user data at a time, and
     * waiting threads get it in arrival order. Semaphores are not reentrant, so a caller holding
     * the permit that then calls deleteUser blocks on itself.
     */
    private Semaphore aUserSemaphore = new Semaphore(1, true);
    /**
     * Static, so every UserStorage instance serializes reads and writes on the same monitor.
     */
    private static final Object aCurrentUserLock = new Object();

    private IStorageService aStorageService = null;

    /**
     * Gson needs the concrete class at runtime because the type parameter is erased, so every read
     * deserializes into this class.
     */
    private final Class<UserItemType> aClassType;
    private EStorageDestination aCurrentUserStorageType;

    private UserItemType aCurrentUserItem;

    public static enum EUserUpdateType {
        EVERYTHING
    }

    public UserStorage(Class<UserItemType> userDataClassType, IStorageService storageService) {
        this.aClassType = userDataClassType;
        // The SHARED_PREFERENCES_ONLY branches are the ones taken unless this field is reassigned.
        this.aCurrentUserStorageType = EStorageDestination.SHARED_PREFERENCES_ONLY;
        aStorageService = storageService;
    }

    @Override
    public <UserItemType2 extends AUserItem> UserItemType2 getCurrentUserItem(Context appContext) {
        return getCurrentUserItem(appContext, false);
    }

    /**
     * Returns the cached current user, reading the CURRENT_USER_ITEM_KEY entry only while nothing
     * is cached. A null result is not cached, so storage is read again on each call until a
     * current user exists. With true, this blocks until the permit is free and leaves it held for
     * the caller.
     */
    @Override
    public <UserItemType2 extends AUserItem> UserItemType2 getCurrentUserItem(Context appContext, boolean beginReadWriteTransaction) {

        //acquire user database semaphore
        if (beginReadWriteTransaction) {
            try {
                aUserSemaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
                //the caller goes on as the holder of the permit, so it is taken all the same
                aUserSemaphore.acquireUninterruptibly();
            }
        }

        //fetch and return current user item
        return aCurrentUserItem == null ? (UserItemType2) (aCurrentUserItem = (UserItemType) getUser(appContext, CURRENT_USER_ITEM_KEY)) : (UserItemType2) aCurrentUserItem;
    }

    @Override
    public <UserItemType2 extends AUserItem> boolean storeCurrentUser(Context appContext, UserItemType2 currentUserItem) {
        return storeCurrentUser(appContext, currentUserItem, false);
    }

    /**
     * Writes the user twice, under its own id and under CURRENT_USER_ITEM_KEY, and makes the
     * second write only if the first succeeded. On failure the cache becomes null, so the next get
     * reads storage. A null or empty user id makes storeUser throw, which ends up as a false
     * return.
     */
    @Override
    public <UserItemType2 extends AUserItem> boolean storeCurrentUser(Context appContext, UserItemType2 currentUserItem, boolean finishReadWriteTransaction) {
        boolean result = false;
        try {
            synchronized (aCurrentUserLock) {
                //store current user first
                result = storeUser(appContext, currentUserItem);

                //store current user once more under special id: CURRENT_USER_ITEM_KEY
                if (result) {
                    result = storeUser(appContext, currentUserItem, CURRENT_USER_ITEM_KEY);
                }

                //finally set aCurrentUserItem object to currentUserItem object
                aCurrentUserItem = result ? (UserItemType) currentUserItem : null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs whether storing succeeded or not, so a requested end of transaction always
            // happens here.
            if (finishReadWriteTransaction) {
                //release the semaphore
                aUserSemaphore.release();
            }
        }

        //return result
        return result;
    }

    /**
     * Goes through deleteUser, which takes the permit itself, and drops the cached current user.
     */
    @Override
    public void clearCurrentUser(Context appContext) {
        //deleting current user
        deleteUser(appContext, CURRENT_USER_ITEM_KEY);
        aCurrentUserItem = null;
    }

    @Override
    public <UserItemType2 extends AUserItem> UserItemType2 getUser(Context appContext, String userId) {
        return getUser(appContext, userId, false);
    }

    /**
     * Returns null when no entry exists for userId. The caller chooses the result type through an
     * unchecked cast, so a mismatch surfaces as a ClassCastException at the caller's assignment.
     */
    @Override
    public <UserItemType2 extends AUserItem> UserItemType2 getUser(Context appContext, String userId, boolean beginReadWriteTransaction) {
        UserItemType2 result = null;

        //acquire user database semaphore
        if (beginReadWriteTransaction) {
            try {
                aUserSemaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
                //the caller goes on as the holder of the permit, so it is taken all the same
                aUserSemaphore.acquireUninterruptibly();
            }
        }

        synchronized (aCurrentUserLock) {
            switch (aCurrentUserStorageType) {
                case INTERNAL_STORAGE_ONLY:
                    //retrieving current user from internal storage
                    AtomicReference<String> returnJson = new AtomicReference<String>();
                    // The file is named after the id; for example, id "42" is read from "42.usr".
                    boolean succeded = aStorageService.readStringFromInternalStorage(appContext, FOLDER_USERS_ITEM_PATH, userId + ".usr", returnJson);

                    //checking if returning string is null - it means that user with such id doesnt exist
                    if (!succeded || returnJson.get() == null) {
                        return null;
                    }

                    //converting json string into object
                    Gson gson = new Gson();
                    result = (UserItemType2) gson.fromJson(returnJson.get(), aClassType);

                    break;

                case SHARED_PREFERENCES_ONLY:
                    //retrieving current user from SharedPreferences
                    SharedPreferences prefs = appContext.getSharedPreferences(aStorageService.getGlobalPreferencesFilename(), Context.MODE_PRIVATE);
                    // A missing key yields null, and Gson turns a null string into a null result,
                    // so an unknown id returns null here as well.
                    String json = prefs.getString(userId, null);

                    //converting json string into object
                    Gson gson2 = new Gson();
                    result = (UserItemType2) gson2.fromJson(json, aClassType);

                    break;

            }

            return result;
        }
    }

    @Override
    public <UserItemType2 extends AUserItem> boolean storeUser(Context appContext, UserItemType2 userItem) {
        return storeUser(appContext, userItem, userItem.getUserId());
    }

    @Override
    public <UserItemType2 extends AUserItem> boolean storeUser(Context appContext, UserItemType2 userItem, String userId) {
        return storeUser(appContext, userItem, userId, false);
    }

    /**
     * A null or empty id is rejected before the lock or the permit is touched. Any key can be
     * given, which is how the current user gets its second copy.
     */
    @Override
    public <UserItemType2 extends AUserItem> boolean storeUser(Context appContext, UserItemType2 userItem, String userId, boolean finishReadWriteTransaction) {
        if (StringUtils.isNullOrEmpty(userId)) {
            throw new IllegalArgumentException("userId cannot be null or empty!");
        }

        boolean result = false;

        try {
            synchronized (aCurrentUserLock) {
                switch (aCurrentUserStorageType) {
                    case INTERNAL_STORAGE_ONLY:
                        //convert userItem to json
                        Gson gson = new Gson();
                        String json = gson.toJson(userItem);

                        //store json to internal storage
                        result = aStorageService.writeStringToInternalStorage(appContext, userId + ".usr", json);

                        //if succeeded returned true otherwise false
                        break;

                    case SHARED_PREFERENCES_ONLY:
                        //convert userItem to json
                        Gson gson2 = new Gson();
                        String json2 = gson2.toJson(userItem);

                        //store json to SharedPreferences
                        SharedPreferences prefs = appContext.getSharedPreferences(aStorageService.getGlobalPreferencesFilename(), Context.MODE_PRIVATE);
                        // commit() writes to disk before returning, unlike apply().
                        prefs.edit().putString(userId, json2).commit();

                        //always return true
                        result = true;

                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (finishReadWriteTransaction) {
                //release the semaphore
                aUserSemaphore.release();
            }
        }

        //return result
        return result;
    }

    /**
     * Acquires and releases the permit on its own, so it cannot run inside a transaction opened by
     * a get with true. Returns false if interrupted while waiting.
     */
    @Override
    public boolean deleteUser(Context appContext, String userId) {
        if (StringUtils.isNullOrEmpty(userId)) {
            throw new IllegalArgumentException("userId cannot be null or empty!");
        }

        boolean result = false;

        //acquire the semaphore
        try {
            aUserSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return result;
        }

        synchronized (aCurrentUserLock) {
            try {
                switch (aCurrentUserStorageType) {
                    case INTERNAL_STORAGE_ONLY:
                        //deleting data from internal storage which represents file
                        //delete file and return result
                        result = aStorageService.deleteFileFromInternalStorage(appContext, userId + ".usr");

                        //return result
                        return result;

                    case SHARED_PREFERENCES_ONLY:
                        //deleting data from SharedPreferences which represents shared object
                        SharedPreferences prefs = appContext.getSharedPreferences(aStorageService.getGlobalPreferencesFilename(), Context.MODE_PRIVATE);
                        prefs.edit().remove(userId).commit();

                        //always true
                        return true;
                }
            } finally {
                //releasing the semaphore
                aUserSemaphore.release();
            }
        }

        //return result
        return result;
    }
}
