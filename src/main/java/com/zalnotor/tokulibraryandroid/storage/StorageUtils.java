/*
 * Gathers static file helpers for app-private internal storage, the external storage root and a
 * hidden temp folder under that root. Internal files are reached through the Context file API by
 * bare file name, and external files through plain File paths built from
 * Environment.getExternalStorageDirectory. Most helpers return a boolean, null or a File and print
 * or drop their exceptions instead of throwing them.
 */
package com.zalnotor.tokulibraryandroid.storage;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.Nullable;

import com.zalnotor.tokulibraryandroid.utils.StreamUtils;
import com.zalnotor.tokulibraryandroid.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * This class holds static methods that are used to validate, read, write and move data to | from the
 * device internal, external and temporary storage
 *
 */

public final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * Returns true if sd is mounted
     */
    public static boolean isSDMounted() {
        // A read-only mount reports a different state, so only a fully mounted, writable card
        // gives true.
        String sdState = android.os.Environment.getExternalStorageState();
        return sdState.equals(android.os.Environment.MEDIA_MOUNTED);
    }

    public static byte[] getBytesFromStream(InputStream inputStream) throws IOException {
        return StreamUtils.inputStreamToBytes(inputStream);
    }

    /**
     * Method for writing a String to a specific file.
     */
    public static boolean writeStringToInternalStorage(Context appContext, String filePath, String data, boolean appendIfExist) {
        FileOutputStream fos;

        try {
            // MODE_PRIVATE replaces the file and MODE_APPEND adds to its end; openFileOutput takes
            // a bare file name, not a path with separators.
            if (!appendIfExist) {
                fos = appContext.openFileOutput(filePath, Context.MODE_PRIVATE);
            } else {
                fos = appContext.openFileOutput(filePath, Context.MODE_APPEND);
            }

            fos.write(data.getBytes("UTF-8"));
            fos.close();

            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ignored) {
        }

        return false;
    }

    /**
     * Reads a file from internal storage as a String; returns null if the file is not found.
     */
    public static String readStringFromInternalStorage(Context appContext, String filePath) {
        FileInputStream fis = null;
        InputStreamReader isr = null;

        try {
            // Only the file stream is opened here; the reader stays null, so the finally block
            // closes just the file stream.
            fis = appContext.openFileInput(filePath);
            return StringUtils.parseInputStream(fis);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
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

        return null;
    }

    public static boolean writeStringToExternalStorage(Context appContext, String folderPath, String fileName, String data, boolean appendIfExist) {
        boolean written = false;

        try {
            // The text is turned into UTF-8 bytes and the writing is left to
            // writeBytesToExternalStorage.
            written = writeBytesToExternalStorage(appContext, folderPath, fileName, data.getBytes("UTF-8"), appendIfExist);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return written;
    }

    public static boolean writeBytesToExternalStorage(Context appContext, String folderPath, String fileName, byte[] data, boolean appendIfExist) {
        final String externalFolderPath = Environment.getExternalStorageDirectory().getPath();
        // folderPath is taken relative to the external root; for example folderPath "docs/a" and
        // fileName "x.txt" give root/docs/a/x.txt.
        File folder = new File(externalFolderPath, folderPath);

        if (!folder.exists()) {
            // The result of mkdirs is not checked; if the folder is still missing, opening the
            // stream throws FileNotFoundException and false is returned.
            folder.mkdirs();
        }

        File file = new File(folder, fileName);
        FileOutputStream fos;

        try {
            if (!appendIfExist) {
                fos = new FileOutputStream(file);
            } else {
                fos = new FileOutputStream(file, true);
            }

            fos.write(data);
            fos.close();

            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static File copyFileFromInternalToExternal(Context appContext, String relativeFilePath, @Nullable String externalStorageFolder) {
        try {
            // A null folder becomes empty, so the copy lands at root/ followed by
            // relativeFilePath.
            if (externalStorageFolder == null) {
                externalStorageFolder = "";
            }

            final File fileExternal = new File(Environment.getExternalStorageDirectory().getPath() +
                    "/" + externalStorageFolder, relativeFilePath);

            //So we should now open an input and an output file stream.
            fileExternal.getParentFile().mkdirs();
            // The same relativeFilePath is used as the internal file name and as the path under
            // the external folder.
            FileInputStream fin = appContext.openFileInput(relativeFilePath);
            FileOutputStream fos = new FileOutputStream(fileExternal);

            byte[] buffer = new byte[1024];
            int index = 0;

            // Copies in 1024-byte blocks and writes only the bytes actually read each time.
            while((index = fin.read(buffer)) != -1) {
                fos.write(buffer, 0, index);
            }

            fin.close();
            fos.close();

            return fileExternal;
        } catch (Exception ignored) {
        }

        return null;
    }

    public static File copyFileFromInternalToExternal(Context appContext, File internalFile, String externalStorageFolder) {
        // openFileInput takes the bare name of a file in the internal files directory.
        return copyFileFromInternalToExternal(appContext, internalFile.getName(), externalStorageFolder);
    }

    public static File createTemporaryFile(String fileName) {
        return createTemporaryFile(fileName, null);
    }

    public static File createTemporaryFile(String fileName, String fileExtention) {
        File externalRoot = Environment.getExternalStorageDirectory();
        // Temp files go into a hidden ".temp" folder at the external root, made here if it is
        // missing.
        File tempDir = new File(externalRoot.getAbsolutePath() + "/.temp/");

        if (!tempDir.exists()) {
            tempDir.mkdir();
        }

        File file = null;

        try {
            // A null extension makes createTempFile use ".tmp"; a prefix shorter than three
            // characters makes it throw IllegalArgumentException, which is not caught here.
            file = File.createTempFile(fileName, fileExtention, tempDir);
        } catch (IOException ignored) {
        }

        return file;
    }

    @Nullable
    public static File getFileFromInternalStorage(Context appContext, String filename) {
        // Returns the path in the app files directory without checking that the file exists.
        return appContext.getFileStreamPath(filename);
    }

    @Nullable
    public static File getFileFromExternalStorage(String filePath) {
        File externalStorageRoot  = Environment.getExternalStorageDirectory();

        // A leading slash is added if missing, so "a/b.txt" becomes root/a/b.txt.
        if (!filePath.startsWith("/")) {
            filePath = "/" + filePath;
        }

        return new File(externalStorageRoot.getAbsolutePath() + filePath);
    }



    @Nullable
    public static File getFileFromSdCard(String filePath) {
        // Uses a fixed card mount path, with the same leading-slash handling as
        // getFileFromExternalStorage, and does not check that the file exists.
        File externalStorageRoot  = new File("/mnt/extSdCard/");

        if (!filePath.startsWith("/")) {
            filePath = "/" + filePath;
        }

        return new File(externalStorageRoot.getAbsolutePath() + filePath);
    }
}
