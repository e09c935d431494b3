/*
 * Central holder of the application's settings: server host selection, protocol and storage names,
 * server message keys, feature switches, timing limits, recording parameters and a few
 * process-wide mutable values. The host getters combine the build's debug flag, two
 * production-server switches and an optional system property. Most members are constant variables,
 * whose values Java copies into each class that reads them, so those classes must be rebuilt after
 * a change. Reading a non-constant member or calling a getter initialises the class, which queries
 * external storage and builds the debug flag set.
 */
package pl.weltarix.lanrera;

import android.media.AudioFormat;
import android.os.Environment;

import com.zalnotor.tokulibraryandroid.debugstatswindow.DebugStatsWindow;
import com.lanrera.BuildConfig;

import java.util.EnumSet;

import pl.weltarix.lanrera.enums.ELangType;
import pl.weltarix.lanrera.enums.EThemeType;

/**
 * This class stores all the application's constants
 */
public final class Finals
{
    //----------------------------------------------------------------------------------------------------
    // FINALS
    //----------------------------------------------------------------------------------------------------

    /**
     * Methods to get correct api and avatar hosts. They check the build debug flag together with
     * the production server flags to pick the url.
     */

    public static  final boolean PRODUCTION_SERVER_ADDRESS_IN_TEST_MODE = true;
    /**
     * With both switches true, debug and release builds alike get the production hosts. The *_TEST
     * hosts are reached only when the switch for the running build type is false.
     */
    public static  final boolean PRODUCTION_SERVER_ADDRESS_IN_RELEASE_MODE = true;

    /**
     * Returns HOST_PROPERTY's value when that system property is set, otherwise API_HOST, as long
     * as the switch for this build type is on. When the test host is chosen, the property is never
     * consulted.
     */
    public static String getApiHost()
    {
        if (BuildConfig.DEBUG)
        {
            // Example: a debug build with the property unset returns API_HOST; a set property is
            // returned as is, replacing scheme, host and port together.
            return PRODUCTION_SERVER_ADDRESS_IN_TEST_MODE ? System.getProperty(HOST_PROPERTY, API_HOST) : API_HOST_TEST;
        }

        return PRODUCTION_SERVER_ADDRESS_IN_RELEASE_MODE ? System.getProperty(HOST_PROPERTY, API_HOST) : API_HOST_TEST;
    }

    /**
     * Same selection as getApiHost, using AVATAR_HOST and AVATAR_HOST_TEST. One HOST_PROPERTY
     * overrides both getters, so when it is set, api and avatar requests go to the same server.
     */
    public static String getAvatarHost()
    {
        if( BuildConfig.DEBUG)
        {
            return PRODUCTION_SERVER_ADDRESS_IN_TEST_MODE ? System.getProperty(HOST_PROPERTY, AVATAR_HOST) : AVATAR_HOST_TEST;
        }

        return PRODUCTION_SERVER_ADDRESS_IN_RELEASE_MODE ? System.getProperty(HOST_PROPERTY, AVATAR_HOST) : AVATAR_HOST_TEST;
    }

    /* envelope protocol version string */
    public final static String ENVELOPE_VERSION = "0.3.1";

    /* -----------------------URLS----------------------- */



    /* public host */
    private final static String API_HOST_TEST =  "http://api-test.example:3001";
    private final static String API_HOST = "http://api.example:80";
    private final static String AVATAR_HOST_TEST = "http://avatars-test.example";
    private final static String AVATAR_HOST = "http://api.example:80";

    private final static String RATIOS_HOST = "http://ratios.example";
    /**
     * getIlbcRatiosUrl relies on this URL containing RATIOS_HOST's exact text, or the override
     * stops applying. Code reading this constant directly always gets the unmodified URL.
     */
    public final static String ILBC_RATIOS_URL = RATIOS_HOST + "/gainratios/gainratios.json";

    /* system property with a server (e.g. http://127.0.0.1:8080) to use for the api, avatar and gain ratio hosts */
    public final static String HOST_PROPERTY = "lanrera.api.host";

    /**
     * Replaces the RATIOS_HOST text with the property's value, or with RATIOS_HOST itself when
     * unset, which leaves the URL unchanged. A set property S yields S followed by the gain-ratios
     * path. Unlike the other host getters, this ignores the build type and production switches.
     */
    public static String getIlbcRatiosUrl()
    {
        return ILBC_RATIOS_URL.replace(RATIOS_HOST, System.getProperty(HOST_PROPERTY, RATIOS_HOST));
    }

    /* -----------------------TAPSTREAM----------------------- */
    public final static String TAPSTREAM_SDK_SECRET = "YOUR_TAPSTREAM_SDK_SECRET";
    public final static String TAPSTREAM_ACCOUNT_NAME = "YOUR_TAPSTREAM_ACCOUNT_NAME";

    /* -----------------------others----------------------- */
    public static final String APP_VERSION_KEY = "APP_VERSION_KEY";

    /* -----------------------LOGIN CRED -------------------------------- */

    public final static String TEST_ACCOUNT_LOGIN = "test.user@mail.example";
    public final static String TEST_ACCOUNT_PASSWORD = "YOUR_TEST_ACCOUNT_PASSWORD";

    public final static boolean TEST_LOGIN_PASSWORD_ENTERED = true;
    public final static String CURRENT_USER_ITEM = "current_user_item";

    /* -------------------------WARNING NAMES----------------------- */

    public final static String UserDoesntExistMessage = "user_not_exists";
    /**
     * These tokens are string literals, so every reference to one constant is the same object, but
     * a token received at run time matches only through equals.
     */
    public final static String LoginInvalidCredentials = "invalid_credentials";
    public final static String LoginAccountNotActivated = "account_not_verified";
    public final static String LoginFacebookAuthError = "facebook_auth_err";
    public final static String UserAlreadyExistsMessage = "user_already_exists";
    public static final String PlusAlreadyAwardedMessage = "plus_already_awarded";
    public static final String CannotDeleteWarning = "cant_delete_warning";
    public static final String WarningDeleteSuccess = "warning_deleted_success";
    public static final String WarningRankPositiveSuccess = "warning_rank_positive_success";
    public static final String MinusAlreadyAwardedMessage = "minus_already_awarded";

    /* -----------------------LOGS----------------------- */
    public static final boolean TEST_MODE_ON = false;
    public static final boolean TEST_DISCONNECT_BY_BUTTONS = false;

    /* mail where app crash logs are being sent */
    public static final String CRASHES_LOGS_EMAIL_ADDRESS = "crash.reports@mail.example";

    public static final boolean ADD_SEND_LOGS_OPTION_IN_PREFERENCES = false;
    /* log file name */
    public static final String LOG_FILENAME = "logs.txt";

    /* -----------------------NOTIFICATIONS----------------------- */

    public final static String DEFAULT_CHANNELS_LANGUAGE = "EN";

    /**
     * The 0.0/0.0 pair is a real point on the map, so a location equal to these defaults cannot be
     * told apart from one actually reported there.
     */
    public final static double DEFAULT_NON_LOCATION_LNG = 0.0d;
    public final static double DEFAULT_NON_LOCATION_LAT = 0.0d;

    public final static boolean SHOW_LOCATION_STATS = true;
    public final static boolean ADD_MOCK_NOTIFICATIONS = false;

    /* -----------------------DEBUG STATS----------------------- */

    public final static EnumSet<DebugStatsWindow.EDebugWindowFlag> DEBUG_STAT_TYPES =
            EnumSet.of(DebugStatsWindow.EDebugWindowFlag.ADD_CHANGE_CORNER_BUTTON, DebugStatsWindow.EDebugWindowFlag.ADD_HIDE_SHOW_BUTTON);

    public final static boolean DISPLAY_DEBUG_STATS = true;
    public final static boolean TOAST_TEST = false;
    public final static boolean DISPLAY_VIEWPAGER_INFO = false;

    /* -----------------------PUSH CHANNEL----------------------- */

    public final static String NOTIFICATION_SERVICE = "pl.weltarix.lanrera.notificationService";

    /* -----------------------LOCATION----------------------- */

    /* amount of time to wait and decide if advertisment should be shown to user */
    public final static int GPS_WARN_AD_LOCATION_VALID_TIMEOUT = 45000;
    /**
     * Each cellular wait is twice its GPS counterpart (90000 versus 45000), both for the advert
     * decision and for fresh location updates.
     */
    public final static int GSM_WARN_AD_LOCATION_VALID_TIMEOUT = 90000;

    /* amount of time to wait and receive fresh gps or gsm location updates by location manager*/
    public final static int UPDATE_GPS_LOCATION_VALID_TIMEOUT = 45000;
    public final static int UPDATE_GSM_LOCATION_VALID_TIMEOUT = 90000;

    public final static int UPDATE_LOCATION_TIME = 15000;

    public final static boolean USE_CELLULAR_LOCATION = true;

    /* amount of time to fetch new location after previous one was found */
    public final static int GPS_MESSAGES_LOCATION_VALID_TIMEOUT = 300000;

    public final static float GPS_LOCATION_MAX_ACCURACY_ALLOWED = 100;
    public final static float GSM_LOCATION_MAX_ACCURACY_ALLOWED = 250;

    /**
     * The static pair lists latitude first, but the DEFAULT_NON_LOCATION pair lists longitude
     * first. Since all four are double, swapped arguments would go unnoticed.
     */
    public final static boolean STATIC_LOCATION = true;
    public final static double STATIC_LOCATION_LAT = 30;
    public final static double STATIC_LOCATION_LNG = 15;

    /* timeout after which additional tries with connecting to remote API will be made */
    public final static int RECONNECTION_TRIES_INTERVAL = 3000;

    /* -----------------------MESSAGES----------------------- */
    public final static int MAX_NUMBER_OF_MESSAGES_IN_QUEUE = 20;
    public final static long MESSAGE_DISPATCH_PERIOD = 1000;
    public final static long PAGE_SCROOLING_TIMEOUT = 10000;
    public static final int MIN_SOUND_NOTIFICATION_INTERVAL = 2000;

    /* -----------------------VIEWS DIMENSIONS----------------------- */

    public final static int MIN_AVATAR_DIMMENSION = 128;

    public static final long AFTER_PLAYBACK_PAUSE = 3000;

    /* -----------------------RECORDING----------------------- */

    public final static int PTT_TIME = 200;
    public final static int TIME_TO_CLOSE_THE_TOAST = 1;
    public final static int PLAYBACK_PROGRESS_BAR_TIME_INTERVALS = 100;
    public static final int MIN_RECORDING_TIME = 2000;

    public static final String RECORDING_FILENAME_EXTENSION = ".lbc";
    public static final String LANRERA_ROOT_FOLDER_NAME = "LanreRaData/";
    /**
     * Each folder path repeats LANRERA_ROOT_FOLDER_NAME's text rather than being built from it, so
     * renaming the root means editing every path. The root keeps a trailing slash; the folders do
     * not.
     */
    public static final String FOLDER_CURRENT_USERS_PATH = "LanreRaData/CurrentUsers";
    public static final String FOLDER_OTHER_USERS_PATH = "LanreRaData/OtherUsers";
    public static final String FOLDER_RECORDINGS_PATH = "LanreRaData/Recordings";
    public static final String FOLDER_AUDIO_AVATARS_PATH = "LanreRaData/AudioAvatars";
    public static final String FOLDER_VISUAL_AVATARS_PATH = "LanreRaData/VisualAvatars";

    /* Time to protect user from multiple requests to server from UI interaction */
    public final static int USER_DATA_UPDATE_MIN_INTERVAL = 60000;

    /* time to allow votes to be confirmed by pressed button */
    public final static int VOTES_RECEIVED_TIME = 10000;

    /* ---------------------- PREFERENCES (PERSISTENCE)------------------------ */

    public final static String PREF_KEY = "internalStorage";

    /* -----------------------RECEIPT----------------------- */
    public static final int TIME_TO_LIVE_FOR_NOTIFICATION = 180000;
    public static final int TIME_TO_LIVE_IN_QUEUE = 300000;

    /* -----------------------------------------------------------------------------------------------------------------------
     * DOWNLOADER SETTINGS
     * ----------------------------------------------------------------------------------------------------------------------- */

    public static final int DOWNLOADER_CONNECT_TIMEOUT = 5000;
    public static final int DOWNLOADER_READ_TIMEOUT = 15000;
    /**
     * The push channel shares the downloader's connect timeout of 5000, but its read timeout of
     * 90000 (90 s per the note below) is six times the downloader's 15000.
     */
    public static final int PUSH_CHANNEL_CONNECT_TIMEOUT = 5000;

    /* 90s */
    public static final int PUSH_CHANNEL_READ_TIMEOUT = 90000;

    /* -----------------------------------------------------------------------------------------------------------------------
     * RECORDING TYPES
     * PCM is used in android
     * ----------------------------------------------------------------------------------------------------------------------- */

    public static final int RECORDER_CHANNELS = 1;
    /**
     * One channel of 16-bit PCM at 8000 samples per second is 8000 × 2 = 16000 bytes per second of
     * recording.
     */
    public static final int RECORDER_SAMPLERATE = 8000;
    public static final int RECORDER_CHANNELS_CONFIGURATION = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    public static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Unlike the constants above, this calls Environment.getExternalStorageDirectory() during
     * class initialisation. The path is captured once and does not follow later changes.
     */
    public  static final String EXTERNAL_OUTPUT_DIR = Environment.getExternalStorageDirectory().getPath();

    /* ----------------- SETTINGS --------------------------------------------- */

    public final static int FREE_USER_MAX_RECORD_TIME = 15000;
    /**
     * Free accounts get a quarter of the premium limit, 15000 versus 60000, and
     * MIN_RECORDING_TIME's 2000 is below both.
     */
    public final static int PREMIUM_USER_MAX_RECORD_TIME = 60000;

    public final static int VIBRATE_TIME = 30;

    //----------------------------------------------------------------------------------------------------
    // FIELDS
    //----------------------------------------------------------------------------------------------------

    public static boolean IF_EXIT_APP = false;
    /**
     * Mutable process-wide state: any class can assign these at run time, and the values last only
     * as long as the process.
     */
    public static boolean IS_RECORDING_GAIN_SET = false;
    /**
     * Starts equal to DEFAULT_RECORDING_GAIN, so an unset gain and the default coincide, while
     * IS_RECORDING_GAIN_SET starts false.
     */
    public static float RECORDING_GAIN = 1;
    public static final float DEFAULT_RECORDING_GAIN = 1;

    public static final int CAROUSEL_CAPACITY = 20;

    public static final int ILBC_MODE = 20;
    public static final int ILBC_ENHANCER_MODE = 1;
    public static final String BETA_THEME_RESOURCE_PREFIX = "beta_themed_";

    public static final String WP7_THEME_RESOURCE_PREFIX = "wp7_themed_";
    public static final String FACEBOOK_RATE_PAGE = "https://www.facebook.com/ExampleAppPage";
    /**
     * Enum values are not constant variables, so reading either of these initialises the class and
     * runs the external-storage query for EXTERNAL_OUTPUT_DIR.
     */
    public static final ELangType DEFAULT_APPLICATION_LANGUAGE = ELangType.EN;
    public static final EThemeType APP_RESOURCE_THEME = EThemeType.WP7_STYLE;

    /* private constructor, the class only holds constants */
    private Finals()
    {

    }
}
