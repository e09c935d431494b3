/*
 * Checks the channel spinner in MainActivity's action bar. Clicking it starts
 * ChannelSelectionActivity for result. An OK result stores the picked channel on the current user
 * and selects it in the spinner. A cancelled result keeps a later channel-list update from
 * changing the spinner or starting the picker again. setUp starts the main screen before any user
 * is stored, so clickChannelButton first drains what the screen started while signed out.
 */
package pl.weltarix.lanrera.helpers.actionbarcompat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;

import pl.weltarix.lanrera.activities.ChannelSelectionActivity;
import pl.weltarix.lanrera.activities.MainActivity;
import pl.weltarix.lanrera.core.StorageInfo;
import pl.weltarix.lanrera.model.MUserItem;
import pl.weltarix.lanrera.model.json.JPortalInformation;
import pl.weltarix.lanrera.model.json.MChannel;

/**
 * The channel button in the main screen's bar: channel picking and its way back.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBarHelperBaseTest {

	private Context m_Context;
	/**
	 * Kept so that tearDown can run pause, stop and destroy on the same activity.
	 */
	private ActivityController<MainActivity> m_Controller;
	private MainActivity m_Activity;
	private Spinner m_Button;

	@Before
	public void setUp() {
		m_Context = RuntimeEnvironment.getApplication();
		m_Controller = Robolectric.buildActivity(MainActivity.class).setup();
		m_Activity = m_Controller.get();
		// signed in after the first start
		MUserItem user = new MUserItem(new JPortalInformation());
		user.setUserId("u1");
		// Stored after setup() returns, so the first start saw no signed-in user.
		StorageInfo.storeCurrentUser(m_Context, user);
		// The action bar's custom view is the Spinner that works as the channel button.
		m_Button = (Spinner) m_Activity.getActionBar().getCustomView();
	}

	@After
	public void tearDown() {
		m_Controller.pause().stop().destroy();
	}

	@Test
	public void theChannelButtonOpensChannelPickingAndThePickedChannelComesBackToTheMainScreen() {
		IntentForResult pick = clickChannelButton();

		assertEquals(ChannelSelectionActivity.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals(MainActivity.PICK_CHANNEL_REQ_CODE, pick.requestCode);

		// Delivers an OK result to the activity's onActivityResult, as if the picker had returned
		// the channel id "city".
		shadowOf(m_Activity).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putExtra(ChannelSelectionActivity.SELECTED_CHANNEL_KEY, "city"));

		assertEquals("city", StorageInfo.getCurrentUser(m_Context).aSelectedChannel.channel_id);
		// The spinner shows the localized name, which MChannel builds here the same way for the
		// same id.
		assertEquals(new MChannel("city", -1, m_Context).pLocalizedName, m_Button.getSelectedItem());
	}

	@Test
	public void aDismissedPickStopsTheMainScreenFromOpeningTheChannelList() {
		IntentForResult pick = clickChannelButton();
		shadowOf(m_Activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		// Pause and resume run onResume again after the cancelled result.
		m_Controller.pause().resume();
		// Item count after the resume, used as the baseline.
		int shown = m_Button.getCount();

		ArrayList<MChannel> channels = new ArrayList<MChannel>();
		channels.add(new MChannel("city", 3, m_Context));
		// A one-channel update after the dismissed pick must neither change the spinner's items
		// nor start the picker.
		m_Activity.onChannelsListUpdated(channels, true);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(shown, m_Button.getCount());
		assertEquals(null, shadowOf(m_Activity).getNextStartedActivityForResult());
	}

	private IntentForResult clickChannelButton() {
		// the main screen sends a signed-out user to the login screen first
		while (shadowOf(m_Activity).getNextStartedActivityForResult() != null) {
		}
		m_Button.performClick();
		return shadowOf(m_Activity).getNextStartedActivityForResult();
	}
}
