/*
 * Runs StandInServer from stubs/server on a free loopback port, writing its mails into a temporary
 * outbox, and points the app at it through the host system property. Each test registers accounts
 * with their own LanreRaDataLink instances, confirms them by opening the link found in the mailed
 * text, and signs them in as separate users. It then sends a message, warning, plus or profile
 * update from one link and checks what the other sees, or stops and restarts the server to
 * exercise reconnection. Link callbacks fill m_Answers and m_Received from other threads, waitFor
 * polls while running the main looper, and tearDown disconnects every link that newLink created.
 */
package pl.weltarix.lanrera.core.connection;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.lanrera.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.weltarix.lanrera.AppTestSupport;
import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.core.StorageInfo;
import pl.weltarix.lanrera.core.location.RealLocationProvider;
import pl.weltarix.lanrera.enums.EOperationStatus;
import pl.weltarix.lanrera.helpers.LanreRaUtils;
import pl.weltarix.lanrera.listeners.IRequestResponseListener;
import pl.weltarix.lanrera.model.ANotification;
import pl.weltarix.lanrera.model.MLocation;
import pl.weltarix.lanrera.model.MMessage;
import pl.weltarix.lanrera.model.MUserItem;
import pl.weltarix.lanrera.model.MWarning;
import pl.weltarix.lanrera.model.json.JPortalInformation;
import pl.weltarix.lanrera.model.json.JVote;
import standin.server.StandInServer;

/**
 * The app's data link, once per signed-in user as on two phones, against the stand-in server (stubs/server)
 * run in this process and reached through the lanrera.api.host setting.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerDataLinkTest {

	/**
	 * One password for all accounts; signInElsewhere hashes the same value.
	 */
	private static final String PASSWORD = "secret1";
	/**
	 * Length of the encoded test tone; playback is expected to write 320 bytes per block, 32000 in
	 * all.
	 */
	private static final int BLOCKS = 100;

	private StandInServer m_Server;
	private File m_Outbox;
	private Activity m_Activity;
	/**
	 * Holds every link newLink creates, including those register uses only once, so tearDown can
	 * disconnect them all.
	 */
	private final List<LanreRaDataLink> m_Links = new ArrayList<>();
	/**
	 * Filled by onMessageAdded of any link made through newLink.
	 */
	private final BlockingQueue<ANotification> m_Received = new LinkedBlockingQueue<>();
	private final BlockingQueue<EOperationStatus> m_Answers = new LinkedBlockingQueue<>();
	/**
	 * Keeps only the status, in the order the links report them.
	 */
	private final IRequestResponseListener m_Listener = (type, handle, response, status) -> m_Answers.add(status);

	@Before
	public void setUp() throws Exception {
		m_Outbox = Files.createTempDirectory("outbox").toFile();
		m_Server = new StandInServer(new File("stubs/server"), m_Outbox);
		// start returns the bound port; Finals.getApiHost later reads this property, which is how
		// restartServer gets the port back.
		System.setProperty(Finals.HOST_PROPERTY, "http://127.0.0.1:" + m_Server.start(new InetSocketAddress("127.0.0.1", 0)));
		// granted at install on a device, as a normal permission the manifest asks for
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		// A plain activity serves as the links' context and for reading strings and toasts.
		m_Activity = Robolectric.setupActivity(Activity.class);
	}

	@After
	public void tearDown() {
		// Links are disconnected before the server stops, and the property is cleared so later
		// tests do not reach a stopped server.
		for (LanreRaDataLink link : m_Links)
			link.Disconect(true);
		m_Server.stop();
		System.clearProperty(Finals.HOST_PROPERTY);
		// The mails go first because File.delete only removes an empty directory.
		for (File mail : m_Outbox.listFiles())
			mail.delete();
		m_Outbox.delete();
	}

	@Test
	public void messageReachesTheOtherSignedInUserWhoPlaysItsAudio() throws Exception {
		LanreRaDataLink ann = signedIn("ann@mail.example");
		LanreRaDataLink bob = signedIn("bob@mail.example");
		byte[] audio = AppTestSupport.encodedTone(BLOCKS);
		MMessage sent = new MMessage(null, null, ann.getCurrentUserItem());

		ann.PostNewMessage(m_Listener, null, new ByteArrayInputStream(audio), false, sent);

		assertEquals(EOperationStatus.OK, m_Answers.poll(10, SECONDS));
		// Bob is the only other signed-in user, so the message has one invitee.
		assertEquals(1, sent.pInviteesCount);
		// m_Received is shared by every link; the first message added must carry ann's id and
		// creator, and its recording file must hold the exact bytes sent.
		ANotification received = m_Received.poll(10, SECONDS);
		assertEquals(sent.m_ID, received.m_ID);
		assertEquals(ann.getCurrentUserItem().getUserId(), received.m_Creator.getUserId());
		assertArrayEquals(audio, Files.readAllBytes(new File(LanreRaUtils.getRecordingFilePath(received.m_ID)).toPath()));

		AtomicInteger played = new AtomicInteger();
		// Every buffer written to an AudioTrack adds its length; the wait stops at 32000 bytes,
		// and the assert then requires exactly that amount.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
		bob.PlayMessage(received);
		waitFor(() -> played.get() >= BLOCKS * 320);
		assertEquals(BLOCKS * 320, played.get());
	}

	@Test
	public void warningReachesOthersWithItsPlace() throws Exception {
		LanreRaDataLink ann = signedIn("ann@mail.example");
		LanreRaDataLink bob = signedIn("bob@mail.example");
		MLocation place = new MLocation(52.2297, 21.0122);
		MWarning sent = new MWarning(null, ann.getCurrentUserItem(), place);

		ann.PostNewWarning(m_Listener, new ByteArrayInputStream(AppTestSupport.encodedTone(BLOCKS)), place, sent);

		assertEquals(EOperationStatus.OK, m_Answers.poll(10, SECONDS));
		// The warning reaches bob asynchronously, and its place must survive the trip to within
		// 1e-9.
		waitFor(() -> bob.getWarning(sent.m_ID) != null);
		assertEquals(52.2297, bob.getWarning(sent.m_ID).pLocation.aLatitude, 1e-9);
		assertEquals(21.0122, bob.getWarning(sent.m_ID).pLocation.aLongitude, 1e-9);
	}

	@Test
	public void plusReachesTheRatedUserOnlyOncePerMessage() throws Exception {
		LanreRaDataLink ann = signedIn("ann@mail.example");
		LanreRaDataLink bob = signedIn("bob@mail.example");
		MMessage sent = new MMessage(null, null, ann.getCurrentUserItem());
		ann.PostNewMessage(m_Listener, null, new ByteArrayInputStream(AppTestSupport.encodedTone(BLOCKS)), false, sent);
		assertEquals(EOperationStatus.OK, m_Answers.poll(10, SECONDS));
		MUserItem author = new MUserItem();
		author.setUserId(ann.getCurrentUserItem().getUserId());
		// JVote.pPlusesReceived is static, so its value is taken before voting and only the
		// increase is checked.
		int pluses = JVote.pPlusesReceived;
		List<Integer> confirmed = new ArrayList<>();

		// The same plus is given twice for one message; both calls are answered, but the counter
		// rises by one and the last toast says the plus was already awarded.
		bob.AssignStarToUserForMessage(author, sent.m_ID, confirmed::add);
		bob.AssignStarToUserForMessage(author, sent.m_ID, confirmed::add);

		waitFor(() -> confirmed.size() == 2);
		assertEquals(pluses + 1, JVote.pPlusesReceived);
		TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text_view);
		assertEquals(m_Activity.getString(R.string.plus_already_awarded), toast.getText().toString());
	}

	@Test
	public void profileUpdateIsServedBackToOthersWithTheAvatar() throws Exception {
		LanreRaDataLink ann = signedIn("ann@mail.example");
		LanreRaDataLink bob = signedIn("bob@mail.example");
		MUserItem profile = ann.getCurrentUserItem();
		profile.nick = "Annie";
		profile.car = "Fiat 126p";
		byte[] picture = { (byte) 0xff, (byte) 0xd8, 1, 2, 3, 0 };

		// Ann's save must return OK before bob fetches her profile; the fetch stores the nick, car
		// and avatar bytes that StorageInfo reads back.
		ann.updateUserInfo(m_Listener, profile, picture, null);
		assertEquals(EOperationStatus.OK, m_Answers.poll(10, SECONDS));
		bob.getUserInfo(profile.getUserId());

		MUserItem seen = StorageInfo.getUser(m_Activity, profile.getUserId(), MUserItem.class);
		assertEquals("Annie", seen.nick);
		assertEquals("Fiat 126p", seen.car);
		assertArrayEquals(picture, StorageInfo.getVisualAvatar(profile.getUserId()));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		signedIn("ann@mail.example");

		// A fresh link, because ann's signed-in link stays connected.
		assertEquals(EOperationStatus.BAD_CREDENTIALS, signIn(newLink(), "ann@mail.example", "wrong1"));
	}

	@Test
	public void accountSignsInOnlyOnceTheMailedLinkIsOpened() throws Exception {
		register("ann@mail.example");

		// Registration alone gives ACCOUNT_NOT_VERIFIED; each sign-in uses a fresh link.
		assertEquals(EOperationStatus.ACCOUNT_NOT_VERIFIED, signIn(newLink(), "ann@mail.example", PASSWORD));
		openMailedLink("ann@mail.example");
		assertEquals(EOperationStatus.OK, signIn(newLink(), "ann@mail.example", PASSWORD));
	}

	@Test
	public void linkSignsInAgainAfterAServerOutageAndCountsItsAttemptsAnew() throws Exception {
		LanreRaDataLink ann = signedIn("ann@mail.example");
		// A short period makes the retries follow each other quickly.
		ann.m_ReconnectionPeriod = 100;

		m_Server.stop(); // the stream ends and the next attempts find no server
		// Waits until at least two attempts have been counted, then brings the server back on the
		// same port.
		waitFor(() -> ann.m_ReconnectionNumber > 1);
		restartServer();

		waitFor(ann::IsLogged);
		assertTrue(ann.IsLogged());
		assertEquals(0, ann.m_ReconnectionNumber); // a later break gets all its attempts and the "connection lost" toast
	}

	@Test
	public void breakAfterTheAttemptsRanOutIsReconnectedOnceSignedInAgain() throws Exception {
		LanreRaDataLink ann = signedIn("ann@mail.example");
		ann.m_ReconnectionPeriod = 100;
		// Only one attempt is allowed, so once it fails the link stays out until signIn is called
		// again on the same link.
		ann.m_ReconnectionCount = 1;
		m_Server.stop();
		waitFor(() -> ann.m_ReconnectionNumber == 1);
		Thread.sleep(300); // no further attempt
		restartServer();
		assertEquals(EOperationStatus.OK, signIn(ann, "ann@mail.example", PASSWORD));
		// The push channel in use after the manual sign-in; a later non-null channel that differs
		// from it shows the link reconnected on its own.
		LanreRaPushChannel first = ann.aPushChannel;

		// A second sign-in of the same account makes the server end this link's stream.
		signInElsewhere("ann@mail.example");

		waitFor(() -> ann.IsLogged() && ann.aPushChannel != null && ann.aPushChannel != first);
		assertTrue(ann.IsLogged() && ann.aPushChannel != first);
	}

	//---------------------------------------------------------------------------------------------

	private void restartServer() throws Exception {
		// Reuses the port taken from the host property, so every link's domain stays valid.
		m_Server.start(new InetSocketAddress("127.0.0.1", new URL(Finals.getApiHost()).getPort()));
	}

	/** The same account signs in elsewhere: the server ends the link's stream. */
	private static void signInElsewhere(String email) throws Exception {
		// A direct POST to the sign-in path with the SHA-1 of PASSWORD, outside any data link,
		// must answer 200.
		HttpURLConnection other = (HttpURLConnection) new URL(Finals.getApiHost() + "/user/" + email + "/signin/"
				+ LanreRaUtils.toSHA1(PASSWORD) + "/0.0/0.0/").openConnection();
		other.setRequestMethod("POST");
		assertEquals(200, other.getResponseCode());
		other.disconnect();
	}

	/** A data link set up as DataLinkManager and MainActivity set it up, with its location provider started. */
	private LanreRaDataLink newLink() {
		LanreRaDataLink link = new LanreRaDataLink();
		link.SetDomain(Finals.getApiHost());
		RealLocationProvider locationProvider = new RealLocationProvider(m_Activity);
		locationProvider.Start();
		link.SetLocationProvider(locationProvider);
		link.setActivityContext(m_Activity);
		// Only onMessageAdded forwards anything; the other queue events are ignored.
		link.RegisterQueueIndicatorCallback(new LanreRaDataLink.IQueueIndicatorListener() {
			public void onWarningsValueChanged(int count) {}
			public void onMessagesValueChanged(int count) {}
			public void onWarningAdded(ANotification n) {}
			public void onMessageAdded(ANotification n) { m_Received.add(n); }
			public void onWarningRemoved(ANotification n) {}
			public void onMessageRemoved(ANotification n) {}
		});
		m_Links.add(link);
		return link;
	}

	private void register(String email) throws InterruptedException {
		// Each registration uses a throwaway link and waits up to 10 s for OK.
		newLink().register(m_Listener, null, email, PASSWORD);
		assertEquals(EOperationStatus.OK, m_Answers.poll(10, SECONDS));
	}

	private EOperationStatus signIn(LanreRaDataLink link, String email, String password) {
		// Connect is synchronous and returns the status, using the credentials set just before,
		// the LANRERA_SERVER portal and the language "EN".
		MUserItem user = new MUserItem(new JPortalInformation());
		user.aPortalInfo.setPortal(JPortalInformation.EPortalType.LANRERA_SERVER);
		user.email = email;
		user.aPassword = password;
		link.SetCredentials(user);
		return link.Connect(m_Activity, JPortalInformation.EPortalType.LANRERA_SERVER, "EN");
	}

	private LanreRaDataLink signedIn(String email) throws Exception {
		// Register, confirm through the mail, then sign in on a new link, which is the one
		// returned.
		register(email);
		openMailedLink(email);
		LanreRaDataLink link = newLink();
		assertEquals(EOperationStatus.OK, signIn(link, email, PASSWORD));
		return link;
	}

	/** Opens the link the server mailed to the address, as its reader would. */
	private void openMailedLink(String email) throws Exception {
		String link = null;
		// Scans every mail and keeps the first http link of the last file, in listing order, whose
		// name ends with "-<email>.txt"; with no such file, link stays null and new URL throws
		// MalformedURLException.
		for (File mail : m_Outbox.listFiles()) {
			Matcher m = Pattern.compile("http://\\S+").matcher(new String(Files.readAllBytes(mail.toPath()), "UTF-8"));
			if (mail.getName().endsWith("-" + email + ".txt") && m.find())
				link = m.group();
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
		// Opening the link must answer 200.
		assertEquals(200, connection.getResponseCode());
	}

	/** Waits up to 10 s, running the main looper, until the condition holds. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Returns quietly when time runs out, so each caller asserts afterwards; idling the main
		// looper each round runs the callbacks posted to it, such as toasts.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
