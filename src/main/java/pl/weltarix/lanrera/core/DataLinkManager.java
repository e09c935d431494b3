/*
 * Holds one lazily created instance that owns the data link, the location provider, the
 * notification manager and the dispatcher, and gives the rest of the app access to them. Posting
 * and playback calls go straight to the data link. The manager registers itself as the data link's
 * listener and passes carousel add and remove events on to the notification manager. s_Context
 * must be set before the first getInst, because the constructor hands it to the location provider;
 * clearContentOnExit drops both the context and the instance, so the next getInst builds a new
 * one.
 */
package pl.weltarix.lanrera.core;

import android.content.Context;

import java.io.InputStream;
import java.util.LinkedList;

import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.core.connection.LanreRaDataLink;
import pl.weltarix.lanrera.core.location.ILanreRaLocationProvider;
import pl.weltarix.lanrera.core.location.RealLocationProvider;
import pl.weltarix.lanrera.enums.EOperationStatus;
import pl.weltarix.lanrera.interfaces.ILanreRaDataLinkCallbacks;
import pl.weltarix.lanrera.model.ANotification;
import pl.weltarix.lanrera.model.MAdvertisement;
import pl.weltarix.lanrera.model.MLocation;
import pl.weltarix.lanrera.model.MMessage;
import pl.weltarix.lanrera.model.MMessageThread;
import pl.weltarix.lanrera.model.MWarning;

public class DataLinkManager implements ILanreRaDataLinkCallbacks {
    private static DataLinkManager mInstance = null;
    private static Object aSingletonLock = new Object();
    public static Context s_Context;
    private LanreRaDataLink mDataLink = null;
    public ILanreRaLocationProvider aLocationProvider;
    public NotificationManager aNotificationManager;

    private ANotificationDispatcher aDispatcher;

    /**
     * Configures the data link before registering this as its listener; the dispatcher is created
     * here but does not run until startDispatchers.
     */
    private DataLinkManager(Context ctx) {
        mDataLink = new LanreRaDataLink();
        mDataLink.SetDomain(Finals.getApiHost());
        aLocationProvider = new RealLocationProvider(ctx);
        mDataLink.SetLocationProvider(aLocationProvider);
        mDataLink.RegisterListener(this);
        aNotificationManager = new NotificationManager();
        aDispatcher = new NotificationDispatcher();
    }

    /**
     * Creation happens under aSingletonLock, so concurrent first calls build only one instance.
     */
    public static DataLinkManager getInst() {
        synchronized (aSingletonLock) {
            if (mInstance == null) {
                mInstance = new DataLinkManager(s_Context);
            }
            return mInstance;
        }
    }

    public Context getContext() {
        return s_Context;
    }

    public EOperationStatus prePostNewWarning(MLocation warningLocation) {
        // The pre-post step passes no handle.
        return mDataLink.prePostNewWarning(null, warningLocation);
    }

    public EOperationStatus postNewWarning(InputStream stream, MLocation recordingLocation, MWarning warning,
                                           Object handle) {
        return mDataLink.PostNewWarning(handle, stream, recordingLocation, warning);
    }

    public EOperationStatus prePostNewMessage(MMessageThread thread) {
        return mDataLink.prePostNewMessage(thread);
    }

    public EOperationStatus postNewMessage(Object handle, MMessageThread threadData, MMessage message,
                                           InputStream stream) {
        return mDataLink.PostNewMessage(handle, threadData, stream, false, message);
    }

    /**
     * Routes by notification type: warnings and advertisements are cast to their model class,
     * messages pass through as ANotification, and any other type plays nothing and reports OK.
     */
    public EOperationStatus playMessage(ANotification notification) {
        EOperationStatus os = EOperationStatus.OK;
        switch (notification.aNotificationType) {
            case MESSAGE:
                os = mDataLink.PlayMessage(notification);
                break;
            case WARNING:
                os = mDataLink.PlayWarning((MWarning) notification);
                break;
            case ADVERTISEMENT:
                os = mDataLink.PlayAdvertisement((MAdvertisement) notification);
                break;
            default:
                break;
        }
        return os;
    }

    public LinkedList<ANotification> getCarouselNotifications() {
        return mDataLink.getCarouselNotifications();
    }

    public LanreRaDataLink getDataLink() {
        return mDataLink;
    }

    public void startLocationServices() {
        if (this.aLocationProvider != null) {
            this.aLocationProvider.Start();
        }
    }

    public void stopLocationServices() {
        if (this.aLocationProvider != null) {
            this.aLocationProvider.Stop();
        }
    }

    /**
     * A second start while the dispatcher runs throws IllegalStateException, which is swallowed
     * here so repeated calls are harmless.
     */
    public void startDispatchers() {
        try {
            this.aDispatcher.start();
        } catch (IllegalStateException e) {
        }
    }

    public void stopCarouselActivities() {
        aDispatcher.stopCarouselActivities();
    }

    public void startCarouselActivities() {
        aDispatcher.startCarouselActivities();
    }

    public void stopDispatchers() {
        this.aDispatcher.stop();
    }

    /**
     * NotificationDispatcher subtracts this value from SystemClock.uptimeMillis(), so it must come
     * from that clock for the ten-second idle check to work.
     */
    public void updateLastUserInteractionTs(long timeStamp) {
        this.aDispatcher.aLastUserInteractionTimeStamp = timeStamp;
    }

    @Override
    public void notificationAddedToCarousel(ANotification msg) {
        this.aNotificationManager.onNotificationAddedToCarousel(msg);
    }

    @Override
    public void notificationRemovedFromCarousel(ANotification msg) {
        this.aNotificationManager.onNotificationRemovedFromCarousel(msg);

    }

    /**
     * The data link is cleared and the dispatcher stopped before the singleton is dropped;
     * s_Context must be set again before the next getInst.
     */
    public void clearContentOnExit() {
        mDataLink.clearContentOnExit();
        this.aDispatcher.stop();
        s_Context = null;
        mInstance = null;
    }

    /**
     * NotificationManager implements this and receives carousel additions through it.
     */
    public interface INotificationListener {
        void onNotificationAddedToCarousel(ANotification notification);
    }
}
