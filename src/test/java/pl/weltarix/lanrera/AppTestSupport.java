package pl.weltarix.lanrera;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.weltarix.lanrera.core.DataLinkManager;
import pl.weltarix.lanrera.core.connection.LanreRaDataLink;
import pl.weltarix.lanrera.enums.EOperationStatus;
import pl.weltarix.lanrera.helpers.audioprocessing.Encoder;
import pl.weltarix.lanrera.model.MUserItem;
import pl.weltarix.lanrera.model.json.JPortalInformation;
import standin.server.StandInServer;

/**
 * What the job tests share: the stand-in server (stubs/server) in this process, reached through the
 * lanrera.api.host setting, accounts made on it as a user makes them, a device with network and a
 * location fix, and the main looper run until background work has answered.
 */
public class AppTestSupport
{
	public StandInServer m_Server;
	public File m_Outbox;

	/** Starts the server on a free loopback port and points the app at it. Call from @Before. */
	public AppTestSupport start() throws Exception
	{
		resetApp();
		m_Outbox = Files.createTempDirectory("outbox").toFile();
		m_Server = new StandInServer(new File("stubs/server"), m_Outbox);
		System.setProperty(Finals.HOST_PROPERTY, "http://127.0.0.1:" + m_Server.start(new InetSocketAddress("127.0.0.1", 0)));
		// granted at install on a device, as a normal permission the manifest asks for
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		return this;
	}

	/** Ends the app's process state and the server. Call from @After. */
	public void stop()
	{
		resetApp();
		m_Server.stop();
		System.clearProperty(Finals.HOST_PROPERTY);
	}

	/**
	 * Ends what an earlier test left in the process (the data link singleton keeps its host and
	 * session across tests, as it would across activities), as leaving the app does.
	 */
	public static void resetApp()
	{
		if (DataLinkManager.s_Context != null)
			DataLinkManager.getInst().clearContentOnExit();
		Finals.IF_EXIT_APP = false;
	}

	/** Turns the GPS provider on with a fix at the given place, as the device's settings and receiver would. */
	public static void gpsFix(double lat, double lng)
	{
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
	}

	/** Registers an account through the app's data link and opens the link the server mailed. */
	public void registerConfirmed(LanreRaDataLink link, String email, String password) throws Exception
	{
		BlockingQueue<EOperationStatus> answers = new LinkedBlockingQueue<>();
		link.register((type, handle, response, status) -> answers.add(status), null, email, password);
		assertEquals(EOperationStatus.OK, answers.poll(10, SECONDS));
		openMailedLink(email);
	}

	/** Opens the link the server mailed to the address, as its reader would. */
	public void openMailedLink(String email) throws Exception
	{
		String link = null;
		for (File mail : m_Outbox.listFiles())
		{
			Matcher m = Pattern.compile("http://\\S+").matcher(new String(Files.readAllBytes(mail.toPath()), "UTF-8"));
			if (mail.getName().endsWith("-" + email + ".txt") && m.find())
				link = m.group();
		}
		assertNotNull(link);
		assertEquals(200, ((HttpURLConnection) new URL(link).openConnection()).getResponseCode());
	}

	/** A user item that signs in with e-mail and password. */
	public static MUserItem user(String email, String password)
	{
		MUserItem user = new MUserItem(new JPortalInformation());
		user.aPortalInfo.setPortal(JPortalInformation.EPortalType.LANRERA_SERVER);
		user.email = email;
		user.aPassword = password;
		return user;
	}

	/** Blocks of a 700 Hz tone, recorded through the app's iLBC encoder. */
	public static byte[] encodedTone(int blocks) throws Exception
	{
		byte[] pcm = new byte[blocks * 320];
		for (int i = 0; i < pcm.length / 2; i++)
		{
			short s = (short) (8000 * Math.sin(2 * Math.PI * 700 * i / 8000.0));
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		Encoder encoder = new Encoder();
		encoder.encode(pcm);
		return encoder.getEncodedRecording().readAllBytes();
	}

	/** Runs the main looper until the condition holds or ten seconds pass; true when it holds. */
	public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 200; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		return false;
	}
}
