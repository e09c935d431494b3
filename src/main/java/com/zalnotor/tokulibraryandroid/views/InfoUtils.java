package com.zalnotor.tokulibraryandroid.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.annotation.Nullable;

import com.zalnotor.tokulibraryandroid.R;
import com.zalnotor.tokulibraryandroid.interfaces.IBuilder;
import com.zalnotor.tokulibraryandroid.utils.StringUtils;

/**
 * Wraps one message dialog and one progress dialog for a single activity. Showing one kind hides
 * the other one first. All dialog work is posted with runOnUiThread, so after detach() every show
 * or hide method throws a NullPointerException on aActivity.
 */
public class InfoUtils
{
	private AlertDialog aMessageDialog;
	private ProgressDialog aProgressDialog;

	private Activity aActivity;

	/**
	 * interface defining method for fetching InfoUtils
	 */
	public interface IInfoUtilsFetcher
	{
		public InfoUtils getInfoUtils();
	}

	/**
	 *
   *A user or programmer provided listener in order to make his code react on termination of dialogs.
	 *
	 */
	public interface IDialogListener
	{
    /**
    * The enumeration defining all possible ways for the dialog to be closed by the user, which later can be matched in the onClosed method.
    *
    */
		public enum EChoice
		{
			/**
			 * The ok button was pressed.
			 */
			OK,
			/**
			 * The yes button was pressed.
			 */
			YES,
			/**
			 * The no button was pressed.
			 */
			NO,
			/**
			 * The dialog was cancelled without pressing a button.
			 */
			DISMISS,
			/**
			 * The neutral button was pressed.
			 */
			NEUTRAL
		}

		/**
		 * Method called by tokuLibrary as soon as the user has closed a dialog (e.g. by pressing a button or by cancelling it).
		 *
		 * @param pChoice The event that caused the dialog close.
		 */
		public void onClosed(EChoice pChoice);
	}

	/**
	 * Constructor.
	 *
	 * @param pActivity the activity "owning" the InfoUtils object.
	 * @throws NullPointerException if the activity is null
	 */
	public InfoUtils(Activity pActivity)
	{
		this(pActivity,null);
	}

	/**
	 * Constructor.
   *
	 * @param pActivity the activity "owning" the InfoUtils object.
	 * @param pMessageDialogListener the default listener for message dialogs shown without an explicit listener.
	 * @throws NullPointerException if the activity is null
	 */
	public InfoUtils(Activity pActivity,IDialogListener pMessageDialogListener) throws NullPointerException
	{
		if (pActivity == null)
			throw new NullPointerException();

		aActivity = pActivity;
		aDialogListener = pMessageDialogListener;
	}

	/**
	 * Detach InfoUtils from reference to activity it has been attached with during constructor/hide all popups/set activity reference to null
	 *
	 *
	 */
	public void detach()
	{
		// Dialogs are closed before aActivity is cleared, because hideInfo and
		// deleteProgressDialog need it to post their work.
		if (aProgressDialog != null)
				deleteProgressDialog();
		if (aMessageDialog != null)
				hideInfo(true);

			// Without this, the no-listener showInfo overloads would keep notifying a listener
			// that may belong to the detached activity.
			aDialogListener = null;
		aActivity = null;
	}

	/**
	 * Default listener used for message dialogs shown without an explicit listener.
	 */
	private IDialogListener aDialogListener;

	/**
	 * Shows a short info message.
	 *
	 * @param pMessage the message to show.
	 */
	public void showInfo(String pMessage)
	{
		showInfo(pMessage, aDialogListener);
	}

	/**
	 * Shows a short info message. (with a custom title)
	 *
	 * @param pMessage the message to show.
	 */
	public void showInfo(String pMessage,String pMessageTitle)
	{
		showInfo(pMessage, pMessageTitle, aDialogListener);
	}

	/**
	 * Shows a short info message.
	 *
	 * @param pMessage the message to show.
	 */
	public void showInfo(String pMessage, IDialogListener pDialogListener)
	{
		showInfo(pMessage, aActivity.getString(R.string.informative_message_box_title),pDialogListener);
	}

	/**
	 * Shows a short info message. (with a custom title)
	 *
	 * @param pMessage the message to show.
	 */
	public void showInfo(String pMessage, String pTitle, IDialogListener pDialogListener)
	{
		showInfo(pMessage, pTitle, aActivity.getString(R.string.ok), null, pDialogListener);
	}

	/**
	 * Shows a short info message.
	 *
	 * @param pMessage the message to show.
	 */
	public void showInfo(String pMessage, String pYesButtonText, String pNoButtonText, IDialogListener pDialogListener)
	{
		showInfo(pMessage, aActivity.getString(R.string.informative_message_box_title), pYesButtonText, pNoButtonText, pDialogListener);
	}

	/**
	 * Shows a short info message. (with a custom title)
	 *
	 * @param pMessage the message to show.
	 */
	public void showInfo(String pMessage, String pTitle, String pYesButtonText, String pNoButtonText, IDialogListener pDialogListener)
	{
		showInfo(pMessage, pTitle, pYesButtonText, pNoButtonText, null, pDialogListener);
	}

	/**
	 * Shows a short info message. (with a custom title)
	 *
	 * @param pMessage the message to show.
	 */
	public void showInfo(String pMessage, String pTitle, @Nullable String pYesButtonText, @Nullable String pNoButtonText, @Nullable String pNeutralButtonText, @Nullable IDialogListener pMessageDialogListener)
	{
		// setTitle replaces the builder's default title even when pTitle is null.
		showInfo(new MessageDialogParams.Builder(aActivity.getResources(), pMessage).setTitle(pTitle).setYesButtonText(pYesButtonText).setNoButtonText(pNoButtonText).setNeutralButtonText(pNeutralButtonText).setDialogListener(pMessageDialogListener).build());
	}

	/**
	 * The isShowing check runs on the calling thread. The progress dialog is hidden rather than
	 * dismissed, so a later showProgressDialog reuses it.
	 */
	public void showInfo(final MessageDialogParams pMessageDialogParams)
	{
		//if a progress dialog is currently displayed hide it
		if (aProgressDialog != null && aProgressDialog.isShowing())
		{
			hideProgressDialog();
		}

		//notify user about incoming message
		aActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Checked inside the runnable because detach() may clear aActivity between posting
				// and running.
				if (aActivity != null)
				{
					//configure message dialog
					AlertDialog.Builder lAlertDialogBuilder = new AlertDialog.Builder(aActivity).setTitle(pMessageDialogParams.aTitle).setMessage(pMessageDialogParams.aMessage);
					
					// Each call builds a new dialog and replaces the reference. hideInfo and
					// showHiddenInfo then act only on the newest dialog.
					aMessageDialog = lAlertDialogBuilder.create();

					// True when exactly one of the three texts is non-null. That case gets a
					// single neutral button that reports OK, whichever slot the text came from.
					// Example: yes "" with the other two null gives the close_text label, because
					// getOkButtonText skips empty strings. When all three are null, the else
					// branch adds no buttons and the dialog can only be cancelled.
					if ((pMessageDialogParams.aYesButtonText == null && pMessageDialogParams.aNoButtonText == null && pMessageDialogParams.aNeutralButtonText != null) ||
						((pMessageDialogParams.aYesButtonText == null && pMessageDialogParams.aNoButtonText != null && pMessageDialogParams.aNeutralButtonText == null) ||
						((pMessageDialogParams.aYesButtonText != null && pMessageDialogParams.aNoButtonText == null && pMessageDialogParams.aNeutralButtonText == null))))
					{
						aMessageDialog.setButton(AlertDialog.BUTTON_NEUTRAL, pMessageDialogParams.getOkButtonText() != null ? pMessageDialogParams.getOkButtonText() : aActivity.getString(R.string.close_text), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface pDialog, int pWhich)
							{
								hideInfo();
								
								if (pMessageDialogParams.aDialogListener != null)
									pMessageDialogParams.aDialogListener.onClosed(IDialogListener.EChoice.OK);
							}
						});
						//set up ok button
					}
					else
					{
						//set up Yes Button
						if (pMessageDialogParams.aYesButtonText != null)
						{
							aMessageDialog.setButton(DialogInterface.BUTTON_POSITIVE, pMessageDialogParams.aYesButtonText != null ? pMessageDialogParams.aYesButtonText : aActivity.getString(R.string.close_text), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface pDialog, int pWhich)
								{
									hideInfo();

									if (pMessageDialogParams.aDialogListener != null)
										pMessageDialogParams.aDialogListener.onClosed(IDialogListener.EChoice.YES);
								}
							});
						}

						//set up No button
						if (pMessageDialogParams.aNoButtonText != null)
						{
							aMessageDialog.setButton(DialogInterface.BUTTON_NEGATIVE, pMessageDialogParams.aNoButtonText != null ? pMessageDialogParams.aNoButtonText : aActivity.getString(R.string.close_text), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface pDialog, int pWhich)
								{
									hideInfo();
									
									if (pMessageDialogParams.aDialogListener != null)
										pMessageDialogParams.aDialogListener.onClosed(IDialogListener.EChoice.NO);
								}
							});
						}

						//set up neutral button
						if (pMessageDialogParams.aNeutralButtonText != null)
						{
							aMessageDialog.setButton(AlertDialog.BUTTON_NEUTRAL, pMessageDialogParams.aNeutralButtonText != null ? pMessageDialogParams.aNeutralButtonText : aActivity.getString(R.string.close_text), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface pDialog, int pWhich)
								{
									hideInfo();

									if (pMessageDialogParams.aDialogListener != null)
										pMessageDialogParams.aDialogListener.onClosed(IDialogListener.EChoice.NEUTRAL);
								}
							});
						}
					}

					//set up dialog listener used also when escaping is possible
					if (pMessageDialogParams.aDialogListener != null)
						aMessageDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								pMessageDialogParams.aDialogListener.onClosed(IDialogListener.EChoice.DISMISS);
							}
						});
													 
					//indicate that the user still needs to confirm the new message					
					aMessageDialog.show();
				}
			}
		});
	}
	
	/**
	 * Hides the currently displayed message dialog (if any).
	 */
	public void hideInfo()
	{
		// Hides without dismissing, so showHiddenInfo can bring the same dialog back.
		hideInfo(false);
	}
	
	/**
	 * Hides the currently displayed message dialog (if any).
	 *
	 * @param destroyMessageDialog defines if the message dialog gets dismissed instead of only hidden.
   */
	public void hideInfo(boolean destroyMessageDialog)
	{
		aActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				//check If we currently displaying a message
				if (aMessageDialog != null)
				{		
					// Neither branch clears aMessageDialog. showHiddenInfo therefore shows it
					// again even after a dismiss.
					if (destroyMessageDialog)
						//destroy message dialog to free up ressources
						aMessageDialog.dismiss();
					else
						//just hide the message dialog
						aMessageDialog.hide();
				}
			}
		});
	}

	/**
	 * Shows the message dialog again after it got hidden by calling the hideMessage method.
   *
	 */
	public void showHiddenInfo()
	{
		//check If we currently have a hidden message
		if (aMessageDialog != null && !aMessageDialog.isShowing())
		{
			aActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					aMessageDialog.show();
				}
			});
		}

	}

	public void showPreviousInfo()
	{
		showHiddenInfo();
	}
	
	/**
	 * show the info message by simply wrapping the showInfo with same parameters and setting a bunch of default values.
	 */
	public void showMessage(String pMessage,String pYesButtonText,String pNoButtonText)
	{
		showMessage(pMessage, pYesButtonText, pNoButtonText, null);
	}

	/**
	 * show the info message by simply wrapping the showInfo with same parameters.
	 */
	public void showMessage(String pMessage, String pYesButtonText, String pNoButtonText, IDialogListener pDialogListener)
	{
		showInfo(pMessage, pYesButtonText, pNoButtonText, pDialogListener);
	}

	/**
	 * see "hideInfo"
	 */
	public void hideMessage()
	{
		hideInfo();
	}

	/**
	 * Displays a progress dialog that is intended to be removed manually.
	 *
	 * @param pMessage the message to show.
	 */
	public void showProgressDialog(String pMessage)
	{
		showProgressDialog(pMessage,false);
	}

	/**
	 * Displays a progress dialog that is intended to be removed manually.
	 *
	 * @param pMessage the message to show.
	 */
	public void showProgressDialog(String pMessage,boolean pIsCancellable)
	{
		showProgressDialog(aActivity.getString(R.string.informative_message_box_title), pMessage, pIsCancellable, null);
	}

	/**
	 * Supplying a listener makes the dialog cancellable so that DISMISS can actually be reported.
	 * The overloads without a listener default to not cancellable.
	 */
	public void showProgressDialog(String pMessage, IDialogListener pDialogListener)
	{
		showProgressDialog(aActivity.getString(R.string.informative_message_box_title), pMessage,true,pDialogListener);
	}

	/**
	 * Displays a progress dialog that is intended to be removed manually. Dialog will not be cancellable.
	 *
	 * @param pTitle         the title of the dialog.
	 * @param pMessage  the message to show.
	 */
	public void showProgressDialog(String pTitle,String pMessage)
	{
		showProgressDialog(pTitle, pMessage,false,null);
	}

	public void showProgressDialog(String pTitle, String pMessage, IDialogListener pDialogListener)
	{
		showProgressDialog(pTitle,pMessage,true,pDialogListener);
	}

	/**
	 * Displays a progress dialog that is intended to be removed manually.
	 */
	public void showProgressDialog(String pTitle, String pMessage, boolean pIsCancellable, final IDialogListener pDialogListener)
	{
		showProgressDialog(new ProgressDialogParams.Builder(aActivity.getResources(),pMessage).setTitle(pTitle).setCancellable(pIsCancellable).setDialogListener(pDialogListener).build());
	}

	/**
	 * An existing progress dialog is reused: its title and message are replaced and it is shown
	 * again. Otherwise ProgressDialog.show creates one that is already visible. The cancel
	 * listener is replaced on every call, so only the latest params' listener is notified.
	 */
	public void showProgressDialog(final ProgressDialogParams pProgressDialogParams)
	{
		//if any message dialog is currently displayed hide it
		if (aMessageDialog != null && aMessageDialog.isShowing())
		{
			hideInfo();
		}

		aActivity.runOnUiThread(new Runnable()
		{
			public void run()
					{
						// As in showInfo: detach() may clear aActivity between posting and running.
						if (aActivity == null)
							return;

						if (aProgressDialog != null)
						{
							aProgressDialog.setTitle(pProgressDialogParams.aTitle);
							aProgressDialog.setMessage(pProgressDialogParams.aMessage);

							aProgressDialog.show();
						}
						else
						{
							aProgressDialog = ProgressDialog.show(aActivity, pProgressDialogParams.aTitle, pProgressDialogParams.aMessage);
						}

						// Applied after the dialog is visible, so it covers both the reused and
						// the freshly created dialog.
						aProgressDialog.setCancelable(pProgressDialogParams.aIsCancellable);
						aProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								if (pProgressDialogParams.aDialogListener != null)
									pProgressDialogParams.aDialogListener.onClosed(IDialogListener.EChoice.DISMISS);
							}
						});
					}
				});
	}

	/**
	 * Hides the currently displayed progress dialog (if any).
	 */
	public void hideProgressDialog()
	{
		hideProgressDialog(false);
	}

	/**
	 * Hides the currently displayed progress dialog (if any).
	 *
	 * @param destroyProgressDialog defines if the progress dialog gets dismissed instead of only hidden.
	 */
	public void hideProgressDialog(boolean destroyProgressDialog)
	{
		aActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				//check If we currently displaying a message
				if (aProgressDialog != null)
				{
					if (destroyProgressDialog)
						//destroy message dialog to free up ressources
						aProgressDialog.dismiss();
					else
						//just hide the message dialog
						aProgressDialog.hide();
				}
			}
		});
	}

	/**
	 * Dismisses but keeps the reference. The next showProgressDialog calls show() on this same
	 * instance.
	 */
	public void deleteProgressDialog()
	{
		aActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				//check If we currently displaying a message
				if (aProgressDialog != null)
				{
					//destroy message dialog to free up ressources
					aProgressDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Hides any message or progress dialog that might be currently displayed.
   */
	public void hideAllPopups()
	{
		// Uses hide, not dismiss, so both dialogs stay available for reuse.
		if (aMessageDialog != null && aMessageDialog.isShowing())
		{
			hideMessage();
		}

		if (aProgressDialog != null && aProgressDialog.isShowing())
		{
			hideProgressDialog();
		}
	}

	/**
	 * showProgressDialog reads only the title, message, cancellable flag and listener. Any button
	 * texts set on the builder are ignored.
	 */
	public static final class ProgressDialogParams extends ADialogParams
	{
		private final boolean aIsCancellable;

		private ProgressDialogParams(Builder pBuilder)
		{
			super(pBuilder);

			aIsCancellable = pBuilder.aIsCancellable;
		}

		public static final class Builder extends ABuilder<ProgressDialogParams,Builder>
		{
			/**
			 * Defaults to false, so the dialog is not cancellable unless set.
			 */
			private boolean aIsCancellable;

			public Builder(Resources pResources,String pMessage)
			{
				super(pResources,pMessage);
			}

			/**
			 * @param pIsCancellable defines if the dialog can be dismissed by any back button/gesture events available, which param value is by default false.
			 */
			public Builder setCancellable(boolean pIsCancellable)
			{
				aIsCancellable = pIsCancellable;

				return this;
			}

			public ProgressDialogParams build()
			{
				return new ProgressDialogParams(this);
			}
		}
	}

	public static final class MessageDialogParams extends ADialogParams
	{
		private MessageDialogParams(Builder pBuilder)
		{
			super(pBuilder);
		}

		public static final class Builder extends ABuilder<MessageDialogParams,Builder>
		{
			public Builder(Resources pResources,String pMessage)
			{
				super(pResources,pMessage);
			}

			public MessageDialogParams build()
			{
				return new MessageDialogParams(this);
			}
		}
	}

	/**
	 * The remind-later text is stored in the neutral slot and reported as NEUTRAL. If only one of
	 * the three texts is given, the single button reports OK instead.
	 */
	public static final class RateDialogParams extends ADialogParams
	{
		private RateDialogParams(Builder pBuilder)
		{
			super(pBuilder);
		}

		public static final class Builder extends ABuilder<RateDialogParams,Builder>
		{
			public Builder(Resources pResources,String pRateMessage)
			{
				super(pResources,pRateMessage);
			}

			/**
			 * see "setRateMessage"
			 */
			@Override
			@Deprecated
			public Builder setMessage(String pMessage)
			{
				return super.setMessage(pMessage);
			}

			/**
			 * same thing as setMessage
			 */
			public Builder setRateMessage(String pRateMessage)
			{
				super.setMessage(pRateMessage);

				return this;
			}

			/**
			 * see "setRemindLaterButtonText"
			 */
			@Override
			@Deprecated
			public Builder setNeutralButtonText(String pNeutralButtonText)
			{
				return super.setNeutralButtonText(pNeutralButtonText);
			}

			/**
			 * same thing as setNeutralButtonText
			 */
			public Builder setRemindLaterButtonText(String pRemindLaterButtonText)
			{
				super.setNeutralButtonText(pRemindLaterButtonText);

				return this;
			}

			public RateDialogParams build()
			{
				return new RateDialogParams(this);
			}
		}
	}

	/**
   * represents dialog params as used by tokuLibrary AlertDialog Wrapper.
	 *
	 */
	public static abstract class ADialogParams
	{
		protected final String aTitle;
		protected final String aMessage;
		protected final String aYesButtonText;
		protected final String aNeutralButtonText;
		protected final String aNoButtonText;

		protected final IDialogListener aDialogListener;

		/**
		 * Self-typed generic so that the shared setters return the concrete builder for chaining.
		 * The unchecked cast holds only while each subclass passes itself as
		 * SpecificDialogParamsBuilder, as the three builders here do.
		 */
		public abstract static class ABuilder<SpecificDialogParams,SpecificDialogParamsBuilder extends ABuilder<SpecificDialogParams,?>> implements IBuilder<SpecificDialogParams>
		{
			private IDialogListener aDialogListener;
			private String aMessage;
			private String aNeutralButtonText;
			private String aNoButtonText;
			private String aTitle;
			private String aYesButtonText;
			private Resources aResources;

			/**
			 * pResources must be non-null, because the default title is read from it right away.
			 * setMessage does not touch aResources, so calling it first is harmless.
			 */
			public ABuilder(Resources pResources,String pMessage)
			{
				setMessage(pMessage);

				aResources = pResources;

				setTitle(aResources.getString(R.string.informative_message_box_title));
			}

			public SpecificDialogParamsBuilder setTitle(String pTitle)
			{
				aTitle = pTitle;

				return (SpecificDialogParamsBuilder) this;
			}

			public SpecificDialogParamsBuilder setMessage(String pMessage)
			{
				aMessage = pMessage;

				return (SpecificDialogParamsBuilder) this;
			}

			public SpecificDialogParamsBuilder setYesButtonText(String pYesButtonText)
			{
				aYesButtonText = pYesButtonText;

				return (SpecificDialogParamsBuilder) this;
			}

			public SpecificDialogParamsBuilder setOkButtonText()
			{
				return setOkButtonText(aResources.getString(R.string.close_text));
			}

			/**
			 * "OK" has no slot of its own; it writes the yes text.
			 */
			public SpecificDialogParamsBuilder setOkButtonText(String pOkButtonText)
			{
				aYesButtonText = pOkButtonText;

				return (SpecificDialogParamsBuilder) this;
			}

			public SpecificDialogParamsBuilder setNeutralButtonText(String pNeutralButtonText)
			{
				aNeutralButtonText = pNeutralButtonText;

				return (SpecificDialogParamsBuilder) this;
			}

			public SpecificDialogParamsBuilder setNoButtonText(String pNoButtonText)
			{
				aNoButtonText = pNoButtonText;

				return (SpecificDialogParamsBuilder) this;
			}

			public SpecificDialogParamsBuilder setDialogListener(IDialogListener pDialogListener)
			{
				aDialogListener = pDialogListener;

				return (SpecificDialogParamsBuilder) this;
			}
		}

		/**
		 * Copies every field, so later changes to the builder do not affect params that were
		 * already built.
		 */
		private ADialogParams(ABuilder<?, ?> pBuilder)
		{
			aTitle = pBuilder.aTitle;
			aMessage = pBuilder.aMessage;
			aYesButtonText = pBuilder.aYesButtonText;
			aNeutralButtonText = pBuilder.aNeutralButtonText;
			aNoButtonText = pBuilder.aNoButtonText;
			aDialogListener = pBuilder.aDialogListener;
		}

		@Nullable
		protected String getOkButtonText()
		{
			// Order is yes, then neutral, then no; empty strings are skipped. Returns null when
			// all three are null or empty.
			return StringUtils.isNotEmpty(aYesButtonText) ? aYesButtonText : StringUtils.isNotEmpty(aNeutralButtonText) ? aNeutralButtonText : StringUtils.isNotEmpty(aNoButtonText) ?  aNoButtonText : null;
		}
	}

	/**
	 * shows a rate alert dialog
	 * 
	 * @param pTitle                        The title of the rate dialog.
	 * @param pRateMessage                  The message of the rate dialog.
	 * @param pYesButtonText                The Yes button description.
	 * @param pRemindLaterButtonText        The remind later button description.
	 * @param pNoButtonText                 The No button description.
	 * @param pSelectionListener            If provided the method will be notified about the users choice when the dialog disappears.
	 */
	public void showRateDialog(@Nullable String pTitle, @Nullable String pRateMessage, @Nullable String pYesButtonText, @Nullable String pRemindLaterButtonText, @Nullable String pNoButtonText, @Nullable IDialogListener pSelectionListener)
	{
		showRateDialog(new RateDialogParams.Builder(aActivity.getResources(), pRateMessage).setTitle(pTitle).setYesButtonText(pYesButtonText).setRemindLaterButtonText(pRemindLaterButtonText).setNoButtonText(pNoButtonText).setDialogListener(pSelectionListener).build());
	}

	public void showRateDialog(final RateDialogParams pRateDialogParams)
	{
		// Routed through the message-dialog path, so the button layout and listener rules of
		// showInfo apply unchanged.
		showInfo(pRateDialogParams.aMessage, pRateDialogParams.aTitle, pRateDialogParams.aYesButtonText, pRateDialogParams.aNoButtonText, pRateDialogParams.aNeutralButtonText, pRateDialogParams.aDialogListener);
	}
}
