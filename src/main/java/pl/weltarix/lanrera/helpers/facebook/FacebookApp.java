package pl.weltarix.lanrera.helpers.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import pl.weltarix.lanrera.enums.EStatusCode;
import pl.weltarix.lanrera.model.MUserItem;
import pl.weltarix.lanrera.model.json.JPortalInformation;
import pl.weltarix.lanrera.services.ISocialPortalService;

/**
 * Wraps the Facebook SDK Session login and reports progress, success and failure to the listener
 * passed to the constructor.
 */
public class FacebookApp {

    private Context pActivityContext;
    ISocialPortalService.ISocialPortalListener pFacebookListener;

    public FacebookApp(Context activityContext, ISocialPortalService.ISocialPortalListener facebookListener) {
        this(activityContext, facebookListener, null);
    }

    public FacebookApp(Context activityContext,
                       final ISocialPortalService.ISocialPortalListener facebookListener, String accessToken) {
        /** observer */
        pFacebookListener = facebookListener;
        /** current activity */
        pActivityContext = activityContext;

        // Any active session is closed and its tokens cleared, so every instance starts without a
        // previous login.
        Session session = Session.getActiveSession();

        // if there is a Session stored in memory, close it and clear out its tokens
        if (session != null) {
            session.closeAndClearTokenInformation();
            session = null;
        }

        // no Session is stored in memory. Let's create one
        if (session == null) {
            session = new Session(pActivityContext);
            // A new Session can load a cached token by itself; that session is discarded so login
            // starts from scratch.
            if (session.getState() == SessionState.CREATED_TOKEN_LOADED) {
                // session already opened from a stored access token
                // but let's start from scratch
                session.closeAndClearTokenInformation();
                // a new Session is created, using the Context
                // specified in the Activity
                session = new Session(pActivityContext);
            }

            // With a token, the session becomes active only inside the open callback, which
            // reports FACEBOOK_SESSION_RESTORED to the listener when the session opens, or
            // SOCIAL_PORTAL_LOGGED_ERROR when opening fails; later state changes report nothing.
            if (accessToken != null) {
                // if a Session has been created and a token is available, open
                // it
                session.open(AccessToken.createFromExistingAccessToken(accessToken, null, null,
                        AccessTokenSource.WEB_VIEW, null), new Session.StatusCallback() {
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        Session.setActiveSession(session);
                        if (state == SessionState.OPENED) {
                            facebookListener.success(EStatusCode.FACEBOOK_SESSION_RESTORED, null);
                        } else if (state == SessionState.CLOSED_LOGIN_FAILED) {
                            facebookListener.failure(EStatusCode.SOCIAL_PORTAL_LOGGED_ERROR, null);
                        }
                    }
                });
            } else {
                // Without a token, the unopened session is made active so that beginLogin and
                // onLoggedIn can find it.
                Session.setActiveSession(session);
            }
        }
    }

    /**
     * handles the result of the facebook login activity
     */
    public void onLoggedIn(final int requestCode, final int resultCode, final Intent data) {
        if (pFacebookListener != null) {
            pFacebookListener.updateProgress(EStatusCode.FACEBOOK_FINALIZING, null);
        }

        final Session activeSession = Session.getActiveSession();
        // This must run before the state check, because it moves the session to the state the
        // login produced. pActivityContext must be an Activity.
        activeSession.onActivityResult((Activity) pActivityContext, requestCode, resultCode, data);

        // callback after Facebook Login
        if (activeSession.getState() == SessionState.OPENED
                || activeSession.getState() == SessionState.OPENED_TOKEN_UPDATED) {
            // Only OPENED and OPENED_TOKEN_UPDATED count as logged in; any other state is reported
            // as SOCIAL_PORTAL_LOGGED_ERROR.
            getInfo(activeSession);
        } else {
            pFacebookListener.failure(EStatusCode.SOCIAL_PORTAL_LOGGED_ERROR, null);
        }
    }

    /**
     * starts the facebook login, requesting the email permission
     */
    public void beginLogin() {
        Session session = Session.getActiveSession();
        // The context must be an Activity. Single sign-on is tried first, with fallback, and only
        // the "email" permission is requested.
        Session.OpenRequest or = new Session.OpenRequest((Activity) pActivityContext)
                .setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
        List<String> pp = new ArrayList<String>();
        pp.add("email");
        or.setPermissions(pp);
        session.openForRead(or);
    }

    /**
     * get my info
     *
     * @param session
     */
    private void getInfo(final Session session) {
        // Runs asynchronously. The listener, when set, gets the user, or SOCIAL_PORTAL_LOGGED_ERROR
        // when the request failed and no user came back.
        Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                if (user != null && pFacebookListener != null) {
                    JPortalInformation li = new JPortalInformation();

                    li.portalId = user.getId();
                    li.username = user.getName();
                    li.portalName = "facebook";

                    MUserItem cui = new MUserItem(li);
                    cui.aToken = session.getAccessToken();
                    cui.aTokenSecret = "";

                    pFacebookListener.success(EStatusCode.FACEBOOK_LOGGEDIN, cui);
                } else if (pFacebookListener != null) {
                    pFacebookListener.failure(EStatusCode.SOCIAL_PORTAL_LOGGED_ERROR, null);
                }
            }
        }).executeAsync();
    }
}
