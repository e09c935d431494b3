/*
 * Contract for a social-portal login service. A caller starts login with an origin, the current
 * user and a listener that receives progress, success and failure callbacks tagged with a status
 * code. The login screen's activity result must then be passed to onLoggedIn, and
 * removeSocialPortalListener detaches the listener.
 */
package pl.weltarix.lanrera.services;

import android.content.Context;
import android.content.Intent;

import pl.weltarix.lanrera.enums.EStatusCode;
import pl.weltarix.lanrera.model.MUserItem;

public interface ISocialPortalService extends IService {

    public enum EOrigin
    {
        NOT_SPECIFIED,
        STARTUP,
        SIGNIN,
        SHARE
    }

    public static interface IOnLoggedInListener
    {
        void onLoggedIn(int requestCode, int resultCode, Intent data);
    }

    public static interface ISocialPortalListener
    {
        public void updateProgress(EStatusCode statusCode, Object object);
        public void success(EStatusCode statusCode, Object object);
        public void failure(EStatusCode statusCode, Object object);
    }

    public void startLogin(Context activityContext, EOrigin origin, ISocialPortalService.ISocialPortalListener facebookListener, MUserItem currentUserItem);

    public void removeSocialPortalListener();

    public void onLoggedIn(int requestCode, int resultCode, Intent data);
}
