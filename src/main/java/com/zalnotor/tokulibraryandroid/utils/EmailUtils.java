/*
 * Starts an ACTION_SEND activity carrying a subject, one recipient and a file shared through a
 * FileProvider, with the result delivered to the calling activity under requestCode. Nothing
 * happens when the file is null or does not exist.
 */
package com.zalnotor.tokulibraryandroid.utils;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import java.io.File;

public final class EmailUtils
{
    private EmailUtils()
    {}

    public static void sendEmail(Activity callingActivity, String emailAddress, String title, File fileAttachment, int requestCode)
    {
        if(fileAttachment != null && fileAttachment.exists())
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            String[] to = new String[]{emailAddress};
            intent.putExtra(Intent.EXTRA_EMAIL, to);
            // From Android 7 on a file: URI leaving the app throws FileUriExposedException, so the
            // file goes through the FileProvider the manifest declares as "<package>.fileprovider".
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(callingActivity, callingActivity.getPackageName() + ".fileprovider", fileAttachment));
            // Lets the receiving app read the content URI, which it could not open otherwise.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra("TEST", true);
            // Throws ActivityNotFoundException when no installed app handles ACTION_SEND.
            callingActivity.startActivityForResult(intent, requestCode);
        }
    }
}
