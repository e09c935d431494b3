/*
 * Tests MainActivity's carousel under Robolectric: setUp starts the test support, builds and sets
 * up the activity, finds the messages pager and page indicator, and signs in through the data link
 * before each test acts. Notifications reach the carousel or its queue through the data link, then
 * settle runs the main looper and draws frames so that posted notifies, layouts and scroll or
 * bounce animations finish before the assertions. drag feeds the pager one whole down, move and up
 * gesture, and runningScrollDuration reads ViewPagerBase's mScroller, which this package-level
 * test can see.
 */
package android.support.v4.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lanrera.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

import pl.weltarix.lanrera.AppTestSupport;
import pl.weltarix.lanrera.activities.MainActivity;
import pl.weltarix.lanrera.core.DataLinkManager;
import pl.weltarix.lanrera.core.connection.LanreRaDataLink;
import pl.weltarix.lanrera.enums.EOperationStatus;
import pl.weltarix.lanrera.helpers.customcontrols.pageindicator.LanreRaPageIndicator;
import pl.weltarix.lanrera.model.MMessage;
import pl.weltarix.lanrera.model.MUserItem;
import pl.weltarix.lanrera.model.json.JPortalInformation;

/**
 * The carousel of MainActivity: its pager, page indicator and over-scroll, with the user
 * signed in to the stand-in server (stubs/server) as the login screen would sign in.
 */
@RunWith(RobolectricTestRunner.class)
public class CarouselPagerTest {
	private static final String EMAIL = "ann@mail.example";
	private static final String PASSWORD = "secret1";

	private final AppTestSupport m_Support = new AppTestSupport();
	private ActivityController<MainActivity> m_Controller;
	private LanreRaViewPager m_Pager;
	private LanreRaPageIndicator m_Indicator;
	private LanreRaDataLink m_Link;
	private int m_NextId;

	@Before
	public void setUp() throws Exception {
		m_Support.start();
		m_Controller = Robolectric.buildActivity(MainActivity.class).setup();
		m_Pager = (LanreRaViewPager) m_Controller.get().findViewById(R.id.messages_pager);
		m_Indicator = (LanreRaPageIndicator) m_Controller.get().findViewById(R.id.miniatures_pager);
		m_Link = DataLinkManager.getInst().getDataLink();
		signIn();
	}

	@After
	public void tearDown() {
		m_Support.stop();
	}

	@Test
	public void notificationAddedToCarouselIsSelectedAndIndicatorFollows() throws Exception {
		m_Link.addNotificationToCarousel(message());
		settle();
		m_Link.addNotificationToCarousel(message());
		settle();

		assertEquals(2, m_Pager.getAdapter().getCount());
		assertEquals(1, m_Pager.getCurrentItem());
		assertEquals(1, indicatorPage());
	}

	@Test
	public void layoutBetweenABackgroundAddAndItsPostedNotifyTakesTheNewSlide() throws Exception {
		// The add runs off the main thread, so its notify is posted and not yet run. The forced
		// measure below then reaches ViewPager's populate while the adapter's count already
		// differs from the pager's expected count, the case ViewPagerBase.populate handles by
		// taking the new count first.
		Thread dispatcher = new Thread(() -> m_Link.addNotificationToCarousel(message()));
		dispatcher.start();
		dispatcher.join();

		m_Pager.forceLayout();
		m_Pager.measure(View.MeasureSpec.makeMeasureSpec(m_Pager.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(m_Pager.getHeight(), View.MeasureSpec.EXACTLY));
		settle();

		assertEquals(1, m_Pager.getAdapter().getCount());
		assertEquals(1, m_Pager.getChildCount());
	}

	@Test
	public void overscrollPastLastSlidePopsNextQueuedNotification() throws Exception {
		m_Link.addNotificationToCarousel(message());
		settle();
		MMessage queued = message();
		m_Link.addToReceivedNotifications(queued);

		// An 80% leftward drag on the only slide: the pager cannot scroll right, so the travel
		// becomes over-scroll well past touch slop. The test expects the up to move the queued
		// notification into the carousel and select it.
		drag(0.9f, 0.1f);
		settle();

		assertEquals(0, m_Link.getAllQueuedNotificationsCount());
		assertTrue(m_Link.getCarouselNotifications().contains(queued));
		assertEquals(1, m_Pager.getCurrentItem());
	}

	@Test
	public void swipeFromEarlierSlideOrTapOnLastSlideLeavesQueue() throws Exception {
		m_Link.addNotificationToCarousel(message());
		settle();
		m_Link.addNotificationToCarousel(message());
		settle();
		m_Link.addToReceivedNotifications(message());
		m_Pager.setCurrentItem(0, false);

		// The swipe starts on slide 0, and the test expects it only to change the page to slide 1.
		drag(0.9f, 0.1f);
		settle();
		assertEquals(1, m_Pager.getCurrentItem());
		// A gesture with no travel leaves mOverscroll at 0, below touch slop, so the up tells no
		// listener and the queue keeps its notification.
		drag(0.5f, 0.5f);
		settle();

		assertEquals(1, m_Link.getAllQueuedNotificationsCount());
		assertEquals(2, m_Pager.getAdapter().getCount());
	}

	@Test
	public void pageChangesRunOnFixedSpeedScroller() throws Exception {
		for (int i = 0; i < 3; i++) {
			m_Link.addNotificationToCarousel(message());
			settle();
		}

		// Scrolls one page; the duration must be read before settle, since runningScrollDuration
		// asserts the scroll is still running.
		m_Pager.setCurrentItem(1, true);
		int onePage = runningScrollDuration();
		m_Pager.setCurrentItem(2, false);
		// Two pages back from slide 2; an equal duration shows the distance did not change the
		// time.
		m_Pager.setCurrentItem(0, true);

		assertEquals(onePage, runningScrollDuration());
	}

	@Test
	public void pagerWithoutIndicatorOrListenerTakesANewSlide() {
		LanreRaViewPager pager = new LanreRaViewPager(m_Controller.get(), null);
		PagerAdapter adapter = new PagerAdapter() {
			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		};
		pager.setAdapter(adapter);

		// No indicator or page listener is attached, so the notify must not depend on either; the
		// test expects the last of the two slides to be selected.
		adapter.notifyDataSetChanged();

		assertEquals(1, pager.getCurrentItem());
	}

	//---------------------------------------------------------------------------------------------

	/** The pager's own scroller, which must be the one that moves it. */
	private int runningScrollDuration() {
		assertTrue(m_Pager.mScroller instanceof FixedSpeedScroller);
		assertFalse(m_Pager.mScroller.isFinished());
		return m_Pager.mScroller.getDuration();
	}

	/** A message of another user, as the push channel hands it over. */
	private MMessage message() {
		MUserItem author = new MUserItem(new JPortalInformation());
		author.setUserId("bob");
		MMessage m = new MMessage(null, "m" + (++m_NextId), author);
		m.aIsMockNotification = true; // no autoplay of its audio
		return m;
	}

	private int indicatorPage() throws Exception {
		// The indicator keeps its page in a private field, read here by reflection.
		Field page = LanreRaPageIndicator.class.getDeclaredField("aCurrentPage");
		page.setAccessible(true);
		return page.getInt(m_Indicator);
	}

	/** A finger moved across the pager, from and to the given shares of its width. */
	private void drag(float from, float to) {
		int width = m_Pager.getWidth();
		float y = m_Pager.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		m_Pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from * width, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Moves are spread evenly, 20 ms apart. From 0.9 to 0.1 on a 480 px pager, the first
			// move is at (0.9 - 0.08) * 480 = 393.6 px and the tenth at 48 px.
			float x = (from + (to - from) * i / 10) * width;
			m_Pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// Sent 220 ms after the down, 20 ms after the last move.
		m_Pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, to * width, y, 0));
	}

	/** Runs the main looper and draws the screen frame by frame for a second, as the display would. */
	private void settle() {
		View screen = m_Controller.get().getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		// 60 frames of 16 ms give 960 ms, longer than the 300 ms bounce back and the 400 ms fixed
		// page scroll.
		for (int frame = 0; frame < 60; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			screen.draw(canvas);
		}
	}

	private void signIn() throws Exception {
		m_Support.registerConfirmed(m_Link, EMAIL, PASSWORD);
		m_Link.SetCredentials(AppTestSupport.user(EMAIL, PASSWORD));
		// Connect must answer OK, or every test fails here in setUp.
		assertEquals(EOperationStatus.OK, m_Link.Connect(m_Controller.get(), JPortalInformation.EPortalType.LANRERA_SERVER, "EN"));
	}
}
