/*
 * Storage service contract with three areas. It saves and reads values and objects in named or
 * global preference files; it writes, reads and deletes internal storage files; and it keeps user
 * items, including a current user. Reads hand their result back through an AtomicReference holder,
 * with a Class token naming the expected type, and return a boolean. initializeStorageService or
 * processServiceStartup supplies the app context, the global preferences file name, the user
 * settings file name or key, and the user class.
 */
package com.zalnotor.tokulibraryandroid.storage;

import android.content.Context;

import com.zalnotor.tokulibraryandroid.services.IService;

import java.util.concurrent.atomic.AtomicReference;

public interface IStorageService extends IService
{

	public <T> boolean saveToPreference(String preferenceName, String key, T data);

	/**
	 * The caller owns dataObject and passes it in to receive the value read for the key.
	 */
	public <T> boolean readFromPreference(String preferenceName, String key, AtomicReference<T> dataObject, Class<T> underlyingObjectClass);

	public <T> boolean saveObjectInPreference(String preferenceName, String key, T objectToSave);

	public <T> boolean readObjectFromPreference(String preferenceName, String key, AtomicReference<T> dataHolderToWriteTo, Class<T> underlyingObjectClass);

	/**
	 * Global variants take no preference name, unlike the named-preference methods above.
	 */
	public <T> boolean saveObjectInGlobalPreference(String key, T objectToSave);

	public <T> boolean readObjectFromGlobalPreference(String key, AtomicReference<T> dataHolderToWriteTo, Class<T> underlyingObjectClass);

	public boolean writeStringToInternalStorage(Context appContext, String fileName, String content);

	/**
	 * Unlike the write and delete methods, this read takes a target folder as well as a file name.
	 */
	public boolean readStringFromInternalStorage(Context appContext,
			String targetFolder,
			String fileName,
			AtomicReference<String> receivingPlaceForString);

	public boolean deleteFileFromInternalStorage(Context appContext,
			String fileName);

    public <UserItemType extends AUserItem> boolean saveUserItem(UserItemType userToStore);

    /**
     * The generic return type is inferred at each call site, so the caller chooses the user
     * subtype it expects.
     */
    public <UserItemType extends AUserItem> UserItemType getUserItem(String userId);

    public <UserItemType extends AUserItem> boolean saveCurrentUserItem(UserItemType userToStore);

    /**
     * Overload adding a shouldForce flag to the plain current-user save.
     */
    public <UserItemType extends AUserItem> boolean saveCurrentUserItem(UserItemType userToStore, boolean shouldForce);

    public <UserItemType extends AUserItem> UserItemType getCurrentUserItem();

	/**
	 * Overload adding a shouldReload flag to the plain current-user read.
	 */
	public <UserItemType extends AUserItem> UserItemType getCurrentUserItem(boolean shouldReload);

    public void clearCurrentUser();

    public String getGlobalPreferencesFilename();

	public Context getAppContext();

	/**
	 * Takes the same file names and user class as the startup overloads, but no initService flag.
	 */
	public <UserItemType extends AUserItem> void initializeStorageService(	Context appContext,
																			String globalPreferencesFilename,
																			String primaryUserSettingsFilename,
                                                                            Class<UserItemType> primaryUserClass);

	/**
	 * Only this startup overload takes an initService flag; the overload below omits it.
	 */
	public <UserItemType extends AUserItem> void processServiceStartup(Context servicesContext, boolean initService, String globalPreferencesFilename,
																	   String primaryUserSettingsFilenameKey, Class<UserItemType> primaryUserClass);

	public <UserItemType extends AUserItem> void processServiceStartup(Context context, String globalPreferencesFilename,
																	   String primaryUserSettingsFilenameKey, Class<UserItemType> primaryUserClass);
}
