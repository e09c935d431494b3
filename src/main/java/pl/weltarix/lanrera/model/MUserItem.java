package pl.weltarix.lanrera.model;

import java.util.Locale;

import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.enums.ELangType;
import pl.weltarix.lanrera.model.json.JPortalInformation;
import pl.weltarix.lanrera.model.json.MChannel;

public class MUserItem extends ABaseUserItem {

    public MUserItem() {

    }

    /**
     * Only the portal info is set; the other fields keep their defaults.
     */
    public MUserItem(JPortalInformation portalInformation) {
        aPortalInfo = portalInformation;
    }

    /**
     * the social portal access token
     */
    public String aToken;

    /**
     * the token secret
     */
    public String aTokenSecret;
    public long aModifyDate;

    public String avatar_picture;
    public String avatar_voice;

    public int pluses;
    public int rating;

    public String aPassword;

    /** Channel User is currently watching */
    public MChannel aSelectedChannel;

    public boolean aDisplayAdvertisements = true;

    public boolean aNotificationSoundOn = true;
    public boolean aPlayAudioAvatars = true;
    public boolean aEcho = true;

    private String aChannelsLanguage = Finals.DEFAULT_CHANNELS_LANGUAGE;
    public boolean aReceivedStarFromUser;

    /** Application language, the default one until the channels language is set */
    public ELangType aApplicationLang = Finals.DEFAULT_APPLICATION_LANGUAGE;

    public JPortalInformation aPortalInfo;

    /** Flag used to decide if user is blocked from some action */
    public boolean aBlocked;

    public String getChannelsLanguage() {
        // Upper-cased with Locale.US on every read, so "en" gives "EN" whatever the device locale.
        // The stored value must not be null.
        return aChannelsLanguage.toUpperCase(Locale.US);
    }

    /**
     * Sets the channelsLang and the matching application language
     * @param newLanguage new language
     */
    public void setChannelsLanguage(String newLanguage) {
        // Both languages change together, so the application language follows the channels
        // language. The value is stored as given; upper-casing happens only on read.
        aChannelsLanguage = newLanguage;
        aApplicationLang = ELangType.getLangType(newLanguage);
    }

}
