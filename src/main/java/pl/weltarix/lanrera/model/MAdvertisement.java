package pl.weltarix.lanrera.model;

/**
 * Custom Notification class representing an Advertisement
 */
public class MAdvertisement extends ALocalizedNotification {

    /*
     * Notification's description
     */
    public String aDescription;

    /*
     * Link to website of advertisement
     */
    public String aSiteUrl;

    /*
     * URL to picture of advertisement
     */
    public String aPictureUrl;

    /**
     * The type is fixed to ADVERTISEMENT. Location and dispatcher id are set here, along with the
     * description and the two URLs.
     */
    public MAdvertisement(final String ID, final MUserItem creator,
                          final MLocation location, final String servedBy,
                          final String description, final String siteUrl, final String pictureUrl) {
        super(ID, creator, ENotificationType.ADVERTISEMENT);
        pLocation = location;
        m_ServedBy = servedBy;
        aDescription = description;
        aSiteUrl = siteUrl;
        aPictureUrl = pictureUrl;
    }
}// public class MAdvertisement
