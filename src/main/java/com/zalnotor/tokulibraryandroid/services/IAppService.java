/*
 * Application-level service contract. It exposes the app context; first-run, new-account and
 * auto-login state; startup processing, optionally on a background thread; and reading and saving
 * the current user object.
 */
package com.zalnotor.tokulibraryandroid.services;

import android.content.Context;

public interface IAppService<CurrentUserObject> {

    public Context getAppContext();

    public boolean isAppRunForFirstTime();
    public boolean isNewAccount();

    public boolean isAutoLoginOn();
    public void processApplicationStartup(Context appContext);
    public void processApplicationStartup(Context appContext, boolean inBackgroundThread);
    public CurrentUserObject getCurrentUserData();
    public void saveCurrentUserData(CurrentUserObject currentUserObject);
    public boolean saveAutoLogin(boolean autoLogin);
}
