/*
 * Provides a base activity that locks the screen to portrait and initializes the shared
 * DataLinkManager with the application context. It routes the menu inflater, options menu, title
 * changes and post-create through an AActionBarHelper. It also manages one message dialog and one
 * progress dialog. Dialog work is posted with runOnUiThread, so callers need not be on the UI
 * thread, and showing either dialog first hides the other if it is showing. Subclasses also get
 * list-view access, a network check and file logging.
 */
package pl.weltarix.lanrera.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalnotor.tokulibraryandroid.activities.ABaseFragmentActivity;
import com.lanrera.R;

import pl.weltarix.lanrera.core.DataLinkManager;
import pl.weltarix.lanrera.helpers.LanreRaUtils;
import pl.weltarix.lanrera.helpers.actionbarcompat.AActionBarHelper;
import pl.weltarix.lanrera.listeners.IDialogListener;
import pl.weltarix.lanrera.model.json.MChannel;
import pl.weltarix.lanrera.services.ISocialPortalService;
import pl.weltarix.lanrera.services.ISocialPortalServiceProvider;
import pl.weltarix.lanrera.services.SFacebookService;

public abstract class ABaseActionBarActivity extends ABaseFragmentActivity implements ISocialPortalServiceProvider, ISocialPortalService.IOnLoggedInListener {
	/**
	 * Replaced by a new dialog on every showInfo call, so hideInfo only ever hides the most
	 * recently created message dialog.
	 */
	private AlertDialog pMessageDialog;
	/**
	 * Created on the first showProgressDialog call and reused afterwards; its cancel listener is
	 * attached only at creation, so the listener passed to later calls is not used.
	 */
	private ProgressDialog pProgressDialog;
	/**
	 * Built during field initialization, before onCreate runs, so the helper exists for every
	 * lifecycle callback below.
	 */
	final AActionBarHelper mActionBarHelper = AActionBarHelper.createInstance(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActionBarHelper.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Only the first activity created while s_Context is null sets the static context and
		// becomes the data link's activity context; later activities leave both unchanged.
		if (DataLinkManager.s_Context == null) {
			DataLinkManager.s_Context = getApplicationContext();
			DataLinkManager.getInst();
			DataLinkManager.getInst().getDataLink().setActivityContext(this);
		}
	}

	@Override
	protected void onResume() {
		// Repeats the onCreate initialization whenever s_Context is null at resume, and does it
		// before super.onResume so subclass onResume code after its super call sees an initialized
		// manager.
		if (DataLinkManager.s_Context == null) {
			DataLinkManager.s_Context = getApplicationContext();
			DataLinkManager.getInst();
			DataLinkManager.getInst().getDataLink().setActivityContext(this);
		}
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public MenuInflater getMenuInflater() {
		// Hands the platform inflater to the helper, which returns the inflater menus are actually
		// built with.
		return mActionBarHelper.getMenuInflater(super.getMenuInflater());
	}

	@Override
	public FragmentManager getSupportFragmentManager() {
		return super.getSupportFragmentManager();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean retValue = false;
		// The non-short-circuit OR means super.onCreateOptionsMenu always runs, even when the
		// helper already returned true.
		retValue |= mActionBarHelper.onCreateOptionsMenu(menu);
		return retValue | super.onCreateOptionsMenu(menu);
	}

	public void setChannelSelection(MChannel channel) {
		mActionBarHelper.setChannelSelection(channel);
	}

	@Override
	public ISocialPortalService getSocialPortalService() {
		return null;
	}

	@Override
	public ISocialPortalService getFacebookService() {
		return SFacebookService.getFacebookServiceSingleton();
	}
	
	public void setListAdapter(ListAdapter adapter) {
		// Expects the content layout to hold a ListView with id android.R.id.list; otherwise
		// findViewById yields null and setAdapter throws a NullPointerException.
		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setAdapter(adapter);
	}

	public void showInfo(String message) {
		showInfo(message, null);
	}

	public void showInfo(String message, final IDialogListener messageDialogListener) {
		showInfo(message, getString(R.string.InformativeMessageBoxTitle), messageDialogListener);
	}
	
	public void showInfo(
			String message, 
			final String title, 
			final IDialogListener messageDialogListener) 
	{
		// Null button texts select the single neutral Close button in the full overload.
		showInfo(message, title, null, null, messageDialogListener);
	}
	
	public void showInfo(
			String message, 
			final String yesButtonText, 
			final String noButtonText, 
			final IDialogListener messageDialogListener) 
	{
		showInfo(message, getString(R.string.InformativeMessageBoxTitle), yesButtonText, noButtonText, messageDialogListener);
	}

	public void showInfo(
			final String message, 
			final String title, 
			final String yesButtonText, 
			final String noButtonText, 
			final IDialogListener messageDialogListener) 
	{
		// The isShowing check runs on the calling thread, while the hide itself is posted to the
		// UI thread.
		if ((pProgressDialog != null) && pProgressDialog.isShowing()) {
			hideProgressDialog();
		}
		
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ABaseActionBarActivity.this);
				pMessageDialog = builder.create();

				pMessageDialog.setTitle(title);
				pMessageDialog.setMessage(message);
				
				// With no yes text, only a neutral button labelled with the close string is added,
				// and it reports OK; the no text is ignored in this case.
				if(yesButtonText == null){
					pMessageDialog.setButton(DialogInterface.BUTTON_NEUTRAL, yesButtonText != null ? yesButtonText : getString(R.string.close), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							hideInfo();
							if (messageDialogListener != null) {
								messageDialogListener.onDialogClosed(IDialogListener.EChosenAction.OK);
							}
						}
					});
				} else {
										
					// For example, showInfo(msg, "Retry", null, listener) gets only a positive
					// Retry button reporting YES, because the negative button needs a non-null
					// noButtonText.
					if(yesButtonText != null){
						pMessageDialog.setButton(DialogInterface.BUTTON_POSITIVE, yesButtonText != null ? yesButtonText : getString(R.string.close), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								hideInfo();
								if (messageDialogListener != null) {
									messageDialogListener.onDialogClosed(IDialogListener.EChosenAction.YES);
								}
							}
						});
					}
					
					if(noButtonText != null){
						pMessageDialog.setButton(DialogInterface.BUTTON_NEGATIVE, noButtonText != null ? noButtonText : getString(R.string.close), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								hideInfo();
								if (messageDialogListener != null) {
									messageDialogListener.onDialogClosed(IDialogListener.EChosenAction.NO);
								}
							}
						});
					}
				}

				// Back-button cancellation reports DISMISS; button clicks call hideInfo, which
				// hides without cancelling, so they report only their own action.
				if(messageDialogListener != null){
					pMessageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(
								DialogInterface dialog) {
							messageDialogListener.onDialogClosed(IDialogListener.EChosenAction.DISMISS);
						}
					});
				}
				
				pMessageDialog.show();
			}
		});
	}
	
	/**
	 * Uses hide rather than dismiss, so the dialog stays attached to the window until it is
	 * replaced.
	 */
	public void hideInfo() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (pMessageDialog != null) pMessageDialog.hide();
			}
		});
	}

	public void showProgressDialog(String title, String message) {
		showProgressDialog(title, message, null);
	}
	
	public void showProgressDialog(final String title, final String message, final IDialogListener progressDialogListener) {
		if ((pMessageDialog != null) && pMessageDialog.isShowing()) {
			hideInfo();
		}
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// An existing dialog, whether hidden or dismissed, is retitled and shown again
				// rather than recreated.
				if(pProgressDialog != null){
					pProgressDialog.setTitle(title);
					pProgressDialog.setMessage(message);
					pProgressDialog.show();
				} else {
					// ProgressDialog.show creates and displays the dialog at once;
					// setCancelable(true) lets the back button cancel it, which fires the listener
					// below with DISMISS.
					pProgressDialog = ProgressDialog.show(ABaseActionBarActivity.this, title, message);
					pProgressDialog.setCancelable(true);
					
					pProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							if(progressDialogListener!=null){
								progressDialogListener.onDialogClosed(IDialogListener.EChosenAction.DISMISS);
							}
						}
					});
				}
			}
		
		});
	}

	public void hideProgressDialog() {
		hideProgressDialog(false);
	}
	
	/**
	 * false only hides the dialog; true dismisses it, yet the field keeps the reference, so the
	 * next showProgressDialog call shows that same object again.
	 */
	public void hideProgressDialog(final boolean ifDismissDialog) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (pProgressDialog != null) {
					if (!ifDismissDialog)
						pProgressDialog.hide();
					else 
						pProgressDialog.dismiss();	   				    
				}
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mActionBarHelper.onPostCreate(savedInstanceState);
	}

	protected AActionBarHelper getActionBarHelper() {
		return mActionBarHelper;
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		// The helper sees the new title before the framework applies it.
		mActionBarHelper.onTitleChanged(title, color);
		super.onTitleChanged(title, color);
	}

	protected ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}
	
	/**
	 * Returns true only when the connectivity service exists, has an active network, and that
	 * network reports connected; every other case returns false.
	 */
	protected boolean isNetworkAvaliable() {
		boolean state = false;
		ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			NetworkInfo ni = manager.getActiveNetworkInfo();
			if (ni != null)
				state = ni.isConnected();
		}
		return state;
	}
	
	protected void logToFile(String text) {
		LanreRaUtils.logToFile(getApplicationContext(), text);
	}
}
