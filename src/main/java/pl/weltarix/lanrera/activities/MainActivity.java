/*
 * Runs the main screen: it sets up message and warning recording, the pager of notification slides
 * with its page indicator, queue counters and options menu, and sends the user to login when no
 * session is active. A press on the message or warning button goes through a pre-post check, a
 * short delay, the recording popup and a duration timer. The recorder then calls onRecordingEnded,
 * which stores the audio, puts a temporary notification in the carousel and posts it through
 * DataLinkManager. Lifecycle methods start and stop the notification service, the dispatchers, the
 * call-state listener, the carousel ticker and Bluetooth headset audio routing.
 */
package pl.weltarix.lanrera.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.BounceBackViewPager;
import android.support.v4.view.LanreRaViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnotor.tokulibraryandroid.customviews.ButtonWithIcon;
import com.zalnotor.tokulibraryandroid.customviews.ScreenTouchListener;
import com.zalnotor.tokulibraryandroid.helpers.CancellableCountDownTimer;
import com.zalnotor.tokulibraryandroid.interfaces.ICallbackEmpty;
import com.zalnotor.tokulibraryandroid.utils.AndroidUtils;
import com.zalnotor.tokulibraryandroid.utils.JavaUtils;
import com.zalnotor.tokulibraryandroid.utils.LoggingUtils;
import com.zalnotor.tokulibraryandroid.views.InfoUtils;
import com.zalnotor.tokulibraryandroid.views.ViewUtils;
import com.lanrera.R;
import com.tapstream.sdk.Config;
import com.tapstream.sdk.Tapstream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.activities.fragments.NotificationFragment;
import pl.weltarix.lanrera.core.DataLinkManager;
import pl.weltarix.lanrera.core.StorageInfo;
import pl.weltarix.lanrera.core.connection.LanreRaDataLink;
import pl.weltarix.lanrera.core.connection.LanreRaDataLink.RequestData.EType;
import pl.weltarix.lanrera.enums.ELangType;
import pl.weltarix.lanrera.enums.EOperationStatus;
import pl.weltarix.lanrera.enums.ESoundType;
import pl.weltarix.lanrera.helpers.DialogUtils;
import pl.weltarix.lanrera.helpers.LanreRaToast;
import pl.weltarix.lanrera.helpers.LanreRaUtils;
import pl.weltarix.lanrera.helpers.audioprocessing.AudioRecorder;
import pl.weltarix.lanrera.helpers.customcontrols.pageindicator.LanreRaPageIndicator;
import pl.weltarix.lanrera.helpers.customcontrols.pageindicator.LanreRaPagerAdapter;
import pl.weltarix.lanrera.listeners.IChannelsListener;
import pl.weltarix.lanrera.listeners.IRequestResponseListener;
import pl.weltarix.lanrera.model.ANotification;
import pl.weltarix.lanrera.model.MLocation;
import pl.weltarix.lanrera.model.MMessage;
import pl.weltarix.lanrera.model.MMessageThread;
import pl.weltarix.lanrera.model.MUserItem;
import pl.weltarix.lanrera.model.MWarning;
import pl.weltarix.lanrera.model.json.MChannel;
import pl.weltarix.lanrera.services.NotificationService;

public class MainActivity extends ABaseActionBarActivity implements AudioRecorder.IRecordingListener, LanreRaDataLink.IQueueIndicatorListener, IChannelsListener,  BounceBackViewPager.IPagerScrollListener, NotificationFragment.IOnSlideListener
{

	/**
	 * Request code for the login screen. onActivityResult uses it to show the rate dialogs after a
	 * successful, non-explicit login.
	 */
	private final static int		LOGIN_ACTIVITY_REQ_CODE		= 1;

	/**
	 * Request code whose result carries the chosen channel id under
	 * ChannelSelectionActivity.SELECTED_CHANNEL_KEY.
	 */
	public static final int			PICK_CHANNEL_REQ_CODE		= 5;

	/**
	 * Request code for the automatic login that onCreate starts when a stored user exists but no
	 * session is active.
	 */
	public static final int AUTOLOGIN_REQUEST_CODE = 1001;

	private ProgressBar				aProgressBar;

	private LanreRaPageIndicator		aMessagesIndicator;

	private TextView				aRecordingTimerView;

	private Handler					aPopupHandler;

	private MUserItem				aCurrentUserItem;

	private Button					aWarningsQueueView;

	private Button					aMessagesQueueView;

	private LanreRaPagerAdapter		aMessagesAdapter;

	private BroadcastReceiver		aConnectivityStateListener;

	private CountDownTimer			aCarouselTimer;

	/**
	 * True while a message, warning or reply is being recorded by holding a button. The button
	 * touch listeners stop the recording on release only in this mode, and showRecordingPopup
	 * hides the stop button and shortens the popup.
	 */
	private boolean					aPushToTalkMode			= false;

	/**
	 * Set once a channel list has been handed to the action bar, so later list updates are not
	 * forwarded again.
	 */
	private boolean					aChannelsPopupVisible;

	/**
	 * Set when the user dismisses the channel picker. Nothing in this class clears it, so later
	 * channel list updates are not forwarded to the action bar.
	 */
	private boolean					aChannelsPopupCancelled;

	private Object					aChannelsLock			= new Object();

	private PhoneStateListener		aPhoneStateListener		= null;

	/**
	 * Holds the current user's application language. It is written just before the preferences
	 * screen opens and is readable from other classes because it is static.
	 */
	public static ELangType			aCurrentLangType;

	/**
	 * True only between displayRecordingLayout and hidePopup, so that hideRecordingLayout does not
	 * close a popup showing something other than a recording.
	 */
	private boolean					aIsRecordingPopupVisible	= false;

	private AudioManager			aAudioManager;

	BluetoothAdapter				mBluetoothAdapter;

	BluetoothHeadset				mBluetoothHeadset;

	/**
	 * Address of the headset that turned Bluetooth audio on. An ACL disconnect turns audio off
	 * only when the device's address matches this value.
	 */
	private String					aBluetoothHeadsetAddress;

	/**
	 * True while aBluetoothCountDown is retrying SCO, so that an SCO-connected broadcast knows to
	 * cancel it.
	 */
	private boolean					aIsBluetoothCountDownOn;

	/**
	 * Whether headset audio routing is active. It is static and changes only inside the delayed
	 * callback of setBluetoothAudioMode, which compares against it to skip repeated requests for
	 * the same state.
	 */
	public static boolean			aBluetoothModeOn;

	public final static String		ACTION_CONNECTIVITY_CHANGE	= ConnectivityManager.CONNECTIVITY_ACTION;

	/**
	 * Callback registered by a slide when its rating stars are tapped. The back key consumes it
	 * once, calls onBack on it and then clears it.
	 */
	private NotificationFragment.IOnSlideListener aStarsClickedCallback;

	@Override
	@SuppressLint("ClickableViewAccessibility")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Check if we need to clear all stored data
		StorageInfo.checkIfStoredDataShouldBeCleaned(getApplicationContext());

		// Increment app runs count:
		StorageInfo.incrementNumberOfApplicationRuns(getApplicationContext());

		// Log app version code to logging view
		LanreRaUtils.logToFile(getApplicationContext(), "AppVersionCode - " + String.valueOf(AndroidUtils.getAppsVersionCode(getApplicationContext())));

		// Log server address to logging view
		LanreRaUtils.logToFile(getApplicationContext(), "Server Address: " + Finals.getApiHost());

		Config config = new Config();

		try
		{
			// Analytics setup is best effort, and any exception is swallowed so the screen still
			// opens.
			Tapstream.create(this.getApplication(), "TAPSTREAM_ACCOUNT_NAME", "TAPSTREAM_DEVELOPER_SECRET", config);
		}
		catch (Exception e)
		{
			// Failed to create TapStream instance
		}

		// Load language for current user (or by default),
		// we have to do it here because there is no possibility to set context configuration from preference activity
		MUserItem mUserItem = StorageInfo.getCurrentUser(this);
		// The locale comes from the stored user if there is one, otherwise from the OS language
		// mapped to an ELangType. It is set before setContentView so the layout inflates with the
		// right strings.
		if (mUserItem != null)
		{
			LanreRaUtils.setLanguageLocale(this, mUserItem.aApplicationLang);
		}
		else
		{
			LanreRaUtils.setLanguageLocale(this, ELangType.getLangType(LanreRaUtils.getSeeBeedOsLanguage()));
		}

		aConnectivityStateListener = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent.getAction().equals(ACTION_CONNECTIVITY_CHANGE))
				{
					NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				}
			}
		};

		// Every findViewById below depends on this layout being set first.
		setContentView(R.layout.main_view);

		// start location services
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Posted through runOnUiThread, so location services start after onCreate has
				// returned rather than during it.
				DataLinkManager.getInst().startLocationServices();
			}
		});

		ScreenTouchListener stl = ViewUtils.getFirstViewByType((RelativeLayout) findViewById(R.id.main_container), ScreenTouchListener.class);

		// Track the time of the last user interaction
		stl.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Records the uptime of every touch on the screen. The listener returns false, so
				// the touch still reaches the views underneath.
				DataLinkManager.getInst().updateLastUserInteractionTs(SystemClock.uptimeMillis());
				return false;
			}
		});

		aPopupHandler = new Handler();

		ButtonWithIcon lSendMessageButton = (ButtonWithIcon) findViewById(R.id.message_button);

		lSendMessageButton.setIconSourceRes(LanreRaUtils.getThemedResource(this, R.drawable.beta_themed_message_add));
		lSendMessageButton.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.drawable.beta_themed_btn_a_selector));

		lSendMessageButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A short tap clears push-to-talk mode, so the recording popup shows its stop
				// button and releasing the finger does not end the recording.
				MainActivity.this.aPushToTalkMode = false;

				boolean isTestBundleMode = false;

				if (isTestBundleMode == false)
				{
					onAddMessageClicked(); // Standard launch
				}
			}
		});
		lSendMessageButton.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// A long press starts the same flow in push-to-talk mode and returns true, so no
				// click follows the long press.
				MainActivity.this.aPushToTalkMode = true;
				onAddMessageClicked();
				return true;
			}
		});
		lSendMessageButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Releasing or cancelling the touch ends the recording only in push-to-talk mode.
				// Returning false lets the click and long-click listeners still see the events.
				if ( ( (event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) && aPushToTalkMode)
				{
					stopRecording();
				}
				return false;
			}
		});

		ButtonWithIcon lSendWarningButton = (ButtonWithIcon) findViewById(R.id.warning_button);

		lSendWarningButton.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.drawable.beta_themed_btn_c_selector));
		lSendWarningButton.setIconSourceRes(LanreRaUtils.getThemedResource(this, R.drawable.beta_themed_warning_message));

		lSendWarningButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MainActivity.this.aPushToTalkMode = false;

				boolean isTestBundleMode = false;

				if (isTestBundleMode == false)
				{
					onAddWarningClicked(); // Standard launch
				}

			}
		});
		lSendWarningButton.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// Same push-to-talk handling as the message button, applied to warnings.
				MainActivity.this.aPushToTalkMode = true;
				onAddWarningClicked();
				return true;
			}
		});
		lSendWarningButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if ( ( (event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) && aPushToTalkMode)
				{
					stopRecording();
				}

				return false;
			}
		});

		RelativeLayout lRecordingLayout = (RelativeLayout) findViewById(R.id.popup_recording_layout);

		lRecordingLayout.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.color.beta_themed_blue_color));

		ButtonWithIcon lStopRecordingButton = (ButtonWithIcon) findViewById(R.id.stop_recording_button);

		lStopRecordingButton.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.drawable.beta_themed_btn_c_selector));
		lStopRecordingButton.setIconSourceRes(LanreRaUtils.getThemedResource(this, R.drawable.beta_themed_record));

		lStopRecordingButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				stopRecording();
			}
		});

		RelativeLayout lQueueLayout = (RelativeLayout) findViewById(R.id.queue_layout);

		lQueueLayout.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.color.beta_themed_dark_grey_color));

		aWarningsQueueView = (Button) findViewById(R.id.warnings_queue_counter);

		aWarningsQueueView.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.drawable.beta_themed_btn_c_selector));
		// The negative padding enlarges the counter text area past the button background.
		aWarningsQueueView.setPadding(-5, -5, -5, -5);

		aWarningsQueueView.setText("0");
		aWarningsQueueView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				logToFile("WarningQueue clicked");

				// Pops the next queued warning into view. The false argument is passed as given to
				// the notification manager.
				DataLinkManager.getInst().aNotificationManager.popNotificationFromQueue(ANotification.ENotificationType.WARNING, false);

				logToFile("After WarningQueue clicked");

			}
		});

		aMessagesQueueView = (Button) findViewById(R.id.messages_queue_counter);

		aMessagesQueueView.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.drawable.beta_themed_btn_a_selector));
		aMessagesQueueView.setPadding(-5, -5, -5, -5);

		aMessagesQueueView.setText("0");
		aMessagesQueueView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				DataLinkManager.getInst().aNotificationManager.popNotificationFromQueue(ANotification.ENotificationType.MESSAGE, false);

			}
		});

		aProgressBar = (ProgressBar) findViewById(R.id.recording_progress_bar);
		aRecordingTimerView = (TextView) findViewById(R.id.recording_timer_view);

		// Registers this activity for the queue counter callbacks onWarningsValueChanged,
		// onMessagesValueChanged and the added and removed events.
		DataLinkManager.getInst().getDataLink().RegisterQueueIndicatorCallback(this);

		// The adapter keeps aActiveSlideFragmentsMap, which updateTextViews, reloadFragmentAvatars
		// and processPostNotificationResponse walk to reach the live slide fragments.
		aMessagesAdapter = new LanreRaPagerAdapter(super.getSupportFragmentManager());

		LanreRaViewPager lMessagesPager = (LanreRaViewPager) findViewById(R.id.messages_pager);
		lMessagesPager.setAdapter(aMessagesAdapter);
		lMessagesPager.setPagerScrollListener(this);

		aMessagesIndicator = (LanreRaPageIndicator) findViewById(R.id.miniatures_pager);
		aMessagesIndicator.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.color.beta_themed_dark_grey_color));
		aMessagesIndicator.setViewPager(lMessagesPager);

		// The position passed is the adapter's count, the index just past the last page (with 4
		// pages it asks for position 4 while the pages are 0 to 3), without animation.
		lMessagesPager.setCurrentItem(aMessagesAdapter.getCount(), false);

		// With no session, a stored user gets an automatic login and anyone else gets the login
		// screen. With a session the rate dialogs are checked at once; otherwise they are checked
		// in onActivityResult after a successful login.
		if ( !DataLinkManager.getInst().getDataLink().IsLogged())
		{

			if ( !DataLinkManager.getInst().getDataLink().IsLogged())
			{
				if (StorageInfo.doesCurrentUserExists(this))
				{
					loginProcedureStart(this);
				}

				else
				{
					startLoginActivity();
				}
			}
			else
			{
				checkIfRateDialogsShouldBeShown();
			}
		}
		else
		{
			checkIfRateDialogsShouldBeShown();
		}


		// Ticks once a second for as long as the activity lives, driving notification expiry.
		// onDestroy cancels it.
		aCarouselTimer = new CarouselTimer();
		aCarouselTimer.start();

		// Bluetooth headset device connection:

		IntentFilter lBluetoothFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		lBluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		// The receiver's branches act only on ACL connect and disconnect and on SCO state changes.
		// The other registered actions reach it but fall through every branch.
		String lActionHeadsetStateChanged = "android.bluetooth.headset.action.AUDIO_STATE_CHANGED";
		String lActionHeadsetForceOn = "android.bluetooth.headset.action.FORCE_ON";
		String lActionHeadsetForceOff = "android.bluetooth.headset.action.FORCE_OFF";
		lBluetoothFilter.addAction(lActionHeadsetStateChanged);
		lBluetoothFilter.addAction(lActionHeadsetForceOn);
		lBluetoothFilter.addAction(lActionHeadsetForceOff);
		lBluetoothFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);

		// Registered here and unregistered in onDestroy, so headset events are received even while
		// the activity is paused.
		registerReceiver(aBluetoothStateChangedReceiver, lBluetoothFilter);

		aAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

	}

	@Override
	protected void onResume()
	{
		super.onResume();

		DataLinkManager.getInst();

		// The exit flag makes the activity close itself on resume and resets the flag. The rest of
		// this method, including registering the connectivity receiver, is skipped in that case.
		if (Finals.IF_EXIT_APP)
		{
			Finals.IF_EXIT_APP = false;
			finish();
		}
		else
		{
			// Make sure the notification service is running
			if ( !NotificationService.aIsRunning)
			{
				final Intent serviceIntent = new Intent(this, NotificationService.class);
				serviceIntent.setAction(Finals.NOTIFICATION_SERVICE);
				// Started only if its static running flag is false, which avoids sending a second
				// start request.
				startService(serviceIntent);

			}
			// Should allow control of the notification stream
			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			IntentFilter lConnectivityIntentFilter = new IntentFilter(ACTION_CONNECTIVITY_CHANGE);
			// Registered here and unregistered in onPause. That pairing is why onPause catches
			// IllegalArgumentException: the receiver is not registered when the exit branch above
			// was taken.
			registerReceiver(aConnectivityStateListener, lConnectivityIntentFilter);

			// Handle incoming phone calls
			final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			aPhoneStateListener = new PhoneStateListener()
			{
				@Override
				public void onCallStateChanged(int state, String incomingNumber)
				{
					switch (state)
					{
					// When the phone rings, playback and any recording in progress stop and the
					// popup closes, so the call can take the audio.
					case TelephonyManager.CALL_STATE_RINGING:
						// Stop playback and recording.
						stopAllPlaybacks();
						AudioRecorder.getAudioRecorderSingleton().stopRecording();

						hidePopup();

						break;
					default:
						break;
					}
				}
			};
			// Register for events.
			telephonyManager.listen(aPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

			DataLinkManager.getInst().startDispatchers();

			// set currently selected channel and update it
			aCurrentUserItem = StorageInfo.getCurrentUser(this);

			// If the action bar has no channel list yet, the signed-in channel is rebuilt from its
			// id and user count with the current context so that its localized name follows the
			// current locale. Otherwise the user's stored selection is applied.
			if ( !getActionBarHelper().isChannelsListFilled())
			{
				if (DataLinkManager.getInst().getDataLink().aChannelSignedIn != null)
				{
					// we are storing the current channel intrinsic (channel_id, users_count)
					// however we need to utilize it to fill the localizedName field based on the current locale
					MChannel signedInTempChannel = DataLinkManager.getInst().getDataLink().aChannelSignedIn;
					DataLinkManager.getInst().getDataLink().aChannelSignedIn = new MChannel(signedInTempChannel.channel_id, signedInTempChannel.users_count, getApplicationContext());

					this.setChannelSelection(DataLinkManager.getInst().getDataLink().aChannelSignedIn);
					getActionBarHelper().changeChannelButtonVisibility(true);
				}
			}
			else
			{
				if (aCurrentUserItem != null)
				{
					this.setChannelSelection(aCurrentUserItem.aSelectedChannel);
					getActionBarHelper().changeChannelButtonVisibility(true);
				}
			}

			// The preferences screen sets this flag when texts must be refreshed. It is cleared
			// after one refresh so later resumes skip the work.
			if (LanreRaPreferenceActivity.pUpdateMainTextViews)
			{
				updateTextViews();
				LanreRaPreferenceActivity.pUpdateMainTextViews = false;
			}

			DataLinkManager.getInst().startCarouselActivities();

			Iterator<String> updatedUsersAvatars = StorageInfo.getUserIdsOfUpdatedAvatars();

			if (updatedUsersAvatars.hasNext())
			{
				// Only slides whose creator id appears in the iterator reload their avatar, and
				// then the indicator is redrawn.
				reloadFragmentAvatars(updatedUsersAvatars);

				aMessagesIndicator.invalidate(); // redraw indicators
			}

			// poll for Bluetooth headset after coming to foreground
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				// From API 11 the headset profile proxy reports connected devices directly. Older
				// versions fall back to the SCO retry countdown.
				isBluetoothDeviceConnected11();
			}
			else
			{
				isBluetoothDeviceConnected();
			}

		}

	}

	@Override
	protected void onPause()
	{
		// Carousel playback stops while the screen is not in the foreground. onResume restarts it.
		DataLinkManager.getInst().stopCarouselActivities();

		try
		{
			unregisterReceiver(aConnectivityStateListener);
		}
		catch (IllegalArgumentException ex)
		{
			ex.printStackTrace();
		}

		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			// LISTEN_NONE detaches the call listener that onResume created, and onResume builds a
			// new one each time.
			telephonyManager.listen(aPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}

		super.onPause();

	}

	@Override
	protected void onDestroy()
	{

		DataLinkManager.getInst().stopDispatchers();

		// A recording still running when the activity is destroyed is discarded rather than
		// posted.
		if (AudioRecorder.getAudioRecorderSingleton().aIsRecording == true)
		{
			AudioRecorder.getAudioRecorderSingleton().discardRecording();
		}

		DataLinkManager.getInst().stopLocationServices();

		// stop notification service
		Intent serviceIntent = new Intent(this, NotificationService.class);
		serviceIntent.setAction(Finals.NOTIFICATION_SERVICE);
		stopService(serviceIntent);

		aCarouselTimer.cancel();

		aCarouselTimer = null;

		// When the user chose to exit, in-memory app content is cleared and the flag is reset.
		if (Finals.IF_EXIT_APP)
		{
			// clears app data content
			DataLinkManager.getInst().clearContentOnExit();
			Finals.IF_EXIT_APP = false;
		}

		// Get out of bluetooth mode if we're killing the app
		setBluetoothAudioMode(false);

		try
		{
			unregisterReceiver(aBluetoothStateChangedReceiver);
		}
		catch (IllegalArgumentException ex)
		{
			ex.printStackTrace();
		}

		super.onDestroy();
	}
	
	/**
	 * Run counts other than 2 and 3 show nothing. Each dialog acts only on YES, and any other
	 * choice just closes it.
	 */
	private void checkIfRateDialogsShouldBeShown() 
	{
		int lTimesRunCount = StorageInfo.getNumberOfApplicationRuns(getApplicationContext());
		if (lTimesRunCount == 2)
		{
			// Show rate on Google Play Store dialog
			aInfoUtils.showRateDialog(
					null,
					getString(R.string.rate_on_google_dialog_question),
					getString(R.string.yes),
					null,
					getString(R.string.no),
					new InfoUtils.IDialogListener()
					{
						@Override
						public void onClosed(InfoUtils.IDialogListener.EChoice aChoice)
						{
							switch (aChoice)
							{
							case YES:
								AndroidUtils.launchAppsGooglePlayStorePage(MainActivity.this);
								break;
							}
						}
					}

			);
		}
		else if (lTimesRunCount == 3)
		{
			aInfoUtils.showRateDialog(
					null,
					getString(R.string.rate_on_fb_dialog_question),
					getString(R.string.yes),
					null,
					getString(R.string.no),
					new InfoUtils.IDialogListener()
					{

						@Override
						public void onClosed(InfoUtils.IDialogListener.EChoice aChoice)
						{
							switch (aChoice)
							{
							case YES:
								AndroidUtils.openWebsite(MainActivity.this, "https://www.facebook.example/app-page");
								break;
							}
						}
					}
			);
		}
	}

	/**
	 * The headset profile proxy answers asynchronously. When it connects, the first connected
	 * headset, if any, becomes the remembered headset and audio is routed to it; an empty list or
	 * a disconnected service turns routing off.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void isBluetoothDeviceConnected11()
	{
		// No Bluetooth on this device
		if (BluetoothAdapter.getDefaultAdapter() == null)
		{
			return;
		}

		// Bluetooth is disabled at the moment so headset state is false
		if ( !BluetoothAdapter.getDefaultAdapter().isEnabled())
		{
			aBluetoothHeadsetAddress = null;

			// In case we migrate from device with BT enabled to not having BT enabled
			setBluetoothAudioMode(false);
		}
		else
		{
			BluetoothAdapter.getDefaultAdapter().getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener()
			{
				@Override
				public void onServiceDisconnected(int profile)
				{
					aBluetoothHeadsetAddress = null;
					setBluetoothAudioMode(false);
				}

				@Override
				public void onServiceConnected(int profile, BluetoothProfile proxy)
				{
					Iterator<BluetoothDevice> lIterator = proxy.getConnectedDevices().iterator();
					if (lIterator.hasNext()) // Bluetooth headset
					{
						BluetoothDevice lActive = lIterator.next();
						aBluetoothHeadsetAddress = lActive.getAddress();

						setBluetoothAudioMode(true);
					}
					else
					{
						aBluetoothHeadsetAddress = null;
						setBluetoothAudioMode(false);
					}
				}
			}, BluetoothProfile.HEADSET);
		}
	}

	/**
	 * Used below API 11. If Bluetooth is on, it starts a 10 second countdown that asks for SCO
	 * every second. An SCO-connected broadcast cancels the countdown and enables headset mode,
	 * otherwise onFinish turns the mode off.
	 */
	private void isBluetoothDeviceConnected()
	{
		if (BluetoothAdapter.getDefaultAdapter() != null)
		{
			if ( !BluetoothAdapter.getDefaultAdapter().isEnabled())
			{
				aBluetoothHeadsetAddress = null;

				// In case we migrate from device with BT enabled to not having BT enabled
				setBluetoothAudioMode(false);
			}
			else
			{
				aIsBluetoothCountDownOn = true;
				// Start timeout timer waiting for SCO to be connected
				aBluetoothCountDown.start();
			}
		}
	}

	/**
	 * A cancelled login only hides the progress dialog. Every other result code is handed to the
	 * Facebook service.
	 */
	@Override
	public void onLoggedIn(int requestCode, int resultCode, Intent data)
	{
		switch (resultCode)
		{
		case RESULT_CANCELED:
		{
			hideProgressDialog();
		}
			break;

		default:
		{
			getFacebookService().onLoggedIn(requestCode, resultCode, data);
		}
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean lHandled = false;
		switch (keyCode)
		{
		// Back always discards an active recording and cancels the duration timer. It then closes
		// an open popup and fires the stored stars callback, or, with no popup, asks whether to
		// close the app. Other keys return false without calling the superclass.
		case KeyEvent.KEYCODE_BACK:
		{
			RelativeLayout lPopupBackgroundLayout = (RelativeLayout) findViewById(R.id.popup_background_layout);

			if (AudioRecorder.getAudioRecorderSingleton().aIsRecording)
			{
				AudioRecorder.getAudioRecorderSingleton().discardRecording();
			}

			if (aRecordingTimer != null)
			{
				aRecordingTimer.cancel();
			}

			if ((lPopupBackgroundLayout != null) && (lPopupBackgroundLayout.isShown() == true))
			{
				hidePopup();
				if (aStarsClickedCallback != null)
				{
					aStarsClickedCallback.onBack();
					aStarsClickedCallback = null;
				}
			}
			else
			{
				DialogUtils.showCloseDialog(MainActivity.this, this);
			}

			lHandled = true;
		}
			break;
		}

		return lHandled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu aMenu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater mi = getMenuInflater();
		if ( !DataLinkManager.getInst().getDataLink().IsLogged())
		{
			inflateMenu(mi, aMenu, false);
		}
		else
		{
			inflateMenu(mi, aMenu, true);
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is cleared and inflated again on every prepare, so it always matches the
		// current login state, and the channel button is shown only when logged in.
		menu.clear();

		if ( !DataLinkManager.getInst().getDataLink().IsLogged())
		{
			inflateMenu(getMenuInflater(), menu, false);

			getActionBarHelper().changeChannelButtonVisibility(false);
		}
		else
		{
			inflateMenu(getMenuInflater(), menu, true);

			getActionBarHelper().changeChannelButtonVisibility(true);

		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean lHandled = true;
		Intent lIntent = null;
		switch (item.getItemId())
		{
		case android.R.id.home:
		{
			// CLEAR_TOP brings back the existing instance of this activity instead of stacking a
			// new one.
			lIntent = new Intent(this, MainActivity.class);
			lIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(lIntent);
		}
			break;

		case R.id.main_menu_settings:
		{
			MUserItem cui = StorageInfo.getCurrentUser(this);
			if (cui != null)
			{
				// The current language is stored in the static field before the preferences screen
				// opens. With no stored user the screen is not opened and true is returned without
				// calling the superclass.
				aCurrentLangType = cui.aApplicationLang;

				lIntent = new Intent(this, LanreRaPreferenceActivity.class);
				startActivity(lIntent);
			}
			else
			{
				return lHandled;
			}

		}
			break;

		case R.id.main_menu_logout:
		{
			// 1.)
			StorageInfo.clearLastLoginInfo(this);
			// 2.)
			DataLinkManager.getInst().getDataLink().Disconect(true);
			// 3.) erasing private information we keep in memory
			DataLinkManager.getInst().getDataLink().clearPrivateData();
			// 4.)
			LanreRaViewPager lPager = (LanreRaViewPager) findViewById(R.id.messages_pager);
			if (lPager != null)
			{
				LanreRaPagerAdapter lAdapter = (LanreRaPagerAdapter) lPager.getAdapter();
				if (lAdapter != null)
				{
					lAdapter.notifyDataSetChanged();
				}
			}

			// 5.)
			startLoginActivity(true);
		}
			break;

		case R.id.main_menu_help:
		{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.how_it_works_url)));
			startActivity(browserIntent);
		}
			// Help returns at once, so the superclass never sees this item. The other cases fall
			// through to the superclass, whose result is returned.
			return lHandled;

		case R.id.main_menu_login:
		{
			startLoginActivity(true);
		}
			break;

		default:
			break;

		}

		lHandled = super.onOptionsItemSelected(item);

		return lHandled;
	}

	/**
	 * Maps a failed pre-post or request status to user feedback. Bad credentials reopen login,
	 * missing network shows a popup for 3000 ms, and the other listed statuses show a toast.
	 * Statuses not listed, such as OK, do nothing.
	 */
	public void handleOperationStatus(final EOperationStatus aOperationStatus)
	{
		switch (aOperationStatus)
		{
		case BAD_CREDENTIALS:
		{
			startLoginActivity();
		}
			break;

		case BAD_VERSION:
		{
			LanreRaToast.showToast(MainActivity.this, getString(R.string.status_please_update_this_lanrera_client));

		}
			break;

		case CORRUPT_DATA:
		{
			LanreRaToast.showToast(MainActivity.this, getString(R.string.status_response_data_corupted));
		}
			break;

		case NETWORK_PROBLEM:
		{
			LanreRaToast.showToast(MainActivity.this, getString(R.string.status_network_problem_occured_));
		}
			break;

		case SERVER_ERROR:
		{
			LanreRaToast.showToast(MainActivity.this, getString(R.string.status_server_problem_occured_));

		}
			break;

		case NETWORK_NOT_AVAILABLE:
		{
			displayNetworkConnectionLayout(3000);
		}
			break;

		case LOCATION_NOT_VALID_FOR_WARNING:
		{
			LanreRaToast.showToast(MainActivity.this, getString(R.string.record_warning_no_gps));
		}
			break;

		case LOCATION_NOT_VALID_FOR_MESSAGE:
		{
			LanreRaToast.showToast(MainActivity.this, getString(R.string.record_message_no_gps));
		}
			break;
		}
	}

	public void hidePopup()
	{
		// Closing a popup also hides the recording and rating layouts and restores the action bar.
		hidePopupBackground();

		LanreRaPageIndicator pCarousel = (LanreRaPageIndicator) findViewById(R.id.miniatures_pager);
		// postInvalidate queues the redraw of the indicator, so this call also works off the UI
		// thread.
		pCarousel.postInvalidate();

		aIsRecordingPopupVisible = false;

	}

	/**
	 * With true, the dimmed background is shown and the messages pager is brought in front of it
	 * so the current slide stays visible. With false, only the background is shown.
	 */
	public void showPopupBackground(boolean ifDisplayOnlyBackground)
	{

		getActionBarHelper().hideItself();

		if ( !ifDisplayOnlyBackground)
		{
			RelativeLayout lLayout = (RelativeLayout) findViewById(R.id.popup_background_layout);
			lLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			RelativeLayout lLayout = (RelativeLayout) findViewById(R.id.popup_background_layout);
			lLayout.setVisibility(View.VISIBLE);
			LanreRaViewPager lPager = (LanreRaViewPager) findViewById(R.id.messages_pager);
			lPager.bringToFront();
		}
	}

	public void hidePopupBackground()
	{
		RelativeLayout lLayout = (RelativeLayout) findViewById(R.id.popup_background_layout);
		// The background is brought to front before it is hidden, which puts it back on top of the
		// pager that the background-only mode raised.
		lLayout.bringToFront();
		lLayout.setVisibility(View.GONE);

		RelativeLayout lRecordingLayout = (RelativeLayout) findViewById(R.id.popup_recording_layout);

		if (lRecordingLayout != null)
		{
			lRecordingLayout.setVisibility(View.GONE);
		}
		RelativeLayout lRatingLayout = (RelativeLayout) findViewById(R.id.rating_container);
		if (lRatingLayout != null)
		{
			lRatingLayout.setVisibility(View.GONE);
		}
		getActionBarHelper().displayItself();

	}

	public void beginRecordingProcess(final AudioRecorder.IRecordingListener aListener, final EType aNotificationType, final MLocation aWarningLocation)
	{
		beginRecordingProcess(aListener, aNotificationType, aWarningLocation, null);
	}

	/**
	 * Stops the carousel and vibrates, then waits 60 ms before showing the recording popup and
	 * starting the recorder. POST_REPLY passes aTagData, the message being replied to, through to
	 * the recorder, which returns it in onRecordingEnded. Types not listed start no recording, but
	 * the duration timer still runs.
	 */
	public void beginRecordingProcess(final AudioRecorder.IRecordingListener aListener, final EType aNotificationType, final MLocation aWarningLocation, final Object aTagData)
	{
		// Stop all playbacks
		DataLinkManager.getInst().stopCarouselActivities();

		// Vibrate the phone
		aPopupHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Vibrator lVibrator = ((Vibrator) MainActivity.this.getSystemService(VIBRATOR_SERVICE));
				lVibrator.vibrate(Finals.VIBRATE_TIME);
			}
		});

		// The single 60 ms interval means onFinish fires once after about 60 ms and onTick does
		// not matter.
		final CountDownTimer lPrerecordingDelayTimer = new CountDownTimer(60, 60)
		{
			@Override
			public void onTick(long millisUntilFinished)
			{
				// Do nothing
			}

			@Override
			public void onFinish()
			{
				// Display recording layout
				displayRecordingLayout();

				// reset progress bar
				aRecordingTime = 0;
				// The progress bar and label are reset here, before recording starts, so a
				// previous recording's time is never shown.
				aProgressBar.setProgress(aRecordingTime);
				aRecordingTimerView.setText(secondsToTime(aRecordingTime));

				switch (aNotificationType)
				{
				case POST_MESSAGE:
				{
					AudioRecorder.getAudioRecorderSingleton().startRecording(aListener, EType.POST_MESSAGE, null);
				}
					break;

				case POST_REPLY:
				{
					AudioRecorder.getAudioRecorderSingleton().startRecording(aListener, aNotificationType, null, aTagData);
				}
					break;

				case POST_WARNING:
				{
					AudioRecorder.getAudioRecorderSingleton().startRecording(aListener, EType.POST_WARNING, aWarningLocation);
				}
					break;
				}

				// Start the recording duration timer
				startRecordingTimer();
			}
		};

		lPrerecordingDelayTimer.start();
	}

	public void displayRecordingLayout()
	{

		// The stop button's visibility and the popup height depend on aPushToTalkMode, which has
		// to be set before this runs.
		showRecordingPopup();

		TextView lText = (TextView) findViewById(R.id.popup_message_view);
		lText.setText(R.string.popupRecording);

		ProgressBar lBar = (ProgressBar) findViewById(R.id.recording_progress_bar);
		lBar.setProgress(0);

		aIsRecordingPopupVisible = true;

	}

	public void hideRecordingLayout()
	{
		// Guarded, so a network or other popup is not closed when no recording popup is showing.
		if (aIsRecordingPopupVisible)
		{
			hidePopup();
		}
	}

	public void stopAllPlaybacks()
	{
		stopAllPlaybacks(null);
	}

	public void stopAllPlaybacks(ANotification lNotificationToIgnore)
	{
		// Get notification carousel as an array
		ANotification[] lDataArray = DataLinkManager.getInst().getCarouselNotifications().toArray(new ANotification[0]);

		boolean lIgnorePending = false;
		if (lNotificationToIgnore != null)
		{
			lIgnorePending = true;
		}

		// Stop playback of all carousel notifications except the one to ignore
		for (ANotification any_n : lDataArray)
		{

			// Matching is by reference, and lIgnorePending allows only one skip. If the same object
			// appeared twice, its second occurrence would still be stopped.
			if (lIgnorePending == true && lNotificationToIgnore != null && lNotificationToIgnore == any_n)
			{
				lIgnorePending = false;
			}
			else
			{
				any_n.stopPlayingItself();
			}
		}
	}



	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Inflates the main layout again in place instead of letting the activity be recreated.
		setContentView(R.layout.main_view);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Too-short recordings are rejected with a toast. Otherwise the audio is stored under a
	 * temporary id, and a temporary, unsent notification that points to it is added to the
	 * carousel so it appears before the server answers. The post's response callback then updates
	 * that slide's send state.
	 */
	@Override
	public void onRecordingEnded(final InputStream aData, final EType aRequestType, final MLocation aWarningLocation, final Object aTagData)
	{

		// Check the length of recording, discard if it is too short
		if (LanreRaUtils.getRecordingLength(LanreRaUtils.getBytesFromStream(aData).length, false) < Finals.MIN_RECORDING_TIME)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					LanreRaToast.showToast(MainActivity.this,
							getString(R.string.recording_too_short).replace("{0}", String.valueOf(Math.round(Finals.MIN_RECORDING_TIME / 1E3f))));
				}
			});

			return;
		}

		// Store recording in the temporary memory
		final String tempId = StorageInfo.getNextTempFileName(StorageInfo.EFileType.RECORDING);
		StorageInfo.storeOrUpdateRecording(tempId, aData);

		final MUserItem cui = StorageInfo.getCurrentUser(this);

		switch (aRequestType)
		{
		case POST_MESSAGE:
		{

			// Create a temporary message with a reference to the recording
			final MMessageThread lMessageThread = new MMessageThread(null);
			final MMessage msg = new MMessage(null, null, cui);
			msg.aIsSent = false;
			msg.aIfCreatedByCurrentUser = true;
			msg.aTemporaryRecordingId = tempId; // Set the reference
			DataLinkManager.getInst().getDataLink().addNotificationToCarousel(msg);
			// Post the notification
			DataLinkManager.getInst().postNewMessage(new IRequestResponseListener()
			{

				@Override
				public void Response(EType aRequestType, Object aHandle, String aResponse, EOperationStatus aOs)
				{
					processPostNotificationResponse(aRequestType, msg);
				}
			}, lMessageThread, msg, aData);
		}

			break;

		case POST_REPLY:
		{

			// For replies the tag data must be the MMessage being answered. The new reply is
			// posted into that message's parent thread.
			final MMessage lMessageReplyingTo = (MMessage) aTagData;
			final MMessageThread lMessageThread = lMessageReplyingTo.m_ParentThread;
			final MMessage lReplyMessageData = new MMessage(null, null, cui);
			lReplyMessageData.aIsSent = false;
			lReplyMessageData.aIfCreatedByCurrentUser = true;
			lReplyMessageData.aTemporaryRecordingId = tempId; // Set the reference
			DataLinkManager.getInst().getDataLink().addNotificationToCarousel(lReplyMessageData);
			// Post the notification
			DataLinkManager.getInst().postNewMessage(new IRequestResponseListener()
			{

				@Override
				public void Response(EType aRequestType, Object aHandle, String aResponse, EOperationStatus aOs)
				{
					processPostNotificationResponse(aRequestType, lReplyMessageData);
				}
			}, lMessageThread, lReplyMessageData, aData);
		}

			break;

		case POST_WARNING:
		{

			// Create a temporary warning with a reference to the recording
			final MWarning warning = new MWarning(null, cui, aWarningLocation);
			warning.aIsSent = false;
			warning.aTemporaryRecordingId = tempId; // Set the reference
			warning.aIfCreatedByCurrentUser = true;
			DataLinkManager.getInst().getDataLink().addNotificationToCarousel(warning);
			// Post the notification
			DataLinkManager.getInst().postNewWarning(aData, aWarningLocation, warning, new IRequestResponseListener()
			{
				@Override
				public void Response(EType aRequestType, Object aHandle, String aResponse, EOperationStatus aOs)
				{
					processPostNotificationResponse(aRequestType, warning);
				}
			});

		}
			break;
		}

	}

	@Override
	public void onWarningsValueChanged(final int newValue)
	{
		// Queue callbacks can arrive off the UI thread, so the counter text and the broadcast run
		// on it.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				aWarningsQueueView.setText(String.valueOf(newValue));

				Intent lIntent = new Intent(NotificationService.NOTIFICATION_RECEIVED);
				// The service is told NO_NOTIFICATIONS when this count is zero, otherwise
				// NEW_MESSAGE. Each counter decides from its own value only.
				if (newValue == 0)
				{
					lIntent.putExtra(NotificationService.NOTIFICATION_KEY, NotificationService.ENotificationServiceType.NO_NOTIFICATIONS.getId());
				}
				else
				{
					lIntent.putExtra(NotificationService.NOTIFICATION_KEY, NotificationService.ENotificationServiceType.NEW_MESSAGE.getId());
				}
				LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(lIntent);
			}
		});
	}

	@Override
	public void onMessagesValueChanged(final int newValue)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				aMessagesQueueView.setText("" + newValue);

				Intent lIntent = new Intent(NotificationService.NOTIFICATION_RECEIVED);

				if (newValue == 0)
				{
					lIntent.putExtra(NotificationService.NOTIFICATION_KEY, NotificationService.ENotificationServiceType.NO_NOTIFICATIONS.getId());
				}
				else
				{
					lIntent.putExtra(NotificationService.NOTIFICATION_KEY, NotificationService.ENotificationServiceType.NEW_MESSAGE.getId());
				}

				LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(lIntent);
			}
		});
	}

	@Override
	public void onWarningAdded(final ANotification aNotification)
	{
		// Refresh the counter for all warnings
		onWarningsValueChanged(DataLinkManager.getInst().getDataLink().getQueuedWarningsCount());

		// Play the sound
		DataLinkManager.getInst().getDataLink().PlaySound(ESoundType.WarningReceived);

	}

	@Override
	public void onWarningRemoved(final ANotification aNotification)
	{
		// Refresh the counter for all warnings
		onWarningsValueChanged(DataLinkManager.getInst().getDataLink().getQueuedWarningsCount());

	}

	@Override
	public void onMessageAdded(final ANotification aNotification)
	{
		// Refresh the counter for all messages
		onMessagesValueChanged(DataLinkManager.getInst().getDataLink().getQueuedMessagesCount());

		// Play the sound
		DataLinkManager.getInst().getDataLink().PlaySound(ESoundType.MessageReceived);
	}

	@Override
	public void onMessageRemoved(final ANotification aNotification)
	{
		// Refresh the counter for all messages
		onMessagesValueChanged(DataLinkManager.getInst().getDataLink().getQueuedMessagesCount());
	}

	@Override
	public void onChannelsListUpdated(ArrayList<MChannel> aChannelsList, boolean aShouldShowPopup)
	{
		// Forwards a channel list to the action bar only if no list has been shown yet and the
		// picker has not been dismissed.
		if ( (aChannelsPopupVisible == false) && (aChannelsPopupCancelled == false))
		{
			getActionBarHelper().onChannelsListUpdated(aChannelsList, aShouldShowPopup);

			aChannelsPopupVisible = true;
		}
	}

	@Override
	public void onChangeChannelDismissed()
	{
		synchronized (aChannelsLock)
		{
			aChannelsPopupVisible = false;
			aChannelsPopupCancelled = true;
		}
	}

	@Override
	public boolean onOverscrolled()
	{
		// Returns false with nothing queued, so the pager bounces back. Otherwise it pops the next
		// queued notification of either type and reports the overscroll as handled.
		if (DataLinkManager.getInst().getDataLink().getAllQueuedNotificationsCount() == 0)
		{
			return false;
		}

		DataLinkManager.getInst().aNotificationManager.popNotificationFromQueue();

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
		case LOGIN_ACTIVITY_REQ_CODE:
			// A result carrying EXPLICIT_LOGOUT means the user logged out on purpose, and no rate
			// dialog is offered.
			if ( (data != null) && data.hasExtra(LoginActivity.EXPLICIT_LOGOUT))
			{
				// do nothing
			}
			else if (resultCode == RESULT_OK)
			{
				checkIfRateDialogsShouldBeShown();
			}
			break;
		// check for pick channel result
		case PICK_CHANNEL_REQ_CODE:
			// result is cancelled, so don't change anything
			if (resultCode == RESULT_CANCELED)
			{
				break;
			}

			if (resultCode == RESULT_OK)
			{
				String selectedChannel = data.getStringExtra(ChannelSelectionActivity.SELECTED_CHANNEL_KEY);

				MUserItem cui = StorageInfo.getCurrentUser(this);
				// The chosen channel is rebuilt with a user count of -1, stored as the user's
				// channel field only, announced by its localized name and applied to the action
				// bar. A RESULT_OK is expected to carry data with the channel key.
				cui.aSelectedChannel = new MChannel(selectedChannel, -1, getApplicationContext());

				StorageInfo.storeOrUpdateCurrentUser(this, cui, StorageInfo.EUserUpdateType.CHANNEL_FIELD);
				LanreRaToast.showToast(this, cui.aSelectedChannel.pLocalizedName);
				this.setChannelSelection(cui.aSelectedChannel);
			}

			break;
		
		case AUTOLOGIN_REQUEST_CODE:
		{
			if (resultCode == RESULT_OK)
			{
				checkIfRateDialogsShouldBeShown();
			}
		}
		
		}
	}

	/**
	 * Order matters: the recorder stops first, which leads to its onRecordingEnded callback, then
	 * the popup and timer go and carousel playback resumes.
	 */
	private void stopRecording()
	{
		// stop recording
		AudioRecorder.getAudioRecorderSingleton().stopRecording();

		// hide recordingLayout
		hideRecordingLayout();

		// stop timer for recording
		stopRecordingTimer();

		DataLinkManager.getInst().startCarouselActivities();
	}

	private void loginProcedureStart(Context aContext)
	{
		Intent lIntent = new Intent(this, LoginActivity.class);
		// The auto-login flag has LoginActivity sign in with the stored user.
		lIntent.putExtra(LoginActivity.AUTOLOGIN_FLAG, true);

		startActivityForResult(lIntent, AUTOLOGIN_REQUEST_CODE);
	}

	// inflates either the logged-in or the not-logged-in menu
	private void inflateMenu(MenuInflater aInflater, Menu aMenu, boolean aLoggedIn)
	{
		// Both menus need an item with id main_menu_settings, because its themed icon is set
		// without a null check.
		aInflater.inflate(aLoggedIn ? R.menu.main_menu_logged_in_view : R.menu.main_menu_not_logged_view, aMenu);
		MenuItem lItem = aMenu.findItem(R.id.main_menu_settings);
		lItem.setIcon(LanreRaUtils.getThemedResource(MainActivity.this, R.drawable.beta_themed_btn_settings_selector));
	}

	private void startLoginActivity()
	{
		startLoginActivity(false);
	}

	/**
	 * An explicit request disconnects first and flags the login screen, and onActivityResult then
	 * suppresses the rate dialog.
	 */
	private void startLoginActivity(boolean aRequestedExplicitly)
	{
		Intent lIntent = new Intent(this, LoginActivity.class);
		if (aRequestedExplicitly)
		{
			DataLinkManager.getInst().getDataLink().Disconect(true);
			//pass this as extra to the login activity
			lIntent.putExtra(LoginActivity.EXPLICIT_LOGOUT, true);
		}

		startActivityForResult(lIntent, LOGIN_ACTIVITY_REQ_CODE);
	}

	private void showRecordingPopup()
	{
		showPopupBackground();

		RelativeLayout lRecordingLayout = (RelativeLayout) findViewById(R.id.popup_recording_layout);
		lRecordingLayout.setVisibility(View.VISIBLE);

		// set stop recording button visibility and resize popup recording layout if needed
		ButtonWithIcon lStopButton = (ButtonWithIcon) lRecordingLayout.findViewById(R.id.stop_recording_button);
		ViewGroup.LayoutParams lParams = lRecordingLayout.getLayoutParams();

		if (aPushToTalkMode)
		{
			// In push-to-talk mode the popup is the pager height minus 90 dip, leaving the held
			// button uncovered, and the stop button is hidden because releasing the finger stops
			// the recording.
			float lMarginDip = 90.0F;
			LanreRaViewPager lPagerView = (LanreRaViewPager) findViewById(R.id.messages_pager);
			lParams.height = lPagerView.getHeight() - LanreRaUtils.getPixelsFromDip(lMarginDip, getResources());
			lStopButton.setVisibility(View.INVISIBLE);
		}
		else
		{
			lParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			lStopButton.setVisibility(View.VISIBLE);
		}

		lRecordingLayout.setLayoutParams(lParams);
	}

	private void showPopupBackground()
	{
		showPopupBackground(false);
	}

	private void displayNetworkConnectionLayout(int aTime)
	{
		// Reuses the recording popup to show the connection-lost text, then hides it after aTime
		// milliseconds through the popup handler.
		showRecordingPopup();

		TextView msgText = (TextView) findViewById(R.id.popup_message_view);
		msgText.setText(R.string.connection_lost);

		aPopupHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				hidePopup();
			}
		}, aTime);
	}

	/**
	 * Duration timer for the current recording. It is cancelled before a new one starts, by
	 * stopRecording and by the back key.
	 */
	private CancellableCountDownTimer aRecordingTimer;

	/**
	 * Elapsed recording time in milliseconds while recording, and set to 0 when a recording
	 * starts.
	 */
	private int aRecordingTime;

	private void startRecordingTimer()
	{
		if (aRecordingTimer != null)
		{
			aRecordingTimer.cancel();
		}

		int maxRecordingTime;
		// aCurrentUserItem is loaded in onResume and has to be non-null here. Premium users get
		// 60000 ms, others 15000 ms, and the progress bar counts in seconds (60 or 15).
		if (aCurrentUserItem.premium)
		{
			maxRecordingTime = 60000;
		}
		else
		{
			maxRecordingTime = 15000;
		}

		aRecordingTime = 0;
		aProgressBar.setMax(maxRecordingTime / 1000);

		final int maxRecordingTimeCpy = maxRecordingTime;

		// The Integer.MAX_VALUE length keeps the timer running until it is cancelled. The limit is
		// enforced in onTick instead.
		aRecordingTimer = new CancellableCountDownTimer(Integer.MAX_VALUE, 1000)
		// ticks each second until the recording is stopped
		{
			long startTimeStamp = SystemClock.elapsedRealtime();
			int maxTime = maxRecordingTimeCpy;
			int recordingSeconds = 0;

			@Override
			public void onTick(long millisUntilFinished)
			{
				// don't count how many times onTick is called, because some might skip
				aRecordingTime = (int) (SystemClock.elapsedRealtime() - startTimeStamp);
				// Elapsed time is rounded to whole seconds. At 15400 ms this gives 15 s, and 15400
				// reaches the 15000 ms limit, so the recording stops on that tick.
				recordingSeconds = Math.round((float) aRecordingTime / 1000.0F);
				aProgressBar.setProgress(recordingSeconds);
				aRecordingTimerView.setText(secondsToTime(recordingSeconds));

				if (aRecordingTime >= maxTime)
				{
					stopRecording();
				}

			}

			@Override
			public void onFinish()
			{
			}
		};

		aRecordingTimer.start();
	}

	private void stopRecordingTimer()
	{
		if (aRecordingTimer != null)
			aRecordingTimer.cancel();
	}

	/**
	 * Builds a quoted minutes:seconds label with two-digit seconds: 75 gives "1:15" and 5 gives
	 * "0:05", each wrapped in double quotes.
	 */
	private String secondsToTime(int aSeconds)
	{
		int min = aSeconds / 60;
		int sec = aSeconds % 60;
		return new StringBuilder().append("\"").append(min).append(":").append((sec < 10) ? "0" : "").append(sec).append("\"").toString();
	}

	private void onAddMessageClicked()
	{
		// Stop all playback
		stopAllPlaybacks();

		EOperationStatus os;

		// Recording starts only if the pre-post check returns OK. Any other status goes to
		// handleOperationStatus.
		os = DataLinkManager.getInst().prePostNewMessage(null);

		if (os == EOperationStatus.OK)
		{
			beginRecordingProcess(MainActivity.this, EType.POST_MESSAGE, null);
		}
		else
		{
			handleOperationStatus(os);
		}

	}

	private void onAddWarningClicked()
	{
		// Stop all playback
		stopAllPlaybacks();

		// The same MLocation object goes to prePostNewWarning and then to the recording, so the
		// warning carries the location that the check was run against.
		MLocation warningLocation = new MLocation();

		EOperationStatus os;

		os = DataLinkManager.getInst().prePostNewWarning(warningLocation);

		if (os == EOperationStatus.OK)
		{
			beginRecordingProcess(MainActivity.this, EType.POST_WARNING, warningLocation);
		}
		else
		{
			handleOperationStatus(os);
		}
	}

	// This will handle recording reply to a particular message
	@Override
	public void onReplyClicked(MMessage aMessageReplyingTo, boolean aIsPushToTalkMode)
	{
		// Stop all playbacks
		stopAllPlaybacks();

		EOperationStatus os;

		// Replies use the same pre-post check as new messages. Push-to-talk mode is taken from the
		// slide before the popup is built, because showRecordingPopup reads it.
		os = DataLinkManager.getInst().prePostNewMessage(null);

		aPushToTalkMode = aIsPushToTalkMode;

		if (os == EOperationStatus.OK)
		{
			beginRecordingProcess(MainActivity.this, EType.POST_REPLY, null, aMessageReplyingTo);
		}
		else
		{
			handleOperationStatus(os);
		}

	}

	@Override
	public void onStopRecrodingReply()
	{
		stopRecording();
	}

	@Override
	public void onStarsClicked(NotificationFragment.IOnSlideListener aCallback)
	{
		// Stored so that the back key can close the rating popup and notify the slide.
		this.aStarsClickedCallback = aCallback;
	}

	@Override
	public void onBack()
	{

	}

	private final BroadcastReceiver aBluetoothStateChangedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED))
			{
				BluetoothDevice headsetDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Only headset and hands-free classes turn audio on, so other devices connecting
				// over ACL are ignored.
				BluetoothClass dc = headsetDevice.getBluetoothClass();

				// Only react to headsets and hands-free devices
				if ( (dc.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) || (dc.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE))
				{
					aBluetoothHeadsetAddress = headsetDevice.getAddress();

					setBluetoothAudioMode(true);
				}
			}
			else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED))
			{
				BluetoothDevice headsetDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Only the disconnect of the remembered headset turns audio routing off.
				if (headsetDevice.getAddress().equals(aBluetoothHeadsetAddress))
				{
					setBluetoothAudioMode(false);

					aBluetoothHeadsetAddress = null;
				}
			}
			else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED))
			{
				int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
				if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED)
				{
					// An SCO connection ends the retry countdown early and turns headset mode on.
					if (aIsBluetoothCountDownOn)
					{
						aIsBluetoothCountDownOn = false;
						aBluetoothCountDown.cancel();
					}

					setBluetoothAudioMode(true);
				}
			}
		}
	};

	// Keeps requesting SCO until it connects or the timeout passes
	private CountDownTimer aBluetoothCountDown = new CountDownTimer(10000, 1000)
	{

		@Override
		public void onTick(long millisUntilFinished)
		{
			// Asks for SCO again on every one-second tick of the 10 second window.
			aAudioManager.startBluetoothSco();
		}

		@Override
		public void onFinish()
		{
			aIsBluetoothCountDownOn = false;

			setBluetoothAudioMode(false);
		}
	};

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setBluetoothAudioMode(final boolean aIsBluetoothOn)
	{
		// Returns when the requested state already matches aBluetoothModeOn. Otherwise the switch
		// runs on the UI thread 2000 ms later. Because the flag changes only then, a second call
		// within those 2 s still sees the old value.
		if (aIsBluetoothOn && aBluetoothModeOn || (aIsBluetoothOn == false) && (aBluetoothModeOn == false))
		{
			return;
		}

		JavaUtils.runWithDelayOnUiThread(2000, new ICallbackEmpty()
		{

			@Override
			public void onCalledBack()
			{
				LoggingUtils.log("isBluetoothDeviceConnected: " + aIsBluetoothOn);
				AudioManager lAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

				if (aIsBluetoothOn)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					{
						// MODE_IN_COMMUNICATION is set only from API 11. Older versions only start
						// SCO and turn it on.
						lAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					}

					lAudioManager.startBluetoothSco();
					lAudioManager.setBluetoothScoOn(true);

					aBluetoothModeOn = true;

				}
				else
				{
					lAudioManager.setMode(AudioManager.MODE_NORMAL);
					lAudioManager.stopBluetoothSco();
					lAudioManager.setBluetoothScoOn(false);

					aBluetoothModeOn = false;
				}
			}
		});

	}

	private void updateTextViews()
	{
		ButtonWithIcon lMessageButton = (ButtonWithIcon) findViewById(R.id.message_button);
		ButtonWithIcon lWarningButton = (ButtonWithIcon) findViewById(R.id.warning_button);
		ButtonWithIcon lRecordingButton = (ButtonWithIcon) findViewById(R.id.stop_recording_button);

		lMessageButton.setText(getString(R.string.add_message));
		lWarningButton.setText(getString(R.string.add_warning));
		lRecordingButton.setText(getString(R.string.stop));

		// Reapplies the stored channel so its name follows the new language. This needs a stored
		// current user.
		setChannelSelection(StorageInfo.getCurrentUser(getApplicationContext()).aSelectedChannel);

		// Every active slide refreshes its own texts too. The cast assumes the adapter holds only
		// NotificationFragment slides.
		for (Fragment lFragment : aMessagesAdapter.aActiveSlideFragmentsMap.values())
		{
			NotificationFragment lNotificationFragment = (NotificationFragment) lFragment;
			lNotificationFragment.updateTextViews();
		}
	}

	private void reloadFragmentAvatars(Iterator<String> aIterator)
	{
		// For each updated user id, every active slide is checked and those created by that user
		// reload the avatar.
		while (aIterator.hasNext())
		{
			String lUserId = aIterator.next();

			for (Fragment lFragment : aMessagesAdapter.aActiveSlideFragmentsMap.values())
			{
				NotificationFragment lNotificationFragment = (NotificationFragment) lFragment;

				if (lNotificationFragment.getNotification().m_Creator.getUserId().equals(lUserId))
				{
					lNotificationFragment.reloadAvatar();
				}
			}

		}
	}

	private void processPostNotificationResponse(EType aRequestType, final ANotification aNotification)
	{
		for (Fragment lFragment : aMessagesAdapter.aActiveSlideFragmentsMap.values())
		{
			// The slide is matched by notification id, and only the first match has its sent state
			// updated. The toast is shown on the UI thread whether or not a slide matched.
			if ( ((NotificationFragment) lFragment).getNotificationId().equals(aNotification.m_ID))
			{
				NotificationFragment lNotificationFragment = (NotificationFragment) lFragment;
				lNotificationFragment.setNotificationSendState(aNotification.aIsSent);
				break;
			}
		}

		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				// Show information popup
				Toast toast = null;

				if ((aNotification).aNotificationType == ANotification.ENotificationType.MESSAGE)
				{
					// The message toast replaces {0} with the invitee count. Warnings use a fixed
					// text.
					toast = LanreRaToast.makeToast(MainActivity.this,
							getString(R.string.send_message_success).replace("{0}", String.valueOf(((MMessage) aNotification).pInviteesCount)));
				}
				else
				{
					toast = LanreRaToast.makeToast(MainActivity.this, getString(R.string.send_warning_success));
				}

				toast.show();
			}
		});
	}

	private class CarouselTimer extends CountDownTimer
	{

		public CarouselTimer()
		{
			// Long.MAX_VALUE keeps the ticker running in practice until onDestroy cancels it, with
			// one tick every 1000 ms.
			super(Long.MAX_VALUE, 1000);
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
			checkForCarouselNotificationExpiry();
			checkForCarouselNotificationRemoval();
		}

		@Override
		public void onFinish()
		{

		}

		// ticks the expiry of all carousel notifications and redraws the indicators if any changed
		private void checkForCarouselNotificationExpiry()
		{
			// Each tick takes 1000 ms off every carousel notification's expiry. The indicator is
			// redrawn only if at least one tick reported a change, which avoids redrawing every
			// second.
			boolean lWasAnyNotificationTicked = false;

			for (ANotification lNotification : DataLinkManager.getInst().getDataLink().getCarouselNotifications())
			{
				if (lNotification.doExpiringTick(1000))
				{
					lWasAnyNotificationTicked = true;
				}
			}

			if (lWasAnyNotificationTicked)
			{
				aMessagesIndicator.invalidate(); // redraw indicators
			}
		}

		private void checkForCarouselNotificationRemoval()
		{
		}
	}

	private void disconnectAndReconnect()
	{
		// Shows the connection-lost toast and disconnects with false, unlike logout, which passes
		// true.
		LanreRaToast.showToast(MainActivity.this, getString(R.string.connection_lost));

		DataLinkManager.getInst().getDataLink().Disconect(false);
	}

}
