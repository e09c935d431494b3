package pl.weltarix.lanrera.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.lanrera.R;

import pl.weltarix.lanrera.activities.MainActivity;
import pl.weltarix.lanrera.helpers.LanreRaUtils;

/**
 * Service that is running when the LanreRa Application is launched.
 *
 */
public class NotificationService extends Service {

    /**
     * Action of the local broadcast this service listens for. Senders put an
     * ENotificationServiceType id under NOTIFICATION_KEY.
     */
    public static final String NOTIFICATION_RECEIVED = "new_notification";
    public static final String NOTIFICATION_KEY = "notification_key";

    /**
     * startForeground and notify both use this id, so each update replaces the ongoing
     * notification instead of adding another one.
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * Boolean informing if there exist any pending notifications for the user
     */
    private boolean aIsPendingNotifications = false;

    /**
     * Notification object in the Android Notification Listener
     */
    private Notification aLanreRaNotification;

    /**
     * Pending intent object that lets to return to the application activities
     */
    private PendingIntent aPendingIntent;

    /**
     * The receiver registered in onCreate, unregistered in onDestroy
     */
    private ResponseReceiver aResponseReceiver;

    /**
     * Boolean to inform whether or not the service is already running
     */
    public static boolean aIsRunning = false;

    /**
     * 1. Prepare the pending intent that returns to the MainActivity;
     * 2. Register the BroadcastReceiver ResponseReceiver object to listen for notifications;
     * 3. Assures the flag aIsRunning to be set to true.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        // Intent that brings the user back to the main activity
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // ACTION_MAIN with CATEGORY_LAUNCHER matches what the launcher icon sends, so tapping the
        // notification brings the existing task forward.
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        aPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // The filter's action is NEW_NOTIFICATION
        IntentFilter mStatusIntentFilter = new IntentFilter(
                NOTIFICATION_RECEIVED);

        // Registers the ResponseReceiver and its intent filters
        aResponseReceiver = new ResponseReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(aResponseReceiver,
                mStatusIntentFilter);

        // Set the flag aIsRunning to true
        aIsRunning = true;
    }

    /**
     * Left empty; the foreground start happens in onStartCommand.
     */
    @Override
    public void onStart(Intent intent, int startId) {
    }

    /**
     * Our service does not provide binding so this method returns always null
     *
     * @param intent Intent
     * @return Always null (This service does not provide binding)
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(aResponseReceiver);

        // Set the flag aIsRunning to false
        aIsRunning = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        /*
         * Set the service to the foreground when it is started by
         * invoking the startForeground(int, Notification) method with a
         * Notification object as an argument.
         */
        startForeground(NOTIFICATION_ID, getOngoingOrDefaultNotification());
        return START_STICKY; // Service is restarted if the system kills it
    }


    /**
     * Built once and then reused, so icon and text changes made by the receiver survive later
     * startForeground calls. It starts with the black-and-white icon, which means nothing is
     * pending.
     */
    private Notification getOngoingOrDefaultNotification(){
        if(aLanreRaNotification == null){
            aLanreRaNotification = new Notification(
                    LanreRaUtils.getThemedResource(this, R.drawable.beta_themed_icon_blackandwhite),
                    getString(R.string.app_name),
                    System.currentTimeMillis());
            aLanreRaNotification.setLatestEventInfo(
                    this,
                    getString(R.string.app_name),
                    getString(R.string.lanrera_working),
                    aPendingIntent);
        }
        return aLanreRaNotification;
    }

    /**
     * Class that handles incoming broadcasts about notifications.
     */
    private class ResponseReceiver extends BroadcastReceiver {





        /**
         * Method that is called when the appropriate broadcast is received
         *
         * @param context the Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts with a null context or intent are ignored.
            if (context != null && intent != null){

                // A missing extra counts as NO_NOTIFICATIONS. An id with no constant makes fromInt
                // return null, and switching on null throws NullPointerException.
                ENotificationServiceType nst =
                        ENotificationServiceType.fromInt(intent.getIntExtra(
                                NOTIFICATION_KEY, ENotificationServiceType.NO_NOTIFICATIONS.getId()));
                String toastText = "";

                switch (nst) {
                    case NEW_MESSAGE:
                        toastText = getString(R.string.notification_new_text);
                        aIsPendingNotifications = true;
                        break;
                    // An advertisement leaves the pending flag unchanged and sets an empty text.
                    case NEW_ADVERTISEMENT:
                        break;

                    case NEW_WARNING:
                        toastText = getString(R.string.notification_new_text);
                        aIsPendingNotifications = true;
                        break;

                    case NO_NOTIFICATIONS:
                        toastText = getString(R.string.notification_none_new_text);
                        aIsPendingNotifications = false;
                        break;

                }

                Notification lanreRaNotification = getOngoingOrDefaultNotification();
                // The icon follows the pending flag accumulated over earlier broadcasts, not just
                // this one. For example, an advertisement after a message keeps the colored icon.
                if (aIsPendingNotifications) {
                    lanreRaNotification.icon = LanreRaUtils.getThemedResource(context, R.drawable.beta_themed_icon);
                } else {
                    lanreRaNotification.icon = LanreRaUtils.getThemedResource(context, R.drawable.beta_themed_icon_blackandwhite);
                }
                // This changes the shared notification object, which the next startForeground call
                // reuses.
                lanreRaNotification.setLatestEventInfo(NotificationService.this, getString(R.string.app_name), toastText, aPendingIntent);
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // mId allows you to update the notification later on.
                mNotificationManager.notify(NOTIFICATION_ID, lanreRaNotification);
            }
        }
    }

    public enum ENotificationServiceType {
        NEW_MESSAGE(1),
        NEW_ADVERTISEMENT(2),
        NEW_WARNING(3),
        NO_NOTIFICATIONS(4);

        /**
         * Filled once in the static block, keyed by each constant's id. Ids must stay unique, or a
         * later constant overwrites an earlier one.
         */
        private static SparseArray<ENotificationServiceType> pMap = new SparseArray<ENotificationServiceType>();

        static {
            for (ENotificationServiceType nst : ENotificationServiceType.values()) {
                pMap.put(nst.getId(), nst);
            }
        }

        private int pId;

        private ENotificationServiceType(int id) {
            pId = id;
        }

        public int getId() {
            return pId;
        }

        /**
         * Returns null for an id with no constant, e.g. 0 or 5.
         */
        public static ENotificationServiceType fromInt(int id) {
            return pMap.get(id);
        }

    }
}
