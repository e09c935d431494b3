/*
 * Facebook implementation of the social-portal login service, kept as one shared instance.
 * startLogin builds a FacebookApp with a relay listener and begins login, and the activity result
 * must then reach onLoggedIn, which passes it to that same FacebookApp. The activity listener is
 * read at each callback, so clearing it stops forwarding without touching FacebookApp.
 */
package pl.weltarix.lanrera.services;

import android.content.Context;
import android.content.Intent;

import pl.weltarix.lanrera.enums.EStatusCode;
import pl.weltarix.lanrera.helpers.facebook.FacebookApp;
import pl.weltarix.lanrera.model.MUserItem;

/**
 * Facebook Service handling the login of the user through Facebook.
 *
 */
public class SFacebookService implements ISocialPortalService {


    private static ISocialPortalService pFacebookService;
    private boolean pFacebookServiceInitialized;
    private FacebookApp pFacebookApp;
    private ISocialPortalListener pActivityListener;

    private SFacebookService() { }

    public static ISocialPortalService getFacebookServiceSingleton() {
        // Lazily creates the shared instance and marks it initialized, so the next
        // processServiceStartup on it keeps it instead of replacing it.
        if (pFacebookService == null) {
            pFacebookService = new SFacebookService();
            ((SFacebookService)pFacebookService).pFacebookServiceInitialized = true;
        }

        return pFacebookService;
    }

    public void processServiceStartup() {
        // On an instance whose flag is set, the first call only clears the flag; any later call
        // replaces the shared instance with a fresh one that has no FacebookApp or listener.
        if (!pFacebookServiceInitialized) {
            pFacebookService = new SFacebookService();
        } else {
            pFacebookServiceInitialized = false;
        }
    }

    @Override
    public void startLogin(Context activityContext, EOrigin origin, ISocialPortalListener facebookListener, MUserItem currentUserItem)
    {
        this.pActivityListener = facebookListener;
        this.pFacebookApp = new FacebookApp(activityContext, new ISocialPortalListener() {
            @Override
            public void updateProgress(EStatusCode statusCode, Object object) {
                // Only FACEBOOK_FINALIZING progress is relayed; other progress codes are dropped.
                switch (statusCode)
                {
                    case FACEBOOK_FINALIZING:
                        if(pActivityListener != null)
                        {
                            pActivityListener.updateProgress(statusCode, object);
                        }
                        break;
                }
            }

            @Override
            public void success(EStatusCode statusCode, Object object) {
                if(pActivityListener != null)
                {
                    pActivityListener.success(statusCode, object);
                }
            }

            @Override
            public void failure(EStatusCode statusCode, Object object) {
                if(pActivityListener != null)
                {
                    pActivityListener.failure(statusCode, object);
                }
            }
        });
        this.pFacebookApp.beginLogin();
    }

    @Override
    public void removeSocialPortalListener() {
        this.pActivityListener = null;
    }

    @Override
    public void onLoggedIn(int requestCode, int resultCode, Intent data) {
        // startLogin must have run first, since pFacebookApp is only created there.
        this.pFacebookApp.onLoggedIn(requestCode, resultCode, data);
    }
}
