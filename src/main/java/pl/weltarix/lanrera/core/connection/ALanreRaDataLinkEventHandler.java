/*
 * Runs a client's session with a voice-messaging server and turns the server's JSON into model
 * objects for subclasses. Connect opens a push channel. When the handshake succeeds, it starts the
 * request downloader with the channel's authorization data, requests languages, ad settings and
 * user info, and starts a location updater. Push events arrive through onPushEventReceived and
 * request replies through the Parse methods, which build messages, warnings and ads and hand them
 * to the abstract hooks at the end. A broken link calls ConnectionBroken, which schedules
 * ReconnectionTask on a Timer. aIsLoggedIn, aOrderedByUserToDisconnect and the reconnection
 * counters are shared between the caller, worker and timer threads.
 */
package pl.weltarix.lanrera.core.connection;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.google.gson.Gson;
import com.zalnotor.tokulibraryandroid.connection.ConnectionUtils;
import com.zalnotor.tokulibraryandroid.utils.StringUtils;
import com.lanrera.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.core.StorageInfo;
import pl.weltarix.lanrera.core.location.ILanreRaLocationProvider;
import pl.weltarix.lanrera.core.location.LanreRaLocationUpdater;
import pl.weltarix.lanrera.enums.EOperationStatus;
import pl.weltarix.lanrera.helpers.AApiUrlCreator;
import pl.weltarix.lanrera.helpers.LanreRaToast;
import pl.weltarix.lanrera.helpers.LanreRaUtils;
import pl.weltarix.lanrera.helpers.audioprocessing.StalkedMediaPlayer;
import pl.weltarix.lanrera.interfaces.IAsyncConnectCallback;
import pl.weltarix.lanrera.interfaces.IMultiRequestDownloaderCallbacks;
import pl.weltarix.lanrera.interfaces.IPushChannelCallbacks;
import pl.weltarix.lanrera.listeners.IChannelsListener;
import pl.weltarix.lanrera.listeners.IRequestResponseListener;
import pl.weltarix.lanrera.model.ANotification;
import pl.weltarix.lanrera.model.MAdvertisement;
import pl.weltarix.lanrera.model.MLocation;
import pl.weltarix.lanrera.model.MMessage;
import pl.weltarix.lanrera.model.MMessageThread;
import pl.weltarix.lanrera.model.MUserItem;
import pl.weltarix.lanrera.model.MWarning;
import pl.weltarix.lanrera.model.MWarningsCollection;
import pl.weltarix.lanrera.model.json.JLanguages;
import pl.weltarix.lanrera.model.json.JPortalInformation;
import pl.weltarix.lanrera.model.json.JVote;
import pl.weltarix.lanrera.model.json.MChannel;
import pl.weltarix.lanrera.model.json.MLang;

/**
 * Subclasses supply thread storage, broadcasting, recordings and extra requests through the
 * abstract methods, while the connection lifecycle and response parsing stay here.
 */
public abstract class ALanreRaDataLinkEventHandler implements IMultiRequestDownloaderCallbacks, IPushChannelCallbacks {
	
	/**
	 * Used for storage, toasts and network checks; showToast and ParseDeleteWarningData cast it to
	 * Activity, so it must be one when they run.
	 */
	protected Context aActivityContext;
	protected String aServerDomain;
	
	protected boolean aIsLoggedIn; //main flag signalling whole module operation state; starts false
	/**
	 * Created fresh by each Connect and set to null both on handshake failure and on every
	 * Disconect.
	 */
	protected LanreRaPushChannel aPushChannel; //push channel connection handler
	/**
	 * Kept through a disconnect the user did not order, so a reconnection reuses it with new
	 * authorization data; killMultiRequestDownloader drops it.
	 */
	protected LanreRaRequestDownloader m_DataDownloader; //connection handler for ordinary requests
	/**
	 * Connect reads a location from it with no null check, so it must be set before connecting.
	 */
	protected ILanreRaLocationProvider aLocationProvider;
	protected LanreRaLocationUpdater aLocationUpdater;
	/**
	 * Must be set through SetCredentials before Connect, which reads the selected channel,
	 * language and user id from it without null checks.
	 */
	protected MUserItem aCurrentUserItem; //login credentials for the user connecting to the server
	/**
	 * Copied from the user's selected channel after a successful handshake, so it is null when no
	 * channel is selected.
	 */
	public MChannel aChannelSignedIn;
	protected StalkedMediaPlayer m_StalkedPlayer;
	/**
	 * ParsePostWarningData adds sent warnings here without a null check.
	 */
	protected MWarningsCollection m_WarningsCollection;
	
	/**
	 * Failed attempts allowed after a break before ReconnectionTask stops rescheduling itself.
	 */
	protected int m_ReconnectionCount;
	/**
	 * Delay in milliseconds given to Timer.schedule before each reconnection attempt.
	 */
	protected long m_ReconnectionPeriod;
	/**
	 * Failed attempts since the last successful Connect; zero also makes ConnectionBroken show the
	 * connection-lost toast.
	 */
	protected int m_ReconnectionNumber = 0;
	protected Timer m_ReconnectionTimer;
	/**
	 * Stops a second ReconnectionTask from working while one is active; every exit of run clears
	 * it again.
	 */
	protected boolean aIsReconnectionTaskRunning = false;
	/**
	 * Set by a user-ordered disconnect or by a credential failure in Connect; while it is true,
	 * ReconnectionTask and ConnectionBroken do not retry.
	 */
	protected boolean aOrderedByUserToDisconnect;
	
	/**
	 * Upper-cased language ids from the last languages response; null until one arrives.
	 */
	protected String[] aChannelsLanguages;
	
	/**
	 * Carries the arguments of AsynchronousConnect onto a new thread, and the callback receives
	 * the status on that worker thread.
	 */
	protected class ConnectionStarterRunner implements Runnable {
		public IAsyncConnectCallback m_Callback;
		public Context m_Context;
		public JPortalInformation.EPortalType portalType;
		public String channelsLanguage;
		public void run() {
			EOperationStatus status = Connect(m_Context, portalType, channelsLanguage);
			m_Callback.ConnectionOperationStatus(status);
		}
	}
	
	/**
	 * Each instance makes at most one attempt. On failure it schedules a fresh task on a new
	 * Timer, so attempts chain until one succeeds, a stop condition holds or the attempt limit is
	 * reached.
	 */
	protected class ReconnectionTask extends TimerTask {
		
		/**
		 * Checked before the attempt and again before rescheduling, so setting it ends the chain.
		 */
		public boolean aTerminate;
		
		public void run() {
			// Every path in the body returns, so this acts as a single guarded check: a task that
			// finds another one running exits at once.
			while(!aIsReconnectionTaskRunning) { // there is no need to execute more than one reconnection task
				if(aTerminate == true) {
					return;
				}
				aIsReconnectionTaskRunning = true;
				if(!IsLogged() && !aOrderedByUserToDisconnect) { //do not attempt reconnection if we're already logged in or we've disconnected due to user's wish
					if(ConnectionUtils.hasInternetAccess(aActivityContext)) {
						// Credentials are reloaded from storage before each attempt, so a retry
						// uses the stored user.
						SetCredentials(StorageInfo.getCurrentUser(aActivityContext));
						// True selects the reconnection form of Connect; the null context is
						// harmless because Connect uses aActivityContext.
						EOperationStatus status = Connect(true, null, aCurrentUserItem.aPortalInfo.getPortal(), aCurrentUserItem.getChannelsLanguage());
						if(status == EOperationStatus.OK) { //success
							aIsReconnectionTaskRunning = false;
							return;
						} else { // failure
							// Counted only when the network was available. With no access no
							// attempt is made and the counter stays the same, so the task keeps
							// rescheduling until access returns.
							m_ReconnectionNumber++;
						}
					}
					
					// With m_ReconnectionCount 3, failures raise the counter to 1, 2 and 3; after
					// the third, 3 < 3 is false and nothing is scheduled.
					if(m_ReconnectionNumber < m_ReconnectionCount) {
						synchronized(this) {
							if(m_ReconnectionTimer != null) {
								// A cancelled Timer cannot schedule again, so a new one is built
								// below.
								m_ReconnectionTimer.cancel();
							}
							if(aTerminate == false) {
								m_ReconnectionTimer = new Timer("ReconnectionTimer");
								aIsReconnectionTaskRunning = false;
								m_ReconnectionTimer.schedule(new ReconnectionTask(), m_ReconnectionPeriod);
								return;
							}
						}
					}
				} else { // the condition in if statement above fails only if we're already logged in or we've disconnected due to user's wish
					aIsReconnectionTaskRunning = false; // set the flag (this one) to false to allow to execute another reconnection task after current one already exits
					return; //at this point there is no point executing the reconnection task anymore, because the condition at the beginning failed
				}
				
				aIsReconnectionTaskRunning = false; // the attempts are used up or the task was terminated: a later break may start a task again
				return;
			}
		}
		
	}
	//======================================================================================================================================//
	//================================================================ PUBLIC ==============================================================//
	//======================================================================================================================================//
	
	public void onPushEventReceived(String pushEventStr) {
		// Malformed events, missing keys and exceptions from the parsers are all swallowed by the
		// catch below, so a bad event is dropped silently.
		try {
			if(!StringUtils.isNullOrEmpty(pushEventStr))
			{
				JSONObject nObject = (JSONObject) new JSONTokener(pushEventStr).nextValue();
				JSONObject data = nObject.getJSONObject("data");
				String pushEvent = nObject.getString("event");
				
				// Invitations and new messages carry the same payload, and both go to
				// ParseMessageData without request data, so the thread is looked up or created by
				// its id.
				if (pushEvent.equals("thread_invitation"))
				{
					ParseMessageData(data, null);
				}
				else if (pushEvent.equals("message_created"))
				{
					ParseMessageData(data, null);
				}
				else if (pushEvent.equals("warning_message"))
				{
					ParseWarningMessageData(data, null);
				}
				else if (pushEvent.equals("advertisement_message"))
				{
					ParseAdvertisementData(data, null);
				}
				else if (pushEvent.equals("vote_message"))
				{
					String type = data.getString("type");
					String author = data.getString("author");
					long time = data.getLong("time");

					JVote vote = new JVote(type, author, time);

					// An unrecognised vote type leaves every counter untouched, but the display
					// timer below still starts.
					if(vote.type != null)
					{
						switch (vote.type) {
							case PLUS:
								// These counters are static on JVote, so all handler instances
								// share them.
								JVote.pPlusesReceived++;
								break;

							case MINUS:
								JVote.pMinusesReceived++;

								break;

							case STAR:
								JVote.pStarsReceived++;
								// update the stored rating of the current user
								MUserItem cui = StorageInfo.getCurrentUser(aActivityContext);
								// The rating is raised in memory for every star but stored only
								// while it stays at most 5: a rating of 4 becomes 5 and is saved,
								// while 5 becomes 6 and is not.
								cui.rating++;
								if(cui.rating <= 5){
									StorageInfo.storeOrUpdateUser(aActivityContext, cui, StorageInfo.EUserUpdateType.RATING_FIELD);
								}
								break;
						}
					}

					JVote.startVoteDisplayTimer(aActivityContext);
				}
			}
		}
		catch(Exception e) {}
	}
	
	/**
	 * Synchronized on the same monitor as the internal Connect, so credentials cannot change while
	 * an attempt reads them.
	 */
	public synchronized void SetCredentials(MUserItem currentUserItem) {
		aCurrentUserItem = currentUserItem;
	}
	
	public boolean IsLogged() {
		return aIsLoggedIn;
	}
	
	public EOperationStatus Connect(Context context, JPortalInformation.EPortalType portalType, String channelsLanguage) {
		return Connect(false, context, portalType, channelsLanguage);
	}

	/**
	 * OK here only means the worker thread was started; the real result of Connect reaches cb
	 * later. Without network access no thread starts and cb is never called.
	 */
	public EOperationStatus  AsynchronousConnect(JPortalInformation.EPortalType portalType, Context context, IAsyncConnectCallback cb, String channelsLanguage){
		EOperationStatus status;
		if(!ConnectionUtils.hasInternetAccess(context)) {
			status = EOperationStatus.NETWORK_NOT_AVAILABLE;
		} else {
			ConnectionStarterRunner r = new ConnectionStarterRunner();
			r.m_Callback = cb;
			r.m_Context = context;
			r.portalType = portalType;
			r.channelsLanguage = channelsLanguage;
			Thread t = new Thread(r, "ConnectionStarterRunner");
			t.start();
			status = EOperationStatus.OK;
		}
		return status;
	}
	
	public synchronized void Disconect() {
		Disconect(true);
	}
	
	public synchronized void Disconect(boolean ordered_to) {
		Disconect(ordered_to, null);
	}

	/**
	 * disconnectionOrigin is passed on to the push channel's Die together with the ordered flag.
	 */
	public synchronized void Disconect(boolean ordered_to, IPushChannelCallbacks disconnectionOrigin) {
		if(ordered_to) {
			aOrderedByUserToDisconnect = true;
		} else {
			aOrderedByUserToDisconnect = false;
		}
		
		// Only a user-ordered disconnect cancels the pending reconnection timer; after a broken
		// link, ConnectionBroken schedules its own.
		if(aOrderedByUserToDisconnect) {
			if(m_ReconnectionTimer != null) {
				m_ReconnectionTimer.cancel();
				m_ReconnectionTimer.purge();
				m_ReconnectionTimer = null;
			}
		}
		
		aIsLoggedIn = false;
		
		// After an unordered disconnect the downloader is kept so that Connect can reuse it.
		if(aOrderedByUserToDisconnect) {
			if(m_DataDownloader != null) {
				killMultiRequestDownloader();
			}
		}
		
		// The push channel and location updater are always torn down, so Connect must build both
		// again.
		if(aPushChannel != null) {
			aPushChannel.Die(ordered_to, disconnectionOrigin);
			aPushChannel = null;
		}
		
		if(aLocationUpdater != null) {
			aLocationUpdater.Stop();
			aLocationUpdater = null;
		}
	}
	
	public void ConnectionBroken(Exception e) {
		// False as the order keeps the downloader and clears the user-ordered flag before retrying
		// is decided.
		Disconect(false, this);
		
		if(!aOrderedByUserToDisconnect) {
			// Zero means this is the first break since the last success, so the toast appears once
			// per outage rather than on every failed retry.
			if(m_ReconnectionNumber == 0) {
				showToast(aActivityContext.getString(R.string.connection_lost));
			}
			
			try {
				if(m_ReconnectionTimer !=  null) {
					m_ReconnectionTimer.cancel();
				}
				// Replaces any pending timer; the running flag in ReconnectionTask still keeps two
				// tasks from attempting at once.
				m_ReconnectionTimer = new Timer("ReconnectionTimer");
				m_ReconnectionTimer.schedule(new ReconnectionTask(), m_ReconnectionPeriod);
			}
			catch(Exception ex) {
				ex.printStackTrace();
				if(e != null) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void killMultiRequestDownloader() {
		if(m_DataDownloader != null) {
			m_DataDownloader.Die();
			m_DataDownloader = null;
		}
	}
	
	//======================================================================================================================================//
	//================================================================ INTERNAL ============================================================//
	//======================================================================================================================================//
	
	protected synchronized EOperationStatus Connect(boolean reconnection, Context context, JPortalInformation.EPortalType portalType, String channelsLanguage) {
		// Synchronized, so calls from the starter thread and the reconnection timer run one at a
		// time. Network access is checked with aActivityContext, not the context argument.
		EOperationStatus status;
		
		if(aIsLoggedIn) { //make sure we're disconnected before proceeding
			// An unordered disconnect keeps the downloader and does not block later reconnection.
			Disconect(false);
		}
		
		if(!ConnectionUtils.hasInternetAccess(aActivityContext)) {
			status = EOperationStatus.NETWORK_NOT_AVAILABLE;
		} else {
			// A new attempt clears an earlier user-ordered stop, so breaks after this connect are
			// retried again.
			aOrderedByUserToDisconnect = false;
			
			if(m_StalkedPlayer == null) {
				m_StalkedPlayer = new StalkedMediaPlayer();
			}
			
			Location location = aLocationProvider.getBestValidOrDefaultLocation();
			
			aPushChannel = new LanreRaPushChannel();
			aPushChannel.SetCallbacks(this);
			aPushChannel.SetCredentials(aCurrentUserItem);
			aPushChannel.SetDomain(aServerDomain);
			// Sends the selected channel id, or null when none is selected, together with the
			// portal type, language and current location.
			status = aPushChannel.Start(aCurrentUserItem.aSelectedChannel != null ? aCurrentUserItem.aSelectedChannel.channel_id : null, portalType, aCurrentUserItem.getChannelsLanguage(), location);
						
			if(status == EOperationStatus.OK) { //channel handshake succeeded
				showToast(aActivityContext.getString(R.string.connection_reestablished));
				
				StorageInfo.storeOrUpdateCurrentUser(aActivityContext, aCurrentUserItem, StorageInfo.EUserUpdateType.CONNECT);
				aChannelSignedIn = aCurrentUserItem.aSelectedChannel;
			
				// The downloader needs authorization data that only a successful handshake
				// provides, so it is created or refreshed here and not earlier.
				if(m_DataDownloader == null) {
					m_DataDownloader = new LanreRaRequestDownloader();
					m_DataDownloader.SetDomain(aServerDomain);
					m_DataDownloader.SetAuthorizationData(aPushChannel.GetAuthorizationData());
					m_DataDownloader.Start();
				} else {
					m_DataDownloader.SetDomain(aServerDomain);
					m_DataDownloader.SetAuthorizationData(aPushChannel.GetAuthorizationData());
					if(!m_DataDownloader.IsRunning()) {
						m_DataDownloader.Start();
					}
				}
				
				getLanguages();
				getAdsSetting(aCurrentUserItem);
				getUserInfo(aCurrentUserItem.getUserId());
				
				// The updater is built on the downloader, so it must follow the downloader setup.
				aLocationUpdater = new LanreRaLocationUpdater(m_DataDownloader, aLocationProvider);
				aLocationUpdater.Start();
				
				// Set only after every step above has run; IsLogged and ReconnectionTask read it.
				aIsLoggedIn = true;
				m_ReconnectionNumber = 0; // connected: a later break starts counting its failed attempts anew
				
				if(!Finals.IS_RECORDING_GAIN_SET)
				{
					getIlbcRatios();
				}
				
				status = EOperationStatus.OK;
			} else { // did not handshake, abort
				if(status == null) {
					status = EOperationStatus.SERVER_ERROR;
				} else {
					switch(status) {
					// Retrying cannot fix these credential problems, so they mark the stop as
					// ordered, which keeps ReconnectionTask and ConnectionBroken from trying
					// again.
					case BAD_CREDENTIALS:
					case ACCOUNT_NOT_VERIFIED:
					case TOKEN_INVALID:
					case NO_EMAIL_PERMISION:
						aOrderedByUserToDisconnect = true;
						break;
					}
				}

				// Releases the half-open channel so that a later Connect starts from a fresh one.
				aPushChannel.Die();
				aPushChannel = null;
			}
		}

		return status;
	}
	
	/**
	 * Builds one thread from a list of messages and broadcasts each message not already known; an
	 * empty list creates no thread.
	 */
	protected void ParseThreadData(JSONObject data, LanreRaDataLink.RequestData requestData) throws Exception {
		
		String threadId;
		//Simpler way to get thread_id: get from request data
		if(requestData != null)
		{
			// With request data, m_Data must hold the thread id as a String.
			threadId = (String)requestData.m_Data;
		}
		else
		{
			threadId = data.getString("thread_id");		
		}
		
		
		MMessageThread td = null;
		JSONArray message_array = data.getJSONArray("messages");
		
		for (int i = 0; i < message_array.length(); i++)
		{
			// Created once, on the first message, and shared by every message in the list.
			if (i == 0) //first message in array, let's add thread
			{
				td = new MMessageThread(threadId);
				AddThreadToCollection(td);
			}
			
			String creator_name = message_array.getJSONObject(i).getString("author");
			
			getUserInfo(creator_name);
			
			MUserItem userItem = StorageInfo.getUser(aActivityContext, creator_name, MUserItem.class);
							
			String messageId = message_array.getJSONObject(i).getString("id");
			MMessage msg = new MMessage(td, messageId, userItem);
			// Messages already present as notifications are not broadcast again, so repeated
			// responses do not duplicate them.
			if(!ifNotificationExists(msg))
			{
				BroadcastNewMessageReceived(msg);
			}
		}
	}
	
	/**
	 * Payloads without thread_id are ignored; otherwise the message's audio is requested through
	 * getRecording with a URL built from the thread and message ids.
	 */
	protected void ParseMessageData(JSONObject data, LanreRaDataLink.RequestData requestData) throws Exception
	{
		if(data.has("thread_id"))
		{
			String creator_name = data.getString("author");
			
			getUserInfo(creator_name);
			
			MUserItem userItem = StorageInfo.getUser(aActivityContext, creator_name, MUserItem.class);
	
			MMessageThread t;
			//Simpler way to get thread: get from request data
			if(requestData != null)
			{
				// With request data, m_Data must be the MMessageThread itself.
				t = (MMessageThread)requestData.m_Data;		
			}
			//Otherwise, look the thread up by the id from the json object
			else
			{
				String threadId = data.getString("thread_id");				
				t = GetThread(threadId);
				if(t == null)//thread not found, add a new one
				{
					t = new MMessageThread(threadId);
					AddThreadToCollection(t);
				}
			}
			String messageId;
			// isNull is true for a missing key as well as a JSON null, so both fall back to "id".
			if(data.isNull("message_id"))
			{
				messageId = data.getString("id");//some requests look like they give us message id under "id", not "message_id"
			}
			else
			{
				messageId = data.getString("message_id");
			}
			MMessage msg = new MMessage(t, messageId, userItem);
			
			try
			{
				// A missing served_by throws, which leaves the field null, and getHostUrl then
				// uses the default API host.
				msg.m_ServedBy = data.getString("served_by");			
			} 
			catch(Exception e)
			{
				msg.m_ServedBy = null;
			}
			String downloadUrl = AApiUrlCreator.CreateGetMessageAudioStreamURL(msg.m_ParentThread.aThreadId, msg.m_ID);
			getRecording(msg, downloadUrl);
		}
		
		
	}

	/**
	 * Builds a warning at the given coordinates and requests its audio; lat and lng must be
	 * present and numeric or the method throws.
	 */
	protected void ParseWarningMessageData(JSONObject data, LanreRaDataLink.RequestData requestData) throws Exception {
		String creator_name = data.getString("author");
		
		getUserInfo(creator_name);
		
		MUserItem userItem = StorageInfo.getUser(aActivityContext, creator_name, MUserItem.class);
							
		String warningId;
		if(data.isNull("warning_id"))
		{
			warningId = data.getString("id"); //"id" key is used in some requests, and "warning_id" in others
		}
		else
		{
			warningId = data.getString("warning_id");				
		}
		MLocation location = new MLocation(data.getDouble("lat"), data.getDouble("lng"));
		
		MWarning warning = new MWarning(warningId, userItem, location);
		try
		{
			warning.m_ServedBy = data.getString("served_by");			
		} 
		catch(Exception e)
		{
			warning.m_ServedBy = null;
		}
		
		String downloadUrl = AApiUrlCreator.CreateGetWarningAudioStreamURL(warning.m_ID);
		getRecording(warning, downloadUrl);
	}
	
	/**
	 * Only author, lat and lng are required; every other field falls back to "0" or null.
	 */
	protected void ParseAdvertisementData(JSONObject data, LanreRaDataLink.RequestData requestData) throws Exception{
		
		// Used when the key is absent or null, so the picture and audio requests are then made for
		// id "0".
		String advertisement_id = "0";
		if(!data.isNull("advertisement_id"))
			{advertisement_id = data.getString("advertisement_id");}
		
		String servedBy = null;
		try
		{
			servedBy = data.getString("voice_served_by");		
		} 
		catch(Exception e)
		{
		}
		
		String creator_name = data.getString("author");
		String picture_url = null;
			try{
				picture_url = data.getString("picture_url");
			}catch(Exception e){
			}
		String site_url = null;		
			try{
				site_url = data.getString("site_url");
			}catch(Exception e){
			}
		String description = null;
			try{
				description = data.getString("description");
			}catch(Exception e){
			}
		
		// Coordinates are read as strings and parsed, so a non-numeric value throws
		// NumberFormatException to the caller.
		MLocation location = new MLocation(Double.valueOf(data.getString("lat")).doubleValue(), Double.valueOf(data.getString("lng")).doubleValue());
		
		getUserInfo(creator_name);
		MUserItem userItem = StorageInfo.getUser(aActivityContext, creator_name, MUserItem.class);

		MAdvertisement ad = new MAdvertisement(advertisement_id, userItem, location, servedBy, description, site_url, picture_url);
		
		// The picture is requested only when a URL was given, and before the audio.
		if(picture_url != null)
		{
			downloadAdPicture(null, picture_url, advertisement_id);
		}
		
		String adStreamUrl = AApiUrlCreator.CreateGetAdvertisementAudioStreamURL(advertisement_id);
		getRecording(ad, adStreamUrl);
	}
	
	/**
	 * Checks run in order: envelope version, then status, then data, and the first check that
	 * fails decides the result.
	 */
	protected EOperationStatus PerformBasicResponseChecks(Object handle, String requestUrl, JSONObject data) {
		EOperationStatus status;

		try {
			// A missing key makes getString throw; the catch below maps that, and a malformed
			// version string, to UNKNOWN_ERROR.
			String envelope = data.getString("envelope");
			if(envelope == null) {
				status = EOperationStatus.CORRUPT_DATA;
			} else {
				if(!PerformVersionCheck(envelope)) {
					status = EOperationStatus.BAD_VERSION;
				} else {
					String data_status = data.getString("status");
					if(data_status.equals("ok")) {
						// An ok response with a missing or null data field gives OK_WITH_NO_DATA.
						if(data.isNull("data")) {
							status = EOperationStatus.OK_WITH_NO_DATA;
						} else {
							status = EOperationStatus.OK;
						}
					} else {
						// Any status other than ok or error counts as CORRUPT_DATA.
						if(data_status.equals("error")) {
							status = EOperationStatus.SERVER_ERROR;
						} else {
							status = EOperationStatus.CORRUPT_DATA;
						}
					}
				}
			}
		} catch(Exception e) {
			status = EOperationStatus.UNKNOWN_ERROR;
		}

		return status;
	}

	/**
	 * requestData must not be null; its type chooses the flag passed to the listener held in
	 * m_Data.
	 */
	protected void ParseChannelsData(JSONObject data, LanreRaDataLink.RequestData requestData) throws JSONException {
			JSONArray channels_array = data.getJSONArray("channels");

			ArrayList<MChannel> channels = new ArrayList<MChannel>();
			// The TreeMap orders channels by id compared as strings, so "10" comes before "9", and
			// a repeated id keeps only its last entry.
			SortedMap<String, MChannel> sortedChannelsMap = new TreeMap<String, MChannel>(); 

			for (int i = 0; i < channels_array.length(); i++) {
				String channel_id = channels_array.getJSONObject(i)
						.getString("channel_id");
				int users_count = channels_array.getJSONObject(i)
						.getInt("users_count");
				sortedChannelsMap.put(channel_id, new MChannel(channel_id, users_count, aActivityContext));
			}
			
			for (MChannel channel : sortedChannelsMap.values()) {
				 channels.add(channel);
			}

			// Other request types build the list but notify nobody.
			if (requestData.m_Type == LanreRaDataLink.RequestData.EType.GET_CHANNELS_CLICK) {
				if (requestData.m_Data != null) {
					((IChannelsListener) requestData.m_Data)
							.onChannelsListUpdated(channels, true);
				}
			} else if (requestData.m_Type == LanreRaDataLink.RequestData.EType.GET_CHANNELS) {
				if (requestData.m_Data != null) {
					((IChannelsListener) requestData.m_Data)
							.onChannelsListUpdated(channels, false);
				}
			}
	}
	
	protected void ParseLanguagesData(JSONObject data, LanreRaDataLink.RequestData requestData)
	{
		Gson gson = new Gson();
		JLanguages gLanguages = gson.fromJson(data.toString(), JLanguages.class);
		
		aChannelsLanguages = new String[gLanguages.langs.size()];
		int i=0;
		for(MLang mLang: gLanguages.langs)
		{
			// Locale.US makes the case change the same on every device: "en" becomes "EN" even
			// under a Turkish default locale.
			aChannelsLanguages[i++] = mLang.lang_id.toUpperCase(Locale.US);
		}
	}

	/**
	 * Completes the pending message held in m_AdditionalData with the ids the server assigned,
	 * then reports it to the listener held in m_Data.
	 */
	protected void ParsePostThreadData(JSONObject data, LanreRaDataLink.RequestData requestData) throws JSONException {
		String creator_name = data.getString("author");
		String threadId = data.getString("thread_id");
		// A missing or null count is taken as 0.
		int i = data.isNull("invitees_count")? 0 : data.getInt("invitees_count");

		getUserInfo(creator_name);
		
		MMessageThread t = new MMessageThread(threadId);
		AddThreadToCollection(t);
		
		String messageId = data.getString("message_id");
		MMessage msg = (MMessage)requestData.m_AdditionalData;
		msg.m_ParentThread = t;
		msg.m_ID = messageId;
		msg.aIsSent = true;
		msg.pInviteesCount = i;
		if(!data.isNull("served_by"))
		{
			msg.m_ServedBy = data.getString("served_by");
		}
		// The message is changed in place, so the listener receives the same object that was sent
		// with the request.
		updateLutTable(msg);
		
		((IRequestResponseListener)requestData.m_Data).Response(LanreRaDataLink.RequestData.EType.POST_THREAD, msg, null, EOperationStatus.OK);
	}

	/**
	 * Works like ParsePostThreadData, except that the message joins a thread found by its id
	 * instead of a new one.
	 */
	protected void ParsePostReplyData(JSONObject data, LanreRaDataLink.RequestData requestData) throws JSONException {
		String creator_name = data.getString("author");
		String threadId = data.getString("thread_id");
		int i = data.isNull("invitees_count")? 0 : data.getInt("invitees_count");
		
		getUserInfo(creator_name);
		
		String replyId = data.getString("message_id");
		MMessage msg = (MMessage)requestData.m_AdditionalData;
		msg.m_ParentThread = GetThread(threadId);
		msg.m_ID = replyId;
		msg.aIsSent = true;
		msg.pInviteesCount = i;
		
		if(!data.isNull("served_by"))
		{
			msg.m_ServedBy = data.getString("served_by");
		}
		updateLutTable(msg);
		
		((IRequestResponseListener)requestData.m_Data).Response(LanreRaDataLink.RequestData.EType.POST_THREAD, msg, null, EOperationStatus.OK);
	}

	/**
	 * Nothing is broadcast when the thread id is unknown or the message already exists as a
	 * notification.
	 */
	protected void ParsePostMessageData(JSONObject data, LanreRaDataLink.RequestData requestData) throws JSONException {
		String creator_name = data.getString("author");
		String threadId = data.getString("thread_id");
		
		getUserInfo(creator_name);
		
		MUserItem userItem = StorageInfo.getUser(aActivityContext, creator_name, MUserItem.class);
		
		String messageId = data.getString("message_id");
		MMessageThread t = GetThread(threadId);
		if(t != null)
		{
			MMessage m = new MMessage(t, messageId, userItem);
			if(!data.isNull("served_by")){
				m.m_ServedBy = data.getString("served_by");
			}
			if(!ifNotificationExists(m))
			{		
				BroadcastNewMessageCreated(m, requestData.m_Data);
			}
		}
	}

	/**
	 * Completes the pending warning from m_AdditionalData with its server id, adds it to the
	 * warnings collection, and reports it to the listener held in m_Data.
	 */
	protected void ParsePostWarningData(JSONObject data, LanreRaDataLink.RequestData requestData) throws JSONException {
		String warningId = data.getString("warning_id");
		String[] coordinates = new String[2];
		coordinates[0] = data.getString("lng"); // get longitude
		coordinates[1] = data.getString("lat"); // get latitude
		
		MWarning warning = (MWarning)requestData.m_AdditionalData;
		warning.m_ID = warningId;
		warning.aIsSent = true;
		if(!data.isNull("served_by"))
		{
			warning.m_ServedBy = data.getString("served_by");
		}
		
		m_WarningsCollection.AddWarning(warning);
		updateLutTable(warning);
		
		((IRequestResponseListener)requestData.m_Data).Response(LanreRaDataLink.RequestData.EType.POST_WARNING, warning, null, EOperationStatus.OK);
	}
	
	protected void ParseDeleteWarningData(JSONObject data, LanreRaDataLink.RequestData requestData) {

		String id = requestData.m_URL;
		id = id.substring(0, id.length() - 1); // cut '/' from the end of the url 
		id = id.substring(id.lastIndexOf('/') + 1); //id of removed warning
		
		((Activity)aActivityContext).runOnUiThread(new Runnable() {
			// Posted through runOnUiThread because toasts must be shown on the UI thread.
			public void run() {
				LanreRaToast.makeToast(aActivityContext, aActivityContext.getString(R.string.warning_delete_success)).show();
			}
		});
	}
	
	protected void ParseRegisterData(JSONObject data, LanreRaDataLink.RequestData requestData) {

		String id = requestData.m_URL;
		id = id.substring(0, id.length() - 1); // cut '/' from the end of the url 
		id = id.substring(id.lastIndexOf('/') + 1); //last segment of the url
	}
	
	
	/**
	 * Picks the server that serves the notification's audio, or the default API host when none is
	 * named.
	 */
	protected String getHostUrl(ANotification msg){
		// A served_by value that names the known host without its scheme gets the scheme added;
		// this rewrites m_ServedBy on the notification itself.
		if(msg.m_ServedBy != null && !msg.m_ServedBy.contains("http://app-server.example:3001"))
		{
			if(msg.m_ServedBy.contains("app-server.example:3001"))
			{
				msg.m_ServedBy = msg.m_ServedBy.replace("app-server.example:3001", "http://app-server.example:3001");
			}
		}
		
		String hostUrl;
		// Null and empty served_by values both fall back to Finals.getApiHost.
		if(msg.m_ServedBy != null && !msg.m_ServedBy.equals("")){
			hostUrl = msg.m_ServedBy;
		}
		else{
			hostUrl = Finals.getApiHost();
		}
		return hostUrl;
	}
	
	/**
	 * Release and major parts must match exactly, and our minor part may not exceed the server's:
	 * with ours at 1.2.3, a server at 1.2.5 passes, while 1.2.1 and 1.3.0 both fail.
	 */
	protected boolean PerformVersionCheck(String v) {
		int[] my = GetVersionFromString(Finals.ENVELOPE_VERSION);
		int[] other = GetVersionFromString(v);
		return (my[0] == other[0] && my[1] == other[1] && my[2] <= other[2]);
	}

	/**
	 * Expects three dot-separated integers, so "1.2.10" gives {1, 2, 10}; a missing dot makes
	 * substring throw, and non-digits make Integer.valueOf throw.
	 */
	protected int[] GetVersionFromString(String v) {
		int first_dot = v.indexOf('.', 0);
		int second_dot = v.indexOf('.', first_dot + 1);
		String release = v.substring(0, first_dot);
		String major = v.substring(first_dot + 1, second_dot);
		String minor = v.substring(second_dot + 1);
		return new int[]{Integer.valueOf(release), Integer.valueOf(major), Integer.valueOf(minor)};
	}
	
	/**
	 * Connect runs on starter and timer threads, so the toast is posted to the UI thread. Nothing
	 * is shown when the context is null or the app is in the background.
	 */
	protected void showToast(final String message)
	{
		if(aActivityContext != null && LanreRaUtils.isAppInForground(aActivityContext))
		{
			((Activity)aActivityContext).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					LanreRaToast.makeToast(aActivityContext, message).show();
					
				}
			});		
		}
	}
	
	/**
	 * True only when status is "error" and message is "signin_required", ignoring case; a missing
	 * key gives false.
	 */
	boolean CheckForLogout(JSONObject data){
		boolean result = false;
		try
		{
			if(data.getString("status").equalsIgnoreCase("error") && 
					data.getString("message").equalsIgnoreCase("signin_required"))
				{
					result = true;
				}
		}catch(JSONException e){}
		
		return result;
	}
	
	//======================================================================================================================================//
	//=============================================================== ABSTRACT =============================================================//
	//======================================================================================================================================//
	
	protected abstract void AddThreadToCollection(MMessageThread thread);
	/**
	 * Returns null for an unknown id; ParseMessageData then creates the thread, while
	 * ParsePostMessageData skips the message.
	 */
	public abstract MMessageThread GetThread(String threadId);
	
	protected abstract void BroadcastNewMessageReceived(MMessage message);
	protected abstract void BroadcastNewWarningMessageReceived(MWarning warning);
	protected abstract void BroadcastNewAdvertisementReceived(MAdvertisement advertisement);
	protected abstract void BroadcastNewMessageCreated(MMessage message, Object requestData);

	/**
	 * Checked before broadcasting so the same message is not announced twice.
	 */
	protected abstract boolean ifNotificationExists(ANotification message);
	public abstract void getUserInfo(String userId);

	protected abstract void getRecording(ANotification notification, String recordingUrl);
	protected abstract EOperationStatus downloadAdPicture(IRequestResponseListener callbackHandle, String uri, String id);
	public abstract EOperationStatus getLanguages();
	public abstract EOperationStatus getAdsSetting(MUserItem u);
	public abstract void addToReceivedNotifications(ANotification msg);
	public abstract void updateLutTable(ANotification msg);
	public abstract void StopPlaying(boolean force);
	public abstract void getIlbcRatios();
}
