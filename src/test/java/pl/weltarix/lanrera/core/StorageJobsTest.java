/*
 * Drives the signed-in main screen under Robolectric to check what the app keeps and fetches:
 * another user's avatar, the per-device recording gain, the rate prompt over successive launches,
 * the startup log and crash reporting settings, and the local files that a version change wipes.
 * Setup and teardown are delegated to a DeviceJobsTest instance, and the tests reuse its sign-in,
 * server and idling helpers. Tests that launch the app several times call resetApp between starts.
 * Private fields of the server's records are read and written by reflection through get and set.
 */
package pl.weltarix.lanrera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.weltarix.lanrera.core.DeviceJobsTest.EMAIL;
import static pl.weltarix.lanrera.core.DeviceJobsTest.PASSWORD;
import static pl.weltarix.lanrera.core.DeviceJobsTest.get;
import static pl.weltarix.lanrera.core.DeviceJobsTest.idle;
import static pl.weltarix.lanrera.core.DeviceJobsTest.idleFor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.gson.JsonParser;
import com.lanrera.R;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.weltarix.lanrera.AppTestSupport;
import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.activities.LoginActivity;
import pl.weltarix.lanrera.activities.MainActivity;
import pl.weltarix.lanrera.model.MMessage;
import pl.weltarix.lanrera.model.MUserItem;

/**
 * What the app keeps and fetches around the main screen: avatars, the microphone gain,
 * the rate-the-app prompts, diagnostics and the local storage.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageJobsTest
{
	/**
	 * It is not run by the test runner here, so its setUp and tearDown are called by hand from
	 * this class's hooks; its support object and server are reached through m_Support.
	 */
	final DeviceJobsTest m_Device = new DeviceJobsTest(); // its signed-in main screen and helpers
	final AppTestSupport m_Support = m_Device.m_Support;
	final Context m_App = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception
	{
		m_Device.setUp();
	}

	@After
	public void tearDown()
	{
		// RECORDING_GAIN is static and the gain test leaves it at 2.0, so it is put back before
		// the next test starts.
		Finals.RECORDING_GAIN = Finals.DEFAULT_RECORDING_GAIN;
		m_Device.tearDown();
	}

	@Test
	public void avatarOfAnotherUserIsDownloadedCachedAndShownOnHisSlides() throws Exception
	{
		// The account is registered and confirmed through the app, so the server record found for
		// it is the one the picture gets attached to.
		Object bob = serverAccount("bob@mail.example");
		// The picture and a current avatarsDate are written straight into the server's record by
		// reflection, so the server has an avatar for bob before the main screen signs in.
		byte[] picture = Files.readAllBytes(new File("stubs/server/ad-picture.png").toPath());
		set(bob, "picture", picture);
		set(bob, "avatarsDate", System.currentTimeMillis());
		MainActivity main = m_Device.signedInMain();
		String bobId = (String) get(bob, "login");
		// The slide's creator id is switched to bob's server login, so the carousel slide and the
		// avatar lookup refer to the same user.
		MMessage slide = m_Device.messageFromBob();
		slide.m_Creator.setUserId(bobId);
		slide.aIsMockNotification = true;
		m_Device.m_Link.addNotificationToCarousel(slide);
		idle();

		// Fetching bob's info brings in the avatar, and the pause and resume cycle gives the
		// screen a chance to refresh its slide before the asserts.
		m_Device.m_Link.getUserInfo(bobId);
		m_Device.m_Main.pause().resume();

		assertTrue(java.util.Arrays.equals(picture, StorageInfo.getVisualAvatar(bobId)));
		Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.avatar_image)).getDrawable()).getBitmap();
		// assertSame, not equals: the view must show the very Bitmap held in the cache, so a
		// second decode of the same bytes would fail here.
		assertSame(StorageInfo.getVisualAvatarsBmp(bobId), shown);
		// The stored profile keeps the avatar as a path ending in /avatar/<id>/, not as the bytes.
		assertTrue(StorageInfo.getUser(m_App, bobId, MUserItem.class).avatar_picture.endsWith("/avatar/" + bobId + "/"));
	}

	@Test
	public void gainRatioOfTheDeviceIsFetchedAtFirstLoginAndAppliedToRecordings() throws Exception
	{
		set(get(m_Support.m_Server, "m_Data"), "gainratios", JsonParser.parseString("{\"gainRatios\":[{\"device\":\"default\",\"gainRatioRecording\":1.0},"
				+ "{\"device\":\"" + android.os.Build.DEVICE + "\",\"gainRatioRecording\":2.0}]}"));
		// The server data has a default ratio of 1.0 and a ratio of 2.0 for this device's
		// Build.DEVICE; clearing the flag makes sign-in fetch the list again, and the asserts
		// below expect the device's own entry to win.
		Finals.IS_RECORDING_GAIN_SET = false;
		List<byte[]> captured = new CopyOnWriteArrayList<>();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
			{
				for (int i = offset; i < offset + size; i += 2)
				{
					// Every 16-bit little-endian sample becomes 1000: (byte) 1000 keeps the low
					// byte 0xE8 and 1000 >> 8 gives 3. The loop steps two bytes at a time, so size
					// has to be even.
					data[i] = (byte) 1000;
					data[i + 1] = (byte) (1000 >> 8);
				}
				// The array is kept by reference, so the later assert sees whatever the app wrote
				// back into it.
				captured.add(data);
				// Sleeping size / 16 ms paces the reads like a live source, e.g. 3200 bytes waits
				// 200 ms; an interrupt ends the read with 0 bytes.
				try { Thread.sleep(size / 16); } catch (InterruptedException e) { return 0; }
				return size;
			}
		});

		AppTestSupport.gpsFix(52.2297, 21.0122);
		MainActivity main = m_Device.signedInMain();
		assertEquals(2.0f, Finals.RECORDING_GAIN, 0);
		assertTrue(Finals.IS_RECORDING_GAIN_SET);
		main.findViewById(R.id.message_button).performClick();
		idleFor(200);
		// Waiting for a second read means the recorder has moved past the first buffer before that
		// buffer is checked.
		assertTrue(AppTestSupport.idleUntil(() -> captured.size() > 1));
		main.findViewById(R.id.stop_recording_button).performClick();

		byte[] recorded = captured.get(0);
		// Decodes the first sample as little-endian: 1000 scaled by the gain 2.0 reads back as
		// 2000, which holds only if the app scaled the same array in place.
		assertEquals(2000, (short) ((recorded[0] & 0xff) | (recorded[1] << 8)));
	}

	@Test
	public void secondAndThirdRunAfterLoginAskForARating() throws Exception
	{
		// Run 1 asks nothing; on run 2 "yes" opens this package's store entry through the market
		// scheme; run 3 opens a web page; run 4 is silent again, and the stored run counter then
		// reads 4.
		assertNull(startAndLogIn(true)); // run 1
		Intent store = startAndLogIn(true); // run 2
		assertEquals("market://details?id=" + m_App.getPackageName(), store.getDataString());
		Intent page = startAndLogIn(true); // run 3
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString().startsWith("https://"));
		assertNull(startAndLogIn(true)); // run 4
		assertEquals(4, StorageInfo.getNumberOfApplicationRuns(m_App));
	}

	@Test
	public void loginCancelledOnTheSecondRunAsksNothing() throws Exception
	{
		startAndLogIn(true);
		// A cancelled login on run 2, the run that otherwise prompts, leaves no dialog.
		assertNull(startAndLogIn(false));
	}

	@Test
	public void startWritesTheLogAndCrashesAreReportedByToastAndMail() throws Exception
	{
		// A plain launch must already have written logs.txt in the app's files directory, with the
		// API host and a version code line.
		Robolectric.buildActivity(MainActivity.class).setup();

		String log = new String(Files.readAllBytes(new File(m_App.getFilesDir(), "logs.txt").toPath()), "UTF-8");
		assertTrue(log, log.contains("Server Address: " + Finals.getApiHost()));
		assertTrue(log.contains("AppVersionCode - "));
		// ACRA must announce a crash by toast with the app's own text and mail the report to the
		// crash address in Finals.
		assertEquals(ReportingInteractionMode.TOAST, ACRA.getConfig().mode());
		assertEquals(Finals.CRASHES_LOGS_EMAIL_ADDRESS, ACRA.getConfig().mailTo());
		assertEquals(R.string.a_crash_toast_text, ACRA.getConfig().resToastText());
	}

	@Test
	public void storedUsersRecordingsAndAvatarsStayUntilANewVersionWipesThem() throws Exception
	{
		m_Device.signedInMain();
		String me = m_Device.m_Link.getCurrentUserItem().getUserId();
		// A recording under id m1 and an avatar for the signed-in user are stored so both can be
		// checked after the wipe.
		StorageInfo.storeOrUpdateRecording("m1", new byte[] { 1, 2, 3 });
		StorageInfo.updateVisualAvatar(me, new byte[] { 4, 5 });
		assertEquals(EMAIL, StorageInfo.getCurrentUser(m_App).email);
		assertEquals(EMAIL, StorageInfo.getUser(m_App, me, MUserItem.class).email);
		// other users' records are kept encrypted
		assertFalse(new String(Files.readAllBytes(m_App.getFileStreamPath(me + ".usr").toPath()), "UTF-8").contains(EMAIL));
		AppTestSupport.resetApp();

		// the same version starts again signed in
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With the stored version unchanged, the next launch passes AUTOLOGIN_FLAG true to the
		// activity it starts.
		assertTrue(shadowOf(again).getNextStartedActivity().getBooleanExtra("AUTOLOGIN_FLAG", false));
		AppTestSupport.resetApp();

		// Writing -5 under APP_VERSION_KEY makes the stored version differ from the running app's,
		// so this launch is treated as an update.
		m_App.getSharedPreferences("internalStorage", 0).edit().putInt(Finals.APP_VERSION_KEY, -5).commit();
		MainActivity updated = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(updated).getNextStartedActivity();
		// After the update the launch goes to LoginActivity without autologin, and the current
		// user, recording, avatar and the user's .usr file are all gone.
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(next.hasExtra("AUTOLOGIN_FLAG"));
		assertNull(StorageInfo.getCurrentUser(m_App));
		assertNull(StorageInfo.getRecording("m1"));
		assertNull(StorageInfo.getVisualAvatar(me));
		assertFalse(m_App.getFileStreamPath(me + ".usr").exists());
	}

	//---------------------------------------------------------------------------------------------

	/** An account on the stand-in server, made and confirmed as its user would. */
	Object serverAccount(String email) throws Exception
	{
		// Resetting on both sides of the registration means the caller's own sign-in starts from a
		// reset, not from the registration's state.
		AppTestSupport.resetApp();
		// The manager's static context is assigned before getInst() is asked for the link.
		DataLinkManager.s_Context = m_App;
		m_Support.registerConfirmed(DataLinkManager.getInst().getDataLink(), email, PASSWORD);
		AppTestSupport.resetApp();
		// Searches the server's private m_Users map by each record's email field; an account that
		// is not found fails with its email as the message.
		for (Object u : ((java.util.Map<?, ?>) get(m_Support.m_Server, "m_Users")).values())
			if (email.equals(get(u, "email")))
				return u;
		throw new AssertionError(email);
	}

	/**
	 * One start of the app from the launcher: the login screen it opens answers signed in (or
	 * cancelled); returns what the rate prompt's "yes" opens, or null when nothing asks.
	 */
	Intent startAndLogIn(boolean signedIn) throws Exception
	{
		AppTestSupport.resetApp();
		// Clearing the dialog of the previous run means getLatestAlertDialog below returns null
		// when this run asks nothing.
		ShadowAlertDialog.reset();
		ActivityController<MainActivity> run = Robolectric.buildActivity(MainActivity.class).setup();
		// The first activity started is the login screen; answering it with RESULT_OK or
		// RESULT_CANCELED plays a sign-in or a back-out, and idle lets the result handler and any
		// prompt run.
		Intent login = shadowOf(run.get()).getNextStartedActivity();
		shadowOf(run.get()).receiveResult(login, signedIn ? android.app.Activity.RESULT_OK : android.app.Activity.RESULT_CANCELED, null);
		idle();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		Intent opened = null;
		if (prompt != null)
		{
			// Only the positive button is pressed, so the returned intent is what "yes" opens.
			prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			opened = shadowOf(run.get()).getNextStartedActivity();
		}
		// The activity goes through pause, stop and destroy so this run is over before the next
		// start.
		run.pause().stop().destroy();
		return opened;
	}

	static void set(Object o, String name, Object value) throws Exception
	{
		// getDeclaredField looks only at the object's own class, so a field inherited from a
		// superclass throws NoSuchFieldException; setAccessible lets private fields be written.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}
}
