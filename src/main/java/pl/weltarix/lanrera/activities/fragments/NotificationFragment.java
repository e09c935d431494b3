/*
 * Shows one notification (a message, warning or advertisement) as a slide in a carousel. It
 * inflates a single layout and themes its buttons and background by notification type and expiry.
 * It also wires the reply, warning, map, site and rate/block actions. newInstance registers the
 * fragment on the notification as its play-state and expiry listener, so playback progress, stop
 * and expiry reach the slide through those callbacks and repaint the avatar frame, volume icon,
 * progress bar and background. The host activity is cast to IOnSlideListener in onAttach and to
 * MainActivity in several handlers, so it has to be both. The playback drawables are static, so
 * every slide shares them.
 */
package pl.weltarix.lanrera.activities.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnotor.tokulibraryandroid.customviews.ButtonWithIcon;
import com.zalnotor.tokulibraryandroid.utils.StringUtils;
import com.lanrera.R;

import java.io.InputStream;
import java.util.List;

import pl.weltarix.lanrera.activities.ABaseActionBarActivity;
import pl.weltarix.lanrera.activities.MainActivity;
import pl.weltarix.lanrera.core.DataLinkManager;
import pl.weltarix.lanrera.core.StorageInfo;
import pl.weltarix.lanrera.core.connection.LanreRaDataLink;
import pl.weltarix.lanrera.helpers.DialogUtils;
import pl.weltarix.lanrera.helpers.LanreRaUtils;
import pl.weltarix.lanrera.helpers.audioprocessing.AudioRecorder;
import pl.weltarix.lanrera.helpers.customcontrols.LanreRaStars;
import pl.weltarix.lanrera.model.ANotification;
import pl.weltarix.lanrera.model.MAdvertisement;
import pl.weltarix.lanrera.model.MLocation;
import pl.weltarix.lanrera.model.MMessage;
import pl.weltarix.lanrera.model.MUserItem;
import pl.weltarix.lanrera.model.MWarning;

/**
 * The fragment is built through newInstance. The empty constructor leaves the notification null,
 * and onCreateView then inflates a bare layout with no views bound.
 */
public class NotificationFragment extends Fragment implements
		AudioRecorder.IRecordingListener,
		ANotification.IPlayStateListener,
		ANotification.IExpiredStateChangedListener
		{
	/**
	 * Set only by newInstance. Most methods below dereference it without a null check, and they
	 * also assume onCreateView has already bound the views.
	 */
	private ANotification aNotification = null;
	
	
	private TextView aRatingTitle = null;
	private ButtonWithIcon aFooterActionButton = null;
	private ButtonWithIcon aOutdatedButton = null;
	private ButtonWithIcon aHelpfulButton = null;
	private Button aCloseButton = null;
	private ButtonWithIcon aPositiveButton = null;
	private ButtonWithIcon aBlockButton = null;
	/**
	 * Taken from the host activity in onAttach. It receives reply, push-to-talk stop and
	 * star-popup events.
	 */
	private IOnSlideListener aOnSlideListener = null;
	private View aMainContainer = null;
	private ImageView aAvatarFrame = null, aVolumeImage = null;
	private ProgressBar aPlaybackPb = null;
	private ImageView aAvatarImage = null;
	
	/**
	 * Set true by a long click on the reply button and false by a plain click. The touch listener
	 * reads it so that lifting the finger ends only a push-to-talk recording.
	 */
	private boolean aPushToTalkMode = false;
	
	/**
	 * Created in onCreate on the main thread, so runnables posted to it run on the UI thread.
	 * onStoppedPlaying uses it for that reason.
	 */
	private Handler aUiHandler = null;
	
	/**
	 * Shared by every instance and loaded lazily in onCreate. Because of the null checks, the
	 * themed resource is resolved only on the first load in the process.
	 */
	public static Drawable aFrameNotPlaying, aFramePlaying;
	public static Drawable aVolumeOnDrawable, aVolumeOffDrawable;
	
	/**
	 * Wires the fragment to the notification before the fragment is attached, so play and expiry
	 * events can arrive even before the view exists. A null notification gives a fragment that
	 * shows only the empty layout.
	 */
	public static NotificationFragment newInstance(ANotification notification)
	{
		NotificationFragment nf = new NotificationFragment();
		nf.aNotification = notification;
		
		if (notification != null)
		{
			notification.aPlayStateListener = nf;
			notification.setExpiringListener(nf);
		}
		
		return nf;
	}
	
	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon screen orientation changes).
	 */
	public NotificationFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// When the static data-link context is missing, the manager is set up here with the
		// application context, and the data link gets this activity as its activity context. Views
		// and handlers below call DataLinkManager.getInst() and expect it to be ready.
		if (DataLinkManager.s_Context == null)
		{
			DataLinkManager.s_Context = getActivity().getApplicationContext();
			DataLinkManager.getInst();
			DataLinkManager.getInst().getDataLink().setActivityContext(getActivity());
		}
		
		aUiHandler = new Handler();
		
		// Each drawable is loaded only if no earlier instance has loaded it. Each one is themed
		// through LanreRaUtils.getThemedResource for the current activity.
		if (aFramePlaying == null)
			aFramePlaying = getResources().getDrawable(LanreRaUtils.getThemedResource(getActivity(), R.drawable.beta_themed_avatar_frame_selected));
		if (aFrameNotPlaying == null)
			aFrameNotPlaying = getResources().getDrawable(LanreRaUtils.getThemedResource(getActivity(), R.drawable.beta_themed_avatar_frame));
		if (aVolumeOnDrawable == null)
			aVolumeOnDrawable = getResources().getDrawable(LanreRaUtils.getThemedResource(getActivity(), R.drawable.beta_themed_volume_on));
		if (aVolumeOffDrawable == null)
			aVolumeOffDrawable = getResources().getDrawable(LanreRaUtils.getThemedResource(getActivity(), R.drawable.beta_themed_volume_off));
	}
	
	@Override
	public void onResume() {
		// Repeats the setup from onCreate before super.onResume. This covers the case where the
		// static context is null again when the fragment resumes.
		if (DataLinkManager.s_Context == null)
		{
			DataLinkManager.s_Context = getActivity().getApplicationContext();
			DataLinkManager.getInst();
			DataLinkManager.getInst().getDataLink().setActivityContext(getActivity());
		}
		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;
		
		// With no notification, the plain layout is returned, and none of the fields or listeners
		// below are set.
		if (aNotification == null)
		{
			v = inflater.inflate(R.layout.notification_fragment_layout,
					container, false);
		}
		else
		{
			final ANotification.ENotificationType notificationType = aNotification.aNotificationType;
			MUserItem user = StorageInfo.getCurrentUser(getActivity());
			// userid may be null. Every check below that compares it against the creator first
			// tests it for null, and treats a null id like the creator's own notification.
			String userid = user.getUserId();
			
			// Get root.
			v = inflater.inflate(R.layout.notification_fragment_layout,
						container, false);
			// The root view is tagged with the notification id as a String.
			v.setTag(new String("" + aNotification.m_ID));
			
			aRatingTitle = (TextView) v.findViewById(R.id.rating_title);
			
			aFooterActionButton = (ButtonWithIcon) v.findViewById(R.id.footer_action_button);
			
			aMainContainer = v.findViewById(R.id.main_container);
			
			// Only warnings show the outdated/helpful pair. Messages and advertisements instead
			// show the footer action button, with a label and icon chosen by type.
			if (notificationType == ANotification.ENotificationType.WARNING)
			{
				v.findViewById(R.id.warning_buttons_layout).setVisibility(View.VISIBLE);
				aOutdatedButton = (ButtonWithIcon) v.findViewById(R.id.outdated_button);
				aOutdatedButton.setBackgroundResource(LanreRaUtils.getThemedResource(getActivity(), R.drawable.beta_themed_btn_d_selector));
				aOutdatedButton.setIconSourceRes(LanreRaUtils.getThemedResource(getActivity(), R.drawable.beta_themed_message_outdated));
				aOutdatedButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						MWarning warning = DataLinkManager.getInst().getDataLink().getWarning(aNotification.m_ID);
						DialogUtils.showDeleteWarningDialog(getActivity(), warning);
					}
				});
				
				aHelpfulButton = (ButtonWithIcon) v.findViewById(R.id.helpful_button);
				aHelpfulButton.setIconSourceRes(LanreRaUtils.getThemedResource(getActivity(), R.drawable.beta_themed_message_helpful));
				// The helpful button has three states. A warning already marked as helpful gets a
				// disabled, expired-coloured button. Another user's warning, when the current user
				// id is known, gets a live button that extends the warning on the server. Anything
				// else gets the expired colour and no click listener.
				if (((MWarning)aNotification).aAlreadyMarkedAsHelpful)
				{
					aHelpfulButton.setEnabled(false);
					aHelpfulButton.setBackgroundResource(LanreRaUtils.getThemedResource(getActivity(), R.color.beta_themed_message_slide_expired_color));
				}
				else if (userid != null && !aNotification.m_Creator.getUserId().equals(userid))
				{
					aHelpfulButton.setBackgroundResource(LanreRaUtils.getThemedResource(getActivity(), R.drawable.beta_themed_btn_b_selector));
					aHelpfulButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							MWarning warning = DataLinkManager.getInst().getDataLink().getWarning(aNotification.m_ID);
							DataLinkManager.getInst().getDataLink().extendWarningOnServer(warning, null);
						}
					});
				}
				else
				{
					aHelpfulButton.setBackgroundResource(LanreRaUtils.getThemedResource(getActivity(), R.color.beta_themed_message_slide_expired_color));
				}
			}
			else if (notificationType == ANotification.ENotificationType.MESSAGE)
			{
				aFooterActionButton.setVisibility(View.VISIBLE);
				aFooterActionButton.setText(getActivity().getString(R.string.nagraj_odpowiedz));
				aFooterActionButton.setBackgroundResource(LanreRaUtils.getThemedResource(getActivity(), R.drawable.beta_themed_btn_a_selector));
				aFooterActionButton.setIconSourceRes(LanreRaUtils.getThemedResource(getActivity(), R.drawable.beta_themed_message_record));
			}
			else if (notificationType == ANotification.ENotificationType.ADVERTISEMENT)
			{
				aFooterActionButton.setVisibility(View.VISIBLE);
				aFooterActionButton.setText(getActivity().getString(R.string.ad_show_on_map));
				aFooterActionButton.setBackgroundResource(LanreRaUtils.getThemedResource(getActivity(), R.drawable.beta_themed_btn_b_selector));
				aFooterActionButton.setIconSourceRes(LanreRaUtils.getThemedResource(getActivity(), R.drawable.beta_themed_map_location));
			}
			
			// Picks the slide background colour from the type and the expired flag.
			// checkForNotificationExpiry, called at the end, applies the expired colours again and
			// also disables the buttons.
			if (aNotification.aExpired)
			{
				switch (notificationType) {
					case MESSAGE:
						aMainContainer.setBackgroundResource(LanreRaUtils.getThemedResource(getActivity(), R.color.beta_themed_message_slide_expired_color));
						break;
					case WARNING:
						aMainContainer.setBackgroundResource(LanreRaUtils.getThemedResource(getActivity(), R.color.beta_themed_warning_slide_expired_color));
						break;
					case ADVERTISEMENT:
						aMainContainer.setBackgroundResource(LanreRaUtils.getThemedResource(getActivity(), R.color.beta_themed_advertisement_slide_expired_color));
						break;
				}
			}
			else
			{
				switch (notificationType) {
				case MESSAGE:
					aMainContainer.setBackgroundResource(LanreRaUtils.getThemedResource(getActivity(), R.color.beta_themed_blue_color));
					break;
				case WARNING:
					aMainContainer.setBackgroundResource(LanreRaUtils.getThemedResource(getActivity(), R.color.beta_themed_red_color));
					break;
				case ADVERTISEMENT:
					aMainContainer.setBackgroundResource(LanreRaUtils.getThemedResource(getActivity(), R.color.beta_themed_green_color));
					break;
				}
			}
			
			setUserNameText(aNotification.m_Creator.nick, v);
			setCarModelText(aNotification.m_Creator.car, v);
			RelativeLayout ratingPopup = (RelativeLayout) v.findViewById(R.id.rating_container);
			ratingPopup.setBackgroundResource(LanreRaUtils.getThemedResource(getActivity(), R.color.beta_themed_blue_color));
			aPositiveButton = ((ButtonWithIcon)v.findViewById(R.id.positive_button));
			aPositiveButton.setBackgroundResource(LanreRaUtils.getThemedResource(getActivity(), R.drawable.beta_themed_btn_b_selector));
			aPositiveButton.setIconSourceRes(LanreRaUtils.getThemedResource(getActivity(), R.drawable.beta_themed_helpful));
			aBlockButton = ((ButtonWithIcon)v.findViewById(R.id.negative_button));
			aBlockButton.setBackgroundResource(LanreRaUtils.getThemedResource(getActivity(), R.drawable.beta_themed_btn_c_selector));
			aBlockButton.setIconSourceRes(LanreRaUtils.getThemedResource(getActivity(), R.drawable.beta_themed_block));
			aCloseButton = ((Button)v.findViewById(R.id.close_button));
			aCloseButton.setBackgroundResource(LanreRaUtils.getThemedResource(getActivity(), R.drawable.beta_themed_btn_d_selector));

			// Handle the "already rated" case
			if (aNotification.m_Creator.aReceivedStarFromUser)
			{
				aPositiveButton.setBackgroundResource(LanreRaUtils.getThemedResource(getActivity(), R.drawable.beta_themed_btn_b_pressed));
			}
			if (aNotification.m_Creator.aBlocked)
			{
				aBlockButton.setBackgroundResource(LanreRaUtils.getThemedResource(getActivity(), R.drawable.beta_themed_btn_c_pressed));
			}
			
			// The footer actions are wired only for someone else's notification, and only when the
			// current user id is known. On the user's own notification the button stays without
			// listeners and is greyed further down.
			if (userid != null && !aNotification.m_Creator.getUserId().equals(userid))
			{
				if (notificationType == ANotification.ENotificationType.WARNING)
				{
					aFooterActionButton.setOnClickListener(new View.OnClickListener() {	
						@Override
						public void onClick(View v) {
							MWarning warning = DataLinkManager.getInst().getDataLink().getWarning(aNotification.m_ID);
							DialogUtils.showDeleteWarningDialog(getActivity(), warning);
						}
					});
					// Returns false so the click listener still runs. The dialog here fires only
					// on ACTION_CANCEL while aPushToTalkMode is set.
					aFooterActionButton.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_CANCEL && aPushToTalkMode)
							{
								MWarning warning = DataLinkManager.getInst().getDataLink().getWarning(aNotification.m_ID);
								DialogUtils.showDeleteWarningDialog(getActivity(), warning);
							}
							return false;
						}
					});
				}
				else if (notificationType == ANotification.ENotificationType.MESSAGE)
				{
					// A plain click replies without push-to-talk. The long click below replies in
					// push-to-talk mode and returns true, which consumes the gesture so no click
					// follows it.
					aFooterActionButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							aPushToTalkMode = false;
							if (aOnSlideListener != null)
							{
								aOnSlideListener.onReplyClicked((MMessage)aNotification, false);
							}
						}
					});
					aFooterActionButton.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							aPushToTalkMode = true;
							if (aOnSlideListener != null)
							{
								aOnSlideListener.onReplyClicked((MMessage)aNotification, true);
							}
							return true;
						}
					});
					// Returns false so the click and long-click detection still gets the events.
					// On ACTION_UP or ACTION_CANCEL after a long click, the listener is told to
					// stop the reply recording.
					aFooterActionButton.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && aPushToTalkMode)
							{
								if (aOnSlideListener != null)
								{
									aOnSlideListener.onStopRecrodingReply();
								}
							}
							return false;
						}
					});
				}
				else if (notificationType == ANotification.ENotificationType.ADVERTISEMENT)
				{
					aFooterActionButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							MAdvertisement ad = (MAdvertisement) aNotification;
							double lat = ad.pLocation.aLatitude;
							double lng = ad.pLocation.aLongitude;
							
							// Builds a geo URI that centres on the point and labels it with the
							// creator nick. For example, lat 52.1, lng 21.0 and nick Shop give
							// geo:52.1,21.0?q=52.1,21.0(Shop).
							Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lng + "?"
									  + "q=" + lat + "," + lng + "(" + ad.m_Creator.nick + ")"));
							
							// Checks for a matching activity first, because startActivity throws
							// ActivityNotFoundException when no app handles the intent. Without
							// one, the host shows an info message instead.
							PackageManager manager = getActivity().getPackageManager();
							List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
							boolean isIntentSafe = infos.size() > 0;

							// Attempt to start an activity that can handle the Intent
							if (isIntentSafe) {
							    startActivity(intent);
							} else {
								((ABaseActionBarActivity)getActivity()).showInfo(getString(R.string.no_app_to_show_on_map));
							}
						}
					});
				}
			}
			
			aAvatarFrame = (ImageView) v.findViewById(R.id.avatar_frame);
			aAvatarFrame.setImageResource(LanreRaUtils.getThemedResource(getActivity(), R.drawable.beta_themed_avatar_frame));
			aAvatarImage = (ImageView)v.findViewById(R.id.avatar_image);
			aAvatarImage.setImageResource(LanreRaUtils.getThemedResource(getActivity(), R.drawable.beta_themed_avatar_default));
			// Tapping the avatar toggles playback of the notification. Progress then comes back
			// through onPlaybackUpdate and onStoppedPlaying.
			aAvatarImage.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (aNotification != null)
						aNotification.startStopItself();
				}
			});
			aVolumeImage = (ImageView) v.findViewById(R.id.volume_image);
			aVolumeImage.setImageResource(LanreRaUtils.getThemedResource(getActivity(), R.drawable.beta_themed_volume_off));
			aPlaybackPb = (ProgressBar) v.findViewById(R.id.playback_progress_bar);
			
			
			// The user's own notification gets a greyed footer button. This overrides the
			// type-specific background set above.
			if (userid != null && aNotification.m_Creator.getUserId().equals(userid))
			{
				aFooterActionButton.setBackgroundResource(LanreRaUtils.getThemedResource(getActivity(), R.color.beta_themed_message_slide_expired_color));
			}
			
			aCloseButton.setOnClickListener(new View.OnClickListener()
			{
			    @Override
			    public void onClick(View view)
			    {
			    	closeRatingPopup();
			    }
			});
			
			aPositiveButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The boolean selects a positive rating. Result 0 marks the button as pressed.
					DialogUtils.makeRateConfirmationDialog(getActivity(), true, aNotification.m_ID, aNotification.m_Creator, new DialogUtils.IDialogResultListener() {
						
						@Override
						public void setResult(int result) {
							if (result == 0)
							{
								aPositiveButton.setBackgroundResource(LanreRaUtils.getThemedResource(getActivity(), R.drawable.beta_themed_btn_a_pressed));
							}
						}
					}).show();
				}
			});
	
			aBlockButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Same confirmation dialog with false, for blocking the creator. Result 0
					// marks the block button as pressed.
					DialogUtils.makeRateConfirmationDialog(getActivity(), false, aNotification.m_ID, aNotification.m_Creator, new DialogUtils.IDialogResultListener() {
						
						@Override
						public void setResult(int result) {
							if (result == 0)
							{
								aBlockButton.setBackgroundResource(LanreRaUtils.getThemedResource(getActivity(), R.drawable.beta_themed_btn_c_pressed));
							}
						}
					}).show();
				}
			});	
			
			// Runs after aAvatarImage is bound, because it writes the cached bitmap into that
			// view.
			reloadAvatar();

			final View view = v;

			final LanreRaStars stars = (LanreRaStars) v.findViewById(R.id.stars);
			stars.setStars(aNotification.m_Creator.rating);
			
			// Hides the stars and shows the sending text while the notification is unsent. The
			// advertisement check right after hides the stars for ads either way.
			setNotificationSendState(aNotification.aIsSent);
			
			if (aNotification.aNotificationType == ANotification.ENotificationType.ADVERTISEMENT)
			{
				stars.setVisibility(View.GONE);
			}
			else if (userid != null && !aNotification.m_Creator.getUserId().equals(userid)) {
				// The stars open the rating popup only for another user's non-advertisement slide
				// that has not expired. The listener gets a callback whose onBack closes the
				// popup; its other methods do nothing.
				stars.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (!aNotification.aExpired) {
							((MainActivity) getActivity()).showPopupBackground(true);
							final RelativeLayout popupLayout = (RelativeLayout) view.findViewById(R.id.rating_container);
							popupLayout.setVisibility(View.VISIBLE);
							
							if (aOnSlideListener != null)
							{
								aOnSlideListener.onStarsClicked(
										new IOnSlideListener() {
											
											@Override
											public void onStopRecrodingReply() {}
											
											@Override
											public void onStarsClicked(
													IOnSlideListener callback) {
											}
											
											@Override
											public void onReplyClicked(MMessage messageReplyingTo, boolean isPushToTalkMode) {
											}
											
											@Override
											public void onBack() {
												if (popupLayout.getVisibility() == View.VISIBLE)
												{
													closeRatingPopup();
												}
											}
										});
							}
						}
					}
				});
			}
			
			// The flag is cleared before any playback starts, so a later rebuild of the view does
			// not autoplay again. A mock notification never autoplays. Other users' notifications
			// autoplay. The user's own notification autoplays only when echo is on.
			if (aNotification.aIsNewInCarousel)
			{
				aNotification.aIsNewInCarousel = false;
				
				// Check if should play.
				MUserItem cui = StorageInfo.getCurrentUser(getActivity());
				if (!aNotification.aIsMockNotification)
				{
					if (!aNotification.m_Creator.getUserId().equals(cui.getUserId()))
					{
						aNotification.startStopItself();
					}
					else
					{
						if (cui.aEcho)
							aNotification.startStopItself();
					}
				}
			}
			
			// Applies the expired look, then sets every button and popup label.
			checkForNotificationExpiry();
			updateTextViews();
			
		}
		
		return v;
	}
	
	@Override 
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity does not implement
		// IOnSlideListener.
		aOnSlideListener = (IOnSlideListener) activity;		
	}
	
	/**
	 * Returns true when the notification is expired, and false without touching any views
	 * otherwise. Messages grey out and disable the footer button. Warnings grey out and disable
	 * both warning buttons. Advertisements change only the background.
	 */
	public boolean checkForNotificationExpiry()
	{
		boolean ret = false;
		if (aNotification.aExpired)
		{
			int color = 0;
			switch (aNotification.aNotificationType)
			{
			case MESSAGE:
				color = R.color.beta_themed_message_slide_expired_color;
				aFooterActionButton.setBackgroundResource(LanreRaUtils.getThemedResource(aMainContainer.getContext(), R.color.beta_themed_message_slide_expired_color));
				aFooterActionButton.setEnabled(false);
				break;
			case WARNING:
				color = R.color.beta_themed_warning_slide_expired_color;
				aOutdatedButton.setBackgroundResource(LanreRaUtils.getThemedResource(aMainContainer.getContext(), color));
				aOutdatedButton.setEnabled(false);
				aHelpfulButton.setBackgroundResource(LanreRaUtils.getThemedResource(aMainContainer.getContext(), color));
				aHelpfulButton.setEnabled(false);
				break;
			case ADVERTISEMENT:
				color = R.color.beta_themed_advertisement_slide_expired_color;
				break;
			}
			aMainContainer.setBackgroundResource(LanreRaUtils.getThemedResource(aMainContainer.getContext(), color));
			ret = true;
		}
		return ret;
	}
	
	/**
	 * The visibility changes run on the UI thread, so this can be called from any thread. The
	 * recording rename runs on the calling thread, and only for the current user's own
	 * notification once it is sent.
	 */
	public void setNotificationSendState(final boolean ifSent)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				if (ifSent) {
					aMainContainer.findViewById(R.id.sending_notification_tv).setVisibility(View.GONE);
					aMainContainer.findViewById(R.id.stars).setVisibility(View.VISIBLE);
				} else {
					aMainContainer.findViewById(R.id.stars).setVisibility(View.GONE);
					((TextView)aMainContainer.findViewById(R.id.sending_notification_tv)).setText(getString(R.string.sending_message));
					aMainContainer.findViewById(R.id.sending_notification_tv).setVisibility(View.VISIBLE);
				}
			}
		});
		
		if (aNotification.aIfCreatedByCurrentUser)
		{
			if (ifSent)
				aNotification.renameRecording();
		}
	}
	
	/**
	 * Returns null when the fragment has no notification.
	 */
	public String getNotificationId() { return (aNotification != null ? aNotification.m_ID : null); }
	
	public ANotification getNotification() { return aNotification; }
	
	/**
	 * Sets the labels by type, then the rating-popup labels. It needs every view from onCreateView
	 * to be bound, including the warning buttons when the type is WARNING.
	 */
	public void updateTextViews() {
		switch (aNotification.aNotificationType)
		{
		case MESSAGE:
			aFooterActionButton.setText(getActivity().getString(R.string.nagraj_odpowiedz));
			break;
		case WARNING:
			aOutdatedButton.setText(getString(R.string.warning_delete_button));
			aHelpfulButton.setText(getString(R.string.warning_rank_positive_button));
			break;
		case ADVERTISEMENT:
			aFooterActionButton.setText(getActivity().getString(R.string.ad_show_on_map));
			break;
		}
		aPositiveButton.setText(getString(R.string.positive));
		aBlockButton.setText(getString(R.string.negative));
		aRatingTitle.setText(getString(R.string.ocen_uytkownia));
		aCloseButton.setText(getString(R.string.close));
	}
	
	/**
	 * Asks the notification to stop its own playback. Does nothing when there is no notification.
	 */
	public void stopPlaying()
	{
		if (aNotification != null)
		{
			aNotification.stopPlayingItself();
		}
	}
	@Override
	public void onDestroyView() {
		// Detaches the play-state listener so playback callbacks stop touching views that are
		// being destroyed.
		if (aNotification != null)
			aNotification.aPlayStateListener = null;
		super.onDestroyView();
	}
	
	/**
	 * Recording results are not used by this fragment.
	 */
	@Override
	public void onRecordingEnded(InputStream streamToSaveToFile, LanreRaDataLink.RequestData.EType format,
			MLocation recordingLocation, Object extraInfo) {
	}
	
	/**
	 * Lets MainActivity stop all other playbacks. It passes this notification along.
	 */
	@Override
	public void onStartedPlaying() {
		((MainActivity)getActivity()).stopAllPlaybacks(aNotification);
	}
	@Override
	public void onStoppedPlaying() {
		// Posted through the UI handler so the views reset on the UI thread. The progress bar goes
		// back to 0 and is hidden, and the frame and volume icon return to the not-playing
		// drawables.
		if (aAvatarFrame != null && aPlaybackPb != null)
			aUiHandler.post(new Runnable()
			{
				@Override
				public void run() {
					aAvatarFrame.setImageDrawable(aFrameNotPlaying);
					aVolumeImage.setImageDrawable(aVolumeOffDrawable);
					aPlaybackPb.setProgress(0);
					aPlaybackPb.setVisibility(View.INVISIBLE);
				}
			});
	}
	@Override
	public void onPlaybackUpdate(int elapsedMs, int recordingDuration) {
		// Updates the views directly, so callers need to be on the UI thread. setMax comes before
		// setProgress so the progress is measured against the current duration. For example, 1500
		// ms of 6000 ms fills a quarter of the bar.
		if (aAvatarFrame != null && aPlaybackPb != null)
		{
			aAvatarFrame.setImageDrawable(aFramePlaying);
			aVolumeImage.setImageDrawable(aVolumeOnDrawable);
			aPlaybackPb.setMax(recordingDuration);
			aPlaybackPb.setVisibility(View.VISIBLE);
			aPlaybackPb.setProgress(elapsedMs);
		}
	}
	@Override
	public void onExpired() {
		checkForNotificationExpiry();
	}
	
	@Override
	public void onMarkedAsHelpful() {
		// aHelpfulButton is bound only for warnings. The null test therefore short-circuits before
		// the MWarning cast on other notification types.
		if (aHelpfulButton != null && ((MWarning)aNotification).aAlreadyMarkedAsHelpful)
		{
			aHelpfulButton.setEnabled(false);
			aHelpfulButton.setBackgroundResource(LanreRaUtils.getThemedResource(getActivity(), R.color.beta_themed_message_slide_expired_color));
		}
	}

	public void reloadAvatar() {		
		// Messages and warnings look up the cached bitmap by the creator's user id. Advertisements
		// look it up by notification id, and only when a picture URL is set. A missing bitmap
		// leaves the current image in place.
		switch (aNotification.aNotificationType)
		{
		case MESSAGE:
		case WARNING:
			Bitmap retbmp = StorageInfo.getVisualAvatarsBmp(aNotification.m_Creator.getUserId());
			if (retbmp != null) {
				aAvatarImage.setImageBitmap(retbmp);
			}
			break;
		case ADVERTISEMENT:
			MAdvertisement ad = (MAdvertisement)aNotification;
			if (ad.aPictureUrl != null && !ad.aPictureUrl.equalsIgnoreCase(""))
			{
				retbmp = StorageInfo.getVisualAvatarsBmp(aNotification.m_ID);
				if (retbmp!= null) {
					aAvatarImage.setImageBitmap(retbmp);
				}
			}
			 
			break;
		}
	}
	
    void setCarModelText(String title, View v) {
		TextView tv = (TextView) v.findViewById(R.id.car_model_tv);

		if (StringUtils.isNullOrEmpty(title))
			title = getString(R.string.no_car);
		
		// Set advertisement click
		if (aNotification.aNotificationType == ANotification.ENotificationType.ADVERTISEMENT)
		{
			SpannableString content = new SpannableString(title);
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			tv.setText(content);
			tv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String url = ((MAdvertisement)aNotification).aSiteUrl;
					if (!(url.startsWith("http://") || url.startsWith("https://")))
							url = "http://" + url;
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
				}
			});
		}
		else
			tv.setText(title);
	}

	/**
	 * A null or empty nick, in any case, shows the default username.
	 */
	void setUserNameText(String title, View v) {
		TextView tv = (TextView) v.findViewById(R.id.user_name_tv);
		tv.setText(title == null || title.equalsIgnoreCase("") ? getString(R.string.default_username) : title);

	}

	/**
	 * Does nothing unless the rating popup exists and is visible. This lets the onBack callback
	 * call it without checking first.
	 */
	private void closeRatingPopup() {
		if (getView() == null || getView().findViewById(R.id.rating_container) == null ||
				getView().findViewById(R.id.rating_container).getVisibility() != View.VISIBLE)
			return;
		
		((MainActivity)getActivity()).hidePopupBackground();
		getView().findViewById(R.id.rating_container).setVisibility(View.GONE);

	}

	/**
	 * Implemented by the host activity. onReplyClicked carries the push-to-talk flag.
	 * onStarsClicked hands over a callback whose onBack closes the popup. onStopRecrodingReply
	 * ends a push-to-talk reply.
	 */
	public interface IOnSlideListener {
		public void onReplyClicked(MMessage notificationReplyingTo, boolean pushToTalkMode);
		public void onStarsClicked(IOnSlideListener callback);
		public void onStopRecrodingReply();
		public void onBack();
	}
	
	
}
