/*
 * Exercises the session life cycle of MainActivity against the server AppTestSupport starts:
 * sign-in through the login screen Main requests, logout, the menu's login entry, re-sign-in after
 * the push stream ends or the server forgets the session, and leaving the app. setUp builds Main
 * with nobody signed in, so Main asks for LoginActivity at start, and tests take that request with
 * nextLogin. Reflection reads the push channel's connection on the data link and clears the
 * server's session map. assertReconnected expects the connection-lost toast, then a signed-in link
 * together with the reestablished toast.
 */
package pl.weltarix.lanrera.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.weltarix.lanrera.activities.LoginJobsTest.EMAIL;
import static pl.weltarix.lanrera.activities.LoginJobsTest.PASSWORD;
import static pl.weltarix.lanrera.activities.LoginJobsTest.toast;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.EditText;

import com.lanrera.R;
import com.zalnotor.tokulibraryandroid.enums.EOperationStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pl.weltarix.lanrera.AppTestSupport;
import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.core.DataLinkManager;
import pl.weltarix.lanrera.core.StorageInfo;
import pl.weltarix.lanrera.core.connection.ALanreRaDataLinkEventHandler;
import pl.weltarix.lanrera.core.connection.LanreRaDataLink;
import pl.weltarix.lanrera.core.connection.LanreRaPushChannel;
import pl.weltarix.lanrera.helpers.LanreRaUtils;
import pl.weltarix.lanrera.listeners.IChannelsListener;
import pl.weltarix.lanrera.model.json.MChannel;

/**
 * Log out, log in from the menu, reconnect automatically, leave the app; MainActivity signed
 * in to the stand-in server through the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
	AppTestSupport m_App;
	ActivityController<MainActivity> m_Main;

	@Before
	public void setUp() throws Exception {
		m_App = new AppTestSupport().start();
		LoginActivity.returnFlag = EOperationStatus.OK;
		AppTestSupport.gpsFix(52.2, 21.0);
		m_Main = Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void tearDown() {
		m_App.stop();
	}

	@Test
	public void logoutClosesTheSessionForgetsTheLoginAndShowsLogin() throws Exception {
		MainActivity main = signIn();
		// the open stream, which logout disconnects
		assertNotNull(field(field(DataLinkManager.getInst().getDataLink(), "aPushChannel"), "aHttpConn"));

		shadowOf(main).clickMenuItem(R.id.main_menu_logout);

		// Logout leaves no session, no stored user, and a login screen whose email field is empty,
		// so the login is forgotten.
		assertFalse(DataLinkManager.getInst().getDataLink().IsLogged());
		assertNull(StorageInfo.getCurrentUser(main));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextLogin(main).intent).setup().get();
		assertEquals("", ((EditText) login.findViewById(R.id.email_view)).getText().toString());
	}

	@Test
	public void menuLoginShowsTheLoginScreen() {
		MainActivity main = m_Main.get();
		nextLogin(main); // sent there at start, nobody is signed in

		shadowOf(main).clickMenuItem(R.id.main_menu_login);

		IntentForResult next = nextLogin(main);
		assertEquals(1, next.requestCode); // MainActivity.LOGIN_ACTIVITY_REQ_CODE
		// The menu's login request carries EXPLICIT_LOGOUT set to true.
		assertTrue(next.intent.getBooleanExtra(LoginActivity.EXPLICIT_LOGOUT, false));
	}

	@Test
	public void endedPushStreamSignsInAgainSilently() throws Exception {
		MainActivity main = signIn();

		// the same account signs in elsewhere: the server ends this device's stream
		HttpURLConnection other = (HttpURLConnection) new URL(System.getProperty(Finals.HOST_PROPERTY) + "/user/" + EMAIL
				+ "/signin/" + LanreRaUtils.toSHA1(PASSWORD) + "/0.0/0.0/").openConnection();
		// The second sign-in uses the same account, the SHA-1 of the password and coordinates
		// 0.0/0.0, on the host read from Finals.HOST_PROPERTY. A 200 reply means the server took
		// it.
		other.setRequestMethod("POST");
		assertEquals(200, other.getResponseCode());
		other.disconnect();

		assertReconnected(main);
	}

	@Test
	public void signinRequiredReplySignsInAgainAndTheRequestGoesThrough() throws Exception {
		MainActivity main = signIn();
		// m_Sessions is private to the server, so reflection makes it reachable.
		Field sessions = m_App.m_Server.getClass().getDeclaredField("m_Sessions");
		sessions.setAccessible(true);
		// The clear holds the server's monitor, so it cannot interleave with server code that also
		// synchronizes on that object.
		synchronized (m_App.m_Server) {
			((Map<?, ?>) sessions.get(m_App.m_Server)).clear(); // the server forgot the session
		}
		List<MChannel> channels = new ArrayList<>();
		IChannelsListener listener = new IChannelsListener() {
			public void onChannelsListUpdated(ArrayList<MChannel> c, boolean fromLocation) { channels.addAll(c); }
			public void onChangeChannelDismissed() {}
		};
		LanreRaDataLink link = DataLinkManager.getInst().getDataLink();
		// This first request meets a server with no session for the user, which makes the app sign
		// in again.
		link.getChannels(listener, false);

		assertReconnected(main);
		// After the reconnect, a second request must fill the list through the listener.
		link.getChannels(listener, false);
		assertTrue(AppTestSupport.idleUntil(() -> !channels.isEmpty()));
	}

	@Test
	public void backOnLoginClosesTheAppButFirstClosesAnOpenPopup() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextLogin(m_Main.get()).intent).setup().get();
		// Main is paused and stopped as it would be behind the login screen.
		m_Main.pause().stop();
		login.findViewById(R.id.password_reminder_button).performClick();

		// The first back press only closes the reminder popup opened just before; the login screen
		// stays.
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(login.findViewById(R.id.popup_background_layout).isShown());
		assertFalse(login.isFinishing());

		// The second back press closes the login screen. When Main comes back after that, it
		// finishes as well.
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(login.isFinishing());
		m_Main.restart().resume();
		assertTrue(m_Main.get().isFinishing());
	}

	@Test
	public void leavingTheMainScreenEndsTheSession() throws Exception {
		MainActivity main = signIn();
		LanreRaDataLink link = DataLinkManager.getInst().getDataLink();

		// Back on Main asks for confirmation, and button1 is the dialog's positive button.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		m_Main.pause().stop().destroy();

		// After Main is destroyed, the link is signed out and DataLinkManager no longer holds a
		// context.
		assertFalse(link.IsLogged());
		assertNull(DataLinkManager.s_Context);
		assertFalse(Finals.IF_EXIT_APP);
	}

	//---------------------------------------------------------------------------------------------

	/** Signs in through the login screen Main opened and hands its result back to Main. */
	private MainActivity signIn() throws Exception {
		MainActivity main = m_Main.get();
		// The account is registered and confirmed first, so the typed credentials are accepted.
		m_App.registerConfirmed(DataLinkManager.getInst().getDataLink(), EMAIL, PASSWORD);
		IntentForResult toLogin = nextLogin(main);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup().get();
		LoginJobsTest.type(login, EMAIL, PASSWORD);
		login.findViewById(R.id.login_button).performClick();
		assertTrue(AppTestSupport.idleUntil(login::isFinishing));
		// The login screen was built on its own, so its result is handed to Main with
		// receiveResult.
		shadowOf(main).receiveResult(toLogin.intent, Activity.RESULT_OK, null);
		assertTrue(DataLinkManager.getInst().getDataLink().IsLogged());
		return main;
	}

	private static Object field(Object owner, String name) throws Exception {
		// The declaring class is chosen by hand because getDeclaredField does not search
		// superclasses. The data link's aPushChannel is declared on ALanreRaDataLinkEventHandler,
		// and aHttpConn on LanreRaPushChannel.
		Field f = (owner instanceof LanreRaPushChannel ? LanreRaPushChannel.class : ALanreRaDataLinkEventHandler.class).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static IntentForResult nextLogin(Activity main) {
		// Takes the next activity Main started for a result and requires it to be LoginActivity.
		IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), next.intent.getComponent().getClassName());
		return next;
	}

	/** The "connection lost" toast, then a new sign-in of the stored account three seconds later. */
	private static void assertReconnected(Activity main) throws Exception {
		assertTrue(AppTestSupport.idleUntil(() -> main.getString(R.string.connection_lost).equals(toast())));
		// Both checks must hold at once: a signed-in link and the reestablished toast.
		assertTrue(AppTestSupport.idleUntil(() -> DataLinkManager.getInst().getDataLink().IsLogged()
				&& main.getString(R.string.connection_reestablished).equals(toast())));
	}
}
