/*
 * Runs the register screen, the sign-in that follows it, and both password-reminder paths against
 * the server that AppTestSupport starts for each test. Widgets are driven by clicks, and results
 * are read from toasts, alert dialogs, the locally stored account, the data link's login state and
 * the mail outbox. setUp starts the support, sets LoginActivity.returnFlag to OK, gives a GPS fix
 * and opens the login screen through LoginJobsTest. tearDown stops the support. Field typing,
 * toast and dialog reading come from LoginJobsTest.
 */
package pl.weltarix.lanrera.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.weltarix.lanrera.activities.LoginJobsTest.EMAIL;
import static pl.weltarix.lanrera.activities.LoginJobsTest.PASSWORD;
import static pl.weltarix.lanrera.activities.LoginJobsTest.dialogText;
import static pl.weltarix.lanrera.activities.LoginJobsTest.toast;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lanrera.R;
import com.zalnotor.tokulibraryandroid.enums.EOperationStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.weltarix.lanrera.AppTestSupport;
import pl.weltarix.lanrera.core.DataLinkManager;
import pl.weltarix.lanrera.core.StorageInfo;

/**
 * Register (then the sign-in with the stored account it leads to), password reminder (login popup and PasswordRememberActivity);
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobsTest {
	AppTestSupport m_App;
	LoginActivity m_Login;

	@Before
	public void setUp() throws Exception {
		m_App = new AppTestSupport().start();
		// returnFlag is static, so it is set before every test rather than left at whatever value
		// an earlier test put there.
		LoginActivity.returnFlag = EOperationStatus.OK;
		AppTestSupport.gpsFix(52.2, 21.0);
		m_Login = LoginJobsTest.loginScreen();
	}

	@After
	public void tearDown() {
		m_App.stop();
	}

	@Test
	public void registeredAccountIsStoredAndSignedInOnceConfirmed() throws Exception {
		m_Login.findViewById(R.id.register_button).performClick();
		// The register button must start RegisterActivity for a result with REGISTER_REQUEST_CODE.
		// That same intent is then built into a real activity.
		IntentForResult toRegister = shadowOf(m_Login).getNextStartedActivityForResult();
		assertEquals(RegisterActivity.REGISTER_REQUEST_CODE, toRegister.requestCode);
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister.intent).setup().get();

		fill(register, true, EMAIL, PASSWORD);
		register.findViewById(R.id.send_button).performClick();
		// idleUntil runs the app until the condition holds, and assertTrue fails the test if it
		// never does.
		assertTrue(AppTestSupport.idleUntil(register::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		// The account is stored on the device as soon as registration succeeds, before any
		// confirmation.
		assertEquals(EMAIL, StorageInfo.getCurrentUser(register).email);

		// Only after the mailed link is opened does the RESULT_OK handed back to the login screen
		// lead to a sign-in with the stored account and close that screen.
		m_App.openMailedLink(EMAIL);
		shadowOf(m_Login).receiveResult(toRegister.intent, Activity.RESULT_OK, null);
		assertTrue(AppTestSupport.idleUntil(m_Login::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(m_Login).getResultCode());
		assertTrue(DataLinkManager.getInst().getDataLink().IsLogged());
	}

	@Test
	public void registerResultWithoutAStoredAccountLeavesTheLoginScreenOpen() throws Exception {
		m_Login.findViewById(R.id.register_button).performClick();
		IntentForResult toRegister = shadowOf(m_Login).getNextStartedActivityForResult();

		// RESULT_OK with no stored account must neither close the login screen nor sign anyone in.
		shadowOf(m_Login).receiveResult(toRegister.intent, Activity.RESULT_OK, null);

		assertFalse(m_Login.isFinishing());
		assertFalse(DataLinkManager.getInst().getDataLink().IsLogged());
	}

	@Test
	public void registerRefusesUncheckedRulesEmptyFieldsAndATakenEmail() throws Exception {
		// The account exists beforehand, so the third attempt below meets a taken email.
		m_App.registerConfirmed(DataLinkManager.getInst().getDataLink(), EMAIL, PASSWORD);
		RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);

		// Rules left unchecked are refused with a dialog, even though every field is filled in.
		fill(register, false, EMAIL, PASSWORD);
		register.findViewById(R.id.send_button).performClick();
		assertTrue(AppTestSupport.idleUntil(() -> dialogText(R.string.accept_rules_required_message)));

		// An empty password is refused with a toast, checked at once without idling.
		fill(register, true, EMAIL, "");
		register.findViewById(R.id.send_button).performClick();
		assertEquals(register.getString(R.string.empty_fields_error), toast());

		fill(register, true, EMAIL, PASSWORD);
		register.findViewById(R.id.send_button).performClick();
		// A taken email is refused by the server with a dialog, and the screen stays open for
		// another try.
		assertTrue(AppTestSupport.idleUntil(() -> dialogText(R.string.registration_user_exists)));
		assertFalse(register.isFinishing());
	}

	@Test
	public void reminderPopupMailsANewPasswordAndWantsAnEmail() throws Exception {
		m_App.registerConfirmed(DataLinkManager.getInst().getDataLink(), EMAIL, PASSWORD);
		m_Login.findViewById(R.id.password_reminder_button).performClick();
		// isShown confirms the reminder popup is visible on the login screen.
		assertTrue(m_Login.findViewById(R.id.popup_password_reminder_layout).isShown());

		// The popup's email field is still empty here, so the request is refused before sending.
		m_Login.findViewById(R.id.remind_password_button).performClick();
		assertEquals(m_Login.getString(R.string.empty_fields_error), toast());

		((EditText) m_Login.findViewById(R.id.popup_email_et)).setText(EMAIL);
		m_Login.findViewById(R.id.remind_password_button).performClick();
		assertTrue(AppTestSupport.idleUntil(() -> dialogText(R.string.sending_password_success)));
		// The outbox files are counted by name, those ending in the address plus ".txt". Two are
		// expected once the reminder has been sent.
		assertEquals(2, m_App.m_Outbox.list((d, name) -> name.endsWith(EMAIL + ".txt")).length);
	}

	@Test
	public void reminderScreenTellsAnUnknownEmailAndClosesAfterSuccess() throws Exception {
		m_App.registerConfirmed(DataLinkManager.getInst().getDataLink(), EMAIL, PASSWORD);
		PasswordRememberActivity remind = Robolectric.setupActivity(PasswordRememberActivity.class);

		remind.findViewById(R.id.send_button).performClick();
		assertEquals(remind.getString(R.string.empty_fields_error), toast());

		((EditText) remind.findViewById(R.id.email_view)).setText("nobody@mail.example");
		remind.findViewById(R.id.send_button).performClick();
		assertTrue(AppTestSupport.idleUntil(() -> dialogText(R.string.sending_password_wrong_email)));

		((EditText) remind.findViewById(R.id.email_view)).setText(EMAIL);
		remind.findViewById(R.id.send_button).performClick();
		assertTrue(AppTestSupport.idleUntil(() -> dialogText(R.string.sending_password_success)));
		// The success dialog's neutral button is what closes the reminder screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppTestSupport.idleUntil(remind::isFinishing);
		assertTrue(remind.isFinishing());
	}

	/**
	 * Sets the rules checkbox, a fixed nick of "Ann", then email and password through
	 * LoginJobsTest.type.
	 */
	private static void fill(RegisterActivity r, boolean accept, String email, String password) {
		((CheckBox) r.findViewById(R.id.accept_view)).setChecked(accept);
		((EditText) r.findViewById(R.id.nick_view)).setText("Ann");
		LoginJobsTest.type(r, email, password);
	}
}
