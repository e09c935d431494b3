/*
 * Drives the buttons on a carousel slide while the main screen runs under Robolectric, signed in
 * against the in-process server. Each job is checked through its toast, a dialog, a started intent
 * or the server's own fields, which are read by reflection. setUp builds the activity and then
 * registers and connects the current user. Other users sign in over plain HTTP through otherPhone
 * and act through send. slide puts a notification in the carousel and waits for its fragment view.
 * Each test then clicks buttons on that view, confirms any dialog, and polls toastText until the
 * expected string appears.
 */
package pl.weltarix.lanrera.activities.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrera.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.weltarix.lanrera.AppTestSupport;
import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.activities.MainActivity;
import pl.weltarix.lanrera.core.DataLinkManager;
import pl.weltarix.lanrera.core.StorageInfo;
import pl.weltarix.lanrera.core.connection.LanreRaDataLink;
import pl.weltarix.lanrera.enums.EOperationStatus;
import pl.weltarix.lanrera.helpers.LanreRaUtils;
import pl.weltarix.lanrera.model.ANotification;
import pl.weltarix.lanrera.model.MAdvertisement;
import pl.weltarix.lanrera.model.MLocation;
import pl.weltarix.lanrera.model.MMessage;
import pl.weltarix.lanrera.model.MUserItem;
import pl.weltarix.lanrera.model.MWarning;
import pl.weltarix.lanrera.model.json.JPortalInformation;
import pl.weltarix.lanrera.model.json.JVote;
import standin.server.StandInServer;

/**
 * The jobs a carousel slide offers, from its buttons to the toast, dialog, intent or server state,
 * with the user signed in on the main screen and other users on the stand-in server as other phones.
 */
@RunWith(RobolectricTestRunner.class)
public class SlideActionsJobsTest {
	/**
	 * Holds the server and the app setup; start in setUp and stop in tearDown bracket every test,
	 * and its m_Server is what server() reads.
	 */
	private final AppTestSupport m_App = new AppTestSupport();
	private MainActivity m_Main;
	private LanreRaDataLink m_Link;
	private String m_Me;

	@Before
	public void setUp() throws Exception {
		m_App.start();
		AppTestSupport.gpsFix(50.0, 15.0); // away from the server's advertisements
		m_Main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Taken after the activity is set up, so it is the link the main screen itself uses.
		m_Link = DataLinkManager.getInst().getDataLink();
		m_App.registerConfirmed(m_Link, "ann@mail.example", "secret1");
		m_Link.SetCredentials(AppTestSupport.user("ann@mail.example", "secret1"));
		// Connect must return OK before any test runs; the current user id read next is only
		// available after it.
		assertEquals(EOperationStatus.OK, m_Link.Connect(m_Main, JPortalInformation.EPortalType.LANRERA_SERVER, "EN"));
		// Used to build the vote keys the server records, shaped as voter:kind:author:message.
		m_Me = StorageInfo.getCurrentUser(m_Main).getUserId();
	}

	@After
	public void tearDown() {
		m_App.stop();
	}

	@Test
	public void plusFromTheRatingPopupReachesTheServerAndPressesTheButton() throws Exception {
		String bob = otherPhone("bob")[0];
		View slide = slide(new MMessage(null, "m-1", creator(bob)));

		// The stars open the rating popup; the plus and minus buttons sit inside it, so they are
		// clicked only once it is visible.
		slide.findViewById(R.id.stars).performClick();
		assertEquals(View.VISIBLE, slide.findViewById(R.id.rating_container).getVisibility());
		slide.findViewById(R.id.positive_button).performClick();
		// The vote waits on a dialog; nothing reaches the server until its positive button is
		// pressed.
		confirm();

		assertTrue(AppTestSupport.idleUntil(() -> m_Main.getString(R.string.plus_sent_confirmation).equals(toastText())));
		// With current user id u and author id a, the server's key for this vote is u:plus:a:m-1.
		assertTrue(this.<Set<String>>server("m_Votes").contains(m_Me + ":plus:" + bob + ":m-1"));
		// The pressed look is checked through the resource the background drawable was created
		// from, after theming.
		assertBackground(R.drawable.beta_themed_btn_a_pressed, slide.findViewById(R.id.positive_button));
	}

	@Test
	public void blockReachesTheServerAndTheAuthorsNextMessageStaysOutOfTheCarousel() throws Exception {
		String[] bob = otherPhone("bob");
		View slide = slide(new MMessage(null, "m-1", creator(bob[0])));

		slide.findViewById(R.id.stars).performClick();
		slide.findViewById(R.id.negative_button).performClick();
		confirm();
		assertTrue(AppTestSupport.idleUntil(() -> m_Main.getString(R.string.minus_sent_confirmation).equals(toastText())));
		assertTrue(this.<Set<String>>server("m_Votes").contains(m_Me + ":minus:" + bob[0] + ":m-1"));

		// The blocked author posts a recording as a new thread, which reaches this phone's message
		// queue.
		send("POST", "/thread/", bob[1], audio());
		assertTrue(AppTestSupport.idleUntil(() -> m_Link.getQueuedMessagesCount() == 1));
		// Opening the queue moves nothing: afterwards the queue still holds one message and the
		// carousel only the rated slide.
		m_Main.findViewById(R.id.messages_queue_counter).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, m_Link.getQueuedMessagesCount());
		assertEquals(1, m_Link.getCarouselNotifications().size());
	}

	@Test
	public void secondBlockForTheSameMessageIsToldAsAlreadySent() throws Exception {
		View slide = slide(new MMessage(null, "m-1", creator(otherPhone("bob")[0])));
		// Two rounds on one slide: the first block is answered as sent, the second as already
		// awarded.
		int[] answers = { R.string.minus_sent_confirmation, R.string.minus_already_awarded };

		for (int answer : answers) {
			slide.findViewById(R.id.stars).performClick();
			slide.findViewById(R.id.negative_button).performClick();
			confirm();
			// answer is the loop's own variable and effectively final, so the lambda can capture
			// it.
			assertTrue(AppTestSupport.idleUntil(() -> m_Main.getString(answer).equals(toastText())));
		}
	}

	@Test
	public void helpfulExtendsTheWarningOnTheServerAndGreysTheButton() throws Exception {
		MWarning warning = othersWarning();
		// The server's expiry for the warning is read by reflection before the click, to compare
		// after it.
		long expires = (Long) field(this.<Map<String, Object>>server("m_Items").get(warning.m_ID), "expires");
		View slide = slide(warning);

		slide.findViewById(R.id.helpful_button).performClick();

		assertTrue(AppTestSupport.idleUntil(() -> m_Main.getString(R.string.warning_rank_positive_success).equals(toastText())));
		// The expiry must have moved strictly later, not just been written again.
		assertTrue((Long) field(this.<Map<String, Object>>server("m_Items").get(warning.m_ID), "expires") > expires);
		// After a successful rank the slide leaves the button disabled.
		assertFalse(slide.findViewById(R.id.helpful_button).isEnabled());
	}

	@Test
	public void outdatedWarningIsDeletedOnTheServerOnceConfirmed() throws Exception {
		MWarning warning = othersWarning();
		View slide = slide(warning);

		slide.findViewById(R.id.outdated_button).performClick();
		confirm();

		assertTrue(AppTestSupport.idleUntil(() -> m_Main.getString(R.string.warning_delete_success).equals(toastText())));
		// The warning is gone from the server's item map, not just marked.
		assertFalse(this.<Map<String, Object>>server("m_Items").containsKey(warning.m_ID));
	}

	@Test
	public void votesReceivedShowOneToastAfterTenSecondsAndAStarRaisesTheOwnRating() throws Exception {
		// JVote keeps its counters and timer in static fields that outlive a test within one JVM,
		// so they are cleared for this run to start from zero.
		pendingVotesOfEarlierRunsGone();
		String[] bob = otherPhone("bob");

		// A plus from the other user over HTTP, followed by a star delivered as a push event.
		send("POST", "/user/" + m_Me + "/plus/", bob[1], "message_id=m-1".getBytes());
		// The push is handled on its own thread and joined, so the event is processed off the main
		// looper before the test waits.
		Thread push = new Thread(() -> m_Link.onPushEventReceived("{\"event\":\"vote_message\",\"data\":{\"type\":\"star\",\"author\":\"" + bob[0] + "\",\"time\":1}}"));
		push.start();
		push.join();
		// The expected text joins three string parts with commas, each {0} replaced by the count
		// 1.
		String votes = m_Main.getString(R.string.vote_received_part1) + ", " + m_Main.getString(R.string.vote_received_part2).replace("{0}", "1")
				+ ", " + m_Main.getString(R.string.vote_received_part4).replace("{0}", "1");
		assertTrue(AppTestSupport.idleUntil(() -> JVote.pPlusesReceived == 1));
		// Counts have arrived but no summary toast yet; it waits for the vote timer.
		assertNotEquals(votes, toastText());
		// Advancing the main looper's clock by ten seconds lets the pending timer fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

		assertEquals(votes, toastText());
		// The star received shows as a rating of 1 on the stored record of the current user.
		assertEquals(1, StorageInfo.getUser(m_Main, m_Me, MUserItem.class).rating);
	}

	@Test
	public void adShownOnTheMapOrToldThatNoAppCanShowIt() {
		MUserItem shop = creator("adv-fuel");
		shop.nick = "Fuel Station";
		View slide = slide(new MAdvertisement("a-1", shop, new MLocation(52.2297, 21.0122), null, "Coffee", "fuel.example/", null));
		View onMap = slide.findViewById(R.id.footer_action_button);
		// getNextStartedActivity removes what it returns, so this loop empties the list and later
		// checks see only what the clicks start.
		while (shadowOf(m_Main).getNextStartedActivity() != null) {
			// the login screen the main screen opened at its start
		}

		onMap.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With no app resolving the geo intent, the click shows an alert and starts nothing.
		assertEquals(m_Main.getString(R.string.no_app_to_show_on_map), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(m_Main).getNextStartedActivity());

		// The intent must equal what the slide builds, coordinates repeated and the shop nick in
		// parentheses, for the registered resolver to match.
		Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:52.2297,21.0122?q=52.2297,21.0122(Fuel Station)"));
		ResolveInfo maps = new ResolveInfo();
		maps.activityInfo = new android.content.pm.ActivityInfo();
		maps.activityInfo.packageName = "maps.example";
		maps.activityInfo.name = "Map";
		// Registers a map activity for exactly that intent, so the second click starts it.
		shadowOf(m_Main.getPackageManager()).addResolveInfoForIntent(geo, maps);
		onMap.performClick();
		assertEquals(geo.getData(), shadowOf(m_Main).getNextStartedActivity().getData());
	}

	@Test
	public void adLinkLineShowsTheAuthorsLineAndOpensItsSiteInTheBrowser() {
		m_Link.getUserInfo("adv-fuel"); // the author of an arriving ad, as the server serves it
		MUserItem shop = StorageInfo.getUser(m_Main, "adv-fuel", MUserItem.class);
		View slide = slide(new MAdvertisement("a-1", shop, new MLocation(52.2297, 21.0122), null, "Coffee", "fuel.example/", null));
		TextView link = slide.findViewById(R.id.car_model_tv);
		// The line shows the stored link without its trailing slash.
		assertEquals("fuel.example", link.getText().toString());

		link.performClick();

		Intent browser = shadowOf(m_Main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://fuel.example/", browser.getDataString());
	}

	//---------------------------------------------------------------------------------------------

	/** Puts the notification in the carousel, without autoplay, and returns its slide once drawn. */
	private View slide(ANotification n) {
		n.aIsMockNotification = true;
		m_Link.addNotificationToCarousel(n);
		// A one-element array lets the polling lambda hand the found view back out.
		View[] found = new View[1];
		try {
			assertTrue(AppTestSupport.idleUntil(() -> {
				// Fragments are matched by notification id, since the carousel can hold more than
				// one slide.
				for (Fragment f : m_Main.getSupportFragmentManager().getFragments())
					if (f instanceof NotificationFragment && n.m_ID.equals(((NotificationFragment) f).getNotificationId()))
						found[0] = f.getView();
				return found[0] != null;
			}));
		} catch (InterruptedException e) {
			// An interrupted wait fails the test instead of returning a null view.
			throw new AssertionError(e);
		}
		return found[0];
	}

	/** A warning another user recorded here, as it reached this phone through the server. */
	private MWarning othersWarning() throws Exception {
		String[] bob = otherPhone("bob");
		// The path holds the same two coordinates as setUp's GPS fix, in the other order; the JSON
		// reply carries the new warning_id.
		Matcher id = Pattern.compile("\"warning_id\":\"([^\"]+)\"").matcher(send("POST", "/warning/15.0/50.0/", bob[1], audio()));
		assertTrue(id.find());
		// Waits until the warning has come through to this phone's link.
		assertTrue(AppTestSupport.idleUntil(() -> m_Link.getWarning(id.group(1)) != null));
		return m_Link.getWarning(id.group(1));
	}

	/** Another user's phone, signed in with a stand-in Facebook token: {login, cookie}. Its push stream stays open. */
	private static String[] otherPhone(String name) throws Exception {
		// The sign-in reply streams: its first line is the sign-in JSON, and the connection is
		// left open afterwards.
		HttpURLConnection c = connection("POST", "/user/standin-token-" + name + "/facebook/15.0/50.0/", null, "lang=en".getBytes());
		byte[] line = new byte[1];
		StringBuilder first = new StringBuilder();
		// Reads one byte at a time up to the first newline, so nothing after it is consumed; end
		// of stream also stops the loop.
		while (c.getInputStream().read(line) == 1 && line[0] != '\n')
			first.append((char) line[0]);
		Matcher login = Pattern.compile("\"login\":\"([^\"]+)\"").matcher(first);
		assertTrue(login.find());
		// The cookie kept is the Set-Cookie value up to its first semicolon, without the
		// attributes after it.
		return new String[] { login.group(1), c.getHeaderField("Set-Cookie").split(";")[0] };
	}

	private static String send(String method, String path, String cookie, byte[] body) throws Exception {
		// Reads the whole reply as UTF-8; HttpURLConnection throws on an error status, which fails
		// the test.
		return new String(connection(method, path, cookie, body).getInputStream().readAllBytes(), "UTF-8");
	}

	private static HttpURLConnection connection(String method, String path, String cookie, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty(Finals.HOST_PROPERTY) + path).openConnection();
		c.setRequestMethod(method);
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		// Every request writes a body, so body must be non-null.
		c.setDoOutput(true);
		c.getOutputStream().write(body);
		return c;
	}

	/** A recording as the app makes them (the stand-in advertisement's iLBC voice). */
	private static byte[] audio() throws Exception {
		return Files.readAllBytes(new File("stubs/server/ad-voice.lbc").toPath());
	}

	private static MUserItem creator(String id) {
		// Only the id is set; the rest of the user record stays empty.
		MUserItem user = new MUserItem(new JPortalInformation());
		user.setUserId(id);
		return user;
	}

	private static void confirm() {
		// button1 is the positive button; the latest dialog must be the one the preceding click
		// opened.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
	}

	private static String toastText() {
		Toast toast = ShadowToast.getLatestToast();
		// Null when no toast has been shown yet; otherwise the text in the app's own toast layout.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text_view)).getText().toString();
	}

	private void assertBackground(int themedDrawable, View view) {
		assertEquals(LanreRaUtils.getThemedResource(m_Main, themedDrawable), shadowOf(view.getBackground()).getCreatedFromResId());
	}

	/** A new process holds no vote counts or timer of an earlier one. */
	private static void pendingVotesOfEarlierRunsGone() throws Exception {
		// The timer field is private, so it is cleared through reflection.
		Field timer = JVote.class.getDeclaredField("pVoteTimer");
		timer.setAccessible(true);
		timer.set(null, null);
		JVote.pPlusesReceived = JVote.pMinusesReceived = JVote.pStarsReceived = 0;
	}

	@SuppressWarnings("unchecked")
	private <T> T server(String name) throws Exception {
		return (T) field(m_App.m_Server, name);
	}

	private static Object field(Object owner, String name) throws Exception {
		// Fields of the server are looked up on StandInServer itself, so a subclass instance still
		// finds them; any other owner uses its runtime class.
		Field f = (owner instanceof StandInServer ? StandInServer.class : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
