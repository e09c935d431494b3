/*
 * Tests LoginActivity's Facebook sign-in from end to end. setUp starts a StandInServer on a free
 * port, enables location, builds the login screen, starts location services and presses the
 * Facebook button, keeping the start-for-result it made. Each test then returns a different
 * result: the one com.facebook.LoginActivity itself produces, an OK result whose token Request
 * cannot read a user from, or a cancellation. tearDown disconnects, stops the services and the
 * server, and clears the host property.
 */
package pl.weltarix.lanrera.helpers.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.lanrera.R;
import com.zalnotor.tokulibraryandroid.enums.EOperationStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.activities.LoginActivity;
import pl.weltarix.lanrera.core.DataLinkManager;
import pl.weltarix.lanrera.model.MUserItem;
import standin.server.StandInServer;

/**
 * Log in with Facebook: the button opens the Facebook stand-in's login screen, its result comes back
 * through LoginActivity.onActivityResult into FacebookApp, and the app signs in to the stand-in server
 * (stubs/server) with the stand-in's token.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

	private StandInServer m_Server;
	private LoginActivity m_Activity;
	/**
	 * The Facebook button's start-for-result; its intent identifies the request when results are
	 * delivered back.
	 */
	private ShadowActivity.IntentForResult m_FacebookLogin;

	@Before
	public void setUp() throws Exception {
		// a fresh process: the data link of an earlier test in this JVM is let go, as when the app exits
		if (DataLinkManager.s_Context != null)
			DataLinkManager.getInst().clearContentOnExit();
		m_Server = new StandInServer(new File("stubs/server"), Files.createTempDirectory("outbox").toFile());
		String host = "http://127.0.0.1:" + m_Server.start(new InetSocketAddress("127.0.0.1", 0));
		System.setProperty(Finals.HOST_PROPERTY, host);
		// returnFlag is static, so it is set again for each test.
		LoginActivity.returnFlag = EOperationStatus.OK;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Location and the GPS provider are both enabled so the login screen's location check lets
		// the sign-in go on.
		shadowOf(locationManager).setLocationEnabled(true);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		m_Activity = Robolectric.setupActivity(LoginActivity.class);
		// Points the data link at this test's server once the login screen has been created.
		DataLinkManager.getInst().getDataLink().SetDomain(host);
		// as MainActivity does before it sends the user to the login screen
		DataLinkManager.getInst().startLocationServices();

		m_Activity.findViewById(R.id.fb_login_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Session.openForRead starts com.facebook.LoginActivity for result with
		// DEFAULT_AUTHORIZE_ACTIVITY_CODE.
		m_FacebookLogin = shadowOf(m_Activity).getNextStartedActivityForResult();
		assertEquals(com.facebook.LoginActivity.class.getName(), m_FacebookLogin.intent.getComponent().getClassName());
	}

	@After
	public void tearDown() {
		DataLinkManager.getInst().getDataLink().Disconect(true);
		DataLinkManager.getInst().stopLocationServices();
		DataLinkManager.getInst().clearContentOnExit();
		m_Server.stop();
		System.clearProperty(Finals.HOST_PROPERTY);
	}

	@Test
	public void facebookButtonSignsInToTheServerWithTheStandInToken() throws Exception {
		// Setting up the screen runs its onCreate, which sets RESULT_OK with the token and
		// finishes at once.
		Activity facebookScreen = Robolectric.buildActivity(com.facebook.LoginActivity.class, m_FacebookLogin.intent).setup().get();
		assertTrue(facebookScreen.isFinishing());

		// Forwards the screen's own result code and intent to LoginActivity.onActivityResult.
		shadowOf(m_Activity).receiveResult(m_FacebookLogin.intent, shadowOf(facebookScreen).getResultCode(),
				shadowOf(facebookScreen).getResultIntent());

		// The server sign-in completes asynchronously, so the test polls for up to 30 seconds,
		// idling the main looper, until the login screen finishes.
		for (long end = System.currentTimeMillis() + 30000; !m_Activity.isFinishing() && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(m_Activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(m_Activity).getResultCode());
		MUserItem user = DataLinkManager.getInst().getDataLink().getCurrentUserItem();
		// The token is standin-token- followed by USER_ID, as the Facebook screen builds it.
		assertEquals("standin-token-100000000000001", user.aToken);
		assertNotNull(user.getUserId());
	}

	@Test
	public void facebookProfileThatCannotBeReadEndsTheLoginAttempt() {
		shadowOf(m_Activity).receiveResult(m_FacebookLogin.intent, Activity.RESULT_OK,
				new Intent().putExtra(com.facebook.LoginActivity.EXTRA_ACCESS_TOKEN, "revoked-token"));
		shadowOf(Looper.getMainLooper()).idle();

		// The attempt ends with the server-problem alert, and the login screen stays open.
		assertEquals(m_Activity.getString(R.string.status_server_problem_occured_),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(m_Activity.isFinishing());
	}

	@Test
	public void cancelledFacebookScreenEndsTheLoginAttempt() {
		// With no data, Session.onActivityResult leaves no token and sets CLOSED_LOGIN_FAILED.
		shadowOf(m_Activity).receiveResult(m_FacebookLogin.intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();

		// The last dialog shown during the attempt has been dismissed, and the login screen does
		// not finish.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(m_Activity.isFinishing());
	}
}
