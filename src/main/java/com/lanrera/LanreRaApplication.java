/*
 * Application subclass whose startup does two things. It starts the crash reporter, whose mail and
 * toast behaviour is set by the class annotation. It then sets the iLBC encoder's already-checked
 * flag before activities or services are created.
 */
package com.lanrera;

import android.app.Application;

import com.quavania.samples.ilbc.ilbc_encoder;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import pl.weltarix.lanrera.Finals;

/**
 * Main application object
 */
@ReportsCrashes(formKey = ""
        , mailTo = Finals.CRASHES_LOGS_EMAIL_ADDRESS
        , mode = ReportingInteractionMode.TOAST
        , resToastText = R.string.a_crash_toast_text)
public class LanreRaApplication extends Application
{
    //----------------------------------------------------------------------------------------------------
    // METHODS
    //----------------------------------------------------------------------------------------------------

    @Override
    public void onCreate()
    {
        // Superclass setup comes first, and crash reporting starts next so that a fault in the
        // remaining startup code is already captured.
        super.onCreate();

        // init crashes reporting tool
        ACRA.init(this);

        // mark the iLBC encoder as already checked
        ilbc_encoder.setAlreadyChecked( true );
    }
}
