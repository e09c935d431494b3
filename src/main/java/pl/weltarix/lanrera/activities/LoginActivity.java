/*
 * Runs the login screen: it collects credentials, runs a pre-login check, connects through the
 * DataLinkManager data link to the LANRERA_SERVER or FACEBOOK portal, and stores the user when the
 * connection succeeds. A button or auto-login calls preLogin, which shows the progress dialog
 * aDialog and hands a TestResponseListener to LanreRaPageIndicator.testFun. When that listener
 * gets OK it runs login on the UI thread. login checks network and GPS, builds or reuses an
 * MUserItem, sets credentials and calls AsynchronousConnect, whose callback reaches handleResult
 * through aUiHandler. The static returnFlag, aDialog, aCurrentUserItem and aIfBypassFacebookLogin
 * are shared across these steps, and Response handles the replies to the verification-resend and
 * password-reminder popups.
 */
package pl.weltarix.lanrera.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnotor.tokulibraryandroid.enums.EOperationStatus;
import com.zalnotor.tokulibraryandroid.utils.StringUtils;
import com.lanrera.R;

import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.core.DataLinkManager;
import pl.weltarix.lanrera.core.StorageInfo;
import pl.weltarix.lanrera.core.connection.LanreRaDataLink;
import pl.weltarix.lanrera.enums.EStatusCode;
import pl.weltarix.lanrera.helpers.DialogUtils;
import pl.weltarix.lanrera.helpers.LanreRaToast;
import pl.weltarix.lanrera.helpers.LanreRaUtils;
import pl.weltarix.lanrera.helpers.customcontrols.pageindicator.LanreRaPageIndicator;
import pl.weltarix.lanrera.interfaces.IAsyncConnectCallback;
import pl.weltarix.lanrera.listeners.IRequestResponseListener;
import pl.weltarix.lanrera.model.MUserItem;
import pl.weltarix.lanrera.model.json.JPortalInformation;
import pl.weltarix.lanrera.model.json.JPortalInformation.EPortalType;
import pl.weltarix.lanrera.services.ISocialPortalService;

/**
 * Implements IRequestResponseListener so the data link can report resend-confirmation,
 * password-remind and other request results back through Response.
 */
public class LoginActivity extends ABaseActionBarActivity implements IRequestResponseListener {

	/**
	 * Login progress dialog; preLogin creates a new one on each call, and login and doServerLogin
	 * call isShowing on it directly, so they rely on preLogin having run first.
	 */
	private ProgressDialog aDialog;
	/**
	 * Intent extra key; when it is present and true, onCreate clears aIfBypassFacebookLogin and
	 * skips auto-login.
	 */
	public static final String EXPLICIT_LOGOUT = "logout_explicit";
	/**
	 * Created in onCreate on the main thread, so runnables posted from connect callbacks run on
	 * the UI thread.
	 */
	private Handler aUiHandler;
	private EditText aPasswordView;
	private EditText aEmailView;
	private Button aRegisterButton, aLoginButton, aPasswordReminderButton;
	private MUserItem aCurrentUserItem;
	/**
	 * When true, a Facebook login skips the Facebook service and goes straight to doServerLogin
	 * with the given user item; onCreate clears it unless auto-login is requested, and a
	 * successful Facebook login sets it again.
	 */
	private boolean aIfBypassFacebookLogin = true;
	/**
	 * Static, so it is shared by every instance and outlives the activity; TestResponseListener
	 * sets it, and preLogin calls the three-argument testFun while it is BLOCKED.
	 */
	public static EOperationStatus returnFlag = EOperationStatus.OK;
	/**
	 * Boolean intent extra; true makes onCreate start preLogin right away with the stored user's
	 * portal.
	 */
	public static final String AUTOLOGIN_FLAG = "AUTOLOGIN_FLAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_view);

		// Reset on each creation; the back key and cancelling the login dialog set it to true
		// before finishing.
		Finals.IF_EXIT_APP = false;

		// Filled only if no context is set yet, and the application context is used rather than
		// the activity.
		if(DataLinkManager.s_Context == null) DataLinkManager.s_Context = getApplicationContext();

		aUiHandler = new Handler();

		RelativeLayout mainContentLayout = (RelativeLayout)findViewById(R.id.main_content_layout);
		// Backgrounds throughout come from LanreRaUtils.getThemedResource, which is given the base
		// color or drawable id.
		mainContentLayout.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.color.beta_themed_light_grey_color));
		
		TextView loginHeader = (TextView)findViewById(R.id.login_header);
		loginHeader.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.color.beta_themed_blue_color));
		
		aEmailView = (EditText) findViewById(R.id.email_view);
		aPasswordView = (EditText) findViewById(R.id.password_view);
		
		String email = null, developmentEmail = null;
		String password = null, developmentPassword = null;
		
		aCurrentUserItem = StorageInfo.getCurrentUser(this);
		
		{
			email = developmentEmail;
			password = developmentPassword;
		}
		
		// Explicit values take priority; only when both are null are the fields filled from the
		// stored user.
		if(email != null || password != null)
		{
			aEmailView.setText(email);
			aPasswordView.setText(password);
		}
		else
		{
			// Both stored fields must be non-empty, so a user stored with a null aPassword
			// (handleResult stores null for non-LANRERA_SERVER portals) is not prefilled.
			if(aCurrentUserItem != null && !StringUtils.isNullOrEmpty(aCurrentUserItem.email) && !StringUtils.isNullOrEmpty(aCurrentUserItem.aPassword))
			{
				aEmailView.setText(aCurrentUserItem.email);
				aPasswordView.setText(aCurrentUserItem.aPassword);
			}
		}
		
		aLoginButton = (Button)findViewById(R.id.login_button);
		aLoginButton.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.drawable.beta_themed_btn_b_selector));
		aLoginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// Passes no user item, so login reads the email and password fields.
				preLogin(EPortalType.LANRERA_SERVER);
			}
		});
		
		aRegisterButton = (Button)findViewById(R.id.register_button);
		aRegisterButton.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.drawable.beta_themed_btn_a_selector));
		aRegisterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				Intent registerIntent = new Intent(LoginActivity.this, RegisterActivity.class);
				// The result comes back to onActivityResult under REGISTER_REQUEST_CODE.
				startActivityForResult(registerIntent, RegisterActivity.REGISTER_REQUEST_CODE);
			}
		});
		
		Button facebookButton = (Button)findViewById(R.id.fb_login_button);
		facebookButton.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.drawable.beta_themed_btn_fb_selector));
		facebookButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// With the bypass on, the stored user is passed so login goes directly to
				// doServerLogin; otherwise null is passed and login starts the Facebook service's
				// login.
				if(!aIfBypassFacebookLogin)
					preLogin(EPortalType.FACEBOOK);
				else
					preLogin(EPortalType.FACEBOOK, aCurrentUserItem);
			}
		});

		aPasswordReminderButton = (Button) findViewById(R.id.password_reminder_button);
		aPasswordReminderButton.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.drawable.beta_themed_btn_a_selector));
		aPasswordReminderButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				showPasswordReminderPopup();
			}
		});
		
		LinearLayout popupAccountVerificationLayout = (LinearLayout)findViewById(R.id.popup_account_verification_layout);
		popupAccountVerificationLayout.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.color.beta_themed_blue_color));
		
		Button pSendVerificationButton = (Button)findViewById(R.id.send_verification_email_button);
		pSendVerificationButton.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.drawable.beta_themed_btn_b_selector));
		pSendVerificationButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				LoginActivity.this.showProgressDialog(
						LoginActivity.this.getString(R.string.account_verification_header),
						LoginActivity.this.getString(R.string.sending_account_verification));
				// Uses the main email field, not a popup field; the reply arrives in Response as
				// RESEND_CONFIRMATION_LINK.
				DataLinkManager.getInst().getDataLink().resendConfirmationLink(LoginActivity.this, aEmailView.getText().toString());
			}
		});
		
		LinearLayout popupPasswordReminderLayout = (LinearLayout) findViewById(R.id.popup_password_reminder_layout);
		popupPasswordReminderLayout.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.color.beta_themed_blue_color));

		Button pSendPasswordButton = (Button) findViewById(R.id.remind_password_button);
		pSendPasswordButton.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.drawable.beta_themed_btn_b_selector));
		pSendPasswordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// The reminder popup has its own email field, separate from aEmailView.
				EditText emailEt = (EditText) findViewById(R.id.popup_email_et);
				String email = emailEt.getText().toString();
				// Only an exactly empty string is rejected; for example, "  " is sent as-is.
				if (email.equals(""))
				{
					LanreRaToast.showToast(LoginActivity.this, getString(R.string.empty_fields_error), Toast.LENGTH_LONG, Gravity.BOTTOM);
				}
				else
				{
					LoginActivity.this.showProgressDialog(
							LoginActivity.this.getString(R.string.forgot_password_header),
							LoginActivity.this.getString(R.string.sending_password));
					// The reply arrives in Response as POST_PASSWORD_REMIND.
					DataLinkManager.getInst().getDataLink().remindPassword(LoginActivity.this, email);
				}
			}
		});
		
		// Explicit logout wins: the bypass is cleared and no auto-login runs, even if
		// AUTOLOGIN_FLAG is set.
		if(getIntent().hasExtra(EXPLICIT_LOGOUT) && getIntent().getExtras().getBoolean(EXPLICIT_LOGOUT))
			aIfBypassFacebookLogin = false;
		else
		{
			boolean ifAutoLogin = getIntent().getBooleanExtra(AUTOLOGIN_FLAG, false);
			if(ifAutoLogin)
			{
				// Assumes StorageInfo holds a current user with portal info whenever the flag is
				// set; the bypass stays true, so a stored FACEBOOK user goes straight to
				// doServerLogin.
				preLogin(aCurrentUserItem.aPortalInfo.getPortal(), aCurrentUserItem);
			}
			else
				aIfBypassFacebookLogin = false;
		}

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {

        // Dismisses a still-visible login dialog before the activity's window goes away.
        if (aDialog != null && aDialog.isShowing()) {

            dismissDialog(aDialog);
        }
        super.onDestroy();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// After a successful registration, the stored user is read back, the fields are filled,
		// and login starts immediately with that user.
		if(requestCode == RegisterActivity.REGISTER_REQUEST_CODE)
		{
			if(resultCode == RESULT_OK)
			{
				MUserItem currentUserItem = StorageInfo.getCurrentUser(getApplicationContext());

				// Same non-empty email and password requirement as the prefill in onCreate;
				// otherwise nothing happens.
				if(currentUserItem != null && !StringUtils.isNullOrEmpty(currentUserItem.email) && !StringUtils.isNullOrEmpty(currentUserItem.aPassword))
				{
					aEmailView.setText(currentUserItem.email);
					aPasswordView.setText(currentUserItem.aPassword);

					preLogin(currentUserItem.aPortalInfo.getPortal(), currentUserItem);
				}
			}
		}
		else
		{
			// Every other request code goes to onLoggedIn, which forwards it to the Facebook
			// service unless it was cancelled.
			onLoggedIn(requestCode, resultCode, data);
		}
	}

	/**
	 * Posts the dismissal to the main looper, so it can be called from any thread; because it runs
	 * later, isShowing can still return true right after this call.
	 */
	public static void dismissDialog(final DialogInterface dialog)
    {
        if(dialog != null)
        {
            new Handler(Looper.getMainLooper())
            {
                @Override
                public void handleMessage(Message msg)
                {
                    try
                    {
                        // An IllegalArgumentException from dismiss, which Android throws when the
                        // dialog's window is no longer attached, is ignored.
                        dialog.dismiss();
                    }
                    catch(IllegalArgumentException e){}
                }
            }.sendEmptyMessage(0);
        }
    }
	
	public void hidePopup()
	{
		hidePopupBackground();
	}
	
	/**
	 * Hides the action bar and shows the overlay; callers then make one popup layout visible on
	 * top of it.
	 */
	public void showPopupBackground()
	{
		getActionBarHelper().hideItself();
		findViewById(R.id.popup_background_layout).setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the overlay and both popup layouts, so whichever popup was open closes, then restores
	 * the action bar.
	 */
	public void hidePopupBackground()
	{
		RelativeLayout popupLayout = (RelativeLayout)findViewById(R.id.popup_background_layout);
		popupLayout.setVisibility(View.GONE);
		
		LinearLayout popupVerificationLayout = (LinearLayout)findViewById(R.id.popup_account_verification_layout);
		if(popupVerificationLayout != null)
			popupVerificationLayout.setVisibility(View.GONE);

		LinearLayout popupPasswordReminderLayout = (LinearLayout)findViewById(R.id.popup_password_reminder_layout);
		if(popupPasswordReminderLayout != null)
			popupPasswordReminderLayout.setVisibility(View.GONE);
		
		getActionBarHelper().displayItself();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Starts as true so the back key is always consumed here rather than passed to the
		// superclass.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{	
			RelativeLayout popupBackgroundLayout = (RelativeLayout)findViewById(R.id.popup_background_layout);
			// Back closes an open popup first; only with no popup does it mark app exit and
			// finish.
			if(popupBackgroundLayout.isShown())
			{
				hidePopup();
			}
			else
			{
				Finals.IF_EXIT_APP = true;
				finish();
			}
		}
		else 
		{
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}
	
	@Override
	public void onLoggedIn(int reqCode, int resultCode, Intent data)
	{
		// A cancelled result only hides the progress; any other result goes to the Facebook
		// service, which takes the results of its login flow.
		if(resultCode == RESULT_CANCELED) hideProgressDialog();
		else getFacebookService().onLoggedIn(reqCode, resultCode, data);
	}
	
	@Override
	public void hideProgressDialog()
	{
		// The superclass hides the dialog shown by showProgressDialog; aDialog is separate and is
		// dismissed here synchronously, unlike with dismissDialog.
		super.hideProgressDialog();
		if(aDialog!=null)
		{
			aDialog.dismiss();
		}
	}
	
	@Override
	public void Response(final LanreRaDataLink.RequestData.EType requestType, final Object handle, final String response, final pl.weltarix.lanrera.enums.EOperationStatus status) 
	{
		// The data link may call this off the UI thread, so all handling is moved onto it.
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// Switches on the m_Type of the handle cast to RequestData, not on the requestType
				// parameter, so handle must be a RequestData.
				switch(((LanreRaDataLink.RequestData) handle).m_Type)
				{
					case RESEND_CONFIRMATION_LINK:
					{
						if(status == pl.weltarix.lanrera.enums.EOperationStatus.OK)
						{
							showInfo(getString(R.string.sending_account_verification_success));
						}
						else
						{
							showInfo(getString(R.string.sending_account_verification_failed));
						}
						
						// Stops the multi-request downloader once the reply has been handled.
						DataLinkManager.getInst().getDataLink().killMultiRequestDownloader();
					}
					break;
					case POST_PASSWORD_REMIND:
					{
						showInfo(getString(R.string.sending_password_success));
						DataLinkManager.getInst().getDataLink().killMultiRequestDownloader();
					}
						
					break;
					default:
						// Any other request type's status is handled exactly like a connect
						// result.
						handleResult(status);
					break;
				}
			}
		});
	}
	
	// Continues with the actual login once the pre-login check answers OK
	private class TestResponseListener implements com.zalnotor.tokulibraryandroid.connection.IRequestResponseListener
	{
		/**
		 * Portal and user item captured when preLogin runs, so login can run later with the same
		 * arguments.
		 */
		private EPortalType portalType;
		private MUserItem currentUserItem;
		private TestResponseListener(EPortalType portalType, MUserItem currentUserItem)
		{
			this.portalType = portalType;
			this.currentUserItem = currentUserItem;
		}

		@Override
		public void onResponse(EOperationStatus eOperationStatus, String s, Object o) 
		{
			// On OK the flag is reset and login is posted to the UI thread; BLOCKED only records
			// the flag and leaves the dialog up; any other status changes nothing.
			if (eOperationStatus == EOperationStatus.OK) {
				returnFlag = EOperationStatus.OK;

				LoginActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						login(portalType, currentUserItem);
					}
				});
			}
			else if(eOperationStatus == EOperationStatus.BLOCKED)
			{
				returnFlag = EOperationStatus.BLOCKED;
			}
		}
	}

	private void preLogin(EPortalType portalType)
	{
		// A null user makes LANRERA_SERVER read the fields and makes FACEBOOK start the Facebook
		// service unless the bypass is on.
		preLogin(portalType, null);
	}

	private void preLogin(final EPortalType portalType, MUserItem currentUserItem)
	{
		final TestResponseListener responseListener = new TestResponseListener(portalType, currentUserItem);
		// With a network, a cancelable dialog is shown first; without one, login is called
		// directly, and it then reports that there is no internet.
		if (isNetworkAvaliable())
		{
			aDialog = ProgressDialog.show(LoginActivity.this, getString(R.string.login_header),
					getString(R.string.login_in_progress_text));
			aDialog.setCancelable(true);
			aDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// The switch has only a default case, so cancelling finishes the activity and
					// marks app exit for every portal.
					switch (portalType) {
						default: {
							Finals.IF_EXIT_APP = true;
							finish();
						}
					}
				}
			});
			// A previously BLOCKED check selects the testFun overload that also takes true.
			if (returnFlag == EOperationStatus.BLOCKED) {
				LanreRaPageIndicator.testFun(LoginActivity.this, true, responseListener);
			} else
				LanreRaPageIndicator.testFun(this, responseListener);
		}
		else
			login(portalType, currentUserItem);
	}

	private void login(final EPortalType portalType, MUserItem currentUserItem)
	{
		// The network is checked again because login may run well after preLogin's check.
		if(isNetworkAvaliable())
		{
			// When checkGPS returns false, the login stops and only the progress dialog is
			// dismissed.
			if(DialogUtils.checkGPS(LoginActivity.this))
			{
				switch(portalType)
				{
					case LANRERA_SERVER:
					{
						MUserItem cui = null;
						if(currentUserItem == null)
						{
							String login = aEmailView.getText().toString();
							String password = aPasswordView.getText().toString();
							
							// An empty email or password dismisses the dialog, shows a toast, and
							// breaks out of the LANRERA_SERVER case without connecting.
							if (login.equals("") || password.equals(""))
					        {
					        	dismissDialog(aDialog);
					        	LanreRaToast.showToast(this, getString(R.string.login_data_error), Toast.LENGTH_LONG, Gravity.BOTTOM);
					        	break;
					        }
							else
							{
								MUserItem storededUserItem = StorageInfo.getCurrentUser(getApplicationContext());
								
								// The stored item is reused only when the typed email matches it:
								// stored "a@b" with typed "a@b" keeps its portal info and language
								// and only takes the new password, while typed "c@d" builds a
								// fresh LANRERA_SERVER item using the OS language.
								if(storededUserItem != null && storededUserItem.email != null && storededUserItem.email.equals(login))
								{
									cui = storededUserItem;
									cui.aPassword = password;
								}
								else
								{
									cui = new MUserItem(new JPortalInformation());
									cui.email = login;
									cui.aPassword = password;
									cui.aPortalInfo.setPortal(EPortalType.LANRERA_SERVER);
									cui.setChannelsLanguage(LanreRaUtils.getSeeBeedOsLanguage());
								}
							}
						}
						else
							cui = currentUserItem;
						
						// Credentials must be set before AsynchronousConnect, which connects with
						// them.
						DataLinkManager.getInst().getDataLink().SetCredentials(cui);
						// AsynchronousConnect returns an immediate status; the final status
						// arrives later in the callback, which dismisses the dialog and calls
						// handleResult on the UI thread.
						pl.weltarix.lanrera.enums.EOperationStatus op = DataLinkManager.getInst().getDataLink().AsynchronousConnect(EPortalType.LANRERA_SERVER, this, new IAsyncConnectCallback()
						{
							@Override
							public void ConnectionOperationStatus(final pl.weltarix.lanrera.enums.EOperationStatus status)
							{
								aUiHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										if(aDialog.isShowing()) dismissDialog(aDialog);
										handleResult(status);
									}
								});
							}
						}, cui.getChannelsLanguage());
						// A non-OK immediate status is dismissed and reported through handleResult
						// right away.
						if(op != pl.weltarix.lanrera.enums.EOperationStatus.OK)
						{
							if(aDialog.isShowing())
								aDialog.dismiss();
							handleResult(op);
						}
					}
					break;
					case FACEBOOK:
					{
						if(aIfBypassFacebookLogin)
						{
							// With the bypass on, the given item, which can be the stored user
							// from auto-login or a click, is connected without the Facebook
							// service.
							doServerLogin(portalType, currentUserItem);
						}
						else
						{
							getFacebookService().startLogin(this, ISocialPortalService.EOrigin.NOT_SPECIFIED, new ISocialPortalService.ISocialPortalListener() {

								@Override
								public void updateProgress(EStatusCode statusCode, Object tag) {
									switch(statusCode)
									{
										// Only FACEBOOK_FINALIZING changes the progress display;
										// other codes are ignored.
										case FACEBOOK_FINALIZING:
											showProgressDialog(getString(R.string.FacebookText), "Finalizing ...");
											break;
									}
									
								}
								
								@Override
								public void success(EStatusCode statusCode, Object tag) 
								{
									// The tag is the signed-in MUserItem; its channel language
									// comes from the user previously stored under the same id, or
									// else from the OS language.
									aCurrentUserItem = (MUserItem)tag;
									MUserItem previousUser = StorageInfo.getUser(getApplicationContext(), aCurrentUserItem.getUserId(), MUserItem.class);
									
									if(previousUser != null)
									{
										aCurrentUserItem.setChannelsLanguage(previousUser.getChannelsLanguage());
									}
									else
									{
										aCurrentUserItem.setChannelsLanguage(LanreRaUtils.getSeeBeedOsLanguage());
									}
									
									// Set so a later Facebook login skips the Facebook service and
									// uses aCurrentUserItem directly.
									aIfBypassFacebookLogin = true;
									doServerLogin(portalType, aCurrentUserItem);
								}
								
								@Override
								public void failure(EStatusCode statusCode, Object tag)
								{
									// Any failure hides the progress and shows the generic
									// server-problem message.
									hideProgressDialog();
									showInfo(getString(R.string.status_server_problem_occured_));
								}
							}, currentUserItem);
						}
						
					}
					break;
				}
			}
			else
			{
				// GPS check failed, so only the dialog is dismissed.
				if(aDialog!=null&&aDialog.isShowing())
				{
					dismissDialog(aDialog);
				}
			}
		}
		else
		{
			// No network: the dialog is dismissed and a toast is shown, without calling
			// handleResult.
			if(aDialog!=null&&aDialog.isShowing())
			{
				dismissDialog(aDialog);
			}
			
			LanreRaToast.showToast(this, getString(R.string.status_no_internet_access));
		}
	}
	
	private void doServerLogin(EPortalType portalType, MUserItem currentUserItem)
	{
		// Only FACEBOOK is handled here; any other portal returns without doing anything.
		switch(portalType)
		{
			case FACEBOOK:
			{
				// Copies the portal username into nick before the credentials are set.
				currentUserItem.nick = currentUserItem.aPortalInfo.username;
			
				DataLinkManager.getInst().getDataLink().SetCredentials(currentUserItem);
				final pl.weltarix.lanrera.enums.EOperationStatus op = DataLinkManager.getInst().getDataLink().AsynchronousConnect(EPortalType.FACEBOOK, this, new IAsyncConnectCallback()
				{
					@Override
					public void ConnectionOperationStatus(final pl.weltarix.lanrera.enums.EOperationStatus status)
					{
						aUiHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								// handleResult runs before the dialogs are hidden, and on OK it
								// may already have finished the activity.
								handleResult(status);
								hideProgressDialog();
								if(aDialog.isShowing()) dismissDialog(aDialog);
							}
						});
					}
				}, currentUserItem.getChannelsLanguage());
				// Any non-OK immediate status shows the network-problem toast, whatever status was
				// returned.
				if(op != pl.weltarix.lanrera.enums.EOperationStatus.OK)
				{
					if(aDialog.isShowing()) dismissDialog(aDialog);	
					hideProgressDialog();
					LanreRaToast.showToast(this, getString(R.string.login_failed_network_problem));
				}
			}
			break;
		}
	}

	private void handleResult(pl.weltarix.lanrera.enums.EOperationStatus status)
    {
		switch (status) {
		case OK:
        	// RESULT_OK is set before the user is checked, so it stays set even when the null-user
        	// branch keeps the activity open.
        	setResult(RESULT_OK);
            MUserItem cui = DataLinkManager.getInst().getDataLink().getCurrentUserItem();
            
            if(cui == null)
            {
                LanreRaToast.showToast(this, getString(R.string.login_failed_network_problem));
            }
            else
            {
                // The password is kept only for LANRERA_SERVER users, read from the password
                // field; other portals store null, which later stops onCreate from prefilling.
                cui.aPassword = cui.aPortalInfo.getPortal()==EPortalType.LANRERA_SERVER?aPasswordView.getText().toString():null;
                // Saves the user with the PASSWORD_FIELD update type, then finishes the activity.
                StorageInfo.storeOrUpdateCurrentUser(this, cui, StorageInfo.EUserUpdateType.PASSWORD_FIELD);
                
                finish();
            }
			break;
		case ACCOUNT_NOT_VERIFIED:
			showVerificationPopup();
			break;
		case BAD_CREDENTIALS:
			showLoginErrorDialog(this, R.string.login_failed_bad_credentials);
			break;
		case BAD_VERSION:
			showLoginErrorDialog(this, R.string.login_failed_bad_version);
			break;
		case CORRUPT_DATA:
			showLoginErrorDialog(this, R.string.login_failed_corrupt_data);
			break;
		case NETWORK_NOT_AVAILABLE:
			DialogUtils.makeNetworkConnectionDialog(this).show();
			break;
		case NETWORK_PROBLEM:
			LanreRaToast.showToast(this, getString(R.string.login_failed_network_problem));
			break;
		case SERVER_ERROR:
			// SERVER_ERROR shows no message.
			break;
		case USER_IS_ALREADY_LOGGED_IN:
			LanreRaToast.showToast(this, getString(R.string.user_already_logged));
			break;
		default:
			// Any status not listed shows the generic login-problem toast.
			LanreRaToast.showToast(this, getString(R.string.login_problem));
			break;
		}
    }
    
    /**
     * Builds a modal alert with one OK button whose listener does nothing, so the button only
     * closes the alert.
     */
    private void showLoginErrorDialog(Context context, int stringId)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setMessage(stringId)
               .setPositiveButton(context.getString(R.string.ok_text), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {}});
    	AlertDialog alert = builder.create();
    	alert.show();
    }

	private void showVerificationPopup()
	{
		// The overlay is shown first; hidePopupBackground later hides both the overlay and this
		// layout.
		showPopupBackground();
		LinearLayout popupVerificationLayout = (LinearLayout)findViewById(R.id.popup_account_verification_layout);
		if(popupVerificationLayout != null)
			popupVerificationLayout.setVisibility(View.VISIBLE);
	}

	private void showPasswordReminderPopup()
	{
		// Same pattern as the verification popup: overlay first, then the reminder layout if it
		// exists.
		showPopupBackground();
		LinearLayout popupPasswordReminderLayout = (LinearLayout)findViewById(R.id.popup_password_reminder_layout);
		if(popupPasswordReminderLayout != null)
			popupPasswordReminderLayout.setVisibility(View.VISIBLE);
	}
}
