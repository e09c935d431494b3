package pl.weltarix.lanrera.model;

/**
 * Baseclass for all Notifications which have a certain position assigned
 */
public abstract class ALocalizedNotification extends ANotification {

    /*
     * Notification's location
     */
    public MLocation pLocation;

    /**
     * pLocation starts as null here; subclasses assign it in their constructors.
     */
    public ALocalizedNotification(final String ID, final MUserItem creator, final ENotificationType notificationType) {
        super(ID, creator, notificationType);
    }
}
