/*
 * Runs a signed-in main screen under Robolectric against the in-process server and checks how it
 * reacts to device events. It covers GPS fixes sent to the server, the foreground service's
 * status-bar notification, Bluetooth ACL and SCO broadcasts, the telephony call state and a full
 * message queue. setUp installs a media info provider and a microphone source that paces its reads
 * like live audio. Every test except the bearing test then calls signedInMain to build, sign in
 * and resume the screen. Results come from shadows, from the link, and from the server's user
 * record, which is fetched by reflection under the server's lock.
 */
package pl.weltarix.lanrera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;

import com.lanrera.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.weltarix.lanrera.AppTestSupport;
import pl.weltarix.lanrera.activities.MainActivity;
import pl.weltarix.lanrera.core.connection.LanreRaDataLink;
import pl.weltarix.lanrera.core.location.RealLocationProvider;
import pl.weltarix.lanrera.enums.EOperationStatus;
import pl.weltarix.lanrera.helpers.LanreRaUtils;
import pl.weltarix.lanrera.helpers.audioprocessing.AudioRecorder;
import pl.weltarix.lanrera.model.ANotification;
import pl.weltarix.lanrera.model.MMessage;
import pl.weltarix.lanrera.model.MUserItem;
import pl.weltarix.lanrera.model.json.JPortalInformation;
import pl.weltarix.lanrera.services.NotificationService;
import standin.server.StandInServer;

/**
 * The device side of a signed-in main screen: location updates, the status-bar
 * notification, the Bluetooth headset, incoming calls and the "queue full" signal.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest
{
	/**
	 * Used both to sign in and to find the user's record among the server's users.
	 */
	static final String EMAIL = "ann@mail.example", PASSWORD = "secret1";

	final AppTestSupport m_Support = new AppTestSupport();
	ActivityController<MainActivity> m_Main;
	/**
	 * Built only by the notification test; tearDown destroys it when set.
	 */
	ServiceController<NotificationService> m_Service;
	LanreRaDataLink m_Link;
	/**
	 * Counter behind the message ids, so messages made in one test get m1, m2 and so on.
	 */
	int m_NextId;

	@Before
	public void setUp() throws Exception
	{
		m_Support.start();
		// raw notification sounds and a microphone that delivers 8 kHz audio in real time
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
			{
				// Sleeps size / 16 ms: 8000 samples of 2 bytes make 16000 bytes a second, so a
				// 3200-byte read takes 200 ms; an interrupt reports 0 bytes read.
				try { Thread.sleep(size / 16); } catch (InterruptedException e) { return 0; }
				return size;
			}
		});
	}

	@After
	public void tearDown()
	{
		if (m_Service != null)
			m_Service.destroy();
		// The recorder is a singleton that outlives the test; discarding its recording keeps one
		// test's recording from reaching the next.
		AudioRecorder.getAudioRecorderSingleton().discardRecording();
		m_Support.stop();
	}

	@Test
	public void locationFixesArePutToTheServerEvery15SecondsOnceThereIsOne() throws Exception
	{
		signedInMain();

		// the first cycle has no fix and sends nothing: the server keeps the sign-in place (0, 0)
		Thread.sleep(16000);
		assertEquals(0.0, (double) get(serverUser(), "lat"), 0);

		AppTestSupport.gpsFix(52.2297, 21.0122);
		idle();
		// Polls for up to 160 × 100 ms = 16 s, about one cycle, for the server's latitude to leave
		// 0.
		for (int i = 0; i < 160 && (double) get(serverUser(), "lat") == 0; i++)
			Thread.sleep(100);
		assertEquals(52.2297, (double) get(serverUser(), "lat"), 1e-9);
		assertEquals(21.0122, (double) get(serverUser(), "lng"), 1e-9);
	}

	@Test
	public void fixWithoutBearingGivesNoBearing() throws Exception
	{
		// Built straight on the application, without the main screen or any sign-in.
		RealLocationProvider provider = new RealLocationProvider(RuntimeEnvironment.getApplication());
		provider.Start();

		AppTestSupport.gpsFix(52.2297, 21.0122);
		idle();

		assertEquals(52.2297, provider.getBestValidLocation().getLatitude(), 1e-9);
		assertEquals(-10000, provider.getBearing(), 0); // as with no fix at all, not north
		provider.Stop();
	}

	@Test
	public void statusBarNotificationSwitchesWithTheQueueCounters() throws Exception
	{
		MainActivity main = signedInMain();
		// The signed-in screen asks for the notification service; the service is built from that
		// very intent.
		Intent asked = shadowOf(main).getNextStartedService();
		assertEquals(NotificationService.class.getName(), asked.getComponent().getClassName());
		// startCommand(0, 1) passes no flags and start id 1; the service then posts its foreground
		// notification.
		m_Service = Robolectric.buildService(NotificationService.class, asked).create().startCommand(0, 1);
		Notification first = shadowOf(m_Service.get()).getLastForegroundNotification();
		assertEquals(themed(R.drawable.beta_themed_icon_blackandwhite), first.icon);

		// One queued message switches the icon to the coloured one and the text to the new-message
		// string.
		m_Link.addMockNotificationToQueue(ANotification.ENotificationType.MESSAGE, messageFromBob());
		idle();
		assertNotification(R.drawable.beta_themed_icon, R.string.notification_new_text);

		// Opening the queue takes the only message out, so the notification switches back.
		main.findViewById(R.id.messages_queue_counter).performClick();
		idle();
		assertNotification(R.drawable.beta_themed_icon_blackandwhite, R.string.notification_none_new_text);
	}

	@Test
	public void headsetRoutesPlaybackToTheVoiceCallStreamOverSco() throws Exception
	{
		MainActivity main = signedInMain();
		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		// a device that is no headset changes nothing
		main.sendBroadcast(acl(BluetoothDevice.ACTION_ACL_CONNECTED, "00:11:22:33:44:01", BluetoothClass.Device.PHONE_SMART));
		// Advances the main looper's clock by 3 s so any posted or delayed handling runs before
		// the check.
		idleFor(3000);
		assertFalse(audio.isBluetoothScoOn());

		main.sendBroadcast(acl(BluetoothDevice.ACTION_ACL_CONNECTED, "00:11:22:33:44:55", BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE));
		idleFor(3000);
		assertTrue(audio.isBluetoothScoOn());
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
		// A copy-on-write list, since the audio listener may run on the player's thread while the
		// test reads it.
		List<Integer> streams = new CopyOnWriteArrayList<>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> streams.add(track.getAudioAttributes().getVolumeControlStream()));
		slideFromBob().playItself();
		assertTrue(AppTestSupport.idleUntil(() -> !streams.isEmpty()));
		// The first track that receives data plays on the voice-call stream while the headset is
		// linked.
		assertEquals(AudioManager.STREAM_VOICE_CALL, (int) streams.get(0));

		main.sendBroadcast(acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, "00:11:22:33:44:55", BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE));
		idleFor(3000);
		assertFalse(audio.isBluetoothScoOn());
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		// The static Bluetooth flag on MainActivity is cleared together with SCO.
		assertFalse(MainActivity.aBluetoothModeOn);
	}

	@Test
	public void headsetLeavingAfterItsScoLinkCameUpEndsSco() throws Exception
	{
		MainActivity main = signedInMain();
		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		main.sendBroadcast(acl(BluetoothDevice.ACTION_ACL_CONNECTED, "00:11:22:33:44:55", BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE));
		// Here the SCO audio link is reported up before the headset leaves.
		main.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
		idleFor(3000);
		assertTrue(audio.isBluetoothScoOn());

		main.sendBroadcast(acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, "00:11:22:33:44:55", BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE));
		idleFor(3000);
		assertFalse(audio.isBluetoothScoOn());
		assertFalse(MainActivity.aBluetoothModeOn);
	}

	@Test
	public void ringingPhoneStopsPlaybackAndRecording() throws Exception
	{
		MainActivity main = signedInMain();
		TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
		MMessage slide = slideFromBob();
		// Robolectric's track takes all data at once: hold the player at its first write, as a
		// device's track holds it while the sound plays
		java.util.concurrent.CountDownLatch played = new java.util.concurrent.CountDownLatch(1);
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			// An interrupt just lets the write carry on.
			try { played.await(5, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException e) { }
		});
		slide.playItself();
		// The player is held in its first write, so the link reports playing until the latch
		// opens.
		assertTrue(AppTestSupport.idleUntil(() -> m_Link.IsPlaying()));

		// The ring is handled on the main looper while playback is still held; the latch is
		// released only after that.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "600100200");
		idle();
		played.countDown();
		assertEquals(ANotification.EPlayState.STOPPED, slide.getNotificationsPlayState());
		assertFalse(m_Link.IsPlaying());

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		AppTestSupport.gpsFix(52.2297, 21.0122);
		main.findViewById(R.id.message_button).performClick();
		// 200 ms of looper time lets the recording start and its popup show.
		idleFor(200);
		assertTrue(AudioRecorder.getAudioRecorderSingleton().aIsRecording);
		assertEquals(View.VISIBLE, main.findViewById(R.id.popup_background_layout).getVisibility());

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "600100200");
		idle();
		// The second ring stops the recording and hides its popup.
		assertFalse(AudioRecorder.getAudioRecorderSingleton().aIsRecording);
		assertEquals(View.GONE, main.findViewById(R.id.popup_background_layout).getVisibility());
	}

	@Test
	public void fullMessageQueueTellsTheServerAndDrainingTellsItAgain() throws Exception
	{
		MainActivity main = signedInMain();
		Button counter = main.findViewById(R.id.messages_queue_counter);
		// Twenty messages fill the queue, and the server's inaccessible flag is still false up to
		// this point.
		for (int i = 0; i < 20; i++)
			m_Link.addMockNotificationToQueue(ANotification.ENotificationType.MESSAGE, messageFromBob());
		assertFalse((boolean) get(serverUser(), "inaccessible"));

		// the 21st does not fit: it is dropped and the server is told
		m_Link.addMockNotificationToQueue(ANotification.ENotificationType.MESSAGE, messageFromBob());
		idle();
		// The counter stays at 20, the queue's limit.
		assertEquals("20", counter.getText().toString());
		assertTrue((boolean) get(serverUser(), "inaccessible"));

		// Each click takes one message out; after two the count is 18 and the server's flag is
		// false again.
		counter.performClick();
		idle();
		counter.performClick();
		idle();
		assertEquals("18", counter.getText().toString());
		assertFalse((boolean) get(serverUser(), "inaccessible"));
	}

	//---------------------------------------------------------------------------------------------

	/** The main screen, signed in to the stand-in server and shown again after the login screen. */
	MainActivity signedInMain() throws Exception
	{
		m_Main = Robolectric.buildActivity(MainActivity.class).setup();
		m_Link = DataLinkManager.getInst().getDataLink();
		m_Support.registerConfirmed(m_Link, EMAIL, PASSWORD);
		m_Link.SetCredentials(AppTestSupport.user(EMAIL, PASSWORD));
		assertEquals(EOperationStatus.OK, m_Link.Connect(m_Main.get(), JPortalInformation.EPortalType.LANRERA_SERVER, "EN"));
		// The pause and resume run the screen's resume handling again, now with the link
		// connected.
		m_Main.pause().resume();
		idle();
		return m_Main.get();
	}

	/** A message of another user, as the push channel queues it. */
	MMessage messageFromBob()
	{
		MUserItem bob = new MUserItem(new JPortalInformation());
		bob.setUserId("bob");
		return new MMessage(null, "m" + (++m_NextId), bob);
	}

	/** A slide of another user in the carousel, with three seconds of audio downloaded. */
	MMessage slideFromBob() throws Exception
	{
		MMessage m = messageFromBob();
		m.aIsMockNotification = true; // no autoplay
		// The recording is stored under the message id before the slide is added, so playback
		// finds it locally.
		StorageInfo.storeOrUpdateRecording(m.m_ID, new java.io.ByteArrayInputStream(AppTestSupport.encodedTone(150)));
		m_Link.addNotificationToCarousel(m);
		idle();
		return m;
	}

	static Intent acl(String action, String address, int deviceClass)
	{
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		// BluetoothClass has no public constructor that takes the class value, so it is built
		// through reflection.
		shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ReflectionHelpers.ClassParameter.from(int.class, deviceClass)));
		return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
	}

	void assertNotification(int icon, int text)
	{
		android.app.NotificationManager nm = (android.app.NotificationManager) m_Main.get().getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the notification the service posted under its fixed id.
		Notification n = shadowOf(nm).getNotification(NotificationService.NOTIFICATION_ID);
		assertEquals(themed(icon), n.icon);
		// EXTRA_TEXT is a CharSequence, so it is turned into a String before comparing; valueOf
		// gives "null" when it is absent.
		assertEquals(m_Main.get().getString(text), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
	}

	int themed(int res)
	{
		// The drawable id depends on the theme, so comparisons use the themed id rather than the
		// base one.
		return LanreRaUtils.getThemedResource(m_Main.get(), res);
	}

	/** The server's record of the signed-in user. */
	Object serverUser() throws Exception
	{
		StandInServer server = m_Support.m_Server;
		// The user map is scanned under the server's monitor, so the scan never overlaps code
		// synchronized on the server.
		synchronized (server)
		{
			for (Object u : ((Map<?, ?>) get(server, "m_Users")).values())
				if (EMAIL.equals(get(u, "email")))
					return u;
		}
		// Fails when no user has this email, for example before registration.
		throw new AssertionError("no account " + EMAIL);
	}

	static Object get(Object o, String name) throws Exception
	{
		// Only fields declared on the object's own class are found, not inherited ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void idle()
	{
		// Runs everything due now on the main looper without advancing its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long ms)
	{
		// Advances the main looper's clock by ms and runs whatever falls due within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
