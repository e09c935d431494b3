/*
 * Chooses which queued notification moves into the carousel and forwards carousel changes to a
 * single registered observer. popNotificationFromQueue reads the received list from the data link
 * and checks that the player can take a new item. Without a type, it tries warnings first, then
 * advertisements, then messages, and each helper adds at most one notification through
 * addNotificationToCarousel. Every pop method is synchronized on the manager, so the dispatcher
 * thread and other callers pop one at a time.
 */
package pl.weltarix.lanrera.core;

import android.database.DataSetObserver;

import java.util.LinkedList;

import pl.weltarix.lanrera.core.DataLinkManager.INotificationListener;
import pl.weltarix.lanrera.helpers.LanreRaUtils;
import pl.weltarix.lanrera.helpers.customcontrols.pageindicator.ABaseDataSetObserver;
import pl.weltarix.lanrera.model.ANotification;
import pl.weltarix.lanrera.model.ANotification.ENotificationType;
import pl.weltarix.lanrera.model.MAdvertisement;
import pl.weltarix.lanrera.model.MWarning;

public class NotificationManager implements INotificationListener {

    private ABaseDataSetObserver aObserver;

    public void registerDataSetObserver(ABaseDataSetObserver observer) {
        aObserver = observer;
    }

    /**
     * Clears the observer no matter which argument is passed.
     */
    public void unregisterDataSetObserver(DataSetObserver observer) {
        aObserver = null;
    }

    public synchronized void popNotificationFromQueue() {
        popNotificationFromQueue(null, false);
    }

    public synchronized void popNotificationFromQueue(boolean fromAutomaticMode) {
        popNotificationFromQueue(null, fromAutomaticMode);
    }

    public synchronized void popNotificationFromQueue(ENotificationType notificationTypeToPop, boolean fromAutomaticMode) {
        boolean canBePopped = true;
        LinkedList<ANotification> notifications = DataLinkManager.getInst().getDataLink().getReceivedNotifications();

        LanreRaUtils.logToFile(DataLinkManager.s_Context, "number of received notifications: " + notifications.size());

        if (notifications.size() == 0) {
            return;
        }

        // Automatic pops from the dispatcher ask the data link whether playback is allowed; manual
        // pops only require that the player is not busy.
        if (fromAutomaticMode) {
            if (!DataLinkManager.getInst().getDataLink().canNotificationBePlayed()) {
                canBePopped = false;
            }
        } else {
            if (DataLinkManager.getInst().getDataLink().IsPlayerBusy()) {
                canBePopped = false;
            }
        }

        if (canBePopped) {
            if (notificationTypeToPop == null) {
                // Short-circuit evaluation sets the priority: advertisements are tried only if no
                // warning was popped, and messages only if neither was.
                if (!popWarningFromQueue(notifications) && !popAdvertisementFromQueue(notifications)) {
                    popMessageFromQueue(notifications);
                }
            } else {
                // A named type skips the priority chain and tries only that helper.
                switch (notificationTypeToPop) {
                    case MESSAGE:
                        popMessageFromQueue(notifications);
                        break;

                    case WARNING:
                        popWarningFromQueue(notifications);
                        break;

                    case ADVERTISEMENT:
                        popAdvertisementFromQueue(notifications);
                        break;
                }
            }
        }
    }

    @Override
    public void onNotificationAddedToCarousel(ANotification notification) {
        // The flag is set before onChanged so the observer sees the item as new.
        notification.aIsNewInCarousel = true;
        aObserver.onChanged();
    }

    public void onNotificationRemovedFromCarousel(ANotification notification) {
        aObserver.onRemoved();
    }

    /**
     * Considers only the first warning that is not already in the carousel and not from a blocked
     * creator, then stops searching. If the data link reports playing, it gives up. If the player
     * is not busy, the warning goes in. If the player is busy with a current message, that message
     * is stopped and the warning takes its place. Any other busy case leaves the warning queued
     * and returns false.
     */
    private synchronized boolean popWarningFromQueue(LinkedList<ANotification> notifications) {
        boolean ifWarningPopped = false;
        for (ANotification notification : notifications) {
            if (notification.aNotificationType != ENotificationType.WARNING) {
                continue;
            }

            MWarning warning = (MWarning) notification;
            if (warning.aIsInCarousel == true) {
                continue;
            }
            if ((warning.m_Creator != null) && (warning.m_Creator.aBlocked == true)) {
                continue;
            }

            // At this point a warning to pop is found.
            if (DataLinkManager.getInst().getDataLink().IsPlaying()) {
                return ifWarningPopped;
            }

            ANotification currentlyPlayedNotification = DataLinkManager.getInst().getDataLink()
                    .getCurrentlyPlayedNotification();
            if (!DataLinkManager.getInst().getDataLink().IsPlayerBusy()) {
                DataLinkManager.getInst().getDataLink().addNotificationToCarousel(warning);
                ifWarningPopped = true;
            } else if (DataLinkManager.getInst().getDataLink().IsPlaying()) {
                return ifWarningPopped;
            } else if (currentlyPlayedNotification == null) {
                return ifWarningPopped;
            } else if (currentlyPlayedNotification.aNotificationType == ENotificationType.MESSAGE) {
                DataLinkManager.getInst().getDataLink().StopPlaying(false);
                DataLinkManager.getInst().getDataLink().addNotificationToCarousel(warning);
                ifWarningPopped = true;
            }
            break;
        }
        return ifWarningPopped;
    }

    /**
     * Takes the first notification that is not a warning, not already in the carousel and not from
     * a blocked creator; the type test excludes only warnings, so advertisements can be picked
     * here too.
     */
    private synchronized boolean popMessageFromQueue(LinkedList<ANotification> notifications) {
        boolean ifMessagePopped = false;
        for (ANotification notification : notifications) {
            if (notification.aNotificationType == ENotificationType.WARNING) {
                continue;
            }
            if (notification.aIsInCarousel == true) {
                continue;
            }
            if (notification.m_Creator.aBlocked == true) {
                continue;
            }

            DataLinkManager.getInst().getDataLink().addNotificationToCarousel(notification);
            ifMessagePopped = true;
            break;
        }
        return ifMessagePopped;
    }

    /**
     * Looks only at the first advertisement not yet in the carousel and adds it when the player is
     * neither playing nor busy; otherwise it returns false, and in the untyped path the message
     * helper runs next.
     */
    private synchronized boolean popAdvertisementFromQueue(LinkedList<ANotification> notifications) {
        boolean popped = false;
        for (ANotification notification : notifications) {
            if (notification.aNotificationType != ENotificationType.ADVERTISEMENT) {
                continue;
            }

            MAdvertisement ad = (MAdvertisement) notification;
            if (ad.aIsInCarousel) {
                continue;
            }

            if (!DataLinkManager.getInst().getDataLink().IsPlaying()
                    && !DataLinkManager.getInst().getDataLink().IsPlayerBusy()) {
                DataLinkManager.getInst().getDataLink().addNotificationToCarousel(ad);
                popped = true;
            }

            // At this point an advertisement to pop is found.
            break;
        }
        return popped;
    }
}
