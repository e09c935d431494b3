package pl.weltarix.lanrera.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;

import com.zalnotor.tokulibraryandroid.utils.LoggingUtils;
import com.quavania.samples.ilbc.ilbc_encoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.enums.ELangType;
import pl.weltarix.lanrera.enums.EThemeType;
import pl.weltarix.lanrera.model.ANotification;

/**
 * Defines a utility class.
 */
public class LanreRaUtils {

    private static final String LAST_INVALID_REASON_LABEL = "Last Inv Reas ";

    public static void dismissDialog(final DialogInterface dialog) {
        if (dialog != null) {
            Handler handler = new Handler(Looper.getMainLooper()) {
                /*
                 * handleMessage() defines the operations to perform when the
                 * Handler receives a new Message to process.
                 */
                @Override
                public void handleMessage(Message inputMessage) {
                    try {
                        dialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        // ignored
                    }
                }
            };
            handler.sendEmptyMessage(0);
        }
    }

    public static int getPixelsFromDip(float dip, Resources r) {
        DisplayMetrics metrics = r.getDisplayMetrics();
        return (int) (metrics.density * dip + 0.5f);
    }

    /**
     * Method that calculates ant returns MD5 of string.
     *
     * @param s - string to caculate MD5 on
     * @return MD5 string
     */
    public static String ToMD5(String s) {
        String result = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] md5Hash = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < md5Hash.length; i++) {
                hexString.append(HEX_TABLE[(md5Hash[i] & 0xf0) >> 4]);
                hexString.append(HEX_TABLE[(md5Hash[i] & 0x0f) >> 0]);
            }
            result = hexString.toString();
        } catch (Exception e) {
            // do nothing and return empty string
        }

        return result;
    }

    /**
     * Method that calculates and returns SHA1 of string.
     *
     * @param string - string to convert
     * @return SHA1 string
     */
    public static String toSHA1(String string) {
        String sha1 = "";
        MessageDigest crypt;
        try {
            crypt = MessageDigest.getInstance("SHA-1");
            crypt.update(string.getBytes("iso-8859-1"), 0, string.length());
        } catch (NoSuchAlgorithmException e) {
            return sha1;
        } catch (UnsupportedEncodingException e) {
            return sha1;
        }
        byte[] sha1hash = crypt.digest();
        sha1 = convertToHex(sha1hash);
        return sha1;
    }

    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte)
                        : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * Decode and resample the source image into a bitmap that meets
     * bitmapMinWidth and bitmapMinHeight criteria.
     *
     * @param picturePath     - source image path
     * @param bitmapMinWidth  - decoded bitmap min width
     * @param bitmapMinHeight - decoded bitmap min height
     * @return Bitmap
     */
    public static Bitmap decodeMinSampledBitmapFromFile(String picturePath, int bitmapMinWidth,
                                                        int bitmapMinHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picturePath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateMinSampleSize(options, bitmapMinWidth,
                bitmapMinHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(picturePath, options);
    }

    /**
     * Scale down the originalBitmap to have a size that meets
     * @param originalBitmap   - the original bitmap
     * @param bitmapMinWidth   - scaled bitmap width will be at least this size
     * @param bitmapMinHeight  - scaled bitmap height will be at least this size
     * @return a scaled bitmap
     */
    public static Bitmap downsampleBitmap(Bitmap originalBitmap, int bitmapMinWidth,
                                          int bitmapMinHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = originalBitmap.getWidth();
        options.outHeight = originalBitmap.getHeight();
        options.inSampleSize = calculateMinSampleSize(options, bitmapMinWidth,
                bitmapMinHeight);
        return Bitmap.createScaledBitmap(originalBitmap, originalBitmap.getWidth()
                / options.inSampleSize, originalBitmap.getHeight()
                / options.inSampleSize, false);
    }

    /**
     * Calculate an inSampleSize for use in a {@link BitmapFactory.Options}
     * object when decoding bitmaps using the decode* methods from {@link android.graphics.BitmapFactory}.
     * This implementation calculates the smaller of the height and width ratios
     * to the requested height and width.
     *
     * @param options      - An options object with out* params
     *                     already populated (run through a decode* method with inJustDecodeBounds==true.
     * @param reqWidth     - The requested width of the resulting bitmap
     * @param reqHeight    - The requested height of the resulting bitmap.
     * @return The value to be used for inSampleSize
     */
    public static int calculateMinSampleSize(BitmapFactory.Options options,
                                             int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = (int) ((float) height / reqHeight);
            final int widthRatio = (int) ((float) width / reqWidth);
            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            // a dimension smaller than requested gives a ratio of 0
            if (inSampleSize < 1) {
                inSampleSize = 1;
            }
        }
        return inSampleSize;
    }

    public static String getRecordingFilePath(String notificationId) {
        return Finals.EXTERNAL_OUTPUT_DIR + "/" + Finals.FOLDER_RECORDINGS_PATH + "/"
                + notificationId + Finals.RECORDING_FILENAME_EXTENSION;
    }

    /**
     * Get an integer id corresponding to specified resource specific to currently
     * used application theme.
     * Considering the resources have name format "beta_themed_someResourceName"
     * a corresponding resource name will be "{@link Finals#APP_RESOURCE_THEME}someResourceName"
     *
     * @param appContext - the application context used only to get resources and package name
     *                   of the application.
     * @param resourceId - the resource id (int) of the resource (reference) which is used as
     *                   a base with it's name prefixed with "beta_themed_".
     * @param theme      - theme type to be used as resource prefix
     * @return the id (int) of the theme specific resource
     */
    public static int getThemedResource(Context appContext, int resourceId, EThemeType theme) {
        if (appContext == null) {
            getOsLanguage();
        }
        String resourceName = appContext.getResources().getResourceEntryName(resourceId);
        String strippedResourceName = "";
        if (resourceName.contains(Finals.BETA_THEME_RESOURCE_PREFIX)) {
            strippedResourceName = resourceName.substring(Finals.BETA_THEME_RESOURCE_PREFIX.length());
        } else if (resourceName.contains(Finals.WP7_THEME_RESOURCE_PREFIX)) {
            strippedResourceName = resourceName.substring(Finals.WP7_THEME_RESOURCE_PREFIX.length());
        }

        String themePrefix = theme.getThemeResPrefix();

        return appContext.getResources().getIdentifier(
                        themePrefix + strippedResourceName,
                        appContext.getResources().getResourceTypeName(resourceId),
                        appContext.getPackageName());
    }

    public static int getThemedResource(Context appContext, int resourceId) {
        return getThemedResource(appContext, resourceId, Finals.APP_RESOURCE_THEME);
    }

    /**
     * Sets the application language locale to the specified one.
     *
     * @param appContext - the application context used only to get resources and
     *                   locale of the application.
     * @param lang       - the application language locale
     */
    public static void setLanguageLocale(Context appContext, ELangType lang) {
        String newLangCode = getUnSeeBeedLanugageCode(lang.toString()).toLowerCase(Locale.US);
        Configuration config = new Configuration(appContext.getResources()
                .getConfiguration());
        config.locale = new Locale(newLangCode);
        appContext.getResources().updateConfiguration(config,
                appContext.getResources().getDisplayMetrics());
    }

    /**
     * Validate location object by using default parameters for validation GPS
     * signal.
     *
     * @param curLoc
     * @return <code>true</code> if GPS position is considered as valid.
     */
    public static boolean isGpsPositionValidForUpdate(Location curLoc) {
        int maxTimeDifference = Finals.UPDATE_GSM_LOCATION_VALID_TIMEOUT;
        if (curLoc.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            maxTimeDifference = Finals.UPDATE_GPS_LOCATION_VALID_TIMEOUT;
        }

        return isGpsPositionValid(curLoc, maxTimeDifference);
    }

    /**
     * Validate location object by using default parameters for validation GPS
     * signal.
     *
     * @param curLoc
     * @return <code>true</code> if GPS position is considered as valid.
     */
    public static boolean isGpsPositionValid(Location curLoc) {
        return isGpsPositionValid(curLoc, ANotification.ENotificationType.WARNING);
    }

    /**
     * Validate location object by using default parameters for validation GPS
     * signal.
     *
     * @param location
     * @return <code>true</code> if GPS position is considered as valid.
     */
    public static boolean isGpsPositionValid(Location location,
                                             ANotification.ENotificationType notificationType) {
        boolean retValue = false;

        if (location == null) {
            return retValue;
        }

        int maxTimeDiff = Integer.MAX_VALUE;

        switch (notificationType) {
            case ADVERTISEMENT:
            case WARNING:
                maxTimeDiff = Finals.GSM_WARN_AD_LOCATION_VALID_TIMEOUT;
                if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                    maxTimeDiff = Finals.GPS_WARN_AD_LOCATION_VALID_TIMEOUT;
                }
                break;
            case MESSAGE:
                maxTimeDiff = Finals.GPS_MESSAGES_LOCATION_VALID_TIMEOUT;
                break;
            default:
                break;
        }

        retValue = isGpsPositionValid(location, maxTimeDiff);

        return retValue;
    }

    private static boolean isGpsPositionValid(Location location, int fixMaxTimeDifference) {
        boolean validPosition = false;

        if (location == null) {
            return validPosition;
        }

        //validate location - first find if accuracy is not too low
        //next find if the time difference between current time
        // and recording of position is not bigger than specified
        if (location.hasAccuracy()) {
            float desiredAccuracy = Finals.GSM_LOCATION_MAX_ACCURACY_ALLOWED;
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                desiredAccuracy = Finals.GPS_LOCATION_MAX_ACCURACY_ALLOWED;
            }

            boolean locAccurate = !(location.getAccuracy() > desiredAccuracy);
            if (locAccurate) {
                long lastFixTime = location.getTime();
                long currentTime = System.currentTimeMillis();

                long timeDifference = currentTime - lastFixTime;

                if (timeDifference < fixMaxTimeDifference) {
                    validPosition = true;
                }
            }
        }

        return validPosition;
    }

    public static int getRecordingLength(long noOfIlbcBytes, boolean ifShortenTheEnd) {
        long bytesToCount = ifShortenTheEnd ? noOfIlbcBytes - 50L : noOfIlbcBytes;
        int bytesPerEncodingBlock = ilbc_encoder.ModeToLength.get(20);
        int bytesPerEncodedBlock = ilbc_encoder.ModeToNoOfWords.get(20) * 2;
        int numberOfBytesPerMsInRaw = 16000 / 1000;
        float numOfDecodedBytes = (float) (bytesPerEncodingBlock * bytesToCount) / bytesPerEncodedBlock;
        return (int) numOfDecodedBytes / numberOfBytesPerMsInRaw;
    }

    public static byte[] getBytesFromStream(InputStream is) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        // read bytes from the input stream and store them in buffer
        try {
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            is.reset();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    private static String getOsLanguage() {
        return Locale.getDefault().getLanguage().toUpperCase(Locale.US);
    }

    /*
     * returns the default locale language with
     * SeeBeed language identifier (CZ instead of CS...)
     */
    public static String getSeeBeedOsLanguage() {
        return getSeeBeedLanugageCode(getOsLanguage());
    }

    public static String getSeeBeedLanugageCode(String langCode) {
        String retValue = langCode;
        if (retValue.toUpperCase(Locale.US).equals("CS")) {
            // for SeeBeed we will use CZ as language code (not CS)
            retValue = "CZ";
        }
        return retValue;
    }

    public static String getUnSeeBeedLanugageCode(String seebeedLangCode) {
        String retValue = seebeedLangCode;
        if (retValue.toUpperCase(Locale.US).equals("CZ")) {
            // for order standards we will recognize CZ code as CS (not CZ)
            retValue = "CS";
        }
        return retValue;
    }

    public static boolean isAppInForground(Context appContext) {
        boolean inForeground = false;
        ActivityManager mActivityManager = (ActivityManager) appContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager
                .getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : processes) {
            if (appProcess.uid == appContext.getApplicationInfo().uid) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    inForeground = true;
                    break;
                }
            }
        }

        return inForeground;
    }

    public static String encryptString(String sDecryptedString) {
        char[] cDecryptedCharArray = new char[sDecryptedString.length()];

        for (int i = 0; i < sDecryptedString.length(); i++) {
            char cTempEncryptedChar;
            char cTempDecryptedChar;
            cTempDecryptedChar = sDecryptedString.charAt(i);

            cTempEncryptedChar = (char) (cTempDecryptedChar + 7);
            cDecryptedCharArray[i] = cTempEncryptedChar;

        }

        String sEncryptedString = String.valueOf(cDecryptedCharArray);
        return sEncryptedString;
    }

    public static String decryptDataToString(String sEncryptedData) {
        char[] cEncryptedCharArray = new char[sEncryptedData.length()];

        for (int i = 0; i < sEncryptedData.length(); i++) {
            char cTempDecryptedChar;
            char cTempEncryptedChar;
            cTempEncryptedChar = sEncryptedData.charAt(i);
            cTempDecryptedChar = (char) (cTempEncryptedChar - 7);
            cEncryptedCharArray[i] = cTempDecryptedChar;
        }


        String sDecryptedString = String.valueOf(cEncryptedCharArray);

        return sDecryptedString;
    }

    private static final char[] HEX_TABLE = new char[] {
            '0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'
    };

    public static void logToFile(Context context, String sLog) {
        LoggingUtils.logToFile(context, sLog, Finals.LOG_FILENAME);
    }

    public static void deleteLogFile(Context context) {
        LoggingUtils.deleteLogFile(context, Finals.LOG_FILENAME);
    }
}
