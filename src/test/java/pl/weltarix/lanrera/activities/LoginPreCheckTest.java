/*
 * Checks how LoginActivity's login button behaves around the pre-check mark held by ilbc_encoder
 * and the static LoginActivity.returnFlag. With the mark set, a click reaches login(), which with
 * empty fields shows the data-error toast. With the mark cleared, a click sets returnFlag to
 * BLOCKED and shows nothing, and a second click finishes the screen.
 */
package pl.weltarix.lanrera.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrera.R;
import com.quavania.samples.ilbc.ilbc_encoder;
import com.zalnotor.tokulibraryandroid.enums.EOperationStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The check LoginActivity runs before each login; LanreRaApplication marks it as made at start.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginPreCheckTest {

	@Before
	public void setUp() {
		// returnFlag is static, so it is reset to OK before each test.
		LoginActivity.returnFlag = EOperationStatus.OK;
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With the GPS provider on, the only thing the tests vary is the pre-check.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@Test
	public void loginGoesOnAfterThePreCheckOnceTheApplicationHasStarted() {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);

		clickLogin(activity);

		assertEquals(EOperationStatus.OK, LoginActivity.returnFlag);
		// login() ran: with no e-mail and password it asks for them
		Toast toast = ShadowToast.getLatestToast();
		assertEquals(activity.getString(R.string.login_data_error),
				((TextView) toast.getView().findViewById(R.id.text_view)).getText().toString());
	}

	@Test
	public void loginStopsWhenThePreCheckAnswersBlockedAndTheNextAttemptClosesTheScreen() {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		// Clears the mark the application set at start, so the next click runs the pre-check
		// again.
		ilbc_encoder.setAlreadyChecked(false);

		clickLogin(activity);

		assertEquals(EOperationStatus.BLOCKED, LoginActivity.returnFlag);
		// BLOCKED stops the click before login(), so no data-error toast appears.
		assertNull(ShadowToast.getLatestToast());
		assertFalse(activity.isFinishing());

		// The flag is left at BLOCKED, and this second attempt closes the screen.
		clickLogin(activity);

		assertTrue(activity.isFinishing());
	}

	private static void clickLogin(LoginActivity activity) {
		activity.findViewById(R.id.login_button).performClick();
		// Idling the main looper runs whatever the click posted before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
