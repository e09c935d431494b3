package pl.weltarix.lanrera.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pl.weltarix.lanrera.AppTestSupport;
import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.core.DataLinkManager;
import pl.weltarix.lanrera.core.connection.LanreRaDataLink;
import pl.weltarix.lanrera.enums.EOperationStatus;
import pl.weltarix.lanrera.helpers.LanreRaUtils;
import pl.weltarix.lanrera.model.json.JPortalInformation;

/**
 * What the main screen's job tests share: MainActivity signed in to the stand-in server as the login
 * screen signs in and returns, a GPS fix, a microphone that hears a tone, and other users' phones
 * talking to the server straight over HTTP.
 */
public abstract class MainScreenJobs
{
	static final String PASSWORD = "secret1";
	static final double LAT = 52.2297, LNG = 21.0122; // where the stand-in server's fuel station ad stands

	protected AppTestSupport m_Support;
	protected ActivityController<MainActivity> m_Controller;
	protected MainActivity m_Main;
	protected LanreRaDataLink m_Link;
	private final List<HttpURLConnection> m_Streams = new ArrayList<>();

	@Before
	public void signInToMain() throws Exception
	{
		m_Support = new AppTestSupport().start();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			int t;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
			{
				for (int i = 0; i + 1 < size; i += 2, t++)
				{
					short s = (short) (8000 * Math.sin(2 * Math.PI * 700 * t / 8000.0));
					data[offset + i] = (byte) s;
					data[offset + i + 1] = (byte) (s >> 8);
				}
				sleep(size / 16); // 8000 samples of 2 bytes a second, as a microphone gives them
				return size;
			}
		});
		m_Controller = Robolectric.buildActivity(MainActivity.class).setup();
		m_Main = m_Controller.get();
		AppTestSupport.gpsFix(LAT, LNG);
		m_Link = DataLinkManager.getInst().getDataLink();
		m_Support.registerConfirmed(m_Link, "ann@mail.example", PASSWORD);
		m_Link.SetCredentials(AppTestSupport.user("ann@mail.example", PASSWORD));
		assertEquals(EOperationStatus.OK, m_Link.Connect(m_Main, JPortalInformation.EPortalType.LANRERA_SERVER, "EN"));
		m_Controller.pause().resume(); // back from the login screen
	}

	@After
	public void leaveMain()
	{
		for (HttpURLConnection c : m_Streams)
			c.disconnect();
		ShadowAudioRecord.clearSource();
		m_Controller.pause().stop().destroy();
		m_Support.stop();
	}

	/** Another user's phone, signed in on the server near the app's user, with its push stream open. */
	protected class Phone
	{
		String m_Cookie;
		BufferedReader m_Events;

		Phone(String email) throws Exception
		{
			m_Support.registerConfirmed(m_Link, email, PASSWORD);
			HttpURLConnection c = open("POST", "/user/" + email + "/signin/" + LanreRaUtils.toSHA1(PASSWORD) + "/" + LNG + "/" + LAT + "/", null);
			c.setDoOutput(true);
			c.setReadTimeout(15000);
			c.getOutputStream().write("lang=en".getBytes("UTF-8"));
			assertEquals(200, c.getResponseCode());
			m_Streams.add(c);
			m_Cookie = c.getHeaderField("Set-Cookie").replaceAll(";.*", "");
			m_Events = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
			m_Events.readLine(); // the sign-in answer
		}

		/** The data of the next push event of that name this phone gets. */
		JsonObject next(String event) throws Exception
		{
			for (String line; (line = m_Events.readLine()) != null; )
				if (line.contains("\"" + event + "\""))
					return JsonParser.parseString(line).getAsJsonObject().getAsJsonObject("data");
			throw new AssertionError("no " + event);
		}

		/** A request of this phone to the server; gives the answer's body. */
		byte[] request(String method, String path, byte[] body) throws Exception
		{
			HttpURLConnection c = open(method, path, m_Cookie);
			if (body != null)
			{
				c.setDoOutput(true);
				c.getOutputStream().write(body);
			}
			assertEquals(200, c.getResponseCode());
			return c.getInputStream().readAllBytes();
		}

		/** Posts a new thread with the audio; gives the server's answer data. */
		JsonObject postThread(byte[] audio) throws Exception
		{
			return JsonParser.parseString(new String(request("POST", "/thread/", audio), "UTF-8")).getAsJsonObject().getAsJsonObject("data");
		}
	}

	private static HttpURLConnection open(String method, String path, String cookie) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(Finals.getApiHost() + path).openConnection();
		c.setRequestMethod(method);
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		return c;
	}

	/** Seconds of a tone, recorded through the app's iLBC encoder. */
	protected static byte[] tone(int seconds) throws Exception
	{
		return AppTestSupport.encodedTone(seconds * 50);
	}

	/** Speaks into the microphone for the given real time, then taps the stop button. */
	protected void speakAndStop(long millis) throws Exception
	{
		settle(100); // the pre-recording delay
		sleep(millis);
		m_Main.findViewById(com.lanrera.R.id.stop_recording_button).performClick();
	}

	/** Runs the main looper for that long of its clock. */
	protected static void settle(int millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Draws the screen once, as the display would. */
	protected void draw()
	{
		View screen = m_Main.getWindow().getDecorView();
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Waits, running the looper and drawing, until the condition holds. */
	protected void waitFor(java.util.function.BooleanSupplier condition) throws Exception
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			settle(50);
			sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The text of the latest toast, as LanreRaToast lays it out. */
	protected static String toast()
	{
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(com.lanrera.R.id.text_view)).getText().toString();
	}

	static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
