/*
 * Drives the main screen's record buttons and the AudioRecorder singleton under Robolectric, then
 * checks what a second user, a Phone, receives or what the screen refuses. Most tests set up the
 * position, tap a button, let speakAndStop record and stop, and wait for a toast. They then assert
 * on the carousel slides held by m_Link and on the JSON events the Phone reads with next. The last
 * two tests call AudioRecorder directly and keep, for each request type, the byte count of the
 * delivered stream in a ConcurrentHashMap that waitFor polls.
 */
package pl.weltarix.lanrera.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.media.AudioRecord;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.lanrera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pl.weltarix.lanrera.core.connection.LanreRaDataLink.RequestData.EType;
import pl.weltarix.lanrera.helpers.LanreRaUtils;
import pl.weltarix.lanrera.helpers.audioprocessing.AudioRecorder;
import pl.weltarix.lanrera.model.ANotification;
import pl.weltarix.lanrera.model.MMessage;
import pl.weltarix.lanrera.model.MWarning;

import static org.robolectric.Shadows.shadowOf;

/** Recording on the main screen and sending it: a message, a warning, a reply. */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobsTest extends MainScreenJobs
{
	@Test
	public void messageTappedRecordedAndSentReachesOthers() throws Exception
	{
		Phone bob = new Phone("bob@mail.example");

		m_Main.findViewById(R.id.message_button).performClick();
		speakAndStop(3000);

		// The toast text is matched word for word, including its "1 users".
		waitFor(() -> "Message sent to 1 users".equals(toast()));
		MMessage sent = (MMessage) own(ANotification.ENotificationType.MESSAGE);
		assertTrue(sent.aIsSent);
		// The invitation's message_id ties bob's event to the slide the app created, and its
		// thread_id builds the stream path below.
		JsonObject invitation = bob.next("thread_invitation");
		assertEquals(sent.m_ID, invitation.get("message_id").getAsString());
		byte[] audio = bob.request("GET", "/thread/" + invitation.get("thread_id").getAsString() + "/message/" + sent.m_ID + "/stream/", null);
		// The stream must be whole 38-byte frames. 100 frames, or 3800 bytes, is the two-second
		// floor, which gives the 1900 bytes a second used further down.
		assertEquals(0, audio.length % 38);
		assertTrue(audio.length >= 100 * 38); // two seconds at least
	}

	@Test
	public void messageHeldAndReleasedTooSoonIsNotSent() throws Exception
	{
		View button = m_Main.findViewById(R.id.message_button);
		// A long click starts a held recording. It is released about 600 ms later (settle 100 plus
		// sleep 500), well under the 2-second minimum the toast names.
		button.performLongClick();
		settle(100);
		sleep(500);
		long now = SystemClock.uptimeMillis();
		// A hand-built ACTION_UP ends the hold: down time and event time are both now, at point
		// (1,1), with no meta state.
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));

		waitFor(() -> "The recording is too short. Record at least 2 seconds.".equals(toast()));
		// No slide at all shows that the short clip was dropped before anything was sent.
		assertEquals(0, m_Link.getCarouselNotifications().size());
	}

	@Test
	public void messageWithoutPositionIsNotRecorded()
	{
		// Only the age of the fix is off: the coordinates are LAT/LNG and the accuracy is 5 m.
		staleFix();

		m_Main.findViewById(R.id.message_button).performClick();
		settle(100);

		assertEquals(m_Main.getString(R.string.record_message_no_gps), toast());
		// The recording popup never opened, so nothing was recorded.
		assertEquals(View.GONE, m_Main.findViewById(R.id.popup_recording_layout).getVisibility());
	}

	@Test
	public void warningRecordedIsSentWithThePlace() throws Exception
	{
		Phone bob = new Phone("bob@mail.example");

		m_Main.findViewById(R.id.warning_button).performClick();
		speakAndStop(3000);

		waitFor(() -> m_Main.getString(R.string.send_warning_success).equals(toast()));
		MWarning sent = (MWarning) own(ANotification.ENotificationType.WARNING);
		JsonObject warning = bob.next("warning_message");
		assertEquals(sent.m_ID, warning.get("warning_id").getAsString());
		// The 1e-9 tolerance requires the warning to carry the exact coordinates of the simulated
		// fix.
		assertEquals(LAT, warning.get("lat").getAsDouble(), 1e-9);
		assertEquals(LNG, warning.get("lng").getAsDouble(), 1e-9);
	}

	@Test
	public void warningWithoutPositionIsNotRecorded()
	{
		staleFix();

		m_Main.findViewById(R.id.warning_button).performClick();
		settle(100);

		assertEquals(m_Main.getString(R.string.record_warning_no_gps), toast());
	}

	@Test
	public void replyFromTheSlideGoesIntoTheThread() throws Exception
	{
		Phone bob = new Phone("bob@mail.example");
		// Bob starts a thread with tone(2) as its audio. Its id is kept to check that the reply
		// lands in the same thread.
		String thread = bob.postThread(tone(2)).get("thread_id").getAsString();
		// The incoming message first waits in the queue. Tapping the counter moves it into the
		// carousel, where the footer button can reply to it.
		waitFor(() -> m_Link.getQueuedMessagesCount() == 1);
		m_Main.findViewById(R.id.messages_queue_counter).performClick();
		waitFor(() -> m_Link.getCarouselNotifications().size() == 1);
		settle(300);

		m_Main.findViewById(R.id.footer_action_button).performClick();
		speakAndStop(3000);

		waitFor(() -> "Message sent to 1 users".equals(toast()));
		JsonObject reply = bob.next("message_created");
		assertEquals(thread, reply.get("thread_id").getAsString());
		// The reply's author must be the signed-in user of this app.
		assertEquals(m_Link.getCurrentUserItem().getUserId(), reply.get("author").getAsString());
	}

	@Test
	public void recordingStoppedWhileTheReleasedMicrophoneFailsItsReadIsStillDelivered() throws Exception
	{
		// Each read blocks size/16 ms, so a 4000-byte read takes 250 ms. It returns the full size
		// only while the AudioRecord is initialized. Once stopRecording releases it, a read still
		// in flight returns ERROR_INVALID_OPERATION.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
			{
				sleep(size / 16);
				return record.getState() == AudioRecord.STATE_INITIALIZED ? size : AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
		Map<EType, Integer> delivered = new ConcurrentHashMap<>();
		AudioRecorder recorder = AudioRecorder.getAudioRecorderSingleton();

		// The listener ignores location and tag and stores the stream's byte count under its
		// request type.
		recorder.startRecording((data, type, location, tag) -> delivered.put(type, LanreRaUtils.getBytesFromStream(data).length), EType.POST_MESSAGE, null);
		sleep(600);
		recorder.stopRecording();

		// Exactly one delivery is expected, and it must not be empty even though the last read
		// failed.
		waitFor(() -> delivered.size() == 1);
		assertTrue(delivered.get(EType.POST_MESSAGE) > 0);
	}

	@Test
	public void recordingStartedRightAfterTheLastOneKeepsEachItsOwnSound() throws Exception
	{
		Map<EType, Integer> delivered = new ConcurrentHashMap<>();
		AudioRecorder.IRecordingListener listener = (data, type, location, tag) -> delivered.put(type, LanreRaUtils.getBytesFromStream(data).length);
		AudioRecorder recorder = AudioRecorder.getAudioRecorderSingleton();

		// Two recordings run back to back with no pause. Each must arrive under its own type with
		// its own length.
		recorder.startRecording(listener, EType.POST_MESSAGE, null);
		sleep(1100);
		recorder.stopRecording();
		recorder.startRecording(listener, EType.POST_WARNING, null);
		sleep(2600);
		recorder.stopRecording();

		waitFor(() -> delivered.size() == 2);
		// a chunk a quarter of a second: about 1 and 2.5 seconds of sound, 1900 bytes a second
		assertEquals(1.25 * 1900, delivered.get(EType.POST_MESSAGE), 500);
		// Worked: 2.75 × 1900 = 5225 bytes and 1.25 × 1900 = 2375 bytes. Each may be off by 500
		// bytes, about a quarter second or one chunk.
		assertEquals(2.75 * 1900, delivered.get(EType.POST_WARNING), 500);
	}

	//---------------------------------------------------------------------------------------------

	/** The app user's own slide of that type in the carousel. */
	private ANotification own(ANotification.ENotificationType type)
	{
		// The first matching slide wins. If none matches, AssertionError fails the test and names
		// the type.
		for (ANotification n : m_Link.getCarouselNotifications())
			if (n.aIfCreatedByCurrentUser && n.aNotificationType == type)
				return n;
		throw new AssertionError("no own " + type);
	}

	/** The only GPS fix is ten minutes old. */
	private static void staleFix()
	{
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(LAT);
		l.setLongitude(LNG);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis() - 600000);
		// simulateLocation on the shadow LocationManager makes this the fix the app sees.
		shadowOf(lm).simulateLocation(l);
	}
}
