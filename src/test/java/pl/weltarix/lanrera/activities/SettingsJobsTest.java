/*
 * Covers the settings screen, the edit-data screen, the main menu's links and the channel picker.
 * MainActivity is built in setUp and the data link is signed in directly with Connect. setUp
 * registers and confirms the test account, then finds the server's own user object in its m_Users
 * map. Tests use reflection to read or set what the server holds there: adsOn, lang, nick,
 * picture, channel, modifyDate and premium. Screens open in a chain (signIn, then settings from
 * Main's menu, then edit data from a settings entry), each built by Robolectric from the intent
 * its parent started. Outcomes are read from the custom toast's text view, the stored MUserItem
 * and that server object.
 */
package pl.weltarix.lanrera.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrera.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import pl.weltarix.lanrera.AppTestSupport;
import pl.weltarix.lanrera.core.DataLinkManager;
import pl.weltarix.lanrera.core.StorageInfo;
import pl.weltarix.lanrera.core.connection.LanreRaDataLink;
import pl.weltarix.lanrera.enums.EOperationStatus;
import pl.weltarix.lanrera.model.MUserItem;
import pl.weltarix.lanrera.model.json.JPortalInformation;
import standin.server.StandInServer;

/**
 * The jobs of the settings screen, the edit-data screen, the main menu's links and channel picking,
 * signed in to the stand-in server as the login screen signs in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	private static final String EMAIL = "ann@mail.example";
	private final AppTestSupport m_App = new AppTestSupport();
	private ActivityController<MainActivity> m_MainScreen;
	private MainActivity m_Main;
	private LanreRaDataLink m_Link;
	private Object m_Account; // the user as the server holds it

	@Before
	public void setUp() throws Exception {
		m_App.start();
		AppTestSupport.gpsFix(50.0, 15.0);
		m_MainScreen = Robolectric.buildActivity(MainActivity.class).setup();
		m_Main = m_MainScreen.get();
		m_Link = DataLinkManager.getInst().getDataLink();
		m_App.registerConfirmed(m_Link, EMAIL, "secret1");
		// Every server user is scanned for the email, and the last match is kept. If none matches,
		// m_Account stays null.
		for (Object user : ((Map<?, ?>) field(m_App.m_Server, "m_Users")).values())
			if (EMAIL.equals(field(user, "email")))
				m_Account = user;
	}

	@After
	public void tearDown() {
		m_App.stop();
		// The flag is static, and the language tests set it to true.
		LanreRaPreferenceActivity.pUpdateMainTextViews = false; // as a new process starts
	}

	@Test
	public void settingsFromTheMainMenuShowThePreferences() throws Exception {
		LanreRaPreferenceActivity settings = openSettings();

		// A user without premium sees both the language entry and the buy-premium entry.
		assertNotNull(settings.findPreference(settings.getString(R.string.pref_language_key)));
		assertNotNull(settings.findPreference(settings.getString(R.string.pref_buy_premium_key)));
	}

	@Test
	public void premiumUserTurnsAdsOffAndOnAtTheServer() throws Exception {
		setField(m_Account, "premium", true); // the server's billing says so
		LanreRaPreferenceActivity settings = openSettings();
		CheckBoxPreference ads = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.pref_ads_key));

		// Each click toggles adsOn on the server, first off and then on again. With premium set,
		// the buy-premium entry is absent.
		click(settings, ads);
		assertEquals(false, field(m_Account, "adsOn"));
		click(settings, ads);
		assertEquals(true, field(m_Account, "adsOn"));
		assertNull(settings.findPreference(settings.getString(R.string.pref_buy_premium_key)));
	}

	@Test
	public void adsStayOnForAUserWithoutPremium() throws Exception {
		LanreRaPreferenceActivity settings = openSettings();
		CheckBoxPreference ads = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.pref_ads_key));

		// Without premium the click is refused: the box stays checked but disabled, its summary
		// says premium only, and the server keeps adsOn true.
		click(settings, ads);

		assertFalse(ads.isEnabled());
		assertTrue(ads.isChecked());
		assertEquals(settings.getString(R.string.pref_ads_only_premium), ads.getSummary());
		assertEquals(true, field(m_Account, "adsOn"));
	}

	@Test
	public void pickedLanguageIsSentStoredAndRelabelsTheApp() throws Exception {
		LanreRaPreferenceActivity settings = openSettings();

		click(settings, settings.findPreference(settings.getString(R.string.pref_language_key)));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // EN, PL, CZ as the server lists them

		// Saving is asynchronous, so the test idles until the success toast shows.
		assertTrue(AppTestSupport.idleUntil(() -> settings.getString(R.string.edit_data_success_message).equals(toastText())));
		// The same pick is held in three forms: lower-case "pl" on the server, upper-case "PL" as
		// the stored channels language, and "pl" as the app's locale language.
		assertEquals("pl", field(m_Account, "lang"));
		assertEquals("PL", StorageInfo.getCurrentUser(settings).getChannelsLanguage());
		assertEquals("pl", settings.getResources().getConfiguration().locale.getLanguage());
		assertTrue(LanreRaPreferenceActivity.pUpdateMainTextViews);

		m_MainScreen.pause().resume(); // back to Main, which shows the channel of the sign-in by its name
		// Idling the main looper runs whatever Main posted on resume before its action bar is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		// The action bar's spinner shows the sign-in channel by its name, "General".
		assertEquals("General", ((Spinner) m_Main.getActionBar().getCustomView()).getSelectedItem());
	}

	@Test
	public void languageTheServerCannotTakeStaysAsStored() throws Exception {
		LanreRaPreferenceActivity settings = openSettings();
		ListPreference language = (ListPreference) settings.findPreference(settings.getString(R.string.pref_language_key));
		// With the server down, the pick cannot be saved.
		m_App.m_Server.stop();

		click(settings, language);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

		assertTrue(AppTestSupport.idleUntil(() -> ShadowToast.showedCustomToast(settings.getString(R.string.edit_data_failed_message), R.id.text_view)));
		// The preference value and the stored user both stay at "EN".
		assertEquals("EN", language.getValue());
		assertEquals("EN", StorageInfo.getCurrentUser(settings).getChannelsLanguage());
	}

	@Test
	public void soundsAndEchoSwitchedOffAreStored() throws Exception {
		LanreRaPreferenceActivity settings = openSettings();

		// One click each turns both settings off, so both start on.
		click(settings, settings.findPreference(settings.getString(R.string.pref_sounds_key)));
		click(settings, settings.findPreference(settings.getString(R.string.pref_echo_key)));

		MUserItem stored = StorageInfo.getCurrentUser(settings);
		assertFalse(stored.aNotificationSoundOn);
		assertFalse(stored.aEcho);
	}

	@Test
	public void soundsSwitchedAfterALanguagePickKeepThePickedLanguage() throws Exception {
		LanreRaPreferenceActivity settings = openSettings();
		click(settings, settings.findPreference(settings.getString(R.string.pref_language_key)));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(AppTestSupport.idleUntil(() -> settings.getString(R.string.edit_data_success_message).equals(toastText())));

		// Changing sounds after a saved language pick must not bring back the old language: the
		// stored user still holds "PL".
		click(settings, settings.findPreference(settings.getString(R.string.pref_sounds_key)));

		MUserItem stored = StorageInfo.getCurrentUser(settings);
		assertFalse(stored.aNotificationSoundOn);
		assertEquals("PL", stored.getChannelsLanguage());
	}

	@Test
	public void profileWithAPhotoIsSentFromTheEditScreen() throws Exception {
		EditDataActivity edit = openEditData();
		edit.findViewById(R.id.browse_button).performClick();
		// Browse starts a gallery pick whose result is never delivered, so nothing changes from
		// it.
		assertEquals(Intent.ACTION_PICK, shadowOf(edit).getNextStartedActivityForResult().intent.getAction());

		edit.findViewById(R.id.take_picture_button).performClick();
		IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera result carries a 64×64 ARGB bitmap in the "data" extra, which
		// ACTION_IMAGE_CAPTURE uses for a thumbnail.
		shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
		((EditText) edit.findViewById(R.id.nick_view)).setText("Annie");
		edit.findViewById(R.id.send_button_view).performClick();

		assertTrue(AppTestSupport.idleUntil(() -> edit.getString(R.string.edit_data_success_message).equals(toastText())));
		// The server gets the new nick and a picture, and the stored user gets the nick too.
		assertEquals("Annie", field(m_Account, "nick"));
		assertNotNull(field(m_Account, "picture"));
		assertEquals("Annie", StorageInfo.getCurrentUser(edit).nick);
	}

	@Test
	public void galleryImageWithoutAFilePathLeavesTheAvatarAndTheProfileIsStillSent() throws Exception {
		EditDataActivity edit = openEditData();
		edit.findViewById(R.id.browse_button).performClick();
		IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
		ImageView avatar = edit.findViewById(R.id.avatar_imageview);
		Drawable shown = avatar.getDrawable();

		// A content URI that has no file path behind it leaves the avatar drawable unchanged. The
		// profile is then sent without a picture.
		shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://cloud.example/images/7")));
		assertSame(shown, avatar.getDrawable());
		edit.findViewById(R.id.send_button_view).performClick();

		assertTrue(AppTestSupport.idleUntil(() -> edit.getString(R.string.edit_data_success_message).equals(toastText())));
		assertNull(field(m_Account, "picture"));
	}

	@Test
	public void emptyOrShortPasswordIsRefusedBeforeSending() throws Exception {
		EditDataActivity edit = openEditData();
		EditText password = edit.findViewById(R.id.password_view);

		// The two refusals come in order: an empty password gives empty_fields_error, and the
		// five-character "abc12" gives password_invalid.
		password.setText("");
		edit.findViewById(R.id.send_button_view).performClick();
		assertEquals(edit.getString(R.string.empty_fields_error), toastText());
		password.setText("abc12");
		edit.findViewById(R.id.send_button_view).performClick();
		assertEquals(edit.getString(R.string.password_invalid), toastText());

		// modifyDate still at 0 shows that the server received no update.
		assertEquals(0L, field(m_Account, "modifyDate"));
	}

	@Test
	public void profileTheServerCannotTakeIsToldAndNotStored() throws Exception {
		EditDataActivity edit = openEditData();
		// With the server stopped, sending fails, and the stored nick stays null.
		m_App.m_Server.stop();

		((EditText) edit.findViewById(R.id.nick_view)).setText("Annie");
		edit.findViewById(R.id.send_button_view).performClick();

		assertTrue(AppTestSupport.idleUntil(() -> ShadowToast.showedCustomToast(edit.getString(R.string.edit_data_failed_message), R.id.text_view)));
		assertNull(StorageInfo.getCurrentUser(edit).nick);
	}

	@Test
	public void informationLinksOpenTheBrowser() throws Exception {
		LanreRaPreferenceActivity settings = openSettings();
		// Each pair holds a preference key and the string resource of the URL its click must open
		// in an ACTION_VIEW intent.
		int[][] links = { { R.string.pref_key_about_project, R.string.about_url }, { R.string.pref_key_how_it_works, R.string.how_it_works_url },
				{ R.string.pref_buy_premium_key, R.string.buy_premium_url } };
		for (int[] link : links) {
			click(settings, settings.findPreference(settings.getString(link[0])));
			Intent browser = shadowOf(settings).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals(settings.getString(link[1]), browser.getDataString());
		}

		// The main menu's help item opens the same how-it-works URL.
		shadowOf(m_Main).clickMenuItem(R.id.main_menu_help);
		assertEquals(m_Main.getString(R.string.how_it_works_url), shadowOf(m_Main).getNextStartedActivity().getDataString());
	}

	@Test
	public void channelListComesFromTheServerAndThePickIsSubscribedAndKept() throws Exception {
		signIn();
		// Tapping the action bar's custom view starts the channel picker for a result.
		m_Main.getActionBar().getCustomView().performClick();
		IntentForResult pick = shadowOf(m_Main).getNextStartedActivityForResult();
		Activity picking = Robolectric.buildActivity(ChannelSelectionActivity.class, pick.intent).setup().get();
		ListView channels = picking.findViewById(R.id.channels_lv);
		// The list adapter appears only after the server's channel list arrives. It must hold
		// three channels, sorted City, General, Highway.
		assertTrue(AppTestSupport.idleUntil(() -> channels.getAdapter() != null));
		assertEquals(3, channels.getAdapter().getCount());
		String[] names = new String[3];
		for (int i = 0; i < names.length; i++)
			names[i] = ((TextView) channels.getAdapter().getView(i, null, channels).findViewById(R.id.channel_name_tv)).getText().toString();
		assertArrayEquals(new String[] { "City", "General", "Highway" }, names);

		// Position 2 with id 2 is Highway.
		channels.performItemClick(channels.getAdapter().getView(2, null, channels), 2, 2);

		assertTrue(AppTestSupport.idleUntil(picking::isFinishing));
		// The pick returns the channel id "highway". That id is already subscribed on the server
		// and signed in on the link before Main sees the result.
		assertEquals(Activity.RESULT_OK, shadowOf(picking).getResultCode());
		assertEquals("highway", shadowOf(picking).getResultIntent().getStringExtra(ChannelSelectionActivity.SELECTED_CHANNEL_KEY));
		assertEquals("highway", field(m_Account, "channel"));
		assertEquals("highway", m_Link.aChannelSignedIn.channel_id);
		shadowOf(m_Main).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picking).getResultIntent());
		// Main answers the returned result with a toast naming the channel.
		assertEquals("Highway", toastText());
	}

	//---------------------------------------------------------------------------------------------

	private void signIn() {
		// Signs in on the link directly. Connect must return OK for the portal type LANRERA_SERVER
		// and language "EN".
		m_Link.SetCredentials(AppTestSupport.user(EMAIL, "secret1"));
		assertEquals(EOperationStatus.OK, m_Link.Connect(m_Main, JPortalInformation.EPortalType.LANRERA_SERVER, "EN"));
		// Draining the started activities leaves only those a test triggers for
		// getNextStartedActivity to return.
		while (shadowOf(m_Main).getNextStartedActivity() != null) {
			// the login screen the main screen opened at its start
		}
	}

	/** Signs in, then opens the settings from the main menu. */
	private LanreRaPreferenceActivity openSettings() {
		signIn();
		shadowOf(m_Main).clickMenuItem(R.id.main_menu_settings);
		Intent intent = shadowOf(m_Main).getNextStartedActivity();
		assertEquals(LanreRaPreferenceActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(LanreRaPreferenceActivity.class, intent).setup().get();
	}

	/** Settings, then their edit-data entry. */
	private EditDataActivity openEditData() {
		LanreRaPreferenceActivity settings = openSettings();
		click(settings, settings.findPreference(settings.getString(R.string.pref_edit_your_data_key)));
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(EditDataActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(EditDataActivity.class, intent).setup().get();
	}

	private static void click(LanreRaPreferenceActivity settings, Preference preference) {
		preference.performClick(settings.getPreferenceScreen());
		// Idling the main looper lets dialogs and toasts posted by the click appear before the
		// test reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String toastText() {
		Toast toast = ShadowToast.getLatestToast();
		// Returns null when no toast was shown. Otherwise it reads the text of the custom view's
		// R.id.text_view.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text_view)).getText().toString();
	}

	private static Object field(Object owner, String name) throws Exception {
		// For the server object, fields are looked up on the class named in the instanceof test,
		// so a subclass instance still finds them. Any other owner uses its own runtime class, and
		// getDeclaredField does not search superclasses.
		Field f = (owner instanceof StandInServer ? StandInServer.class : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static void setField(Object owner, String name, Object value) throws Exception {
		// Only fields declared on the owner's runtime class can be set this way.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}
}
