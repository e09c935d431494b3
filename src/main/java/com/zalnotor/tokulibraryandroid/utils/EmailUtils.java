package com.zalnotor.tokulibraryandroid.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public final class EmailUtils
{
    private EmailUtils()
    {}

    public static void sendEmail(Activity callingActivity, String emailAddress, String title, File fileAttachment, int requestCode)
    {
        // Does nothing when the attachment is null or missing, and the caller gets no signal
        // either way.
        if(fileAttachment != null && fileAttachment.exists())
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            String[] to = new String[]{emailAddress};
            intent.putExtra(Intent.EXTRA_EMAIL, to);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileAttachment));
            intent.putExtra("TEST", true);
            // The result comes back to callingActivity.onActivityResult with this requestCode.
            callingActivity.startActivityForResult(intent, requestCode);
        }
    }
}
