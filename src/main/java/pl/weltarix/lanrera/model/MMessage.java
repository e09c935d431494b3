package pl.weltarix.lanrera.model;

/**
 * Custom Notification class representing a message
 */
public class MMessage extends ANotification {

    /**
     * Thread parent reference
     */
    public MMessageThread m_ParentThread;

    /** Number of people the message has been sent to
     * (after server responds with messaging info) */
    public int pInviteesCount;

    /**
     * Messages have no location; m_ServedBy starts as null.
     */
    public MMessage(final MMessageThread parentThread, final String ID, final MUserItem creator) {
        super(ID, creator, ENotificationType.MESSAGE);
        m_ServedBy = null;
        m_ParentThread = parentThread;
    }
}// public class MMessage
