/*
 * Supplies the work done on each tick of the dispatch loop. It has the data link prune and check
 * its queues, pops one notification in automatic mode when popping is enabled and the user has
 * been idle for more than ten seconds, and then updates the proximity dispatcher's velocity.
 */
package pl.weltarix.lanrera.core;

import android.os.SystemClock;

import pl.weltarix.lanrera.core.location.ProximityNotificationDispatcher;

public class NotificationDispatcher extends ANotificationDispatcher {

    // This boolean variable is used to force Dispatcher not to pop
    // notifications when carousel screen is on top.
    private boolean aKeepPoppingNotificationsFromQueue = true;

    public NotificationDispatcher() {

    }

    @Override
    public void dispatchNotification() {
        DataLinkManager.getInst().getDataLink().checkForQueueRemovals();
        DataLinkManager.getInst().getDataLink().checkThirdQueue();
        if (aKeepPoppingNotificationsFromQueue) {
            // Example: with the last interaction at uptime 50000 ms and now at 58000, the
            // difference is 8000 and nothing is popped; at 61000 it is 11000 and a pop happens.
            if ((SystemClock.uptimeMillis() - this.aLastUserInteractionTimeStamp) > 10 * 1000) {
                DataLinkManager.getInst().aNotificationManager.popNotificationFromQueue(true);
            }
        }
        ProximityNotificationDispatcher.getInstance().updateVelocity();
    }

    @Override
    public void startCarouselActivities() {
        aKeepPoppingNotificationsFromQueue = true;
    }

    @Override
    public void stopCarouselActivities() {
        aKeepPoppingNotificationsFromQueue = false;
    }
}
