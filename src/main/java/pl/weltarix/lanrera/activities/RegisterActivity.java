/*
 * Collects a nick, an e-mail and a password and registers a new account through the shared data
 * link, with this activity as the listener for the answer. Response closes the progress dialog,
 * stops the data link's multi-request downloader and, on an OK status, reads the JSON reply. An
 * error reply shows a message. An ok reply stores a new current user built from the typed e-mail
 * and password and ends the screen with RESULT_OK. Network failures show a toast or a connection
 * dialog and keep the form open.
 */
package pl.weltarix.lanrera.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lanrera.R;

import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.core.DataLinkManager;
import pl.weltarix.lanrera.core.StorageInfo;
import pl.weltarix.lanrera.core.connection.LanreRaDataLink;
import pl.weltarix.lanrera.enums.EOperationStatus;
import pl.weltarix.lanrera.helpers.DialogUtils;
import pl.weltarix.lanrera.helpers.LanreRaToast;
import pl.weltarix.lanrera.helpers.LanreRaUtils;
import pl.weltarix.lanrera.listeners.IRequestResponseListener;
import pl.weltarix.lanrera.model.MUserItem;
import pl.weltarix.lanrera.model.json.JPortalInformation;
import pl.weltarix.lanrera.model.json.JServerResponse;

public class RegisterActivity extends ABaseActionBarActivity implements IRequestResponseListener
{

	/**
	 * Public request code for callers that start this screen for a result; success is reported
	 * with RESULT_OK.
	 */
	public static final int REGISTER_REQUEST_CODE = 10001;

	private EditText aNickView;
	private EditText aEmailView;
	private EditText aPasswordView;
	private Button aSendButton;
	private CheckBox aAcceptView;

	private ProgressDialog  aDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_view);

		TextView registerHeader = (TextView)findViewById(R.id.register_view);
		registerHeader.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.color.beta_themed_blue_color));

		final ScrollView scrollView = (ScrollView)(findViewById(R.id.scroll_view));
		scrollView.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.color.beta_themed_light_grey_color));

		final TextView registerAgreement = (TextView)findViewById(R.id.register_agreement_view);
		// LinkMovementMethod makes the links in the agreement text clickable.
		registerAgreement.setMovementMethod(LinkMovementMethod.getInstance());

		aAcceptView = (CheckBox)findViewById(R.id.accept_view);
		aNickView = (EditText)findViewById(R.id.nick_view);
		aEmailView = (EditText)findViewById(R.id.email_view);
		aPasswordView = (EditText)findViewById(R.id.password_view);
		aSendButton = (Button)findViewById(R.id.send_button);
		aSendButton.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.drawable.beta_themed_btn_b_selector));
		aSendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Accepting the rules is checked first. After that only the e-mail and the
				// password must be non-empty, so the nick may be blank, and strings of spaces pass
				// the check.
				if (!aAcceptView.isChecked())
				{
					showInfo(getString(R.string.accept_rules_required_message));
				}
				else
				{
					String nick = aNickView.getText().toString();
					String email = aEmailView.getText().toString();
					String password = aPasswordView.getText().toString();
					if (email.equals("") || password.equals(""))
					{
						LanreRaToast.showToast(RegisterActivity.this, getString(R.string.empty_fields_error), Toast.LENGTH_LONG, Gravity.BOTTOM);
					}
					else
					{
						aDialog = ProgressDialog.show(RegisterActivity.this, getString(R.string.register_header), getString(R.string.register_in_progress_text));
						// Response dismisses aDialog, which is created only here, so no response
						// should arrive before this call.
						DataLinkManager.getInst().getDataLink().register(RegisterActivity.this, nick, email, password);
					}
				}
			}
		});
	}

	@Override
	public void onLoggedIn(int requestCode, int resultCode, Intent data){}

	@Override
	public void Response(LanreRaDataLink.RequestData.EType requestType, Object handle, String response, EOperationStatus status)
	{
		if (aDialog.isShowing())
			aDialog.dismiss();
		
		// Runs for every status, before the result is handled.
		DataLinkManager.getInst().getDataLink().killMultiRequestDownloader();
		
		switch (status)
		{
			case OK:
			{
				Gson gson = new Gson();
				JServerResponse serverResponse = gson.fromJson(response, JServerResponse.class);
				// An OK status only means the reply arrived; the body's status decides the
				// outcome. error with the user-exists message shows its own text, other errors
				// show a generic one, and a status that is neither leaves the form as it is.
				if (serverResponse.status.equals("error"))
				{
					if (serverResponse.message.equals(Finals.UserAlreadyExistsMessage))
					{
						showInfo(getString(R.string.registration_user_exists),getString(R.string.register_header), null);
					}
					else
					{
						showInfo(getString(R.string.registration_failed_message),getString(R.string.register_header), null);
					} 
				}
				else if (serverResponse.status.equals("ok"))
				{
					// The stored user is built from the fields as they read now, not from the
					// values that were sent. The nick is not stored, and apart from the e-mail,
					// the password and the portal info, no field of the new MUserItem is set here.
					MUserItem currentUserItem = new MUserItem();
					String email = aEmailView.getText().toString();
					String password = aPasswordView.getText().toString();
					currentUserItem.aPassword = password;
					currentUserItem.email = email;

					JPortalInformation portalInfo = new JPortalInformation();
					// Marks the stored account as belonging to the LanreRa server portal.
					portalInfo.setPortal(JPortalInformation.EPortalType.LANRERA_SERVER);
				    currentUserItem.aPortalInfo = portalInfo;
					StorageInfo.storeCurrentUser(this, currentUserItem);

					// The caller sees RESULT_OK only after the user has been stored.
					setResult(Activity.RESULT_OK);
					finish();
				}
				break;
			}
			case NETWORK_PROBLEM:
			{
				LanreRaToast.showToast(this, getString(R.string.login_failed_network_problem));
				break;
			}
			// A server error only closes the dialog, with no message shown.
			case SERVER_ERROR:
			{
				break;
			}
			case NETWORK_NOT_AVAILABLE:
			{
				DialogUtils.makeNetworkConnectionDialog(this).show();
				break;
			}
			default:
			{
				LanreRaToast.showToast(this, getString(R.string.status_server_problem_occured_));
				break;
			}
		}

	}
}
