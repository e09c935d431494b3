package pl.weltarix.lanrera.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrera.R;

import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.core.DataLinkManager;
import pl.weltarix.lanrera.core.connection.LanreRaDataLink;
import pl.weltarix.lanrera.enums.EOperationStatus;
import pl.weltarix.lanrera.model.MUserItem;
import pl.weltarix.lanrera.model.MWarning;

/**
 * The dialogs the screens share. Each is a LanreRaAlertDialog holding a message and a row of
 * buttons; the confirming button has id android.R.id.button1 and the refusing one
 * android.R.id.button2. The make... methods return the dialog unshown.
 */
public class DialogUtils
{
	/**
	 * Told the outcome of a confirmed request: 0 when it succeeded (or had already been done).
	 */
	public interface IDialogResultListener
	{
		void setResult(int result);
	}

	//---------------------------------------------------------------------------------------------
	// dialogs
	//---------------------------------------------------------------------------------------------

	public static Dialog makeNetworkConnectionDialog(Activity activity)
	{
		return makeDialog(activity, activity.getString(R.string.InformativeMessageBoxTitle), activity.getString(R.string.status_no_internet_access), activity.getString(R.string.ok_text), null, null);
	}

	/**
	 * Asks whether to close the application. Yes ends it the way the login screen's Back does, so
	 * that the main screen's onDestroy clears the app's content.
	 */
	public static void showCloseDialog(Context context, final Activity activity)
	{
		makeDialog(context, context.getString(R.string.InformativeMessageBoxTitle), context.getString(R.string.close_app_question), context.getString(R.string.yes), context.getString(R.string.no), new Runnable()
		{
			@Override
			public void run()
			{
				Finals.IF_EXIT_APP = true;
				activity.finish();
			}
		}).show();
	}

	/**
	 * Returns true when a location provider is enabled. Otherwise offers the location settings and
	 * returns false.
	 */
	public static boolean checkGPS(final Activity activity)
	{
		LocationManager lManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if (lManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || lManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		{
			return true;
		}

		makeDialog(activity, activity.getString(R.string.InformativeMessageBoxTitle), activity.getString(R.string.location_disabled_question), activity.getString(R.string.yes), activity.getString(R.string.no), new Runnable()
		{
			@Override
			public void run()
			{
				activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		}).show();
		return false;
	}

	/**
	 * Confirms reporting the warning as outdated, then asks the server to delete it. The data link
	 * tells the outcome. A warning that is no longer known (null) gets no dialog.
	 */
	public static void showDeleteWarningDialog(final Activity activity, final MWarning warning)
	{
		if (warning == null)
		{
			return;
		}

		makeDialog(activity, activity.getString(R.string.warning_delete_button), activity.getString(R.string.warning_delete_question), activity.getString(R.string.yes), activity.getString(R.string.no), new Runnable()
		{
			@Override
			public void run()
			{
				DataLinkManager.getInst().getDataLink().DeleteWarningFromServer(warning, activity);
			}
		}).show();
	}

	/**
	 * Confirms a "+" (a star) or a "-" (a block) for the creator of a notification. For "+" the
	 * data link tells the listener; a block is told here once its request is queued.
	 */
	public static Dialog makeRateConfirmationDialog(Activity activity, final boolean positive, final String notificationId, final MUserItem creator, final IDialogResultListener listener)
	{
		return makeDialog(activity, activity.getString(R.string.ocen_uytkownia), activity.getString(positive ? R.string.rate_positive_question : R.string.rate_negative_question), activity.getString(R.string.yes), activity.getString(R.string.no), new Runnable()
		{
			@Override
			public void run()
			{
				LanreRaDataLink lDataLink = DataLinkManager.getInst().getDataLink();
				if (positive)
				{
					lDataLink.AssignStarToUserForMessage(creator, notificationId, listener);
				}
				else
				{
					EOperationStatus lStatus = (lDataLink.getWarning(notificationId) != null)
							? lDataLink.BlockUserForWarning(creator, notificationId)
							: lDataLink.BlockUserForMessage(creator, notificationId);
					if (lStatus == EOperationStatus.OK)
					{
						listener.setResult(0);
					}
				}
			}
		});
	}

	//---------------------------------------------------------------------------------------------
	// building
	//---------------------------------------------------------------------------------------------

	/**
	 * Every button closes the dialog; the confirming one then runs onYes. noText null leaves one
	 * button.
	 */
	private static Dialog makeDialog(Context context, String title, String message, String yesText, String noText, Runnable onYes)
	{
		LanreRaAlertDialog lDialog = new LanreRaAlertDialog(context);
		lDialog.setTitle(title);

		LinearLayout lLayout = new LinearLayout(context);
		lLayout.setOrientation(LinearLayout.VERTICAL);
		TextView lMessage = new TextView(context);
		lMessage.setId(android.R.id.message);
		lMessage.setPadding(20, 20, 20, 20);
		lMessage.setText(message);
		lLayout.addView(lMessage);

		LinearLayout lButtons = new LinearLayout(context);
		addButton(lDialog, lButtons, android.R.id.button1, yesText, onYes);
		if (noText != null)
		{
			addButton(lDialog, lButtons, android.R.id.button2, noText, null);
		}
		lLayout.addView(lButtons);

		lDialog.setContentView(lLayout);
		return lDialog;
	}

	private static void addButton(final Dialog dialog, LinearLayout buttons, int id, String text, final Runnable action)
	{
		Button lButton = new Button(dialog.getContext());
		lButton.setId(id);
		lButton.setText(text);
		lButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				if (action != null)
				{
					action.run();
				}
			}
		});
		buttons.addView(lButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	}
}
