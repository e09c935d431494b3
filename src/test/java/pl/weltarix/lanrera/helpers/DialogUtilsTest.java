/*
 * Drives the app's shared confirmation dialogs under Robolectric from the screens that open them:
 * the main screen's close dialog on the back key, the login screen's location check, and the rate
 * and delete-warning dialogs. Only the last test needs a live data link. For it, signIn starts a
 * StandInServer on a free local port, points Finals.HOST_PROPERTY at it and connects. tearDown
 * undoes this only when m_Server was set. Results that arrive off the main thread are polled with
 * waitFor, which also runs the tasks queued on the main looper.
 */
package pl.weltarix.lanrera.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrera.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.activities.LoginActivity;
import pl.weltarix.lanrera.activities.MainActivity;
import pl.weltarix.lanrera.core.DataLinkManager;
import pl.weltarix.lanrera.core.connection.LanreRaDataLink;
import pl.weltarix.lanrera.enums.EOperationStatus;
import pl.weltarix.lanrera.listeners.IRequestResponseListener;
import pl.weltarix.lanrera.model.MLocation;
import pl.weltarix.lanrera.model.MUserItem;
import pl.weltarix.lanrera.model.MWarning;
import pl.weltarix.lanrera.model.json.JPortalInformation;
import pl.weltarix.lanrera.model.json.JPortalInformation.EPortalType;
import standin.server.StandInServer;

/**
 * The shared dialogs, each from the screen or the slide button that opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

	/**
	 * Gives each test a fresh folder, which signIn passes to the server as its output directory;
	 * JUnit deletes it after the test.
	 */
	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();
	/**
	 * Stays null unless the test called signIn, which is how tearDown knows whether there is a
	 * server and location services to shut down.
	 */
	private StandInServer m_Server;

	@After
	public void tearDown() {
		// Undoes what signIn set up in reverse order: location services and the manager's content
		// first, then the server, then the host property, which is a JVM-wide system property.
		if (m_Server != null) {
			DataLinkManager.getInst().stopLocationServices();
			DataLinkManager.getInst().clearContentOnExit();
			m_Server.stop();
			System.clearProperty(Finals.HOST_PROPERTY);
		}
	}

	@Test
	public void yesInTheCloseDialogOfTheMainScreenEndsTheApp() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();

		// The back key does not finish the main screen at once but opens the close dialog; button1
		// is its positive (Yes) button.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

		assertTrue(activity.isFinishing());
		// IF_EXIT_APP is a static flag, so it is checked here, before the controller runs the rest
		// of the lifecycle.
		assertTrue(Finals.IF_EXIT_APP);
		// the exit cleans up and clears the flag
		controller.pause().stop().destroy();
		assertFalse(Finals.IF_EXIT_APP);
	}

	@Test
	public void loginStopsAtTheLocationCheckWhileLocationIsOffAndGoesOnOnceItIsOn() {
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With location switched off, login() must stop at the location check.
		shadowOf(locationManager).setLocationEnabled(false);
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);

		clickLogin(activity);

		// No toast shows that the location check ran before the e-mail and password check, which
		// would have shown login_data_error.
		assertNull(ShadowToast.getLatestToast());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.location_disabled_question), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// The positive button sends the user to the system location settings, which shows up as
		// the next started intent.
		dialog.findViewById(android.R.id.button1).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		shadowOf(locationManager).setLocationEnabled(true);
		// The location switch and the GPS provider are both turned on before the second click.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		clickLogin(activity);

		// login() went past the check: with no e-mail and password it asks for them
		assertEquals(activity.getString(R.string.login_data_error), latestToastText());
	}

	@Test
	public void confirmedRatingsAndDeletionReachTheServer() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		LanreRaDataLink dataLink = signIn(activity);
		// The same warning object is posted first and then rated and deleted, so the later dialogs
		// refer to a warning the server already holds.
		final MWarning warning = new MWarning(null, null, new MLocation(52.2297, 21.0122));
		// -1 means no answer yet; the listener stores the ordinal of the status it gets, and the
		// wait ends only on OK.
		final AtomicInteger posted = new AtomicInteger(-1);
		dataLink.PostNewWarning((IRequestResponseListener) (type, response, code, status) -> posted.set(status.ordinal()), new ByteArrayInputStream(new byte[38]), new MLocation(52.2297, 21.0122), warning);
		waitFor(() -> posted.get() == EOperationStatus.OK.ordinal());

		// "+" for a message: the data link tells the listener once the server took it
		final AtomicInteger plus = new AtomicInteger(-1);
		// Passes true for a plus and the message id "m1". confirm shows the dialog and presses its
		// positive button.
		confirm(DialogUtils.makeRateConfirmationDialog(activity, true, "m1", user("adv-fuel"), plus::set));
		// plus::set receives the listener's int, and 0 is the value the test waits for.
		waitFor(() -> plus.get() == 0);
		assertEquals(activity.getString(R.string.plus_sent_confirmation), latestToastText());

		// "-" for a warning
		final AtomicInteger minus = new AtomicInteger(-1);
		confirm(DialogUtils.makeRateConfirmationDialog(activity, false, warning.m_ID, user("adv-tyres"), minus::set));
		// The minus listener has already been called when the click returns, so it needs no wait,
		// but its toast arrives later and is polled for.
		assertEquals(0, minus.get());
		waitFor(() -> activity.getString(R.string.minus_sent_confirmation).equals(latestToastText()));

		// showDeleteWarningDialog shows its dialog itself and returns nothing, so the test takes
		// the dialog from ShadowDialog.
		DialogUtils.showDeleteWarningDialog(activity, warning);
		confirm(ShadowDialog.getLatestDialog());
		waitFor(() -> activity.getString(R.string.warning_delete_success).equals(latestToastText()));
	}

	//---------------------------------------------------------------------------------------------

	private static void clickLogin(LoginActivity activity) {
		activity.findViewById(R.id.login_button).performClick();
		// Runs the tasks the click posted to the main looper, such as a dialog or a toast.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String latestToastText() {
		Toast toast = ShadowToast.getLatestToast();
		// The app's toasts use a custom view with R.id.text_view. The method returns null when no
		// toast has been shown, and the equals checks in waitFor accept that.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text_view)).getText().toString();
	}

	private static MUserItem user(String id) {
		// A rated user that carries only an id.
		MUserItem user = new MUserItem(new JPortalInformation());
		user.setUserId(id);
		return user;
	}

	private static void confirm(Dialog dialog) {
		// Showing the dialog builds its views; only then can button1, the positive button, be
		// found and clicked.
		dialog.show();
		dialog.findViewById(android.R.id.button1).performClick();
	}

	/** Signs in to the stand-in server with a stand-in Facebook token. */
	private LanreRaDataLink signIn(Activity activity) throws Exception {
		// stubs/server holds the server's files, and the temporary folder receives its output.
		m_Server = new StandInServer(new File("stubs/server"), m_Folder.newFolder());
		String host = "http://127.0.0.1:" + m_Server.start(new InetSocketAddress("127.0.0.1", 0));
		System.setProperty(Finals.HOST_PROPERTY, host);
		// granted on a device from the manifest
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
		// The application context is put in the static field before getInst() is first used here.
		DataLinkManager.s_Context = RuntimeEnvironment.getApplication();
		// the main screen starts them before anyone signs in
		DataLinkManager.getInst().startLocationServices();
		LanreRaDataLink dataLink = DataLinkManager.getInst().getDataLink();
		dataLink.SetDomain(host);
		dataLink.setActivityContext(activity);
		MUserItem me = new MUserItem(new JPortalInformation());
		// Facebook credentials whose token has the form the server recognises: standin-token-
		// followed by a user id.
		me.aPortalInfo.setPortal(EPortalType.FACEBOOK);
		me.aToken = "standin-token-rater";
		dataLink.SetCredentials(me);
		// Connect returns its status directly. Every later step relies on the link being
		// connected.
		assertEquals(EOperationStatus.OK, dataLink.Connect(activity, EPortalType.FACEBOOK, "EN"));
		return dataLink;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checks up to 200 times, 50 ms apart, which is about 10 seconds. Each pass idles the main
		// looper so that callbacks posted there run.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// After the last try, the condition is evaluated once more and the test fails if it is
		// still false.
		assertTrue(condition.getAsBoolean());
	}
}
