/*
 * Keeps the client-side notification state that the server calls in the superclass feed. It holds
 * a received queue with an id lookup map, a carousel list with its own map, a holding queue
 * (aThirdQueue) for localized warnings and ads, plus threads and warnings. Messages enter the
 * received queue directly, while warnings and ads wait in aThirdQueue until checkThirdQueue
 * promotes them. checkForQueueRemovals drops received items, and addNotificationToCarousel moves
 * an item from the received queue to the carousel. The received list doubles as the lock for its
 * map. The queue indicator listener must be registered before any notification arrives, and after
 * Release or clearContentOnExit the collections are null, so no other method may run.
 */
package pl.weltarix.lanrera.core.connection;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.SystemClock;

import com.lanrera.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.core.StorageInfo;
import pl.weltarix.lanrera.core.location.ILanreRaLocationProvider;
import pl.weltarix.lanrera.core.location.ProximityNotificationDispatcher;
import pl.weltarix.lanrera.enums.EOperationStatus;
import pl.weltarix.lanrera.enums.ESoundType;
import pl.weltarix.lanrera.helpers.audioprocessing.AudioRecorder;
import pl.weltarix.lanrera.helpers.audioprocessing.StalkedMediaPlayer;
import pl.weltarix.lanrera.interfaces.ILanreRaDataLinkCallbacks;
import pl.weltarix.lanrera.model.ALocalizedNotification;
import pl.weltarix.lanrera.model.ANotification;
import pl.weltarix.lanrera.model.ANotification.ENotificationType;
import pl.weltarix.lanrera.model.MAdvertisement;
import pl.weltarix.lanrera.model.MLocation;
import pl.weltarix.lanrera.model.MMessage;
import pl.weltarix.lanrera.model.MMessageThread;
import pl.weltarix.lanrera.model.MUserItem;
import pl.weltarix.lanrera.model.MWarning;
import pl.weltarix.lanrera.model.MWarningsCollection;
import pl.weltarix.lanrera.model.json.JPortalInformation;

/**
 * Processes data obtained from the server
 * 
 */
public class LanreRaDataLink extends ALanreRaDataLinkApiCalls {
	/**
	 * Receives carousel add and remove events; every use checks it for null, so it may stay unset.
	 */
	protected ILanreRaDataLinkCallbacks aDataLinkListener;
	/**
	 * Unlike the data-link listener, this is called without a null check in
	 * addToReceivedNotifications, BroadcastNewMessageReceived and
	 * broadcastNotificationAddedToCarousel.
	 */
	private IQueueIndicatorListener aQueueIndicatorListener;
	/**
	 * Starting at construction time means PlaySound stays silent for the first
	 * MIN_SOUND_NOTIFICATION_INTERVAL milliseconds after the link is created.
	 */
	private long aLastSoundNotificationPlayedTimeStamp = SystemClock.elapsedRealtime();
	/**
	 * Guards the read-compare-write of the timestamp, so two threads cannot both pass the sound
	 * throttle.
	 */
	private Object aLastSoundNotificationLock = new Object();
	
	/**
	 * Plain holder for one server request; its fields are public and nothing here validates them.
	 */
	public static class RequestData {
		public String m_URL; // URL for request
		public EType m_Type; // Type of request
		public Object m_Data;
		public Object m_AdditionalData;
		
		// TODO: refactor needed
		public enum EType {
			WHO_AM_I,
			GET_CHANNELS,
			GET_CHANNELS_CLICK,
			GET_THREAD,
			GET_MESSAGE,
			POST_THREAD,
			POST_MESSAGE,
			POST_REPLY,
			POST_WARNING,
			GET_WARNING,
			DELETE_WARNING,
			EXTEND_WARNING,
			POST_STAR_TO_USER,
			POST_BLOCK_USER,
			POST_CHANNEL_SUBSCRIBE,
			REGISTER,
			GET_LANGUAGES,
			GET_RECORDING,
			UPDATE_LANGUAGE,
			POST_UPDATE_USER_INFO,
			GET_USER_INFO,
			RESEND_CONFIRMATION_LINK,
			POST_PASSWORD_REMIND,
			GET_ADS_SETTING,
			UPDATE_ADS_SETTING,
			POST_INACCESIBILITY,
			DELETE_INACCESIBILITY,
			UPDATE_LOCATION
		}
	}
	
	/**
	 * Starts with empty collections and a placeholder user, sets the reconnection count to the
	 * largest int and spaces tries by RECONNECTION_TRIES_INTERVAL.
	 */
	public LanreRaDataLink() {
		super();
		aCurrentUserItem = new MUserItem(new JPortalInformation());
		aIdToThreadMap = new HashMap<String, MMessageThread>();
		aReceivedNotifications = new LinkedList<ANotification>();
		aIdToReceivedNotificationMap = new HashMap<String, ANotification>();
		aCarouselNotifications = new LinkedList<ANotification>();
		aIdToCarouselNotificationMap = new HashMap<String, ANotification>();
		m_WarningsCollection = new MWarningsCollection();

		m_ReconnectionPeriod = Finals.RECONNECTION_TRIES_INTERVAL;
		m_ReconnectionCount = Integer.MAX_VALUE;
	}
	
	/**
	 * 
	 * @return Currently logged in user
	 */
	public MUserItem getCurrentUserItem() {
		// Reads the user held by the push channel, not the aCurrentUserItem built in the
		// constructor; null if there is no channel or it has no user.
		return aPushChannel != null && aPushChannel.aCurrentUserItem != null ? aPushChannel.aCurrentUserItem : null;
	}
	
	/****
	 * SetDomain : string -> void 
	 * @param d
	 */
	public void SetDomain(final String d) {
		aServerDomain = d;
	} 
	
	public void SetLocationProvider(ILanreRaLocationProvider lp) {
		aLocationProvider = lp;
	}

	public synchronized void RegisterListener(final ILanreRaDataLinkCallbacks cb) {
		aDataLinkListener = cb;
	}
	
	public synchronized void RegisterQueueIndicatorCallback(final IQueueIndicatorListener queueListener) {
		aQueueIndicatorListener = queueListener;
		}
	
	@Override
	public MMessageThread GetThread(String id) {
		// Returns null for an unknown id; entries come only from AddThreadToCollection.
		return aIdToThreadMap.get(id);
	}
	
	/**
	 * Get all notifications added to Carousel.
	 * 
	 * @return all collections of {@link ANotification} items added to Carousel
	 */
	public LinkedList<ANotification> getCarouselNotifications() {
		// The lock covers only the return, so callers get the live list and must synchronize on it
		// themselves while iterating.
		synchronized (aCarouselNotifications) {
			return aCarouselNotifications;
		}
	}
	
	/**
	 * Method to remove first notification from Carousel. 
	 * 
	 * TODO: Review 
	 */
	public void removeFirstCarouselNotification() {
		// getFirst throws NoSuchElementException on an empty carousel; the map entry goes before
		// the list entry and the listener is told last.
		ANotification rm = aCarouselNotifications.getFirst();
		aIdToCarouselNotificationMap.remove(rm.m_ID);
		aCarouselNotifications.removeFirst();
		
		if (aDataLinkListener != null) {
			aDataLinkListener.notificationRemovedFromCarousel(rm);
		}
	}
	
	/**
	 * Get all received notifications.
	 * 
	 * 
	 * @return all collections of received {@link ANotification} items
	 */
	public LinkedList<ANotification> getReceivedNotifications() {
		// Same as the carousel getter: the live list is returned and the lock ends at the return.
		synchronized (aReceivedNotifications) {
			return aReceivedNotifications;
		}
	}
	
	/**
	 * Get the warning with {@code id} as its identifier
	 *
	 *
	 */
	public MWarning getWarning(final String id) {
		 return m_WarningsCollection.GetWarning(id);
	}

	/**
	 * Get the notification, that can be either a message {@link MMessage} or a warning {@link MWarning}
	 *
	 * @param id notification identifier from server (value of 'id' field in server queries).
	 * @return {@link ANotification} item, or null if the notification hasn't been found
	 */
	public ANotification GetMessage(String id) {
		
		// XXX: Observed that sometimes id is "ID = [ID]", and we want only [ID]
		// XXX: Review this
		if( id.contains("ID =") ) {
			// Keeps what follows the first five characters, e.g. "ID = 42" becomes "42".
			id = id.substring(5);
		}
		
		// Trick to get object from LinkedList with a specific id
		ANotification amd = null;
		// Lookup order is the map, then a scan of the received list that caches a hit in the map,
		// then a scan of the carousel limited to MMessage items, whose hits are not cached.
		ANotification retmsg = aIdToReceivedNotificationMap.get(id);
		if( retmsg != null ) {
			amd = retmsg;
		} else {
			synchronized (aReceivedNotifications) {
				for(Iterator<ANotification> iterator = aReceivedNotifications.iterator(); iterator.hasNext(); ) {
					amd =  iterator.next();
					if(amd.m_ID.equals(id)){
						retmsg = amd;
						aIdToReceivedNotificationMap.put(id, retmsg);
						break;
					}
				}
				// The loop leaves the last scanned element in amd; resetting it to retmsg gives
				// null when nothing matched.
				amd = retmsg;
			}				
			if( amd == null ) {
				synchronized (aCarouselNotifications) {
					for(Iterator<ANotification> iterator = aCarouselNotifications.iterator(); iterator.hasNext(); ) {
						amd =  iterator.next();
						// Only messages are looked up in the Carousel
						if(amd.m_ID.equals(id) && (amd instanceof MMessage)){
							return amd;
						}
					}		
				}
				// Reset for the same reason: the carousel loop leaves its last element in amd.
				amd = null;
			}
		}
		return amd;
	}

	/**
	 * Add notification to the local Carousel
	 *
	 * @param m notification of arbitrary type as {@link ANotification}
	 */
	public void addNotificationToCarousel(ANotification m) {
		// A notification whose id is already in the carousel map is ignored.
		if(!aIdToCarouselNotificationMap.containsKey(m.m_ID)) {
			m.aIsInCarousel = true;
			synchronized (aCarouselNotifications) {
				aCarouselNotifications.add(m);
				
				// Inaccesibility
				if (m.aNotificationType == ENotificationType.MESSAGE) {
					// Counts messages in the received queue, which may still hold m because its
					// removal comes later; with a limit of 5 the server is told only when exactly
					// 4 are queued.
					if (getQueuedMessagesCount() == Finals.MAX_NUMBER_OF_MESSAGES_IN_QUEUE - 1) {
						informServerOfInaccesibilityState(true);
					}
				}
				
				if(m.m_ID != null)
					aIdToCarouselNotificationMap.put(m.m_ID, m);
			}
			

			// Runs outside the carousel lock and takes the received lock itself.
			removeFromReceivedNotifications(m);
			
			// Notifies the data-link listener and, for other users' notifications, the queue
			// indicator.
			broadcastNotificationAddedToCarousel(m);
		}
	}

	public void addMockNotificationToQueue(ENotificationType type, ANotification m) {
		// Zero delay, so the timer finishes at once.
		addMockNotificationToQueue(type, m, 0);
	}

	/****
	 * This methods adds mock message or mock warning to the queue after the given delay.
	 * If {@code m} is given, its own type is used and the parameter type is ignored
	 *
	 * @param type Type of the mock notification
	 * @param m Existing notification to be added as mock, or null to create a new one
	 * @param delay Time delay
	 */
	public void addMockNotificationToQueue(final ENotificationType type, final ANotification m, final int delay) {
		// Delay serves as both total and tick interval; CountDownTimer posts onFinish to the
		// looper of the thread that created it, after delay milliseconds.
		new CountDownTimer(delay, delay) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
					MUserItem creator = new MUserItem();
					if (m != null) {
						// Reuses the given notification's creator; otherwise four fields are
						// copied from the stored current user.
						creator = m.m_Creator;
					} else {
						MUserItem cui = StorageInfo.getCurrentUser(aActivityContext);
						creator.car = cui.car;
						creator.email = cui.email;
						creator.login = cui.login;
						creator.nick = cui.nick;
					}

					// Random non-negative id; a clash with a real id is caught only by the
					// existence checks below.
					String notificationId = String.valueOf(new Random().nextInt(Integer.MAX_VALUE));

					// The given notification's own type wins over the type parameter.
					ENotificationType localType = (m != null) ? m.aNotificationType : type;

					switch (localType) {
						case MESSAGE: {
							MMessage md;
							if (m != null) {
								// Throws ClassCastException if m reports MESSAGE but is not an
								// MMessage.
								md = (MMessage) m;
							} else {
								md = new MMessage(null, notificationId, creator);
							}

							md.aIsMockNotification = true;

							// Skipped if its id is already in the received map; otherwise it
							// follows the same path as a server message.
							if (!ifNotificationExists(md)) {
								BroadcastNewMessageReceived(md);
							}
							break;
						}
						case WARNING: {
							MWarning wd;
							if (m != null) {
								wd = (MWarning) m;
							} else {
								// New mock warnings always use these fixed coordinates.
								MLocation location = new MLocation(20.0, 35.0);
								wd = new MWarning(notificationId, creator, location);
							}

							wd.aIsMockNotification = true;
							// A warning already stored under this id is skipped; otherwise it is
							// stored and then goes to aThirdQueue through the broadcast.
							MWarning warningInStorage = m_WarningsCollection.GetWarning(wd.m_ID);
							if (warningInStorage == null) {
								m_WarningsCollection.AddWarning(wd);

								BroadcastNewWarningMessageReceived(wd);
							}
							break;
						}
						default:
							break;
					}
				}
		}.start();
	}
	
	@Override
	public void addToReceivedNotifications(ANotification notification) {
		// Check and insert run under one lock so the list and map stay in step.
		synchronized (aReceivedNotifications) {
			if (!aIdToReceivedNotificationMap.containsKey(notification.m_ID)) {
				int numberOfQueuedMessages = getQueuedMessagesCount();
				
				// Only messages count toward the limit; with a limit of 5 and 5 queued, a sixth is
				// dropped, a sound plays and the server is told, while warnings are never dropped.
				if (notification.aNotificationType == ANotification.ENotificationType.MESSAGE &&
						numberOfQueuedMessages >= Finals.MAX_NUMBER_OF_MESSAGES_IN_QUEUE) {
					
					PlaySound(ESoundType.QueueFull);
					informServerOfInaccesibilityState(false);
				} else {
					// Stamps entry time on the elapsed-realtime clock.
					notification.aPutToQueueTimestamp = SystemClock.elapsedRealtime();
					aReceivedNotifications.add(notification);
					
					// Only warnings are announced here; messages are announced by
					// BroadcastNewMessageReceived.
					if (notification.aNotificationType == ANotification.ENotificationType.WARNING) {
						aQueueIndicatorListener.onWarningAdded(notification);
					}
					
					// A notification with a null id enters the list but not the map, so map
					// lookups cannot find it.
					if(notification.m_ID != null)
						aIdToReceivedNotificationMap.put(notification.m_ID, notification);
				}
			}
		}
	}
	
	public void addToThirdQueue(ALocalizedNotification notification) {
		// contains catches the same object, and the id loop catches a different object carrying an
		// already queued id.
		if (!aThirdQueue.contains(notification)) {
			for (Iterator<ALocalizedNotification> iterator = aThirdQueue.iterator(); iterator.hasNext(); ) {
				ALocalizedNotification localizedNot = iterator.next();
				if (localizedNot.m_ID.equals(notification.m_ID)) {
					return;
				}
			}
			aThirdQueue.add(notification);
		}
	}
	
	public void checkForQueueRemovals() {
		// Removals are collected first because removing while the iterator runs would throw
		// ConcurrentModificationException.
		List<ANotification> notificationsToRemove = new ArrayList<ANotification>();
		
		synchronized(aReceivedNotifications) {
			for (Iterator<ANotification> iterator = aReceivedNotifications.iterator(); iterator.hasNext(); ) {
				ANotification notification = iterator.next();
				
				// The notification's own check comes first; warnings and ads are also asked of the
				// dispatcher, with the cast assuming they are localized.
				if (notification.checkIfValidForQueueRemoval()) {
					notificationsToRemove.add(notification);
				} else if ((notification.aNotificationType == ENotificationType.WARNING || notification.aNotificationType == ENotificationType.ADVERTISEMENT) && 
						ProximityNotificationDispatcher.getInstance().shouldWarningOrAdBeRemovedFromQueue((ALocalizedNotification)notification)) {
					notificationsToRemove.add(notification);
				}
			}
			
			for (Iterator<ANotification> iterator = notificationsToRemove.iterator(); iterator.hasNext(); ) {
				ANotification notification = iterator.next();
				
				// Re-enters the received lock, which Java monitors allow.
				removeFromReceivedNotifications(notification);
			}
		}
	}
	
	public void checkThirdQueue() {
		// Each item either is dropped or is promoted to the received queue, and in both cases it
		// leaves aThirdQueue.
		List<ALocalizedNotification> notificationsToRemove = new ArrayList<ALocalizedNotification>();
		
		synchronized(aThirdQueue) {
			for (Iterator<ALocalizedNotification> iterator = aThirdQueue.iterator(); iterator.hasNext(); ) {
				ALocalizedNotification notification = iterator.next();
				
				if (ProximityNotificationDispatcher.getInstance().shouldNotificationBeRemovedFromThirdQueue(notification)) {
					notificationsToRemove.add(notification);
				} else if (ProximityNotificationDispatcher.getInstance().shouldWarningOrAdBeAllowedInQueue(notification)) {
					notificationsToRemove.add(notification);
					// Promoted warnings trigger onWarningAdded in addToReceivedNotifications.
					addToReceivedNotifications(notification);
				}
			}
			
			for (Iterator<ALocalizedNotification> iterator = notificationsToRemove.iterator(); iterator.hasNext(); ) {
				ALocalizedNotification notification = iterator.next();
				
				aThirdQueue.remove(notification);
			}
		}
	}

	@Override
	public void updateLutTable(ANotification notification) {
		synchronized(aReceivedNotifications) {
			// Fills only the map and never the list; null ids and ids already present are skipped.
			if(!aIdToReceivedNotificationMap.containsKey(notification.m_ID) && notification.m_ID != null) {
				aIdToReceivedNotificationMap.put(notification.m_ID, notification);
			}
		}
	}

	@Override
	protected void AddThreadToCollection(MMessageThread thr) {
		// A thread with the same id replaces the earlier one.
		aIdToThreadMap.put(thr.aThreadId, thr);
	}
	
	/**
	 * The threaded flag is ignored; the recorder singleton is always stopped.
	 */
	public void stopRecording(boolean threaded){
		AudioRecorder.getAudioRecorderSingleton().stopRecording();
	}

	/**
	 * Plays audio playback of the notification
	 *
	 * @param notification Notification item
	 * @return Status of operation as {@link EOperationStatus} - EOperationStatus.CORRUPT_DATA if the notification is neither a message nor a warning
	 */
	public EOperationStatus PlayMessage(ANotification notification) {
		// Advertisements fall through to CORRUPT_DATA here; PlayAdvertisement plays them.
		if (notification instanceof MMessage) {
			return PlayMessage((MMessage) notification);
		} else if (notification instanceof MWarning) {
			return PlayWarning((MWarning) notification);
		}
		
		return EOperationStatus.CORRUPT_DATA;
	}

	/**
	 * Plays audio content of the message
	 *
	 * @param msg message item
	 * @return Status of operation as {@link EOperationStatus}
	 */
	public EOperationStatus PlayMessage(MMessage msg) {
		// Recording is stopped first so the recorder and playback do not run together.
		stopRecording(true);
		
		return m_StalkedPlayer.Play(msg);
	}

	/**
	 * Plays warning notification
	 *
	 * @param n warning notification as {@link MWarning} item
	 * @return status code
	 */
	public EOperationStatus PlayWarning(MWarning n) {
		stopRecording(true);
		
		return m_StalkedPlayer.Play(n);
	}

	public EOperationStatus PlayAdvertisement(MAdvertisement n) {
		stopRecording(true);
		
		return m_StalkedPlayer.Play(n);
	}

	/**
	 * Stops the current playing audio notification
	 * @param notifyAboutPlaybackEnded unused
	 */
	@Override
	public void StopPlaying(boolean notifyAboutPlaybackEnded) {
		// Stopping is a no-op when there is no player.
		if (m_StalkedPlayer != null) {
			m_StalkedPlayer.Stop();
		}
	}
	
	/**
	 * Leaves aReceivedNotifications and aThirdQueue in place but nulls the other maps, so any
	 * later call that touches them throws NullPointerException.
	 */
	public void Release() {
		Disconect();

		aIdToThreadMap.clear();
		aIdToReceivedNotificationMap.clear();
		aIdToReceivedNotificationMap.clear();
		aCarouselNotifications.clear();
		aIdToCarouselNotificationMap.clear();
		
		aIdToThreadMap = null;
		aIdToReceivedNotificationMap = null;
		aIdToReceivedNotificationMap = null;
		aCarouselNotifications = null;
		aIdToCarouselNotificationMap = null;
		m_StalkedPlayer.Clean();
		
		m_WarningsCollection.Clear();
		m_WarningsCollection = null;
	}

	public ANotification getCurrentlyPlayedNotification() {
		ANotification msg = null;

		// Reports a notification only when logged in and the player is in PREPARING, PLAYING or
		// INITIALIZED; any other state, null included, yields null.
		if(!aIsLoggedIn){
			msg = null;
		}else if( m_StalkedPlayer == null ) {
			msg = null;
		} else {
			msg = m_StalkedPlayer.getCurrentlyPlayedNotification();
			StalkedMediaPlayer.EState state = m_StalkedPlayer.GetState(); 
			if( state == null || state == StalkedMediaPlayer.EState.IDLE ) {
				msg = null;
			} else if( state != StalkedMediaPlayer.EState.PREPARING && state != StalkedMediaPlayer.EState.PLAYING && state != StalkedMediaPlayer.EState.INITIALIZED ) { //TODO: Pause is missing ?
				if( msg != null ) {
					msg = null;
				}
			}
		}
		
		return msg;
	}

	/**
	 * Unlike Release, the collections stay allocated for reuse; the user becomes a guest
	 * placeholder.
	 */
	public void clearPrivateData() {
		aIdToThreadMap.clear();
		aIdToReceivedNotificationMap.clear();
		aReceivedNotifications.clear();
		aIdToCarouselNotificationMap.clear();
		aCarouselNotifications.clear();
		m_WarningsCollection.Clear();
		aCurrentUserItem = new MUserItem(new JPortalInformation());
		aCurrentUserItem.email = "guest";
		// XXX: Hack only
		aCurrentUserItem.aPassword = "guest";
	}
	
	public void setActivityContext(Context context) {
		aActivityContext = context;
	}
	
	/**
	 * Advertisements are not counted.
	 */
	public int getAllQueuedNotificationsCount() {
		return getQueuedMessagesCount() + getQueuedWarningsCount();
	}
	
	/**
	 * Iterates the live list without locking; the callers in addNotificationToCarousel and
	 * addToReceivedNotifications already hold the received lock.
	 */
	public int getQueuedMessagesCount() {
		int numOfReceivedMessages = 0;
		for (ANotification nd: aReceivedNotifications) {
			if (nd.aNotificationType == ANotification.ENotificationType.MESSAGE) {
				numOfReceivedMessages++;
			}
		}
		
		return numOfReceivedMessages;
	}
	
	public int getQueuedWarningsCount() {
		int numOfReceivedWarnings = 0;
		for (ANotification nd: aReceivedNotifications) {
			if (nd.aNotificationType == ANotification.ENotificationType.WARNING) {
				numOfReceivedWarnings++;
			}
		}
		
		return numOfReceivedWarnings;
	}
	
	public void PlaySound(ESoundType soundType) {
		// The preference is read from the stored current user on every call.
		if (StorageInfo.getCurrentUser(aActivityContext.getApplicationContext()).aNotificationSoundOn) {
			// With a 2000 ms interval and a sound at 10000, a call at 11500 returns since 10000 >
			// 9500, and one at 12500 plays.
			synchronized (aLastSoundNotificationLock) {
				// Play at most one notification sound every 2 seconds
				if (aLastSoundNotificationPlayedTimeStamp > SystemClock.elapsedRealtime() - Finals.MIN_SOUND_NOTIFICATION_INTERVAL) {
					return;
				} else {
					aLastSoundNotificationPlayedTimeStamp = SystemClock.elapsedRealtime();
				}
			}
			// The timestamp is updated even when recording suppresses the sound, so that call
			// still starts a new quiet interval.
			if (!AudioRecorder.getAudioRecorderSingleton().aIsRecording) {
			  	int rawId = 0;
			  	// An unmatched sound type leaves rawId at 0.
			  	switch (soundType) {
			  		case QueueFull:
			  			rawId = R.raw.queue_full;
			  			break;
			  		case MessageReceived:
			  			rawId = R.raw.message_received;
			  			break;
			  		case WarningReceived:
			  			rawId = R.raw.warning_received;
			  			break;
			  		default:
			  			break;
			  	}
			  	
			  	MediaPlayer player = MediaPlayer.create(aActivityContext, rawId);
			  	// Each sound gets its own MediaPlayer, freed once playback completes.
			  	player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			  		public void onCompletion(MediaPlayer mp) {
			  			mp.release(); // each sound has a player of its own
			  		}
			  	});
			  	player.start();
			}
		}
	}
	
	/**
	 * Unlike Release, this also nulls the received list and aThirdQueue, and disconnects only
	 * after clearing.
	 */
	public void clearContentOnExit() {
		aIdToThreadMap.clear();
		aIdToThreadMap = null;
		aReceivedNotifications.clear();
		aReceivedNotifications = null;
		aIdToReceivedNotificationMap.clear();
		aIdToReceivedNotificationMap = null;
		aCarouselNotifications.clear();
		aCarouselNotifications = null;
		aIdToCarouselNotificationMap.clear();
		aIdToCarouselNotificationMap = null;
		aThirdQueue.clear();
		aThirdQueue = null;

		Disconect(true);
	}

	/**
	 * Checks whether the player is in busy state
	 *
	 * @return true if the player is busy or if the stalked player is null, false otherwise
	 */
	public boolean IsPlayerBusy() {
		// A missing player counts as busy, which makes canNotificationBePlayed return false.
		return (m_StalkedPlayer != null) ? m_StalkedPlayer.isPlayerBusy() : true;
	}

	public boolean canNotificationBePlayed() {
		// Needs a player that is idle and a pause since the last finish; with a 1000 ms pause and
		// a finish at 50000, 50800 gives false and 51200 gives true.
		return m_StalkedPlayer != null && !IsPlayerBusy() && (SystemClock.elapsedRealtime() - m_StalkedPlayer.aLastMessageFinishTs > Finals.AFTER_PLAYBACK_PAUSE);
	}

	/**
	 * Checks whether stalked player is playing the audio playback of a notification
	 *
	 * @return true if the player is in PLAYING state. False otherwise
	 */
	public boolean IsPlaying() {
		// Only PLAYING counts; PREPARING or INITIALIZED gives false.
		return (m_StalkedPlayer != null) ? (m_StalkedPlayer.GetState() == StalkedMediaPlayer.EState.PLAYING) : false;
	}

	protected void broadcastNotificationAddedToCarousel(ANotification msg) {
		if (aDataLinkListener != null) {
			aDataLinkListener.notificationAddedToCarousel(msg);
		}
		// XXX: If added to Carousel, we remove this notification from Queue indicator
		if(!msg.m_Creator.getUserId().equals(StorageInfo.getCurrentUser(aActivityContext).getUserId())) {

			// Exact class comparison, so advertisements and any subclass of MWarning or MMessage
			// are not reported to the indicator.
			if (msg.getClass() == MWarning.class) {
				aQueueIndicatorListener.onWarningRemoved(msg);
			} else if (msg.getClass() == MMessage.class) {
				aQueueIndicatorListener.onMessageRemoved(msg);
			}
		}
	}

	@Override
	protected void BroadcastNewMessageCreated(MMessage m, Object handle)  {
		// Created messages enter the received queue without onMessageAdded, unlike received ones.
		addToReceivedNotifications(m);
	}

	@Override
	protected void BroadcastNewMessageReceived(MMessage m) {
		addToReceivedNotifications(m);
		// Reached whether or not the full-queue check above accepted the message.
		aQueueIndicatorListener.onMessageAdded(m);
	}

	@Override
	protected void BroadcastNewWarningMessageReceived(MWarning n) {
		// Warnings and ads wait in aThirdQueue until checkThirdQueue lets them into the received
		// queue.
		addToThirdQueue(n);
	}

	@Override
	protected void BroadcastNewAdvertisementReceived(MAdvertisement ad) {
		addToThirdQueue(ad);
	}

	@Override
	protected boolean ifNotificationExists(ANotification m) {
		// Checks only the received map, not the carousel or aThirdQueue.
		return aIdToReceivedNotificationMap.containsKey(m.m_ID);
	}
	
	private void removeFromReceivedNotifications(ANotification notification) {
		synchronized (aReceivedNotifications) {
			// Map and list are both cleared of the item under the received lock; the list removal
			// matches by equals.
			if (aIdToReceivedNotificationMap.containsKey(notification.m_ID)) {
				aIdToReceivedNotificationMap.remove(notification.m_ID);
			}

			if (aReceivedNotifications.contains(notification)) {
				aReceivedNotifications.remove(notification);
			}
		}
	}

 	/**
 	 * Receives queue counts and add and remove events; in this class it is called for warning and
 	 * message additions and for removals when items move to the carousel.
 	 */
 	public static interface IQueueIndicatorListener {
		void onWarningsValueChanged(int warningsCount);
		void onMessagesValueChanged(int newMessageCount);
		void onWarningAdded(ANotification newNotification);
		void onMessageAdded(ANotification newNotification);
		void onWarningRemoved(ANotification notification);
		void onMessageRemoved(ANotification notification);
	}
}
