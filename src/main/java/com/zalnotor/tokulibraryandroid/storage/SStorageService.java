/*
 * Keeps a single shared storage service that saves and reads values in Android SharedPreferences,
 * keeps encrypted strings in app-private files, and passes user items on to a UserStorage. A
 * startup call fills in the context, the optional global preference file with its cached editor,
 * the key prefix built from the app domain, and the user storage, then turns on the initialization
 * check. From then on almost every public method runs that check first, so calls made before
 * startup either throw or, when the base check fails, go on unchecked. Object reads and writes are
 * turned into JSON with Gson and then go through the plain preference methods, and all keys go
 * through the same prefixing helper.
 */
package com.zalnotor.tokulibraryandroid.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.zalnotor.tokulibraryandroid.security.SecurityUtils;
import com.zalnotor.tokulibraryandroid.services.AService;
import com.zalnotor.tokulibraryandroid.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The methods of SStorageService are only made to work properly as long as the service is
 * initialized correctly. initializeStorageService OR processServiceStartup must be called first.
 * <p>
 * Values are kept in Android SharedPreferences and in encrypted files of the internal storage.
 */
public class SStorageService extends AService implements IStorageService {
    /**
     * The one shared instance, created lazily by getStorageSingleton and replaced when startup
     * runs a second time.
     */
    private static IStorageService pStorageService;
    /**
     * Static, so it is shared by every instance, including any replacement instance made by a
     * repeated startup; it tells the initialization check whether the global preference and editor
     * must be present.
     */
    private static boolean pIsUsingGlobalPreference = false;

    private SharedPreferences aGlobalSharedPreferences;
    /**
     * Made once at startup and reused for every save to the global file, so all global writes go
     * through this one editor.
     */
    private SharedPreferences.Editor aGlobalPreferenceEditor;

    private final Gson aGsonFactory = new Gson();

    private String aGlobalPreferencesFilename;
    /**
     * Stored with a trailing dot and put in front of every key, so each key is grouped under the
     * app domain.
     */
    private String aAppDomain;

    private IUserStorage aUserStorage;

    private SStorageService() {

    }

    /**
     * Creates the instance on first use; once startup has set the check flag, every later call
     * runs the initialization check and can throw from here.
     */
    public static IStorageService getStorageSingleton() {
        if (pStorageService == null) {
            pStorageService = new SStorageService();
        }

        if (((AService) pStorageService).aCheckForCorrectServiceInitialization) {
            ((AService) pStorageService).isServiceInitializedCorrectly(pStorageService.getAppContext());
        }

        return pStorageService;
    }

    /**
     * Checks if the service was properly initialized. Throws an IllegalStateException when the
     * base check passes but the storage or the user storage is missing.
     */
    @Override
    public boolean isServiceInitializedCorrectly(Context appContext) {
        // The base check in AService decides whether this check applies at all; when it returns
        // false, this method returns false without looking at the storage fields.
        if (super.isServiceInitializedCorrectly(appContext)) {
            // The global preference and editor are only required when a global preference file
            // name was given at startup.
            if (aAppContext == null || (pIsUsingGlobalPreference && (aGlobalSharedPreferences == null || aGlobalPreferenceEditor == null))) {
                throw new IllegalStateException("Storage not initialized. Make sure the method\n" +
                        "processServiceStartup is ran prior to working with this service");
            } else {
                if (aUserStorage == null)
                    throw new IllegalStateException("User Storage not initialized. Make sure the method\n" +
                            "processServiceStartup is ran and userDataClassType is defined, prior to working with this service");
                else {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Starts up the service with ifPreviousInstanceOnStartupAllowed set to false.
     */
    @Override
    public <UserItemType extends AUserItem> void processServiceStartup(Context appContext, String globalPreferencesFilename, String appDomain, Class<UserItemType> userDataClassType) {
        processServiceStartup(appContext, false, globalPreferencesFilename, appDomain, userDataClassType);
    }

    /**
     * Initializes the storage on the first startup. On a repeated startup a new instance replaces
     * the singleton and is started instead. Nothing happens when previous instances are allowed.
     */
    @Override
    public <UserItemType extends AUserItem> void processServiceStartup(Context appContext, boolean ifPreviousInstanceOnStartupAllowed, String globalPreferencesFilename, String appDomain, Class<UserItemType> userDataClassType) {
        // With previous instances allowed, the call does nothing at all, not even the first
        // initialization.
        if (!ifPreviousInstanceOnStartupAllowed) {
            if (!aServiceStartupProcessed) {
                initializeStorageService(appContext, globalPreferencesFilename, appDomain, userDataClassType);
                aServiceStartupProcessed = true;
                aCheckForCorrectServiceInitialization = true;
            } else {
                // A repeated startup builds a fresh instance and makes it the shared one; because
                // that instance has not yet been started, the recursive call takes the first
                // branch and initializes it.
                pStorageService = new SStorageService();
                pStorageService.processServiceStartup(appContext, ifPreviousInstanceOnStartupAllowed, globalPreferencesFilename, appDomain, userDataClassType);
            }
        }
    }

    /**
     * Method used to initialize default values of the service. Causes the class to be capable of
     * manipulating storage.
     */
    @Override
    public <UserItemType extends AUserItem> void initializeStorageService(Context appContext, String globalPreferencesFilename, String appDomain, Class<UserItemType> userDataClassType) {
        // The context is set before the file name is checked because the global preference below
        // is opened through it.
        aAppContext = appContext;

        // A null or empty file name means no global preference is used, and the initialization
        // check then skips the preference and editor.
        if (!StringUtils.isNullOrEmpty(globalPreferencesFilename)) {
            aGlobalPreferencesFilename = globalPreferencesFilename;
            aGlobalSharedPreferences = aAppContext.getSharedPreferences(aGlobalPreferencesFilename, Context.MODE_PRIVATE);
            aGlobalPreferenceEditor = aGlobalSharedPreferences.edit();

            pIsUsingGlobalPreference = true;
        } else {
            pIsUsingGlobalPreference = false;
        }

        // For example, appDomain "com.app" gives the prefix "com.app.", so key "token" is stored
        // as "com.app.token".
        aAppDomain = appDomain + ".";

        // Built last, after the context and prefix are set, because it is handed this service.
        aUserStorage = new UserStorage<>(userDataClassType, this);
    }

    /**
     * Saves an object as JSON to the global preference
     */

    @Override
    public <T> boolean saveObjectInGlobalPreference(String key, T value) {
        isServiceInitializedCorrectly(aAppContext);
        // Passes the global file name so that saveToPreference chooses the cached global editor.
        return saveObjectInPreference(aGlobalPreferencesFilename, key, value);
    }

    @Override
    public <T> boolean saveObjectInPreference(String preferenceFilename, String key, T value) {
        isServiceInitializedCorrectly(aAppContext);
        // The key is prefixed here and again inside saveToPreference; the contains check in
        // applyAppDomain keeps the second call from adding the prefix twice.
        key = applyAppDomain(key);

        // The JSON text is saved as a String, so it is read back with the String branch of
        // readFromPreference.
        final String json = aGsonFactory.toJson(value);

        return saveToPreference(preferenceFilename, key, json);
    }

    /**
     * Reads the value of a key from the global preference and return it parsed as a class
     */
    @Override
    public <T> boolean readObjectFromGlobalPreference(String key, AtomicReference<T> outObject, Class<T> classOfRetObject) {
        isServiceInitializedCorrectly(aAppContext);
        return readObjectFromPreference(aGlobalPreferencesFilename, key, outObject, classOfRetObject);
    }

    @Override
    public <T> boolean readObjectFromPreference(String preferenceFilename, String key, AtomicReference<T> outObject, Class<T> classOfRetObject) {
        isServiceInitializedCorrectly(aAppContext);
        key = applyAppDomain(key);

        AtomicReference<String> jsonObject = new AtomicReference<>();

        // Only a stored JSON string counts as found; Gson then builds the object of the requested
        // class from it.
        if (readFromPreference(preferenceFilename, key, jsonObject, String.class)) {
            outObject.set(aGsonFactory.fromJson(jsonObject.get(), classOfRetObject));
            return true;
        }

        return false;
    }

    /**
     * Saves a String, Boolean, Integer, Long or Float value to the given preference file.
     * Returns false for any other value type.
     */
    @Override
    public <T> boolean saveToPreference(String preferenceFilename, String key, T value) {
        SharedPreferences.Editor editor;

        isServiceInitializedCorrectly(aAppContext);
        // The global file uses the editor cached at startup, and any other file gets a new editor
        // each call.
        if (preferenceFilename.equals(aGlobalPreferencesFilename)) {
            editor = aGlobalPreferenceEditor;
        } else {
            final SharedPreferences sharedPreferences = aAppContext.getSharedPreferences(preferenceFilename, Context.MODE_PRIVATE);
            editor = sharedPreferences.edit();
        }

        // Locks on the service, so saves and reads from different threads do not run at the same
        // time through this instance.
        synchronized (this) {
            try {
                key = applyAppDomain(key);

                boolean success = true;

                // The value is matched on its runtime class; a null value matches no branch and
                // ends up returning false.
                if (String.class.isInstance(value)) {
                    editor.putString(key, (String) value);
                } else if (Boolean.class.isInstance(value)) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (Integer.class.isInstance(value)) {
                    editor.putInt(key, (Integer) value);
                } else if (Long.class.isInstance(value)) {
                    editor.putLong(key, (Long) value);
                } else if (Float.class.isInstance(value)) {
                    editor.putFloat(key, (Float) value);
                } else {
                    success = false;
                }

                if (success) {
                    // commit writes at once on the calling thread, so the value is on disk before
                    // true is returned.
                    editor.commit();
                    return true;
                }
            } catch (Exception e) {
            }
        }

        return false;
    }

    @Override
    public <T> boolean readFromPreference(String preferenceFilename, String key, AtomicReference<T> outObject, Class<T> classOfRetObject) {
        SharedPreferences sharedPreferences;

        isServiceInitializedCorrectly(aAppContext);
        // The caller must pass a holder because the result is returned through it and the boolean
        // only reports success.
        if (outObject == null) {
            throw new NullPointerException("outObject reference cannot be null as in this object will be stored return value");
        } else {
            if (preferenceFilename.equals(aGlobalPreferencesFilename)) {
                sharedPreferences = aGlobalSharedPreferences;
            } else {
                sharedPreferences = aAppContext.getSharedPreferences(preferenceFilename, Context.MODE_PRIVATE);
            }

            synchronized (this) {
                key = applyAppDomain(key);

                T value = null;

                // Only the String branch can return false for a missing key, because its default
                // is null; the other types return their defaults of false or 0, which are not
                // null, so they report true.
                if (classOfRetObject == String.class) {
                    value = classOfRetObject.cast(sharedPreferences.getString(key, null));
                } else if (classOfRetObject == Boolean.class) {
                    value = classOfRetObject.cast(sharedPreferences.getBoolean(key, false));
                } else if (classOfRetObject == Integer.class) {
                    value = classOfRetObject.cast(sharedPreferences.getInt(key, 0));
                } else if (classOfRetObject == Long.class) {
                    value = classOfRetObject.cast(sharedPreferences.getLong(key, 0));
                } else if (classOfRetObject == Float.class) {
                    value = classOfRetObject.cast(sharedPreferences.getFloat(key, 0));
                }

                // A class other than the five handled types leaves value null, so the method
                // returns false and outObject is left unchanged.
                if (value != null) {
                    outObject.set(value);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Encrypts a String and writes it to a file in internal storage.
     */
    @Override
    public boolean writeStringToInternalStorage(Context appContext, String fileName, String data) {
        // The check uses the stored context, but the file is written through the context passed
        // in.
        isServiceInitializedCorrectly(aAppContext);
        FileOutputStream fos;

        try {
            // The text is encrypted before writing, so the file only holds the string produced by
            // SecurityUtils.
            final String encodedString = SecurityUtils.encryptString(data);

            fos = appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            // Charset.forName("UTF-8").toString() gives the name "UTF-8", so the bytes are written
            // in UTF-8.
            fos.write(encodedString.getBytes(Charset.forName("UTF-8").toString()));
            fos.close();

            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ignored) {
        }

        return false;
    }

    /**
     * Reads an encrypted file from internal storage and stores its decrypted content in atomicString.
     */
    @Override
    public boolean readStringFromInternalStorage(Context appContext, String folderName, String fileName, AtomicReference<String> atomicString) {
        isServiceInitializedCorrectly(aAppContext);
        if (atomicString == null) {
            throw new NullPointerException("atomicString must be initialized with object prior to using this method");
        }

        FileInputStream fis = null;
        InputStreamReader isr = null;

        try {
            char[] inputBuffer;

            // getFileStreamPath returns a path inside the app files directory; a missing file
            // shows up as a FileNotFoundException from openFileInput, which ends in returning
            // false.
            final File file = appContext.getFileStreamPath(fileName);

            if (file != null) {
                fis = appContext.openFileInput(fileName);
                StringBuilder sb = new StringBuilder();
                isr = new InputStreamReader(fis);
                inputBuffer = new char[1024];
                int index = 0;

                // Reads the file 1024 chars at a time and appends only the count actually read in
                // each pass.
                while ((index = isr.read(inputBuffer)) != -1) {
                    sb.append(inputBuffer, 0, index);
                }

                fis.close();

                // The whole file is read first and then decrypted once, which matches the single
                // encrypted string written by writeStringToInternalStorage.
                atomicString.set(SecurityUtils.decryptDataToString(sb.toString()));

                return true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
        } finally {
            try {
                if (isr != null) {
                    isr.close();
                }

                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    public boolean deleteFileFromInternalStorage(Context appContext, String fileName) {
        isServiceInitializedCorrectly(aAppContext);
        File fileToDelete = appContext.getFileStreamPath(fileName);

        if (fileToDelete != null) {
            // Returns the result of File.delete, which is false when the file does not exist or
            // cannot be removed.
            return fileToDelete.delete();
        } else {
            return true;
        }
    }

    /**
     * Returns default application context retrieved by initialization
     */
    @Override
    public Context getAppContext() {
        isServiceInitializedCorrectly(aAppContext);
        return aAppContext;
    }

    @Override
    public String getGlobalPreferencesFilename() {
        isServiceInitializedCorrectly(aAppContext);
        return aGlobalPreferencesFilename;
    }

    @Override
    public <UserItemType extends AUserItem> UserItemType getCurrentUserItem() {
        return getCurrentUserItem(false);
    }

    @Override
    public <UserItemType extends AUserItem> UserItemType getCurrentUserItem(boolean beginReadWriteTransaction) {
        isServiceInitializedCorrectly(aAppContext);
        // The transaction flag is passed straight to the user storage, and saveCurrentUserItem
        // passes its matching finish flag the same way.
        return aUserStorage.getCurrentUserItem(aAppContext, beginReadWriteTransaction);
    }

    @Override
    public <UserItemType extends AUserItem> boolean saveCurrentUserItem(UserItemType currentUserItem) {
        return saveCurrentUserItem(currentUserItem, false);
    }

    @Override
    public <UserItemType extends AUserItem> boolean saveCurrentUserItem(UserItemType currentUserItem, boolean finishReadWriteTransaction) {
        isServiceInitializedCorrectly(aAppContext);
        return aUserStorage.storeCurrentUser(aAppContext, currentUserItem, finishReadWriteTransaction);
    }

    @Override
    public void clearCurrentUser() {
        // Hands the stored context to the user storage to clear the current user.
        aUserStorage.clearCurrentUser(aAppContext);
    }

    @Override
    public <UserItemType extends AUserItem> UserItemType getUserItem(String userId) {
        isServiceInitializedCorrectly(aAppContext);
        return aUserStorage.getUser(aAppContext, userId);
    }

    @Override
    public <UserItemType extends AUserItem> boolean saveUserItem(UserItemType userItem) {
        isServiceInitializedCorrectly(aAppContext);
        return aUserStorage.storeUser(aAppContext, userItem);
    }

    /******************************************************************************************************************************
     * PRIVATE CLASS METHODS
     *****************************************************************************************************************************/
    private String applyAppDomain(String key) {
        isServiceInitializedCorrectly(aAppContext);
        // The check looks for the prefix anywhere in the key, so a key that already contains it,
        // such as one prefixed earlier, is left as it is.
        if (!key.contains(aAppDomain)) {
            key = aAppDomain + key;
        }

        return key;
    }
}
