/*
 * Exercises the main screen's carousel of slides. It plays another user's posted message, stops
 * and replays it from the avatar, taps the avatar twice at once, replays a message while it plays,
 * picks a slide by its miniature, and checks expiry and the cap on slide count. Audio tests count
 * the bytes written to AudioTrack through a Robolectric listener and poll with waitFor, which
 * advances the main looper and real time together. Slides without audio are built by slide() and
 * added to the carousel directly, then frames() runs the looper and draws so the pagers lay out.
 */
package pl.weltarix.lanrera.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.os.SystemClock;
import android.support.v4.view.LanreRaViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.lanrera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import pl.weltarix.lanrera.model.ANotification;
import pl.weltarix.lanrera.model.MMessage;
import pl.weltarix.lanrera.model.MUserItem;

/** Browsing the carousel and playing its slides. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest extends MainScreenJobs
{
	/**
	 * Counter behind slide() ids: m1, m2, m3 and so on.
	 */
	private int m_NextId;

	@Test
	public void newSlideOfAnotherUserPlaysItselfAndTapsStopAndReplayIt() throws Exception
	{
		AtomicInteger played = new AtomicInteger();
		// Sums the bytes of every write to any audio track.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
		Phone bob = new Phone("bob@mail.example");
		bob.postThread(tone(2));
		waitFor(() -> m_Link.getQueuedMessagesCount() == 1);

		// Once the message is queued, tapping the counter moves it into the carousel and starts it
		// playing.
		m_Main.findViewById(R.id.messages_queue_counter).performClick();

		// At least 32000 bytes (100 × 320) must reach the track before the progress bar is
		// checked.
		waitFor(() -> played.get() >= 100 * 320);
		settle(500);
		ProgressBar progress = (ProgressBar) m_Main.findViewById(R.id.playback_progress_bar);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertTrue(progress.getProgress() > 0);
		ANotification slide = m_Link.getCarouselNotifications().getFirst();

		// The first tap on the avatar stops the playing slide and hides the progress bar.
		m_Main.findViewById(R.id.avatar_image).performClick();
		settle(100);
		assertEquals(ANotification.EPlayState.STOPPED, slide.getNotificationsPlayState());
		assertEquals(View.INVISIBLE, progress.getVisibility());
		m_Main.findViewById(R.id.avatar_image).performClick();

		// 64000 bytes in all: the first play's 32000 plus as many again from the replay.
		waitFor(() -> played.get() >= 2 * 100 * 320);
		assertEquals(ANotification.EPlayState.PLAYING, slide.getNotificationsPlayState());
	}

	@Test
	public void slideTappedTwiceAtOnceStaysSilent() throws Exception
	{
		AtomicInteger played = new AtomicInteger();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
		new Phone("bob@mail.example").postThread(tone(2));
		waitFor(() -> m_Link.getQueuedMessagesCount() == 1);
		m_Main.findViewById(R.id.messages_queue_counter).performClick();
		waitFor(() -> played.get() >= 100 * 320);
		View avatar = m_Main.findViewById(R.id.avatar_image);
		// This tap stops the playback the counter started, so the next two taps begin from a
		// stopped slide.
		avatar.performClick();
		settle(100);

		avatar.performClick(); // play
		avatar.performClick(); // and stop at once
		int atStop = played.get();
		sleep(1000);
		settle(100);

		// Play and stop in one looper turn: no byte is written after the stop, and the player is
		// free again.
		assertEquals(atStop, played.get());
		assertFalse(m_Link.IsPlayerBusy());
	}

	@Test
	public void messagePlayedAgainWhilePlayingReleasesItsFirstTrack() throws Exception
	{
		List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
		CountDownLatch replayed = new CountDownLatch(1);
		// The listener runs on the thread writing the first track and blocks there until the latch
		// is released, so the first track is still being written when PlayMessage is called again.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			if (!tracks.contains(track))
				tracks.add(track);
			if (tracks.size() == 1)
				await(replayed); // the first track is still being written to
		});
		new Phone("bob@mail.example").postThread(tone(2));
		waitFor(() -> m_Link.getQueuedMessagesCount() == 1);
		m_Main.findViewById(R.id.messages_queue_counter).performClick();
		waitFor(() -> tracks.size() == 1);

		m_Link.PlayMessage((MMessage) m_Link.getCarouselNotifications().getFirst());
		replayed.countDown();

		waitFor(() -> tracks.size() == 2);
		// The first track is no longer initialized, which shows it was released when the replay
		// began.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(0).getState());
	}

	@Test
	public void tappedMiniatureShowsItsSlide() throws Exception
	{
		for (int i = 0; i < 3; i++)
			m_Link.addNotificationToCarousel(slide());
		frames(60);
		LanreRaViewPager pager = (LanreRaViewPager) m_Main.findViewById(R.id.messages_pager);
		// With three slides added and drawn, the pager shows the newest, at index 2.
		assertEquals(2, pager.getCurrentItem());

		View miniatures = m_Main.findViewById(R.id.miniatures_pager);
		// Taps across the miniatures strip every 4 px from the left, stopping at the first tap
		// that changes the page.
		for (int x = 0; x < miniatures.getWidth() && pager.getCurrentItem() == 2; x += 4)
		{
			long now = SystemClock.uptimeMillis();
			miniatures.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, miniatures.getHeight() / 2f, 0));
			miniatures.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, miniatures.getHeight() / 2f, 0));
		}
		frames(60);

		assertEquals(0, pager.getCurrentItem()); // the leftmost miniature is the first slide
	}

	@Test
	public void slideExpiresAfterThreeMinutes() throws Exception
	{
		ANotification n = slide();
		m_Link.addNotificationToCarousel(n);
		frames(60);
		View footer = m_Main.findViewById(R.id.footer_action_button);
		assertTrue(footer.isEnabled());

		// 178 s in, the slide is still live; 3 s more makes 181 s, past three minutes, and it has
		// expired.
		settle(178000);
		assertFalse(n.aExpired);
		settle(3000);

		assertTrue(n.aExpired);
		// An expired slide disables the footer action.
		assertFalse(footer.isEnabled());
	}

	@Test
	public void carouselKeepsTheLatestTwentySlides() throws Exception
	{
		ANotification first = slide();
		m_Link.addNotificationToCarousel(first);
		for (int i = 0; i < 19; i++)
			m_Link.addNotificationToCarousel(slide());
		frames(60);
		// Twenty slides fill the carousel; the twenty-first pushes out the oldest and the size
		// stays 20.
		assertEquals(20, m_Link.getCarouselNotifications().size());

		m_Link.addNotificationToCarousel(slide());
		frames(60);

		assertEquals(20, m_Link.getCarouselNotifications().size());
		assertFalse(m_Link.getCarouselNotifications().contains(first));
	}

	//---------------------------------------------------------------------------------------------

	/** A message of another user, as the push channel hands it over, without audio to play. */
	private MMessage slide()
	{
		MUserItem author = new MUserItem();
		author.setUserId("bob");
		// A fresh id on each call keeps the slides distinct in the carousel.
		MMessage m = new MMessage(null, "m" + (++m_NextId), author);
		m.aIsMockNotification = true;
		return m;
	}

	private static void await(CountDownLatch latch)
	{
		try
		{
			// Waits at most 10 s, so the audio thread cannot block forever if the replay never
			// comes; the result of the wait is ignored.
			latch.await(10, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/** Runs the main looper and draws the screen frame by frame, as the display would. */
	private void frames(int count)
	{
		// 60 frames of 16 ms run the looper nearly one second of its clock.
		for (int frame = 0; frame < count; frame++)
		{
			settle(16);
			draw();
		}
	}
}
