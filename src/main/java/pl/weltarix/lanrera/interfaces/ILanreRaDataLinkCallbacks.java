package pl.weltarix.lanrera.interfaces;

import pl.weltarix.lanrera.model.ANotification;

/** This interface abstracts out the callback mechanism for
 *  UI components operating on notifications.
 */
public interface ILanreRaDataLinkCallbacks {
    /**
     * Paired calls for a notification leaving and entering the carousel.
     */
    void notificationRemovedFromCarousel(ANotification message);
    void notificationAddedToCarousel(ANotification message);
}
