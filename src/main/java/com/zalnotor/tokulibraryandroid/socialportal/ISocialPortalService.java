package com.zalnotor.tokulibraryandroid.socialportal;

import android.content.Context;
import android.content.Intent;

import com.zalnotor.tokulibraryandroid.services.IService;

/**
 * AccountInfoClass is the user type delivered to listeners on success.
 */
public interface ISocialPortalService<AccountInfoClass> extends IService {

    /**
     * Interface that needs to be implemented
     * in order to receive an information about
     * login success/failure and callback to extending
     * Activity OnActivityResult method
     */
    public interface IOnLoggedInListener {
        public void onLoggedIn(int requestCode, int resultCode, Intent data);
    }

    /**
     * success carries the typed account, while updateProgress and failure carry untyped extra
     * data.
     */
    public interface ISocialPortalListener<AccountInfoClass> {
        public void success(ESocialStatusCode statusCode, AccountInfoClass user);
        public void updateProgress(ESocialStatusCode statusCode, Object additionalData);
        public void failure(ESocialStatusCode statusCode, Object additionalData);
    }

    public void share(Context c, String shareTitle, ISocialPortalListener<AccountInfoClass> listener);
    public void share(Context c, String shareTitle, String url, ISocialPortalListener<AccountInfoClass> listener);
    public void startLogin(Context c, EOrigin origin, ISocialPortalListener<AccountInfoClass> listener);
    /**
     * Takes the same arguments as an Activity result, so it can be forwarded from
     * onActivityResult.
     */
    public void onLoggedIn(int requestCode, int resultCode, Intent data);
    /**
     * This method removes social portals from connecting with
     * app when we break data flow (eg. on close)
     */
    public void removeSocialPortalListener();
}
