package pl.weltarix.lanrera.model;

/**
 * Custom Notification class representing a warning
 */
public class MWarning extends ALocalizedNotification {

    /** Carries info about whether this warning has been already marked
     *  as helpful ('+' rating) by logged in user. If it has, warning should
     *  not be analyzed in terms of 'helpfulness'. */
    public boolean aAlreadyMarkedAsHelpful;

    public MWarning(final String ID, final MUserItem creator,
                    final MLocation location) {
        super(ID, creator, ENotificationType.WARNING);
        pLocation = location;
    }

    /**
     * Marks the warning helpful and notifies the listener if one is set. After expiry the listener
     * is cleared, so only the flag changes.
     */
    public void onWarningExtendedOnServer() {
        aAlreadyMarkedAsHelpful = true;
        if (aExpiredListener != null) {
            aExpiredListener.onMarkedAsHelpful();
        }
    }
}// public class MWarning
