/*
 * Lets a user ask for a password reminder by e-mail. The send button checks the field, shows a
 * progress dialog and passes the address to the shared data link, with this activity as the
 * listener. Response closes the dialog and, on an OK transport status, reads the JSON status and
 * message to choose which message to show. A successful reminder finishes the screen once its info
 * dialog is closed.
 */
package pl.weltarix.lanrera.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lanrera.R;

import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.core.DataLinkManager;
import pl.weltarix.lanrera.core.connection.LanreRaDataLink;
import pl.weltarix.lanrera.enums.EOperationStatus;
import pl.weltarix.lanrera.helpers.DialogUtils;
import pl.weltarix.lanrera.helpers.LanreRaToast;
import pl.weltarix.lanrera.helpers.LanreRaUtils;
import pl.weltarix.lanrera.listeners.IDialogListener;
import pl.weltarix.lanrera.listeners.IRequestResponseListener;
import pl.weltarix.lanrera.model.json.JServerResponse;

public class PasswordRememberActivity extends ABaseActionBarActivity implements IRequestResponseListener
{
		
	private EditText aEmailView;
	private Button aSendButton;
	
	private ProgressDialog  aDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_remember_layout);
		
		TextView headerView = (TextView)findViewById(R.id.header_view);
		headerView.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.color.beta_themed_blue_color));
		
		final ScrollView scrollView = (ScrollView)(findViewById(R.id.scroll_view));
		scrollView.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.color.beta_themed_light_grey_color));
		
		aEmailView = (EditText)findViewById(R.id.email_view);
		aSendButton = (Button)findViewById(R.id.send_button);
		aSendButton.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.drawable.beta_themed_btn_b_selector));
		aSendButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// Only a completely empty field is rejected; text made only of spaces is sent as
				// it is.
				String email = aEmailView.getText().toString();
				if (email.equals(""))
				{
					LanreRaToast.showToast(PasswordRememberActivity.this, getString(R.string.empty_fields_error), Toast.LENGTH_LONG, Gravity.BOTTOM);
				}
				else
				{
					// aDialog is set only here and Response dismisses it, so a response is
					// expected only after this call.
					aDialog = ProgressDialog.show(PasswordRememberActivity.this, getString(R.string.forgot_password_header), getString(R.string.sending_password));
					DataLinkManager.getInst().getDataLink().remindPassword(PasswordRememberActivity.this, email);		
				}
			}
		});
	}
	
	/**
	 * Empty: this screen does nothing with a login result.
	 */
	@Override
	public void onLoggedIn(int requestCode, int resultCode, Intent data){}		
	
	@Override
	public void Response(LanreRaDataLink.RequestData.EType requestType, Object handle, String response, EOperationStatus status)
	{
		// Relies on the send button having created aDialog before any response.
		if (aDialog.isShowing()){
			aDialog.dismiss();
		}
		switch (status)
		{
			case OK:
			{
				// An OK status only means the request got through; the status field in the JSON
				// body decides the outcome. Status error with the user-does-not-exist message
				// shows the wrong-email text, any other error shows the generic failure, and ok
				// shows the success text. Any other body status shows nothing.
				Gson gson = new Gson();
				JServerResponse sr = gson.fromJson(response, JServerResponse.class);
				if (sr.status.equals("error")){
					if (sr.message.equals(Finals.UserDoesntExistMessage)){
						showInfo(getString(R.string.sending_password_wrong_email),getString(R.string.app_name),null);
					}
					else{
						showInfo(getString(R.string.sending_password_failed),getString(R.string.app_name),null);
					}
				}
				else if (sr.status.equals("ok")){
					// Closing the success dialog finishes the screen, whatever action was chosen.
					showInfo(getString(R.string.sending_password_success),getString(R.string.forgot_password_header), new IDialogListener()
					{
						@Override
						public void onDialogClosed(EChosenAction action)
						{
							PasswordRememberActivity.this.finish();
						}
					});
				}
				break;
			}
			// Transport failures show a toast or the connection dialog and keep the form open, so
			// the user can send again.
			case NETWORK_PROBLEM:
			{
				LanreRaToast.showToast(this, getString(R.string.login_failed_network_problem));
				break;
			}
			case SERVER_ERROR:
			{
				LanreRaToast.showToast(this, getString(R.string.status_server_problem_occured_));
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
