/*
 * Persists app data through static methods: the current user as Gson JSON under one private
 * SharedPreferences key, each user as an encrypted JSON file in internal storage named by user id
 * plus ".usr", and visual avatars, audio avatars and recordings as raw byte files below
 * Finals.EXTERNAL_OUTPUT_DIR. Current-user and user-file access takes aCurrentUserLock, and
 * incoming MUserItem data is merged into the stored item by updateUserItem, with EUserUpdateType
 * choosing which fields are copied. Decoded avatar bitmaps sit in a bounded insertion-ordered
 * cache that updateVisualAvatar invalidates. Ids of replaced avatars collect in a list that
 * getUserIdsOfUpdatedAvatars drains. When the stored app version differs from the installed one,
 * checkIfStoredDataShouldBeCleaned wipes the external tree, the private files directory and the
 * preferences, then records the new version code.
 */
package pl.weltarix.lanrera.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.zalnotor.tokulibraryandroid.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.helpers.LanreRaUtils;
import pl.weltarix.lanrera.model.ABaseUserItem;
import pl.weltarix.lanrera.model.MUserItem;

public class StorageInfo
{
    /**
     * Sentinel returned by both getFileLength overloads when the file is absent or the file type
     * is not handled; real lengths are never negative, so -1 cannot collide with one.
     */
    public static final int FILE_DOESNT_EXIST = -1;
    private static final String APPLICATION_RUNS_KEY = "APPLICATION_RUNS_KEY";

    /**
     * Maps a user id to its decoded avatar; a LinkedHashMap keeps insertion order, which
     * getVisualAvatarsBmp relies on to evict the oldest entry first. The 25 is only the initial
     * capacity, not the limit.
     */
    private static Map<String, Bitmap> aBmpCache = new LinkedHashMap<String, Bitmap>(25);
    /**
     * Upper bound on cached bitmaps; once the cache holds 251 entries, the earliest inserted one
     * is dropped.
     */
    private static int aMaxCacheBitmaps = 250;
    /**
     * Guards the current-user preference entry and the per-user files. Java monitors are
     * reentrant, so a method holding it can call getCurrentUser, storeCurrentUser or storeUser,
     * which take it again, without deadlocking.
     */
    private static final Object aCurrentUserLock = new Object();
    /**
     * Copy-on-write list, so iterators over it are snapshots that stay valid while
     * getUserIdsOfUpdatedAvatars removes entries.
     */
    private static CopyOnWriteArrayList<String> aUpdatedUsersAvatars = new CopyOnWriteArrayList<>();

    /**
     * Returns null when no current user was stored, because getString yields the null default and
     * Gson's fromJson returns null for null input.
     */
    public static MUserItem getCurrentUser(Context context)
    {
        synchronized (aCurrentUserLock)
        {
            //Retrieve the values
            SharedPreferences sett;
            sett = context.getSharedPreferences(Finals.PREF_KEY, Context.MODE_PRIVATE);
            String cui_str = sett.getString(Finals.CURRENT_USER_ITEM, null);
            Gson gson = new Gson();
            return gson.fromJson(cui_str, MUserItem.class);
        }
    }

    /**
     * Merges into the stored current user when one exists, keeping its other fields and copying
     * only what type selects. Otherwise it stores userItem whole. The read and the write happen
     * under one hold of the lock, so no other locked writer can interleave between them.
     */
    public static void storeOrUpdateCurrentUser(Context context, MUserItem userItem,
                                                EUserUpdateType type)
    {
        synchronized (aCurrentUserLock)
        {
            MUserItem cui = getCurrentUser(context);
            if (cui != null)
            {
                updateUserItem(cui, userItem, type);
                storeCurrentUser(context, cui);
            }
            else
                storeCurrentUser(context, userItem);
        }
    }

    /**
     * Writes the preference entry and then the user's own file, so getCurrentUser and getUser(id)
     * return the same data afterwards. commit() writes synchronously before storeUser runs.
     */
    public static void storeCurrentUser(Context context, MUserItem cui)
    {
        synchronized (aCurrentUserLock)
        {
            SharedPreferences sett;
            sett = context.getSharedPreferences(Finals.PREF_KEY, Context.MODE_PRIVATE);

            // store the object
            Gson gson = new Gson();
            String json = gson.toJson(cui);
            sett.edit().putString(Finals.CURRENT_USER_ITEM, json).commit();

            // store user
            storeUser(context, cui);
        }

    }

    /**
     * Unlike storeCurrentUser, this keeps the password already stored: whatever aPassword the
     * caller passed is overwritten by the stored value before saving. It reads the stored user
     * first and expects one to exist.
     */
    public static void updateCurrentUser(Context context, MUserItem cui)
    {
        synchronized (aCurrentUserLock)
        {
            MUserItem storedUserItem = StorageInfo.getCurrentUser(context);
            SharedPreferences sett;
            sett = context.getSharedPreferences(Finals.PREF_KEY, Context.MODE_PRIVATE);
            cui.aPassword = storedUserItem.aPassword;

            // store the object
            Gson gson = new Gson();
            String json = gson.toJson(cui);
            sett.edit().putString(Finals.CURRENT_USER_ITEM, json).commit();

            // store user
            storeUser(context, cui);
        }
    }

    /**
     * Same merge as storeOrUpdateCurrentUser, but against the user's own file, and the preference
     * entry is left untouched. The lookup and the write each take the lock on their own.
     */
    public static void storeOrUpdateUser(Context context, MUserItem userItem,
                                         EUserUpdateType type)
    {
        MUserItem ui = StorageInfo.getUser(context, userItem.getUserId(), MUserItem.class);
        if (ui != null)
        {
            updateUserItem(ui, userItem, type);
            storeUser(context, ui);
        }
        else
            storeUser(context, userItem);
    }

    /**
     * The file name is the user id plus ".usr" inside the app's private files directory. Content
     * is encrypted by writeStringToInternalStorage, so it must be read back through getUser, not
     * as plain JSON.
     */
    public static <T extends ABaseUserItem> void storeUser(Context context, T baseUserItem)
    {
        synchronized (aCurrentUserLock)
        {
            Gson gson = new Gson();
            String json = gson.toJson(baseUserItem);
            writeStringToInternalStorage(context, baseUserItem.getUserId() + ".usr", json);
        }
    }

    public static <T extends ABaseUserItem> T getUser(Context context, String userId,
                                                      Class<T> returnClassType)
    {
        synchronized (aCurrentUserLock)
        {
            // readStringFromInternalStorage opens the file by name alone, so the folder argument
            // does not change where it looks; this matches where storeUser writes.
            String json = readStringFromInternalStorage(context, Finals.FOLDER_OTHER_USERS_PATH,
                userId + ".usr");
            // A null result covers a missing file and read failures alike; in both cases the
            // method reports no user.
            if (json == null)
                return null;

            Gson gson = new Gson();
            return gson.fromJson(json, returnClassType);
        }
    }

    /**
     * Removes only the current-user entry. The user's own ".usr" file and the other preferences
     * stay in place.
     */
    public static void clearLastLoginInfo(Context context)
    {
        SharedPreferences sett;
        sett = context.getSharedPreferences(Finals.PREF_KEY, Context.MODE_PRIVATE);
        sett.edit().remove(Finals.CURRENT_USER_ITEM).commit();

    }

    public static int getNumberOfApplicationRuns(Context appContext)
    {
        SharedPreferences sett;
        sett = appContext.getSharedPreferences(Finals.PREF_KEY, Context.MODE_PRIVATE);

        // Defaults to 0 when the counter was never written.
        return sett.getInt(APPLICATION_RUNS_KEY, 0);
    }

    /**
     * Read, add one, commit, then return the new value. Example: a stored 4 becomes 5 and 5 is
     * returned, and the very first call returns 1. The two steps are not done under any lock.
     */
    public static int incrementNumberOfApplicationRuns(Context appContext)
    {
        SharedPreferences sett;
        sett = appContext.getSharedPreferences(Finals.PREF_KEY, Context.MODE_PRIVATE);

        int nrOfRuns = getNumberOfApplicationRuns(appContext);
        sett.edit().putInt(APPLICATION_RUNS_KEY, ++nrOfRuns).commit();
        return nrOfRuns;
    }

    public static boolean doesCurrentUserExists(Context context)
    {
        MUserItem cui = StorageInfo.getCurrentUser(context);
        if (cui == null)
            return false;

        return true;
    }

    /**
     * An empty array is refused before anything changes, so a cached bitmap survives a rejected
     * update.
     */
    public static boolean updateVisualAvatar(String userId, byte[] bytes)
    {
        boolean wasOperationSuccessful;
        if (bytes.length == 0)
            return false;

        // drop the cached bitmap so the updated image is decoded on next access
        if (aBmpCache.containsKey(userId))
            aBmpCache.remove(userId);

        wasOperationSuccessful = writeBytesToFile(Finals.FOLDER_VISUAL_AVATARS_PATH, userId + ".img", bytes);
        // The user id is queued only after the bytes reach disk, so readers of the list see only
        // avatars that were actually replaced.
        if (wasOperationSuccessful)
        {
            aUpdatedUsersAvatars.add(userId);
        }

        return wasOperationSuccessful;
    }

    /**
     * Both iterators are snapshots of the same moment. The first walks the snapshot to remove each
     * listed id from the live list, and the second is returned and still yields every id even
     * though the list is now emptied. Example: with ids a and b queued, the caller iterates a and
     * b and the list is left empty. An id queued after the snapshots stays for the next call.
     */
    public static Iterator<String> getUserIdsOfUpdatedAvatars()
    {
        Iterator<String> avatarsToRemove = aUpdatedUsersAvatars.iterator();
        Iterator<String> iteratorToReturn = aUpdatedUsersAvatars.iterator();
        while (avatarsToRemove.hasNext())
            aUpdatedUsersAvatars.remove(avatarsToRemove.next());

        return iteratorToReturn;
    }

    public static boolean checkIfVisualAvatarExists(String userId)
    {
        // Null or empty ids are rejected early, which keeps a bare ".img" name from being checked.
        if (StringUtils.isNullOrEmpty(userId))
            return false;

        return checkIfFileExists(Finals.FOLDER_VISUAL_AVATARS_PATH, userId + ".img");
    }

    public static Bitmap getVisualAvatarsBmp(String userId)
    {
        Bitmap bmpToReturn = null;
        // A cached null also counts as a hit, so a decode that yields null is served from the
        // cache on later calls without re-reading the file.
        if (aBmpCache.containsKey(userId))
        {
            bmpToReturn = aBmpCache.get(userId);
        }
        else
        {
            byte[] imgArray = readBytesFromFile(Finals.FOLDER_VISUAL_AVATARS_PATH, userId + ".img");
            // A missing file, a folder escape or a read error all return null without caching
            // anything, so a later call tries the disk again.
            if (imgArray == null)
                return null;
            aBmpCache.put(userId, BitmapFactory.decodeByteArray(imgArray, 0, imgArray.length));
            // Eviction happens after the insert, so the map briefly holds one entry over the
            // limit. With insertion order, the first entry from the iterator is the oldest, and it
            // can never be the one just added.
            if (aBmpCache.size() > aMaxCacheBitmaps)
            {
                Iterator<Map.Entry<String, Bitmap>> iterator = aBmpCache.entrySet().iterator();
                if (iterator.hasNext())
                {
                    Map.Entry<String, Bitmap> entry = iterator.next();
                    aBmpCache.remove(entry.getKey());
                }
            }
            bmpToReturn = aBmpCache.get(userId);
        }

        return bmpToReturn;
    }

    /**
     * Raw file bytes, bypassing the bitmap cache.
     */
    public static byte[] getVisualAvatar(String userId)
    {
        return readBytesFromFile(Finals.FOLDER_VISUAL_AVATARS_PATH, userId + ".img");
    }

    /**
     * Unlike updateVisualAvatar, this accepts empty arrays and does not record the id in the
     * updated-avatar list.
     */
    public static boolean updateAudioAvatar(String userId, byte[] bytes)
    {
        return writeBytesToFile(Finals.FOLDER_AUDIO_AVATARS_PATH, userId + ".aud",
            bytes);
    }

    public static byte[] getAudioAvatar(String userId)
    {
        return readBytesFromFile(Finals.FOLDER_AUDIO_AVATARS_PATH, userId + ".aud");
    }

    /**
     * Reads the whole stream into memory, then stores it like the byte-array overload.
     */
    public static void storeOrUpdateRecording(String notificationId, InputStream is)
    {
        byte[] record = LanreRaUtils.getBytesFromStream(is);
        storeOrUpdateRecording(notificationId, record);
    }

    public static void storeOrUpdateRecording(String notificationId, byte[] recording)
    {
        // LanreRaUtils decides the full path from the notification id. The path-based
        // writeBytesToFile is used, so the folder-containment check does not run here.
        String filePath = LanreRaUtils.getRecordingFilePath(notificationId);
        writeBytesToFile(filePath, recording);
    }

    public static byte[] getRecording(String notificationId)
    {
        return readBytesFromFile(LanreRaUtils.getRecordingFilePath(notificationId));
    }

    /**
     * The pathToWrite argument is not used; the bytes go to the app's private files directory
     * under filename.
     */
    public static boolean writeToInternalStorage(Context appContext, String pathToWrite,
                                                 String filename, byte[] bytes)
    {
        return writeToInternalStorage(appContext, filename, bytes);
    }

    public static boolean writeToInternalStorage(Context appContext, String filename,
                                                 byte[] bytes)
    {
        // openFileOutput with MODE_PRIVATE truncates an existing file. True is returned only after
        // both the write and the close succeed.
        FileOutputStream fos;
        try
        {
            fos = appContext.openFileOutput(filename, Context.MODE_PRIVATE);
            fos.write(bytes);
            fos.close();
            return true;
        }
        catch (FileNotFoundException fnfe)
        {
            fnfe.printStackTrace();
        }
        catch (IOException ioe)
        {
            // do nothing for now
        }
        return false;
    }

    /**
     * The pathToRead argument is not used; the file is looked up by name in the private files
     * directory.
     */
    public static byte[] readFromInternalStorage(Context appContext, String pathToRead,
                                                 String filename)
    {
        return readFromInternalStorage(appContext, filename);
    }

    public static byte[] readFromInternalStorage(Context appContext, String filename)
    {
        FileInputStream fis = null;
        ByteArrayOutputStream baos = null;
        byte[] toReturn = null;
        try
        {
            File cacheFile = appContext.getFileStreamPath(filename);
            if (cacheFile == null)// cache file doesn't exists
                return null;

            // When the file is absent, openFileInput throws FileNotFoundException, which is
            // caught, so the method returns null.
            fis = appContext.openFileInput(filename);
            baos = new ByteArrayOutputStream();

            // Copies in 1 KB chunks until read reports end of stream with -1, so files of any size
            // are read whole.
            byte[] b = new byte[1024];
            int bytesRead;
            while ((bytesRead = fis.read(b)) != -1)
            {
                baos.write(b, 0, bytesRead);
            }
            fis.close();
            toReturn = baos.toByteArray();

        }
        catch (FileNotFoundException fnfe)
        {
            fnfe.printStackTrace();
        }
        catch (IOException ioe)
        {
            // do nothing for now
        }
        finally
        {
            // The stream may already be closed on the success path; closing a FileInputStream a
            // second time does nothing, so this cleanup is also harmless after a successful read.
            try
            {
                if (baos != null)
                    baos.close();
                if (fis != null)
                    fis.close();
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }

        return toReturn;
    }

    public static boolean writeStringToInternalStorage(Context appContext, String filePath,
                                                       String data)
    {
        FileOutputStream fos;
        try
        {
            // The string is encrypted before being encoded as UTF-8, so the file holds ciphertext.
            // readStringFromInternalStorage reverses both steps.
            data = LanreRaUtils.encryptString(data);
            fos = appContext.openFileOutput(filePath, Context.MODE_PRIVATE);
            fos.write(data.getBytes(Charset.forName("UTF-8")));
            fos.close();
            return true;
        }
        catch (FileNotFoundException fnfe)
        {
            fnfe.printStackTrace();
        }
        catch (IOException ioe)
        {
            // do nothing for now
        }
        return false;
    }

    public static String readStringFromInternalStorage(Context appContext, String pathToRead,
                                                       String filename)
    {
        FileInputStream fis = null;
        InputStreamReader isr = null;
        StringBuilder sb;
        String toReturn = null;
        try
        {
            File cacheFile = appContext.getFileStreamPath(filename);
            if (cacheFile == null)// cache file doesn't exists
                return null;

            fis = appContext.openFileInput(filename);
            sb = new StringBuilder();
            // InputStreamReader uses the platform default charset, which is UTF-8 on Android,
            // matching the UTF-8 bytes written above.
            isr = new InputStreamReader(fis);

            char[] b = new char[1024];
            int bytesRead;
            while ((bytesRead = isr.read(b)) != -1)
            {
                sb.append(b, 0, bytesRead);
            }
            fis.close();

            toReturn = sb.toString();
            // Decryption runs on the full text only after the whole file is read, since the
            // ciphertext cannot be handled in pieces.
            toReturn = LanreRaUtils.decryptDataToString(toReturn);

        }
        catch (FileNotFoundException fnfe)
        {
            fnfe.printStackTrace();
        }
        catch (IOException ioe)
        {
            // do nothing for now
        }
        finally
        {
            try
            {
                if (isr != null)
                    isr.close();
                if (fis != null)
                    fis.close();
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }

        return toReturn;
    }

    public static boolean writeBytesToFile(String folder, String nameOfFile, byte[] bytes)
    {
        // The folder is created on demand below the external output directory, so the first avatar
        // written for a folder also creates that folder.
        File fileDir = new File(Finals.EXTERNAL_OUTPUT_DIR, folder);
        if (!fileDir.exists())
            fileDir.mkdirs();

        File file = new File(fileDir, nameOfFile);
        // Rejects names that resolve outside the folder. For example, "../x.img" resolves to the
        // parent directory, which does not start with the folder path, so false is returned and
        // nothing is written.
        if (!isInsideFolder(fileDir, file))
            return false;

        return writeBytesToFile(file.getPath(), bytes);
    }

    private static boolean isInsideFolder(File folder, File file)
    {
        try
        {
            // The trailing separator stops a sibling folder sharing the prefix from passing. For
            // example, ".../Avatars2/f" does not start with ".../Avatars/", although it does start
            // with ".../Avatars". Canonical paths also resolve ".." and symbolic links before the
            // comparison.
            String folderPath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // A path that cannot be resolved is treated as outside, so callers refuse the
            // operation.
            return false;
        }
    }

    public static boolean writeBytesToFile(String pathToFile, byte[] bytes)
    {
        File file = new File(pathToFile);
        // An existing file is deleted before writing. A new file's parent directories are created
        // first, because FileOutputStream does not create them.
        if (file.exists())
            file.delete();
        else
        {
            file.getParentFile().mkdirs();
        }

        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(file);
        }
        catch (FileNotFoundException e1)
        {
            e1.printStackTrace();
            return false;
        }
        // A failed write still closes the stream before returning false, so the file handle is
        // released.
        try
        {
            fos.write(bytes);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            try
            {
                fos.close();
            }
            catch (IOException e2)
            {
                e2.printStackTrace();
            }
            return false;
        }
        // True is returned only when the close also succeeds, because buffered data may only reach
        // the file on close.
        try
        {
            fos.close();
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public static byte[] readBytesFromFile(String folder, String nameOfFile)
    {
        File fileDir = new File(Finals.EXTERNAL_OUTPUT_DIR, folder);
        // A missing folder means no file can be there, so null is returned without creating
        // anything, unlike the write path.
        if (!fileDir.exists())
            return null;

        File file = new File(fileDir, nameOfFile);
        if (!isInsideFolder(fileDir, file))
            return null;

        return readBytesFromFile(file.getPath());
    }

    /**
     * @param folder The name of the folder in data folder: 'folder'/nameOfFile
     * @param nameOfFile The filename
     * @return true if exists, false if not
     */
    public static boolean checkIfFileExists(String folder, String nameOfFile)
    {
        File fileDir = new File(Finals.EXTERNAL_OUTPUT_DIR, folder);
        if (!fileDir.exists())
            return false;

        File file = new File(fileDir, nameOfFile);
        if (!isInsideFolder(fileDir, file))
            return false;
        if (!file.exists())
            return false;

        return true;
    }

    /**
     * Returns null for a missing file, a failed open or a failed close. A read error that happens
     * after a successful open leaves the result null, because it is only set once the loop ends.
     */
    public static byte[] readBytesFromFile(String pathToFile)
    {
        File file = new File(pathToFile);
        if (!file.exists())
            return null;

        byte[] toReturn = null;
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(file);
        }
        catch (FileNotFoundException e1)
        {
            e1.printStackTrace();
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int bytesRead;
        try
        {
            while ((bytesRead = fis.read(b)) != -1)
            {
                baos.write(b, 0, bytesRead);
            }
            toReturn = baos.toByteArray();
            baos.close();
        }
        catch (IOException e)
        {

            e.printStackTrace();
        }
        finally
        {
            try
            {
                fis.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // The result is discarded when closing fails, so callers get null instead of data
                // from a stream that ended in an error.
                toReturn = null;
            }
        }
        return toReturn;
    }

    /*
     * @param folder is the path of the folder of nameOfFile inside the external output dir,
     * i.e. LanreRaData, LanreRaData/AudioAvatars etc.
     */
    public static String readStringFromFile(String folder, String nameOfFile)
    {
        File fileDir = new File(Finals.EXTERNAL_OUTPUT_DIR, folder);
        if (!fileDir.exists())
            return null;

        File file = new File(fileDir, nameOfFile);
        if (!isInsideFolder(fileDir, file))
            return null;
        if (!file.exists())
            return null;

        String toReturn = null;
        FileInputStream fis = null;
        InputStreamReader isr = null;
        try
        {
            fis = new FileInputStream(file);
        }
        catch (FileNotFoundException e1)
        {
            e1.printStackTrace();
            return null;
        }
        StringBuilder sb = new StringBuilder();

        char[] b = new char[1024];
        int bytesRead;
        try
        {
            // The reader uses the platform default charset, UTF-8 on Android.
            isr = new InputStreamReader(fis);
            while ((bytesRead = isr.read(b)) != -1)
            {
                sb.append(b, 0, bytesRead);
            }
            toReturn = sb.toString();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                isr.close();
                fis.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // As in readBytesFromFile, a failed close turns the result into null.
                toReturn = null;
            }
        }
        return toReturn;
    }

    /**
     * Selects which fields updateUserItem copies from the incoming item into the stored one.
     */
    public enum EUserUpdateType
    {
        GET_ADVERTISEMENT_SETTING,
        CONNECT,
        GET_USER_INFO,
        PASSWORD_FIELD,
        CHANNEL_FIELD,
        PREFERENCES,
        EDIT_DATA_PREFERENCES,
        RATING_FIELD,
        LANGUAGE_FIELD;
    }

    /**
     * Only RECORDING is handled by getFileLength, renameFile and getNextTempFileName; the other
     * values take their default branches.
     */
    public enum EFileType
    {
        RECORDING,
        AVATAR_IMAGE,
        AUDIO_AVATAR;
    }

    /**
     * Example: a RECORDING name is turned into a full path and measured, while AVATAR_IMAGE or
     * AUDIO_AVATAR gives FILE_DOESNT_EXIST.
     */
    public static long getFileLength(String fileName, EFileType fileType)
    {
        long toReturn;
        switch (fileType)
        {
            case RECORDING:
                toReturn = getFileLength(LanreRaUtils.getRecordingFilePath(fileName));
                break;

            default:
                toReturn = FILE_DOESNT_EXIST;
        }

        return toReturn;
    }

    public static long getFileLength(String completeFileName)
    {
        File file = new File(completeFileName);
        if (file.exists() == false)
            return FILE_DOESNT_EXIST;

        long lengthOfFile = file.length();
        // A negative length is only logged; the value is still returned as is.
        if (lengthOfFile < 0)
        {
            LanreRaUtils.logToFile(DataLinkManager.s_Context,
                "Negative length of the filePath! Length of the file stated: " + lengthOfFile
                    + "; filePath: " + completeFileName);
        }

        return file.length();
    }

    /**
     * Both names are mapped through the recording path, so a recording is renamed within the
     * recording location. The result is File.renameTo's, which is false on failure and for
     * unhandled types.
     */
    public static boolean renameFile(String sourceFileName, String destFileName,
                                     EFileType fileType)
    {
        boolean toReturn;
        File sourceFile;
        switch (fileType)
        {
            case RECORDING:
                sourceFile = new File(LanreRaUtils.getRecordingFilePath(sourceFileName));
                toReturn = sourceFile.renameTo(new File(LanreRaUtils.getRecordingFilePath(
                        destFileName)));

                break;

            default:
                toReturn = false;
        }

        return toReturn;
    }

    /*
     * Returns null when no free name is found or the file type is not supported.
     */
    public static String getNextTempFileName(EFileType fileType)
    {
        String toReturn = null;
        String tempFileNameStart = "temp_";
        String temp;
        switch (fileType)
        {
            case RECORDING:
                // Probes temp_0, temp_1 and so on, and returns the first name whose recording file
                // does not exist. Example: when temp_0 and temp_1 exist, temp_2 is returned. The
                // name is not reserved, so two callers may receive the same one.
                for (int a = 0; a < Integer.MAX_VALUE; ++a)
                {
                    temp = tempFileNameStart + a;
                    File file = new File(LanreRaUtils.getRecordingFilePath(temp));
                    if (file.exists())
                        continue;

                    return temp;
                }

                break;

            default:

        }

        return toReturn;
    }

    /**
     * Removes only the direct children of the current-users and other-users folders under the
     * external output directory, then the folders themselves.
     */
    public static void deleteOldFolders()
    {
        File file = new File(Finals.EXTERNAL_OUTPUT_DIR, Finals.FOLDER_CURRENT_USERS_PATH);
        if (file.exists())
        {
            File[] files = file.listFiles();
            for (File file2 : files)
                file2.delete();

            file.delete();
        }
        file = new File(Finals.EXTERNAL_OUTPUT_DIR, Finals.FOLDER_OTHER_USERS_PATH);
        if (file.exists())
        {
            File[] files = file.listFiles();
            for (File file2 : files)
                file2.delete();

            file.delete();
        }
    }

    public static void checkIfStoredDataShouldBeCleaned(Context appContext)
    {
        PackageInfo pInfo = null;
        try
        {
            pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // Without package info the installed version is unknown, so nothing is cleaned.
        if (pInfo == null)
            return;

        SharedPreferences prefs = appContext.getSharedPreferences(Finals.PREF_KEY, Context.MODE_PRIVATE);
        int storedAppVersion = prefs.getInt(Finals.APP_VERSION_KEY, -1);
        // A missing key reads as -1, which never equals a real version code, so a first launch
        // with no recorded version also cleans stored data.
        if (storedAppVersion == pInfo.versionCode)
            return;

        cleanStoredData(appContext);

        // The version is written only after cleaning, because cleanStoredData clears every
        // preference key; writing it first would lose it and trigger another wipe on the next
        // launch.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(Finals.APP_VERSION_KEY, pInfo.versionCode);
        editor.commit();
    }

    /**
     * Clears the external LanreRaData tree, the private files directory and every preference key,
     * including the current user, the run count and APP_VERSION_KEY.
     */
    public static void cleanStoredData(Context appContext)
    {
        // The external tree is removed first, then private files, then preferences.
        deleteLanreRaExtFolder();
        cleanInternalStorage(appContext);

        // clean shared preferences
        SharedPreferences prefs = appContext.getSharedPreferences(Finals.PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    public static void deleteLanreRaExtFolder()
    {
        File lanreRaExtFolder = new File(Finals.EXTERNAL_OUTPUT_DIR, Finals.LANRERA_ROOT_FOLDER_NAME);
        if (lanreRaExtFolder.exists())
        {
            deleteFolderContent(lanreRaExtFolder);
            lanreRaExtFolder.delete();
        }
    }

    /**
     * Empties the app's private files directory, user ".usr" files included, then tries to remove
     * the directory itself.
     */
    public static void cleanInternalStorage(Context appContext)
    {
        // delete folder files
        File rootDir = appContext.getFilesDir();
        if (rootDir != null && rootDir.isDirectory())
            deleteFolderContent(rootDir);

        // delete folder itself
        if (rootDir != null)
            rootDir.delete();
    }

    /**
     * Depth-first: each subdirectory is emptied before its own delete call, because File.delete
     * fails on a directory that still has entries.
     */
    private static void deleteFolderContent(File rootDir)
    {
        File[] files = rootDir.listFiles();
        for (File file : files)
        {
            if (file.isDirectory())
                deleteFolderContent(file);

            file.delete();
        }
    }

    /**
     * Only the fields chosen by type are copied into previousUserItem, which the callers then
     * save. Most branches copy strings only when they are non-empty, numbers only when non-zero
     * and objects only when non-null, so a partial update keeps stored values. Example: CONNECT
     * with an empty email keeps the stored email but still overwrites premium.
     */
    private static void updateUserItem(MUserItem previousUserItem, MUserItem newUserItem,
                                       EUserUpdateType type)
    {
        switch (type)
        {
            case GET_ADVERTISEMENT_SETTING:
                previousUserItem.aDisplayAdvertisements = newUserItem.aDisplayAdvertisements;
                break;

            case CONNECT:
            {
                if (!StringUtils.isNullOrEmpty(newUserItem.nick))
                    previousUserItem.nick = newUserItem.nick;

                if (!StringUtils.isNullOrEmpty(newUserItem.email))
                    previousUserItem.email = newUserItem.email;

                if (!StringUtils.isNullOrEmpty(newUserItem.aPassword))
                    previousUserItem.aPassword = newUserItem.aPassword;

                if (!StringUtils.isNullOrEmpty(newUserItem.login))
                    previousUserItem.login = newUserItem.login;

                // premium is a value the incoming item always carries, so it is copied without a
                // check, and so is the channels language below.
                previousUserItem.premium = newUserItem.premium;

                if (newUserItem.aSelectedChannel != null)
                    previousUserItem.aSelectedChannel = newUserItem.aSelectedChannel;

                if (newUserItem.aModifyDate != 0)
                    previousUserItem.aModifyDate = newUserItem.aModifyDate;

                previousUserItem.setChannelsLanguage(newUserItem.getChannelsLanguage());

            }
            break;

            case GET_USER_INFO:
            {

                if (!StringUtils.isNullOrEmpty(newUserItem.nick))
                    previousUserItem.nick = newUserItem.nick;

                previousUserItem.premium = newUserItem.premium;

                if (newUserItem.avatars_date != 0)
                    previousUserItem.avatars_date = newUserItem.avatars_date;

                if (newUserItem.aModifyDate != 0)
                    previousUserItem.aModifyDate = newUserItem.aModifyDate;

                if (!StringUtils.isNullOrEmpty(newUserItem.car))
                    previousUserItem.car = newUserItem.car;

                if (!StringUtils.isNullOrEmpty(newUserItem.served_by))
                    previousUserItem.served_by = newUserItem.served_by;

                // rating and pIfUpdateAvatarImage are copied unconditionally, so an incoming
                // default value replaces the stored one.
                previousUserItem.rating = newUserItem.rating;

                if (!StringUtils.isNullOrEmpty(newUserItem.avatar_picture))
                    previousUserItem.avatar_picture = newUserItem.avatar_picture;

                previousUserItem.pIfUpdateAvatarImage = newUserItem.pIfUpdateAvatarImage;
            }
            break;

            case PASSWORD_FIELD:
                previousUserItem.aPassword = newUserItem.aPassword;
                break;

            case CHANNEL_FIELD:
                if (newUserItem.aSelectedChannel != null)
                    previousUserItem.aSelectedChannel = newUserItem.aSelectedChannel;

                break;

            case PREFERENCES:
                previousUserItem.aNotificationSoundOn = newUserItem.aNotificationSoundOn;
                previousUserItem.aPlayAudioAvatars = newUserItem.aPlayAudioAvatars;
                previousUserItem.aEcho = newUserItem.aEcho;
                previousUserItem.setChannelsLanguage(newUserItem.getChannelsLanguage());
                break;

            // These three fields are copied without emptiness checks, so an empty or null value
            // from an edit overwrites the stored one.
            case EDIT_DATA_PREFERENCES:
                previousUserItem.nick = newUserItem.nick;
                previousUserItem.aPassword = newUserItem.aPassword;
                previousUserItem.car = newUserItem.car;
                break;

            case RATING_FIELD:
                previousUserItem.rating = newUserItem.rating;
                break;

            case LANGUAGE_FIELD:
                previousUserItem.setChannelsLanguage(newUserItem.getChannelsLanguage());
                break;

            default:
                // do nothing
        }
    }
}
