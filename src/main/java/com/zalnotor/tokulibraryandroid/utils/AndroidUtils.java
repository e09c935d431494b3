package com.zalnotor.tokulibraryandroid.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.ViewConfiguration;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalnotor.tokulibraryandroid.activities.ABaseActionBarActivity;
import com.zalnotor.tokulibraryandroid.activities.ABaseActivity;
import com.zalnotor.tokulibraryandroid.activities.ABaseFragmentActivity;
import com.zalnotor.tokulibraryandroid.enums.EOperationStatus;
import com.zalnotor.tokulibraryandroid.helpers.CancellableCountDownTimer;
import com.zalnotor.tokulibraryandroid.interfaces.IBuilder;
import com.zalnotor.tokulibraryandroid.views.InfoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

/**
 * Class with some static util methods
 */
public abstract class AndroidUtils {

	/**
	 * Request code passed to the Play Services error dialog. The activity receives it back in
	 * onActivityResult when the user returns from the resolution screen.
	 */
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Immutable options for setAppLanguageLocale, created through Builder.
	 */
	public static final class AppLanguageParams {

		/**
		 * Used by the three-argument overload: re-apply for at most 10 * 1000 = 10000 ms and at
		 * most 2 times.
		 */
		private static final int CURRENT_TIMER_DURATION = 10 * 1000;
		private static final int CURRENT_NUMBER_OF_RESETS = 2;

		/**
		 * Builder defaults. A reset limit of -1 is never reached because the counter starts at 0
		 * and only grows. Re-applying is then bounded only by the duration: Integer.MAX_VALUE ms,
		 * about 24.8 days.
		 */
		private static final int DEFAULT_TIMER_DURATION = Integer.MAX_VALUE;
		private static final int DEFAULT_NUMBER_OF_RESETS = -1;

		public static class Builder implements IBuilder<AppLanguageParams> {

			private Context aAppContext;
			private String aLang;
			private boolean aAlsoReloadAfterDelay;
			private int aNumberOfResetsOsDoes;
			private int aResetTimerDuration;

			/**
			 * Starts with reloading off and the unbounded defaults above. lang must not be null
			 * because it is upper-cased when applied.
			 */
			public Builder(Context appContext, String lang) {
				this.aAppContext = appContext;
				this.aLang = lang;
				aAlsoReloadAfterDelay = false;
				aNumberOfResetsOsDoes = DEFAULT_NUMBER_OF_RESETS;
				aResetTimerDuration = DEFAULT_TIMER_DURATION;
			}

			public Builder setAlsoReloadAfterDelay(boolean val) {
				aAlsoReloadAfterDelay = val;
				return this;
			}

			public Builder setNumberOfResetsOsDoes(int val) {
				aNumberOfResetsOsDoes = val;
				return this;
			}

			public Builder setResetTimerDuration(int val) {
				aResetTimerDuration = val;
				return this;
			}

			@Override
			public AppLanguageParams build() {
				return new AppLanguageParams(this);
			}
		}

		private final Context aAppContext;
		private final String aLang;
		private final boolean aAlsoReloadAfterDelay;
		private final int aNumberOfResetsOsDoes;
		private final int aResetTimerDuration;

		private AppLanguageParams(Builder builder) {
			this.aAppContext = builder.aAppContext;
			this.aLang = builder.aLang;
			this.aAlsoReloadAfterDelay = builder.aAlsoReloadAfterDelay;
			this.aNumberOfResetsOsDoes = builder.aNumberOfResetsOsDoes;
			this.aResetTimerDuration = builder.aResetTimerDuration;
		}
	}

	/**
	 * Call this method in order to set custom app language. After this one
	 * should reload activities so that changes are shown.
	 * 
	 * @param lang
	 *            language code
	 * @return Sucess of setting.
	 */
	public static boolean setAppLanguageLocale(final Context appContext,
			final String lang) {
		return setAppLanguageLocale(appContext, lang, false);
	}

	/**
	 * Call this method in order to set custom app language. After this one
	 * should reload activities so that changes are shown.
	 * 
	 * @param lang
	 *            language code
	 * @param alsoReloadAfterDelay
	 *            if true, the language is set again by a timer whenever the
	 *            app language differs from the requested one.
	 * @return Sucess of setting.
	 */
	public static boolean setAppLanguageLocale(final Context appContext,
			final String lang, final boolean alsoReloadAfterDelay) {
		return setAppLanguageLocale(appContext, lang, alsoReloadAfterDelay,
				AppLanguageParams.CURRENT_NUMBER_OF_RESETS,
				AppLanguageParams.CURRENT_TIMER_DURATION);
	}

	/**
	 * Call this method in order to set custom app language. After this one
	 * should reload activities so that changes are shown.
	 * 
	 * @param lang
	 *            language code
	 * @param alsoReloadAfterDelay
	 *            if true, the language is set again by a timer whenever the
	 *            app language differs from the requested one.
	 * @param numberOfResetsOsDoes
	 *            maximum number of repeated settings.
	 * @return Sucess of setting.
	 */
	public static boolean setAppLanguageLocale(final Context appContext,
			final String lang, final boolean alsoReloadAfterDelay,
			final int numberOfResetsOsDoes) {
		// The timer duration is Integer.MAX_VALUE here, so only the reset count limits
		// re-applying.
		return setAppLanguageLocale(appContext, lang, alsoReloadAfterDelay,
				numberOfResetsOsDoes, AppLanguageParams.DEFAULT_TIMER_DURATION);
	}

	/**
	 * Call this method in order to set custom app language. After this one
	 * should reload activities so that changes are shown.
	 * 
	 * @param lang
	 *            language code
	 * @param resetTimerDuration
	 *            duration of the timer repeating the setting.
	 * @param alsoReloadAfterDelay
	 *            if true, the language is set again by a timer whenever the
	 *            app language differs from the requested one.
	 * @return Sucess of setting.
	 */
	public static boolean setAppLanguageLocale(final Context appContext,
			final String lang, final int resetTimerDuration,
			final boolean alsoReloadAfterDelay) {
		// Differs from the overload above only in parameter order. The reset limit is -1, so only
		// resetTimerDuration bounds re-applying.
		return setAppLanguageLocale(appContext, lang, alsoReloadAfterDelay, AppLanguageParams.DEFAULT_NUMBER_OF_RESETS,
				resetTimerDuration);
	}

	/**
	 * Call this method in order to set custom app language. After this one
	 * should reload activities so that changes are shown.
	 * 
	 * @param lang
	 *            language code
	 * @param alsoReloadAfterDelay
	 *            if true, the language is set again by a timer whenever the
	 *            app language differs from the requested one.
	 * @param numberOfResetsOsDoes
	 *            maximum number of repeated settings.
	 * @param resetTimerDuration
	 *            duration of the timer repeating the setting.
	 * @return Sucess of setting.
	 */
	public static boolean setAppLanguageLocale(final Context appContext,
			final String lang, final boolean alsoReloadAfterDelay,
			final int numberOfResetsOsDoes, final int resetTimerDuration) {
		return setAppLanguageLocale(new AppLanguageParams.Builder(appContext,
				lang).setAlsoReloadAfterDelay(alsoReloadAfterDelay)
				.setNumberOfResetsOsDoes(numberOfResetsOsDoes)
				.setResetTimerDuration(resetTimerDuration).build());
	}

	/**
	 * Compares upper-cased codes because getAppLanguage upper-cases; for example, lang "de"
	 * matches an app language of "DE". When they already match, nothing is changed and no timer
	 * starts. Returns true in every case.
	 */
	public static boolean setAppLanguageLocale(
			final AppLanguageParams params) {
		final String previousAppLanguage = getAppLanguage(params.aAppContext);
		final String newLang = params.aLang.toUpperCase(Locale.US);
		if (!previousAppLanguage.equals(newLang)) {
			setAppLanguageLocaleP(params.aAppContext, params.aLang);
			// The timer keeps checking and re-applies the language only on ticks where it has
			// drifted. Each re-apply counts toward aNumberOfResetsOsDoes.
			if (params.aAlsoReloadAfterDelay) {
				// In case OS doesn't change app language lets use
				// following
				// trick for a few times after onCreate was finished
				new CancellableCountDownTimer(params.aResetTimerDuration,
						10L) {
					private int aResetCounter = 0;

					@Override
					public void onTick(long millisUntilFinished) {
						// Once the limit is reached, the timer is cancelled. With the value 2, the
						// first tick after the second re-apply stops it.
						if (aResetCounter == params.aNumberOfResetsOsDoes) {
							this.cancel();
						} else {
							String currentAppLanguage = getAppLanguage(params.aAppContext);
							if (!currentAppLanguage.equals(newLang)) {
								aResetCounter++;
								// Calls the two-argument overload, which has reloading off, so
								// re-applying never starts another timer.
								setAppLanguageLocale(params.aAppContext, params.aLang);
							}
						}
					}

					@Override
					public void onFinish() {
					}
				}.start();
			}
		}
		return true;
	}

	/**
	 * Returns the current language code set up on the device.
	 */
	public static String getOsLanguage() {
		return Locale.getDefault().getLanguage().toUpperCase(Locale.US);
	}

	/**
	 * Returns the current language code of the application.
	 */
	public static String getAppLanguage(final Context appContext) {
		// Upper-cased the same way as getOsLanguage and the requested code in
		// setAppLanguageLocale, so equals() comparisons line up.
		return appContext.getResources().getConfiguration().locale
				.getLanguage().toUpperCase(Locale.US);
	}

	/**
	 * Returns true if application is in foreground
	 */
	public static boolean isAppInForground(final Context appContext) {
		// Matches by uid, so any foreground process sharing the app's uid counts.
		ActivityManager mActivityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = mActivityManager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appProcess : runningProcesses) {
			if (appProcess.uid == appContext.getApplicationInfo().uid) {
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when any of the three base activity types reports being in the foreground. Activities
	 * not derived from them are not counted.
	 */
	public static boolean isAppInForeground() {
		return ABaseActionBarActivity.aIsInForground ||
				ABaseActivity.aIsInForground ||
				ABaseFragmentActivity.aIsInForground;
	}

	/**
	 * Method which reads a txt file from asset dir and returns a string with
	 * its contents. Should be used only for small files.
	 * 
	 * @param assetFilePath
	 *            assets file path eg. "add.txt"
	 * @return String or null if asset does not exist.
	 */
	public static String readAssetTxtFile(Context appContext, String assetFilePath) {
		String content = null;
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		char[] buffer = new char[1024];
		int read;
		try {
			InputStream inputStream = appContext.getAssets().open(
					assetFilePath);
			br = new BufferedReader(new InputStreamReader(inputStream));
			// Read in blocks of chars, so line breaks are kept as they are in the file. Bytes are
			// decoded with the platform default charset.
			while ((read = br.read(buffer)) != -1) {
				sb.append(buffer, 0, read);
			}
			content = sb.toString();
		} catch (IOException e) {
			// asset doesn't exist or cannot be read
		} finally {
			// A failed close discards the content already read, and the method returns null.
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					// closing failed
					content = null;
				}
			}
		}
		return content;
	}

	/**
	 * Returns application's version code
	 */
	public static int getAppsVersionCode(Context appContext) {
		// Returns -1 when the package cannot be found.
		int version;
		try {
			PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			version = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			version = -1;
		}
		return version;
	}

	/**
	 * Returns application's version name
	 */
	public static String getAppsVersionName(Context appContext) {
		// Returns null when the package cannot be found.
		String version;
		try {
			PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			version = null;
		}
		return version;
	}

	public static String getOsReleaseVersionCode() {
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * Attempts to get GCM registration id on a background thread and reports
	 * the result to the listener.
	 * 
	 * @param listener
	 */
	public static void registerToGcm(Context appContext, final String googleCloudMessagingProjectId, final IGcmListener listener) {
		// The listener is the only channel for the result. It is called on a new background
		// thread, not the main thread, so UI work must be posted from it.
		if (listener == null) {
			throw new IllegalArgumentException("listener cannot be null as it's necceseary for firing process status updates");
		}
		// gcm.register blocks on network I/O, so it runs on a separate thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(appContext);
					String registrationId = gcm.register(googleCloudMessagingProjectId);
					listener.onRegisteredFinished(EOperationStatus.OK, registrationId);
				} catch (IOException ex) {
					listener.onRegisteredFinished(EOperationStatus.NOT_OK, null);
					ex.printStackTrace();
				}
			}
		}).start();
	}

	public static void unregisterFromGcm(Context appContext, final IGcmListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener cannot be null as it's necceseary for firing process status updates");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(appContext);
					gcm.unregister();
					listener.onUnregisteredFinished(EOperationStatus.OK);
				} catch (IOException ex) {
					listener.onUnregisteredFinished(EOperationStatus.NOT_OK);
					ex.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 * 
	 * @param activity
	 * @param activitiesInfoUtils
	 */
	public static boolean checkPlayServices(Activity activity, InfoUtils activitiesInfoUtils, InfoUtils.IDialogListener dialogListener) {
		// Returns false whenever services are unavailable, even when a resolution dialog was
		// shown. The dialog's outcome arrives later in onActivityResult with
		// PLAY_SERVICES_RESOLUTION_REQUEST.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				activitiesInfoUtils.showInfo("Usługa GCM (Google Cloud Messaging) nie jest dostępna na tym urządzeniu", dialogListener);
			}
			return false;
		}
		return true;
	}

	public interface IGcmListener {
		void onRegisteredFinished(EOperationStatus operationStatus, String registrationId);

		void onUnregisteredFinished(EOperationStatus operationStatus);
	}

	private static boolean setAppLanguageLocaleP(final Context appContext, String lang) {
		// change language
		Configuration configuration = new Configuration(appContext.getResources().getConfiguration());
		String selectedLanguageCode = lang.toLowerCase(Locale.US);
		configuration.locale = new Locale(selectedLanguageCode);
		if (configuration.locale != null) {
			appContext.getResources().updateConfiguration(configuration, appContext.getResources().getDisplayMetrics());
			return true;
		} else {
			return false;
		}
	}

	public static void launchAppsGooglePlayStorePage(Activity activity) {
		final String appPackageName = activity.getPackageName();
		try {
			// The market scheme opens the Play Store app. If no app handles it, the
			// ActivityNotFoundException falls back to the web page.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + appPackageName)));
		} catch (android.content.ActivityNotFoundException anfe) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://play.google.com/store/apps/details?id="
							+ appPackageName)));
		}
	}

	public static void minimizeApplication(Activity activity) {
		// Brings the home screen forward and leaves the app's activities alive in the background.
		// NEW_TASK lets the launcher start in its own task.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	public static String getDeviceModel() {
		return android.os.Build.MODEL;
	}

	public static void openWebsite(Activity activity, String url) {
		openWebsite(activity, Uri.parse(url));
	}

	public static void openWebsite(Activity activity, Uri uri) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(uri);
		activity.startActivity(i);
	}

	/**
	 * @param appContext
	 *            - application context
	 * @param returnThreeLetterCode
	 *            - if true returns the SIM country as three letter ISO 3166-1
	 *            alpha-3 code, otherwise as the two letter code provided by
	 *            the telephony service
	 */
	public static String getISO3166_1_FromTelephonyService(Context appContext, boolean returnThreeLetterCode) {
		TelephonyManager manager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
		// The two-letter code as given by the SIM, for example "us". With returnThreeLetterCode it
		// becomes "USA". An empty code gives an empty string either way.
		String ISO2 = manager.getSimCountryIso();
		if (returnThreeLetterCode) {
			return new Locale("", ISO2).getISO3Country();
		} else {
			return ISO2;
		}
	}

	public static boolean forceActionBarsOverflowMenuButton(Context appContext) {
		boolean hasMenuKeySet = true;
		try {
			// Reflection on a private ViewConfiguration field. Forcing it to false makes the
			// action bar show its overflow button even on devices with a menu key.
			// getDeclaredField throws instead of returning null, so a missing field ends in the
			// catch and returns false.
			ViewConfiguration config = ViewConfiguration.get(appContext);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			} else {
				return false;
			}
		} catch (Exception e) {
			hasMenuKeySet = false;
		}
		return hasMenuKeySet;
	}

	/**
	 * Result is in MB: the large memory class when largeHeap is enabled in the manifest, the
	 * normal one otherwise.
	 */
	public static int getRamSizeForTheApp(Context appContext) {
		if (isLargeHeapEnabledInManifest(appContext)) {
			return getLargeHeapSizeOnDevice(appContext);
		} else {
			return getNormalHeapSizeOnDevice(appContext);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static boolean isLargeHeapEnabledInManifest(Context appContext) {
		boolean isLargeHeapEnabled = false;
		try {
			ApplicationInfo appInfo = appContext
					.getPackageManager().getApplicationInfo(
							appContext.getPackageName(),
							1048576);
			// FLAG_LARGE_HEAP is one bit of the flags mask, so any non-zero AND means largeHeap is
			// on. If the package is not found, the result stays false.
			int flagLargeHeep = appInfo.flags & ApplicationInfo.FLAG_LARGE_HEAP;
			if (flagLargeHeep > 0) {
				isLargeHeapEnabled = true;
			} else {
				isLargeHeapEnabled = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return isLargeHeapEnabled;
	}

    /**
     * Returns the memory class for this approximate memory limit, in MB
     */
	public static int getNormalHeapSizeOnDevice(Context appContext) {
		ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
		return am.getMemoryClass();
	}

    /**
     * Returns the large memory class for this approximate memory limit,
     * in MB
     */
	public static int getLargeHeapSizeOnDevice(Context appContext) {
		ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
		return am.getLargeMemoryClass();
	}

}
