/*
 * Shows the settings screen and binds each preference loaded from the XML resource to the current
 * user's stored data. The link entries open web pages, the edit entry opens EditDataActivity, and
 * the sounds and echo switches write straight back through StorageInfo. Changing the channels
 * language shows a progress dialog and sends a request through the shared data link. The answer
 * comes back in Response, which either stores the choice and reloads the labels or puts the list
 * back. aDialog and aCurrentUserItem are shared between the listeners set up in onCreate and
 * Response.
 */
package pl.weltarix.lanrera.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import com.zalnotor.tokulibraryandroid.utils.AndroidUtils;
import com.lanrera.R;

import java.io.File;

import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.core.DataLinkManager;
import pl.weltarix.lanrera.core.StorageInfo;
import pl.weltarix.lanrera.core.connection.LanreRaDataLink;
import pl.weltarix.lanrera.enums.ELangType;
import pl.weltarix.lanrera.enums.EOperationStatus;
import pl.weltarix.lanrera.helpers.DialogUtils;
import pl.weltarix.lanrera.helpers.LanreRaToast;
import pl.weltarix.lanrera.helpers.LanreRaUtils;
import pl.weltarix.lanrera.listeners.IRequestResponseListener;
import pl.weltarix.lanrera.model.MUserItem;

public class LanreRaPreferenceActivity extends PreferenceActivity implements IRequestResponseListener
{
	/**
	 * Request code that onActivityResult checks before it deletes the temporary log file and
	 * starts the log again.
	 */
	private static final int LOGS_EMAIL_REQUEST_CODE = 1003;
	
	/**
	 * Static flag set only after a successful, uncancelled language update: true when
	 * MainActivity's current language type differs from the user's application language, otherwise
	 * false. Failed or cancelled updates leave it unchanged.
	 */
	public static boolean pUpdateMainTextViews = false;
	
	/**
	 * Progress dialog created by the language change listener; Response reads it, so it must be
	 * set before any response arrives.
	 */
	private ProgressDialog aDialog;
	
	/**
	 * User loaded once in onCreate; the sound, echo and ads listeners change and store this same
	 * object.
	 */
	private MUserItem aCurrentUserItem;

	 /**
	  * Temporary log file that onActivityResult deletes if it still exists.
	  */
	 private File aTempLogs;	 

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		 // When the static context is still unset, it gets the application context, which does not
		 // hold on to this activity. The manager instance is then obtained and this activity is
		 // handed to the data link.
		 if (DataLinkManager.s_Context == null){
			 DataLinkManager.s_Context = this.getApplicationContext();
			 DataLinkManager.getInst();
			 DataLinkManager.getInst().getDataLink().setActivityContext(this);
		}
		
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		aCurrentUserItem = StorageInfo.getCurrentUser(this);
		
		// Preferences must be inflated before any findPreference call below, and every key looked
		// up here must exist in this resource, because the results are used without null checks.
		addPreferencesFromResource(R.layout.preferences_view);
		final PreferenceCategory accountCategory = (PreferenceCategory) findPreference(getString(R.string.account_category_key));

		Preference aboutButton = findPreference(getString( R.string.pref_key_about_project));
		aboutButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{

			@Override
			public boolean onPreferenceClick(Preference preference)
			{
			   Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_url)));
			   startActivity(browserIntent);
				return true;
			}
			
		});
		
		Preference howItWorksButton = findPreference(getString( R.string.pref_key_how_it_works));
		howItWorksButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{

			@Override
			public boolean onPreferenceClick(Preference preference)
			{
			   Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.how_it_works_url)));
			   startActivity(browserIntent);
				return true;
			}
		});
		
		
		Preference editData = findPreference(getString(R.string.pref_edit_your_data_key));
		editData.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
			
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				Intent editData = new Intent(LanreRaPreferenceActivity.this, EditDataActivity.class);
				startActivity(editData);
				return true;
			}
		});
		
		Preference buyPremiumButton = findPreference(getString(R.string.pref_buy_premium_key));
		// Premium users never see the buy entry because it is removed from the account category,
		// which is why updateTextViews checks it for null.
		if (aCurrentUserItem.premium)
		{
			accountCategory.removePreference(buyPremiumButton);	
		}
		else
		{
			buyPremiumButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
			{
				
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
				   Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.buy_premium_url)));
				   startActivity(browserIntent);
					return true;
				}
			});
		}	
		
		
		// The entry labels and the stored values are the same array, so the value saved is the
		// language text shown.
		ListPreference languagePref = (ListPreference)findPreference(getString(R.string.pref_language_key));
		String[] langStrings = DataLinkManager.getInst().getDataLink().getChannelLanguages();
		languagePref.setEntries(langStrings);
		languagePref.setEntryValues(langStrings);
	

		languagePref.setValue(StorageInfo.getCurrentUser(this).getChannelsLanguage());
	
		languagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{		
				// Picking the item that is already selected does nothing. Otherwise the user's
				// channels language is changed in memory, the locale is switched when the
				// application language counts as changed, and a progress dialog is shown while the
				// update runs. Returning true lets the list keep the new value at once, so
				// Response must put it back on failure or cancel.
				if (!((ListPreference) preference).getValue().equals(newValue))
				{
					MUserItem cui = StorageInfo.getCurrentUser(LanreRaPreferenceActivity.this);
					ELangType currentAppliactionLang = cui.aApplicationLang;
					
					cui.setChannelsLanguage((String)newValue);	
					boolean appLanguageChanged = false;
					if (! cui.getChannelsLanguage().equals(currentAppliactionLang))
					{
						appLanguageChanged = true;
					}	
					if (appLanguageChanged)
					{
						// current application language changed
						LanreRaUtils.setLanguageLocale(LanreRaPreferenceActivity.this, cui.aApplicationLang);	
					}			
					// The last argument makes the dialog cancelable, and Response treats a dialog
					// that is no longer showing as a cancelled change.
					aDialog = ProgressDialog.show(LanreRaPreferenceActivity.this, getString(R.string.InformativeMessageBoxTitle), getString(R.string.default_progress_text), false, true);
					if (appLanguageChanged)
					{
						// This activity is passed as the listener, so the outcome arrives in
						// Response.
						DataLinkManager.getInst().getDataLink().updateUserLanguagePref(LanreRaPreferenceActivity.this ,cui.getChannelsLanguage());
					}
				}				
				return true;
			}
		});

		// wl³¹czanie/wy³¹czanie dŸwiêków w aplikacji
		CheckBoxPreference notificationSoundPref = (CheckBoxPreference)findPreference(this.getString(R.string.pref_sounds_key));
		notificationSoundPref.setChecked(aCurrentUserItem.aNotificationSoundOn);
		notificationSoundPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// The checkbox has already toggled when the click listener runs, so isChecked
				// holds the new state, which is stored at once. The echo switch below works the
				// same way.
				aCurrentUserItem.aNotificationSoundOn = ((CheckBoxPreference)preference).isChecked();
				StorageInfo.storeOrUpdateCurrentUser(LanreRaPreferenceActivity.this, aCurrentUserItem, StorageInfo.EUserUpdateType.PREFERENCES);
				return false;
			}
		});

		// wl¹czanie echo aplikacji
		CheckBoxPreference echoPref = (CheckBoxPreference)findPreference(this.getString(R.string.pref_echo_key));
		echoPref.setChecked(aCurrentUserItem.aEcho);
		echoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				aCurrentUserItem.aEcho = ((CheckBoxPreference)preference).isChecked();
				StorageInfo.storeOrUpdateCurrentUser(LanreRaPreferenceActivity.this, aCurrentUserItem, StorageInfo.EUserUpdateType.PREFERENCES);
				return false;
			}
		});
		
		// wlaczanie/wylaczanie reklam
		CheckBoxPreference adsSetting = (CheckBoxPreference)findPreference(this.getString(R.string.pref_ads_key));
		// Only premium users can change the ads switch, and each change goes to the data link
		// together with the user item. Other users see it checked and disabled, with a summary
		// saying why.
		if (aCurrentUserItem.premium)
		{
			adsSetting.setChecked(aCurrentUserItem.aDisplayAdvertisements);
			adsSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					DataLinkManager.getInst().getDataLink().updateAdsSetting(((CheckBoxPreference)preference).isChecked(), aCurrentUserItem);
					return false;
				}
			});
		}
		else
		{
			adsSetting.setSummary(getString(R.string.pref_ads_only_premium));
			adsSetting.setChecked(true);
			adsSetting.setEnabled(false);
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  
	 	// Runs only for the logs request code. If the temporary file still exists, it and the log
	 	// file are deleted, and a new log is started with the app version code and the server
	 	// address.
	 	if (requestCode == LOGS_EMAIL_REQUEST_CODE){
    		if (aTempLogs != null && aTempLogs.exists()){
    			aTempLogs.delete();
    			   LanreRaUtils.deleteLogFile(this.getApplicationContext());
    			    LanreRaUtils.logToFile(getApplicationContext(),"AppVersionCode - "+String.valueOf(AndroidUtils.getAppsVersionCode(this.getApplicationContext())));
	        		LanreRaUtils.logToFile(getApplicationContext(),"Server Address: "+Finals.getApiHost());
    		}
    	}
	}
	
	@Override
	protected void onResume() {

		 // Same context setup as in onCreate, done before super.onResume so a resumed screen also
		 // has the data link bound to this activity.
		 if (DataLinkManager.s_Context == null){
			 DataLinkManager.s_Context = this.getApplicationContext();
			 DataLinkManager.getInst();
			 DataLinkManager.getInst().getDataLink().setActivityContext(this);
		}
		super.onResume();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void Response(final LanreRaDataLink.RequestData.EType requestType, final Object handle, final String response, final EOperationStatus status)
	{
		// Dialogs, toasts and preferences are touched only on the UI thread, so all of the
		// handling is posted there.
		this.runOnUiThread(new Runnable() 
		{
			@Override
			public void run()
			{
				
				// Whether the progress dialog is still up tells a normal answer apart from one the
				// user cancelled. aDialog must be non-null here, and only the language listener
				// sets it.
				boolean ifDialogStillShowing = false;
				if (aDialog.isShowing())
				{
					ifDialogStillShowing = true;
					aDialog.dismiss();
				}
				switch (status)
				{
					case OK:
					{
						switch (requestType)
						{
							case UPDATE_LANGUAGE:
							{
								// If the dialog was cancelled, the OK answer is not applied: the
								// list goes back to the stored channels language. Otherwise the
								// labels are reloaded under the new locale and the language is
								// stored.
								if (ifDialogStillShowing)
								{
									updateTextViews();
									// The handle is cast to String and stored as the channels
									// language in both the newly loaded user and aCurrentUserItem.
									MUserItem cui = StorageInfo.getCurrentUser(LanreRaPreferenceActivity.this);
									cui.setChannelsLanguage((String)handle);
									StorageInfo.storeOrUpdateCurrentUser(LanreRaPreferenceActivity.this, cui, StorageInfo.EUserUpdateType.PREFERENCES);
									// The sounds and echo switches store aCurrentUserItem with the same
									// type, so it takes the new language as well.
									aCurrentUserItem.setChannelsLanguage((String)handle);
									
									if (MainActivity.aCurrentLangType != cui.aApplicationLang)
									{
										pUpdateMainTextViews = true;
									}
									else
									{
										pUpdateMainTextViews = false;
									}					
									LanreRaToast.showToast(LanreRaPreferenceActivity.this, getString(R.string.edit_data_success_message));									
								}
								else
								{
									((ListPreference) findPreference(LanreRaPreferenceActivity.this.getString(R.string.pref_language_key))).setValue(StorageInfo.getCurrentUser(LanreRaPreferenceActivity.this).getChannelsLanguage());
								}
								break; 
							}
							
							default:
							{
								break;
							}
						}
						break;
					}
					// Network problems, server errors and unknown statuses all show the same
					// failure toast; a missing network shows the connection dialog instead.
					case NETWORK_PROBLEM:
					{
						LanreRaToast.showToast(LanreRaPreferenceActivity.this, getString(R.string.edit_data_failed_message));
						break;
					}
					case SERVER_ERROR:
					{
						LanreRaToast.showToast(LanreRaPreferenceActivity.this, getString(R.string.edit_data_failed_message));
						break;
					}
					case NETWORK_NOT_AVAILABLE:
					{
						DialogUtils.makeNetworkConnectionDialog(LanreRaPreferenceActivity.this).show();
						break;
					}
					default:
					{
						LanreRaToast.showToast(LanreRaPreferenceActivity.this, getString(R.string.edit_data_failed_message));
						break;
					}
				}		
				// Any failed language update reverts the list to the stored channels language,
				// because onPreferenceChange had already accepted the new value.
				if (status != EOperationStatus.OK)
				{
					switch (requestType)
					{
						case UPDATE_LANGUAGE:
						{
							ListPreference languagePref = (ListPreference)findPreference(getString(R.string.pref_language_key));
							languagePref.setValue(StorageInfo.getCurrentUser(LanreRaPreferenceActivity.this).getChannelsLanguage());
							break;
						}
						default:
						{
							break;
						}
					}	
				}	
			}
		});	
	}
	
	
	/**
	 * Reads every title and summary from string resources again, so after setLanguageLocale the
	 * visible labels follow the new language. Only the buy entry gets a null check, because
	 * premium users have it removed; all the other keys must exist.
	 */
	private void updateTextViews()
	{
		((PreferenceCategory)findPreference(getString(R.string.account_category_key))).setTitle(R.string.account_text);
		findPreference(getString(R.string.pref_edit_your_data_key)).setTitle(R.string.pref_edit_your_data);
		Preference buyPremium = findPreference(getString(R.string.pref_buy_premium_key));
		if (buyPremium != null)
		{
			buyPremium.setTitle(R.string.pref_buy_premium);
		}		
		((ListPreference)findPreference(getString(R.string.pref_language_key))).setTitle(R.string.pref_language);
		
		((CheckBoxPreference)findPreference(getString(R.string.pref_sounds_key))).setTitle(R.string.pref_sounds_header);
		((CheckBoxPreference)findPreference(getString(R.string.pref_echo_key))).setTitle(R.string.pref_echo_header);
		((CheckBoxPreference)findPreference(getString(R.string.pref_ads_key))).setTitle(R.string.pref_ads_header);
		((PreferenceCategory)findPreference(getString(R.string.pref_key_about))).setTitle(R.string.pref_category_about_project);

		Preference howItWorksButton = findPreference(getString(R.string.pref_key_how_it_works));
		
		howItWorksButton.setTitle(R.string.pref_how_it_works_title);
		howItWorksButton.setSummary(R.string.pref_how_it_works_summary);

		Preference aboutButton = findPreference( getString(R.string.pref_key_about_project));
		aboutButton.setTitle(R.string.o_projekcie);
		aboutButton.setSummary(R.string.zobacz_informacje_o_projekcie_);
		
		
	}
}
