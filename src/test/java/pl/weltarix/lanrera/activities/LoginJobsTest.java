/*
 * Drives LoginActivity and MainActivity under Robolectric against the server that AppTestSupport
 * starts, checking what each login path leaves behind: the activity result, the data link's
 * signed-in state, the stored user, toasts and dialogs. Tests build the screen, fill the fields
 * with type(), click, then poll with AppTestSupport.idleUntil until the outcome appears, because
 * the server's answers arrive asynchronously. The toast and dialog helpers read the latest ones
 * from Robolectric's shadows. Auto-login tests first store a user as an earlier run would, then
 * launch MainActivity and follow the intent it starts for a result.
 */
package pl.weltarix.lanrera.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrera.R;
import com.zalnotor.tokulibraryandroid.enums.EOperationStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import pl.weltarix.lanrera.AppTestSupport;
import pl.weltarix.lanrera.core.DataLinkManager;
import pl.weltarix.lanrera.core.StorageInfo;
import pl.weltarix.lanrera.model.MUserItem;
import pl.weltarix.lanrera.model.json.JPortalInformation;

/**
 * Log in with e-mail and password, auto-login with the stored account (also a stored Facebook account,
 * which FacebookLoginTest lacks), resend the verification e-mail; against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
	/**
	 * Registered as a confirmed account by the tests that sign in; the wrong-password test types a
	 * different password against it.
	 */
	static final String EMAIL = "ann@mail.example", PASSWORD = "secret1";
	AppTestSupport m_App;

	@Before
	public void setUp() throws Exception {
		// Started before and stopped after each test, so the server and its outbox belong to one
		// test only.
		m_App = new AppTestSupport().start();
		// returnFlag is static and the pre-check can leave it BLOCKED (see LoginPreCheckTest), so
		// each test starts it at OK.
		LoginActivity.returnFlag = EOperationStatus.OK;
		// Puts a GPS position in place before any screen asks for one.
		AppTestSupport.gpsFix(52.2, 21.0);
	}

	@After
	public void tearDown() {
		m_App.stop();
	}

	@Test
	public void loginButtonSignsInAndGoesBackToMain() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Registration comes after an activity is set up, which gives the data link its context.
		m_App.registerConfirmed(DataLinkManager.getInst().getDataLink(), EMAIL, PASSWORD);
		// Main starts the login screen for a result; building LoginActivity from that same intent
		// makes the login screen's result go back as Main's request expects.
		Intent toLogin = shadowOf(main).getNextStartedActivityForResult().intent;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();

		type(login, EMAIL, PASSWORD);
		login.findViewById(R.id.login_button).performClick();

		// assertTrue fails here when idleUntil reports that the screen never finished.
		assertTrue(AppTestSupport.idleUntil(login::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(DataLinkManager.getInst().getDataLink().IsLogged());
		// The stored user keeps the typed e-mail and the plain password, and has a user id once
		// signed in.
		MUserItem stored = StorageInfo.getCurrentUser(login);
		assertEquals(EMAIL, stored.email);
		assertEquals(PASSWORD, stored.aPassword);
		assertNotNull(stored.getUserId());
	}

	@Test
	public void wrongPasswordShowsTheBadCredentialsDialog() throws Exception {
		LoginActivity login = loginScreen();
		m_App.registerConfirmed(DataLinkManager.getInst().getDataLink(), EMAIL, PASSWORD);

		type(login, EMAIL, "wrong");
		login.findViewById(R.id.login_button).performClick();

		assertTrue(AppTestSupport.idleUntil(() -> dialogText(R.string.login_failed_bad_credentials)));
		// Bad credentials leave the screen open and the link signed out; only the dialog tells the
		// user.
		assertTrue(!login.isFinishing() && !DataLinkManager.getInst().getDataLink().IsLogged());
	}

	@Test
	public void emptyPasswordShowsTheWrongDataToastAndClosesTheProgressDialog() throws Exception {
		LoginActivity login = loginScreen();

		type(login, EMAIL, "");
		login.findViewById(R.id.login_button).performClick();

		assertTrue(AppTestSupport.idleUntil(() -> login.getString(R.string.login_data_error).equals(toast())));
		// One more idle after the toast lets queued main-thread work run; then the latest dialog,
		// the progress dialog, must be hidden.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void unreachableServerShowsTheNetworkProblemToast() throws Exception {
		LoginActivity login = loginScreen();
		// With the server stopped before the click, the login request cannot connect, and the app
		// reports a network problem while keeping the screen open.
		m_App.m_Server.stop();

		type(login, EMAIL, PASSWORD);
		login.findViewById(R.id.login_button).performClick();

		assertTrue(AppTestSupport.idleUntil(() -> login.getString(R.string.login_failed_network_problem).equals(toast())));
		assertTrue(!login.isFinishing());
	}

	@Test
	public void withoutNetworkLoginAsksForIt() {
		LoginActivity login = loginScreen();
		ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the toast is asserted straight after the click, with no idling,
		// so it is shown in the same call.
		shadowOf(cm).setActiveNetworkInfo(null);

		type(login, EMAIL, PASSWORD);
		login.findViewById(R.id.login_button).performClick();

		assertEquals(login.getString(R.string.status_no_internet_access), toast());
	}

	@Test
	public void unverifiedAccountShowsThePopupWhoseButtonResendsTheMail() throws Exception {
		LoginActivity login = loginScreen();
		// Registered but not confirmed; the empty callback ignores the answer.
		DataLinkManager.getInst().getDataLink().register((t, h, r, s) -> {}, null, EMAIL, PASSWORD);
		// Waiting for the registration mail makes the later count of 2 prove exactly one resend.
		assertTrue(AppTestSupport.idleUntil(() -> mails() == 1));

		type(login, EMAIL, PASSWORD);
		login.findViewById(R.id.login_button).performClick();
		View popup = login.findViewById(R.id.popup_account_verification_layout);
		// Logging in to an unverified account opens the verification popup instead of finishing.
		assertTrue(AppTestSupport.idleUntil(popup::isShown));

		login.findViewById(R.id.send_verification_email_button).performClick();
		assertTrue(AppTestSupport.idleUntil(() -> dialogText(R.string.sending_account_verification_success)));
		// 1 mail from registration plus 1 resend gives 2.
		assertEquals(2, mails());
	}

	@Test
	public void resendForAnAccountTheServerDoesNotKnowTellsItFailed() throws Exception {
		LoginActivity login = loginScreen();
		type(login, "nobody@mail.example", PASSWORD);

		// Resending works from the typed e-mail without logging in; an address never registered
		// gets the failure dialog.
		login.findViewById(R.id.send_verification_email_button).performClick();

		assertTrue(AppTestSupport.idleUntil(() -> dialogText(R.string.sending_account_verification_failed)));
	}

	@Test
	public void mainWithAStoredUserSignsInWithoutTyping() throws Exception {
		Robolectric.setupActivity(LoginActivity.class); // sets the app's context for the data link
		// Registered before storing the user, so the auto-login that follows has valid
		// credentials.
		m_App.registerConfirmed(DataLinkManager.getInst().getDataLink(), EMAIL, PASSWORD);
		storedFromEarlierRun(AppTestSupport.user(EMAIL, PASSWORD));

		assertTrue(autoLogin().isFinishing());
		assertEquals(EMAIL, DataLinkManager.getInst().getDataLink().getCurrentUserItem().email);
	}

	@Test
	public void mainWithAStoredFacebookUserSignsInWithItsToken() throws Exception {
		// No account is registered for this user; the test checks that the signed-in user carries
		// the stored token.
		MUserItem fb = new MUserItem(new JPortalInformation());
		fb.aPortalInfo.setPortal(JPortalInformation.EPortalType.FACEBOOK);
		fb.aPortalInfo.username = "Ann Fb";
		fb.aToken = "standin-token-100000000000042";
		storedFromEarlierRun(fb);

		assertTrue(autoLogin().isFinishing());
		assertEquals(fb.aToken, DataLinkManager.getInst().getDataLink().getCurrentUserItem().aToken);
	}

	//---------------------------------------------------------------------------------------------

	/** The user an earlier run of this version stored (the first run of a version wipes the storage). */
	static void storedFromEarlierRun(MUserItem user) {
		// Running the wipe check first makes this run count as an earlier one, so the user stored
		// next is not removed by it.
		StorageInfo.checkIfStoredDataShouldBeCleaned(RuntimeEnvironment.getApplication());
		StorageInfo.storeCurrentUser(RuntimeEnvironment.getApplication(), user);
	}

	/** Main screen started as the launcher does; it sends the stored user to the login screen for auto-login. */
	private LoginActivity autoLogin() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
		// Main must ask for the login screen with the auto-login request code, not just any start.
		assertEquals(MainActivity.AUTOLOGIN_REQUEST_CODE, next.requestCode);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next.intent).setup().get();
		// Auto-login needs no typing or clicking: the screen signs in and finishes on its own.
		assertTrue(AppTestSupport.idleUntil(login::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(DataLinkManager.getInst().getDataLink().IsLogged());
		return login;
	}

	/** The login screen as Main opens it: the location provider is on. */
	static LoginActivity loginScreen() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// setupActivity alone does not turn location services on, so they are started by hand as
		// Main would.
		DataLinkManager.getInst().startLocationServices();
		return login;
	}

	/**
	 * Sets both fields directly; an empty string leaves a field empty, which the empty-password
	 * test relies on.
	 */
	static void type(Activity a, String email, String password) {
		((EditText) a.findViewById(R.id.email_view)).setText(email);
		((EditText) a.findViewById(R.id.password_view)).setText(password);
	}

	int mails() {
		// Number of mails the server has put in the test outbox.
		return m_App.m_Outbox.list().length;
	}

	/** The text of the app's own toast last shown, or null. */
	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		// The app lays its toast out with its own view, so the text is read from R.id.text_view
		// inside it.
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.text_view)).getText().toString();
	}

	/** Whether the latest dialog is showing with the given message. */
	static boolean dialogText(int message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// False when no dialog exists or it is hidden; the message is compared as a String because
		// getMessage gives a CharSequence.
		return d != null && d.isShowing() && d.getContext().getString(message).equals(String.valueOf(shadowOf(d).getMessage()));
	}
}
