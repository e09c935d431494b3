/*
 * Checks what the app does with items pushed by the server: messages and warnings from another
 * user's Phone, ads near the GPS fix, and the sounds and status-bar notice that go with them. Each
 * test signs in through MainScreenJobs; several then advance the looper 2100 ms and touch the
 * screen before the phone posts. The tests poll the data link's queues, the counters on screen and
 * the sounds started. Sounds are traced by recording every ShadowMediaPlayer as it is created,
 * with each source reported as 300 ms long so that playback can end.
 */
package pl.weltarix.lanrera.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;

import com.google.gson.JsonParser;
import com.lanrera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.weltarix.lanrera.AppTestSupport;
import pl.weltarix.lanrera.core.StorageInfo;
import pl.weltarix.lanrera.helpers.LanreRaUtils;
import pl.weltarix.lanrera.model.ANotification;
import pl.weltarix.lanrera.model.MMessage;
import pl.weltarix.lanrera.model.MUserItem;
import pl.weltarix.lanrera.services.NotificationService;

/**
 * Push events reaching the main screen, proximity of warnings and ads, queued items moving
 * into the carousel and the notification sounds.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivingJobsTest extends MainScreenJobs
{
	@Test
	public void messageIsQueuedWithSoundAndStatusBarNotice() throws Exception
	{
		// The notification service is started by hand so it can post the status-bar notice, and it
		// is destroyed at the end.
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
		Phone bob = new Phone("bob@mail.example");
		// 2100 ms of looper time gets past the two-second gap between sounds, and the touch holds
		// queued items back so the message stays counted in the queue.
		settle(2100);
		touchScreen();

		String id = bob.postThread(tone(2)).get("message_id").getAsString();

		waitFor(() -> "1".equals(counter(R.id.messages_queue_counter)));
		assertEquals(id, m_Link.getReceivedNotifications().getFirst().m_ID);
		// The downloaded recording holds at least 3800 bytes (100 × 38).
		assertTrue(new File(LanreRaUtils.getRecordingFilePath(id)).length() >= 100 * 38);
		waitFor(() -> List.of(R.raw.message_received).equals(sounds()));
		// The player reaches END once its 300 ms sound has played and it is released.
		waitFor(() -> m_Players.get(0).getState() == ShadowMediaPlayer.State.END); // released once the sound ends
		Notification notice = shadowOf((android.app.NotificationManager) m_Main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NotificationService.NOTIFICATION_ID);
		assertEquals(LanreRaUtils.getThemedResource(m_Main, R.drawable.beta_themed_icon), notice.icon);
		service.destroy();
	}

	@Test
	public void nearAdIsReceivedWithItsPictureAndVoice() throws Exception
	{
		// the app tells the server where it is 15 s after signing in; the server then sends the ads near it
		for (int i = 0; i < 30 && ad() == null; i++)
		{
			// Each of up to 30 rounds gives a fresh fix, 50 ms of looper time and 1 s of real
			// time, about 30 s in all to find an ad in the queue or the carousel.
			AppTestSupport.gpsFix(LAT, LNG);
			settle(50);
			sleep(1000);
		}

		ANotification ad = ad();
		assertNotNull(ad);
		assertTrue(new File(LanreRaUtils.getRecordingFilePath(ad.m_ID)).length() > 0);
		assertNotNull(StorageInfo.getVisualAvatar(ad.m_ID));
	}

	@Test
	public void nearWarningIsAdmittedAndFarOneDropped() throws Exception
	{
		Phone bob = new Phone("bob@mail.example");
		touchScreen();

		String far = warning(bob, LAT, LNG + 0.3); // some 20 km east
		String near = warning(bob, LAT, LNG + 0.001); // some 70 m east

		// Only the near warning enters the queue.
		waitFor(() -> m_Link.getQueuedWarningsCount() == 1);
		sleep(2500); // more dispatcher ticks
		assertEquals(1, m_Link.getQueuedWarningsCount());
		assertEquals(near, m_Link.getReceivedNotifications().getFirst().m_ID);
		// The far warning is still known to the link, only not queued.
		assertNotNull(m_Link.getWarning(far));
	}

	@Test
	public void queuedMessageMovesIntoCarouselAfterTenIdleSeconds() throws Exception
	{
		Phone bob = new Phone("bob@mail.example");
		touchScreen();
		bob.postThread(tone(2));
		waitFor(() -> m_Link.getQueuedMessagesCount() == 1);

		// 6 s of looper time plus 2 s of real time is too soon; 5 s more brings the looper 11 s
		// past the touch, beyond the 10 s hold.
		settle(6000);
		sleep(2000);
		assertEquals(0, m_Link.getCarouselNotifications().size());
		settle(5000);

		waitFor(() -> m_Link.getCarouselNotifications().size() == 1);
		waitFor(() -> "0".equals(counter(R.id.messages_queue_counter)));
	}

	@Test
	public void tappedWarningCounterMovesTheWarningIntoCarousel() throws Exception
	{
		Phone bob = new Phone("bob@mail.example");
		settle(2100);
		touchScreen();
		String id = warning(bob, LAT, LNG);
		waitFor(() -> "1".equals(counter(R.id.warnings_queue_counter)));
		waitFor(() -> List.of(R.raw.warning_received).equals(sounds()));

		// Tapping the counter moves the queued warning into the carousel at once, without waiting
		// for the hold.
		m_Main.findViewById(R.id.warnings_queue_counter).performClick();

		waitFor(() -> m_Link.getCarouselNotifications().size() == 1);
		assertEquals(id, m_Link.getCarouselNotifications().getFirst().m_ID);
		waitFor(() -> "0".equals(counter(R.id.warnings_queue_counter)));
	}

	@Test
	public void soundsPlayAtMostOnceInTwoSeconds() throws Exception
	{
		Phone bob = new Phone("bob@mail.example");
		settle(2100);
		touchScreen();

		// Both messages arrive while the looper clock stands still, so the second falls within two
		// seconds of the first and only one sound starts.
		bob.postThread(tone(2));
		bob.postThread(tone(2));
		for (int i = 0; i < 100 && m_Link.getQueuedMessagesCount() < 2; i++)
			sleep(100); // the main looper's clock stands still meanwhile
		assertEquals(1, sounds().size());
		// Another 2100 ms clears the gap, so the third message gets a second sound.
		settle(2100);
		touchScreen();
		bob.postThread(tone(2));

		waitFor(() -> m_Link.getQueuedMessagesCount() == 3);
		waitFor(() -> sounds().size() == 2);
	}

	@Test
	public void soundsTurnedOffPlayNone() throws Exception
	{
		Phone bob = new Phone("bob@mail.example");
		MUserItem me = StorageInfo.getCurrentUser(m_Main);
		me.aNotificationSoundOn = false;
		// The sound preference is turned off in the stored user before the message arrives.
		StorageInfo.storeOrUpdateCurrentUser(m_Main, me, StorageInfo.EUserUpdateType.PREFERENCES);
		settle(2100);
		touchScreen();

		bob.postThread(tone(2));

		waitFor(() -> m_Link.getQueuedMessagesCount() == 1);
		assertEquals(0, sounds().size());
	}

	@Test
	public void messageBeyondFullQueueIsDroppedWithQueueFullSound() throws Exception
	{
		Phone bob = new Phone("bob@mail.example");
		settle(2100);
		touchScreen();
		MUserItem carl = new MUserItem();
		carl.setUserId("carl");
		// Twenty items fill the queue; bob's message is the twenty-first and is dropped, with only
		// the queue-full sound played.
		for (int i = 0; i < 20; i++)
			m_Link.addToReceivedNotifications(new MMessage(null, "queued" + i, carl));

		bob.postThread(tone(2));

		waitFor(() -> List.of(R.raw.queue_full).equals(sounds()));
		assertEquals(20, m_Link.getQueuedMessagesCount());
	}

	//---------------------------------------------------------------------------------------------

	private final List<ShadowMediaPlayer> m_Players = Collections.synchronizedList(new ArrayList<>());

	@Before
	public void hearSounds()
	{
		// Every media source reports a 300 ms duration, and each created player is recorded in
		// order; the synchronized list allows players to be created off the test thread.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> m_Players.add(shadow));
	}

	/** Raw sounds the app started, by resource id. */
	private List<Integer> sounds()
	{
		List<Integer> played = new ArrayList<>();
		// Iterates over a copy so that players created meanwhile do not disturb the loop.
		for (ShadowMediaPlayer p : new ArrayList<>(m_Players))
			played.add(p.getSourceResId());
		return played;
	}

	/** The user touches the screen, which holds off moving queued items for 10 s. */
	private void touchScreen()
	{
		long now = SystemClock.uptimeMillis();
		m_Main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// DOWN followed by CANCEL counts as a touch but produces no click on whatever lies at (1,
		// 1).
		m_Main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 1, 1, 0));
	}

	private String counter(int id)
	{
		// The queue counters are buttons whose text is the count, such as "0" or "1".
		return ((Button) m_Main.findViewById(id)).getText().toString();
	}

	/** Another user's warning at that place; gives its id. */
	private static String warning(Phone phone, double lat, double lng) throws Exception
	{
		// Posts the warning at the given place and reads warning_id from the answer's data.
		String answer = new String(phone.request("POST", "/warning/" + lng + "/" + lat + "/", tone(2)), "UTF-8");
		return JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("data").get("warning_id").getAsString();
	}

	private ANotification ad()
	{
		// Searches the queue first, then the carousel, and gives the first advertisement found, or
		// null.
		List<ANotification> all = new ArrayList<>(m_Link.getReceivedNotifications());
		all.addAll(m_Link.getCarouselNotifications());
		for (ANotification n : all)
			if (n.aNotificationType == ANotification.ENotificationType.ADVERTISEMENT)
				return n;
		return null;
	}
}
