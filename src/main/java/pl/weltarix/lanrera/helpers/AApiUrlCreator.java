/*
 * Static builders of relative REST paths. Each one joins fixed segments with ids or values taken
 * from its arguments and ends with a slash. Nothing is escaped or checked, so each argument
 * appears in the path exactly as its string form, and a null model argument throws. The class
 * holds no state and has only static methods.
 */
package pl.weltarix.lanrera.helpers;

import pl.weltarix.lanrera.model.MLocation;
import pl.weltarix.lanrera.model.MUserItem;
import pl.weltarix.lanrera.model.json.MChannel;

public abstract class AApiUrlCreator {

    /**
     * The block and star paths differ only in their last segment, minus versus plus; for example,
     * user id 7 gives "/user/7/minus/".
     */
    public static String CreateBlockUserURL(MUserItem u)
    {
        return "/user/" + u.getUserId() + "/minus/";
    }

    public static String CreateStarUserURL(MUserItem u)
    {
        return "/user/" + u.getUserId() + "/plus/";
    }

    /**
     * Longitude comes before latitude in the path, the reverse of the parameter order: ("52.2",
     * "21.0") gives "/warning/21.0/52.2/".
     */
    public static String CreatePostWarningURL(String aLatitude, String aLongitude)
    {
        return "/warning/" + aLongitude + "/" + aLatitude + "/";
    }

    public static String CreateGetWarningURL(String warningId)
    {
        return "/warning/" + warningId + "/";
    }

    /**
     * Yields the same string as CreateGetWarningURL.
     */
    public static String CreateDeleteWarningURL(String warningId)
    {
        return "/warning/" + warningId + "/";
    }

    public static String CreateGetWarningAudioStreamURL(String warningId)

    {
        return "/warning/" + warningId + "/stream/";
    }

    public static String CreateGetAdvertisementAudioStreamURL(String advertisementId)

    {
        return "/advertisement/" + advertisementId + "/voice/";
    }

    public static String CreateGetChannelsURL()
    {
        return "/channel/";
    }

    public static String CreatePostChannelSubscribeURL(MChannel channel)
    {
        return "/channel/" + channel.channel_id + "/";
    }

    public static String CreateGetLanguagesURL()
    {
        return "/language/";
    }

    /**
     * Returns the same path as CreateGetLanguagesURL.
     */
    public static String createUpdateLanguageURL() {
        return "/language/";
    }

    /**
     * The email string becomes a path segment as given.
     */
    public static String CreateResendConfirmationLinkURL(String aEmail) {
        return "/user/" + aEmail + "/mail/";
    }

    public static String CreatePostThreadURL() {
        return "/thread/";
    }

    public static String CreatePostMessageURL(String aThreadId) {
        return "/thread/" + aThreadId + "/message/";
    }

    public static String CreateRegisterURL() {
        return "/user/";
    }

    public static String CreateGetThreadURL(String aThreadId) {
        return "/thread/" + aThreadId + "/";
    }

    public static String CreateGetMessageURL(String aThreadId, String aMessageId) {
        return "/thread/" + aThreadId + "/message/" + aMessageId + "/";
    }

    public static String CreateGetMessageAudioStreamURL(String aThreadId, String aMessageId) {
        return "/thread/" + aThreadId + "/message/" + aMessageId + "/stream/";
    }

    /**
     * As in the warning path, longitude comes before latitude, read from the location's aLongitude
     * and aLatitude fields.
     */
    public static String CreatePutLocationURL(MLocation location) {
        return "/user/location/" + location.aLongitude + "/" + location.aLatitude + "/";
    }

    public static String CreateGetMyInfoURL() {
        return "/user/whoami/";
    }

    public static String getUpdateUserInfoURL(String userId) {
        return "/user/" + userId + "/";
    }

    public static String CreatePasswordReminderURL() {
        return "/user/password/reminder/";
    }

    public static String CreateAdsSettingURL() {
        return "/advertisement/user/status/";
    }

    public static String createInaccesibility() {
        return "/inaccesibility/";
    }
}
