/*
 * Sends this app's server API requests and handles their replies. Each call fills a RequestData
 * with a type, URL and context objects in m_Data and m_AdditionalData, then passes it to the
 * shared downloader m_DataDownloader. Calls either queue it with AddRequest or send it sync or
 * async. When this class is the listener, the downloader hands the same RequestData back to
 * Response as the handle, and Response dispatches on m_Type to parsers, storage updates, UI-thread
 * toasts or file writes. Recordings follow one chain: getRecording queues a GET, Response writes
 * the decoded file, and onNotificationDataDownloadCompleted broadcasts the new item.
 */
package pl.weltarix.lanrera.core.connection;

import android.app.Activity;
import android.location.Location;
import android.os.Build;

import com.google.gson.Gson;
import com.zalnotor.tokulibraryandroid.utils.StringUtils;
import com.lanrera.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.json.JSONTokener;

import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.core.StorageInfo;
import pl.weltarix.lanrera.core.connection.LanreRaDataLink.RequestData;
import pl.weltarix.lanrera.core.connection.LanreRaDataLink.RequestData.EType;
import pl.weltarix.lanrera.core.connection.LanreRaRequestDownloader.EMethod;
import pl.weltarix.lanrera.enums.EOperationStatus;
import pl.weltarix.lanrera.enums.EUploadType;
import pl.weltarix.lanrera.helpers.AApiUrlCreator;
import pl.weltarix.lanrera.helpers.DialogUtils.IDialogResultListener;
import pl.weltarix.lanrera.helpers.LanreRaToast;
import pl.weltarix.lanrera.helpers.LanreRaUtils;
import pl.weltarix.lanrera.interfaces.IMultiRequestDownloaderCallbacks;
import pl.weltarix.lanrera.listeners.IChannelsListener;
import pl.weltarix.lanrera.listeners.IRequestResponseListener;
import pl.weltarix.lanrera.model.ALocalizedNotification;
import pl.weltarix.lanrera.model.ANotification;
import pl.weltarix.lanrera.model.ANotification.ENotificationType;
import pl.weltarix.lanrera.model.MAdvertisement;
import pl.weltarix.lanrera.model.MAvatarsData;
import pl.weltarix.lanrera.model.MLocation;
import pl.weltarix.lanrera.model.MMessage;
import pl.weltarix.lanrera.model.MMessageThread;
import pl.weltarix.lanrera.model.MUserItem;
import pl.weltarix.lanrera.model.MWarning;
import pl.weltarix.lanrera.model.json.JBaseServerResponse;
import pl.weltarix.lanrera.model.json.JGainRatios;
import pl.weltarix.lanrera.model.json.JGainRatios.MGainRatio;
import pl.weltarix.lanrera.model.json.JGetAdsSetting;
import pl.weltarix.lanrera.model.json.MChannel;

public abstract class ALanreRaDataLinkApiCalls extends ALanreRaDataLinkEventHandler implements IMultiRequestDownloaderCallbacks
{
	/**
	 * A list of notifications received by the user.
	 */
	protected LinkedList<ANotification> aReceivedNotifications;
	
	
	
	
	/**
	 * Used to quickly find a notification using its ID.
	 */
	protected HashMap<String,ANotification> aIdToReceivedNotificationMap;
	
	
	
	protected LinkedList<ANotification> aCarouselNotifications;
	
	
	/**
	 * Used to quickly find a notification using its ID among all the carousel.
	 */
	protected HashMap<String,ANotification> aIdToCarouselNotificationMap;
	
	



	
	protected HashMap<String,MMessageThread> aIdToThreadMap;
	
	
	
	
	
	
	
	
	
	/**
	 * Created here, unlike the other collections. A CopyOnWriteArrayList lets one thread iterate
	 * over a snapshot while another thread adds or removes items.
	 */
	protected CopyOnWriteArrayList<ALocalizedNotification> aThirdQueue = new CopyOnWriteArrayList<ALocalizedNotification>();
	
	
	/**
	 * Callback for every request sent with this class as listener. It is synchronized, so only one
	 * reply is handled at a time on this object. It returns OK when the reply was handled. It
	 * returns NOT_LOGGED when the server reports a lost session and UNKNOWN_ERROR when checks or
	 * parsing fail. Side effects such as toasts, storage writes and listener calls happen before
	 * it returns.
	 */
	@Override
	public synchronized EOperationStatus Response(Object handle, String response, EOperationStatus status)
	{
		
		
		
		// Stays empty when the handle is not a RequestData, so later checks and listener calls get
		// "" as the URL.
		String requestUrl="";
		if (handle instanceof RequestData)
		{
			requestUrl=((RequestData)handle).m_URL;
		}
		
		
		
		
		JSONObject json = null;
		
		try
		{
			// A reply that is not a JSON object makes the cast or tokenizer throw. The exception
			// is only printed and json stays null, which is how raw recording data gets past this
			// step.
			json = (JSONObject) new JSONTokener(response).nextValue();
			// A logged-out reply stops all type-specific handling. The broken connection is
			// reported first, so the result is NOT_LOGGED and not a parse error.
			if (CheckForLogout(json))
			{
				ConnectionBroken(new Exception("Not logged while issuing a request"));
				return EOperationStatus.NOT_LOGGED;
			}
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		
		try
		{
			// Casts the handle without checking its type. A handle of any other type throws here,
			// lands in the outer catch and gives UNKNOWN_ERROR.
			if ((((RequestData)handle).m_Type==EType.GET_RECORDING))
			{
				// Recordings are raw data and are not checked as JSON
			}
			else
			{
				 // Only an OK result goes on to unwrap "data" and dispatch. OK_WITH_NO_DATA and
				 // SERVER_ERROR get the per-type handling below, and every other result gives
				 // UNKNOWN_ERROR.
				 EOperationStatus checkResult = PerformBasicResponseChecks(handle, requestUrl, json);
				 if(checkResult != EOperationStatus.OK)
				 {
					 if(handle instanceof RequestData)
					 {
						 if(checkResult == EOperationStatus.OK_WITH_NO_DATA)
						 {
							 // Some request types have no payload when they succeed, so for them
							 // an empty reply counts as success. Every other type reaching here
							 // counts as an error.
							 switch(((RequestData)handle).m_Type)
							 {
							 	case UPDATE_LANGUAGE:
							 		return EOperationStatus.OK;
							 	// The toast and the warning update depend on the status the
							 	// downloader passed in, not on checkResult. The MWarning in
							 	// m_AdditionalData, set by extendWarningOnServer, is notified only
							 	// on success.
							 	case EXTEND_WARNING:
							 		((Activity)aActivityContext).runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											if(status == EOperationStatus.OK)
											{
												((Activity)aActivityContext).runOnUiThread(new Runnable()
												{
							
													@Override
													public void run() {
														LanreRaToast.makeToast(aActivityContext,aActivityContext.getString(R.string.warning_rank_positive_success)).show();
							
													}
												});
												
												((MWarning)((RequestData)handle).m_AdditionalData).onWarningExtendedOnServer();
											}
											else
											{
												showToast(aActivityContext.getString(R.string.warning_rank_failed));
											}
										}
									});
									 return EOperationStatus.OK;
									 
                                // The IDialogResultListener comes from m_AdditionalData, set by
                                // AssignStarToUserForMessage. It receives result 0 on the UI
                                // thread after the confirmation toast.
                                case POST_STAR_TO_USER:
                                    Gson starGson = new Gson();
                                    final JBaseServerResponse starResponse = starGson.fromJson(response, JBaseServerResponse.class);
                                    ((Activity)aActivityContext).runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            LanreRaToast.makeToast(aActivityContext,aActivityContext.getString(R.string.plus_sent_confirmation)).show();
                                            ((IDialogResultListener)((RequestData)handle).m_AdditionalData).setResult(0);
                                        }
                                    });
                                    return EOperationStatus.OK;
                                // A block reply only shows a confirmation. The user was already
                                // marked blocked and stored locally before the request was sent.
                                case POST_BLOCK_USER:
                                    Gson blockGson = new Gson();
                                    final JBaseServerResponse blockResponse = blockGson.fromJson(response, JBaseServerResponse.class);
                                    ((Activity)aActivityContext).runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            LanreRaToast.makeToast(aActivityContext,aActivityContext.getString(R.string.minus_sent_confirmation)).show();
                                        }
                                    });
                                    return EOperationStatus.OK;
									default:
										return EOperationStatus.UNKNOWN_ERROR;
							 }
						 }
						 else if(checkResult == EOperationStatus.SERVER_ERROR)
						 {
							 // Only star and block requests read the error body. For them the
							 // reply counts as handled (OK) whether or not the message matches the
							 // known "already awarded" text.
							 switch(((RequestData)handle).m_Type)
							 {
                                 case POST_STAR_TO_USER:
                                     Gson starGson = new Gson();
                                     final JBaseServerResponse starResponse = starGson.fromJson(response, JBaseServerResponse.class);
                                     ((Activity)aActivityContext).runOnUiThread(new Runnable()
                                     {
                                         @Override
                                         public void run()
                                         {
                                             // Reacts only when the reply has status "error" and a
                                             // non-empty message equal to
                                             // Finals.PlusAlreadyAwardedMessage. The dialog
                                             // listener then gets the same result 0 as on success.
                                             if(!StringUtils.isNullOrEmpty(starResponse.status) &&
                                                     (starResponse.status.equals("error")) &&
                                                     !StringUtils.isNullOrEmpty(starResponse.message))
                                             {
                                                 if(starResponse.message.equals(Finals.PlusAlreadyAwardedMessage))
                                                 {
                                                     LanreRaToast.makeToast(aActivityContext,aActivityContext.getString(R.string.plus_already_awarded)).show();
                                                     ((IDialogResultListener)((RequestData)handle).m_AdditionalData).setResult(0);
                                                 }
                                             }
                                         }
                                     });
                                     return EOperationStatus.OK;
                                 case POST_BLOCK_USER:
                                     Gson blockGson = new Gson();
                                     final JBaseServerResponse blockResponse = blockGson.fromJson(response, JBaseServerResponse.class);
                                     ((Activity)aActivityContext).runOnUiThread(new Runnable()
                                     {
                                         @Override
                                         public void run()
                                         {
                                             // Same test as for the star reply, but against
                                             // Finals.MinusAlreadyAwardedMessage. No listener is
                                             // called here.
                                             if(!StringUtils.isNullOrEmpty(blockResponse.status) &&
                                                     (blockResponse.status.equals("error")) &&
                                                     !StringUtils.isNullOrEmpty(blockResponse.message))
                                             {
                                                 if(blockResponse.message.equals(Finals.MinusAlreadyAwardedMessage))
                                                 {
                                                     LanreRaToast.makeToast(aActivityContext,aActivityContext.getString(R.string.minus_already_awarded)).show();
                                                 }
                                             }
                                         }
                                     });
                                     return EOperationStatus.OK;
							 }
							 return EOperationStatus.UNKNOWN_ERROR;
						 }
					 }
					 return EOperationStatus.UNKNOWN_ERROR;
				 }
				// From here on json holds only the inner "data" object, so the parsers below never
				// see the outer status fields.
				json = json.getJSONObject("data");
			}
			
			
			if(handle instanceof RequestData)
			{
				final RequestData rd = (RequestData)handle;
				// Types with no case here complete with OK and no further action, for example
				// POST_UPDATE_USER_INFO, UPDATE_ADS_SETTING and the inaccessibility calls.
				switch (rd.m_Type)
				{
					
					case GET_CHANNELS_CLICK:
					case GET_CHANNELS:
						ParseChannelsData(json,rd);
						break;
					// m_Data holds the IRequestResponseListener placed there by
					// subscribeToChannel. It is told OK with the original handle and URL.
					case POST_CHANNEL_SUBSCRIBE:
						((IRequestResponseListener) rd.m_Data).Response(rd.m_Type,handle,requestUrl,EOperationStatus.OK);
						break;
					case GET_LANGUAGES:
						ParseLanguagesData(json,rd);
						break;
					case GET_THREAD:
						ParseThreadData(json,rd);
						break;
					case GET_MESSAGE:
						ParseMessageData(json,rd);
						break;
					case POST_THREAD:
						ParsePostThreadData(json,rd);
						break;
					case POST_MESSAGE:
						ParsePostMessageData(json,rd);
						break;
					case POST_REPLY:
						ParsePostReplyData(json,rd);
						
						
						break;
					
					case GET_WARNING:
						ParseWarningMessageData(json,rd);
						break;
					case POST_WARNING:
						ParsePostWarningData(json,rd);
						break;
					case DELETE_WARNING:
						
						// The downloader's status decides between parsing the deletion and showing
						// the failure toast.
						if(status == EOperationStatus.OK)
							ParseDeleteWarningData(json,rd);
						else showToast(aActivityContext.getString(R.string.warning_delete_failed));
						break;
					case REGISTER:
						// Any running multi-request downloader is stopped before the registration
						// reply is parsed.
						killMultiRequestDownloader();
						ParseRegisterData(json,rd);
						break;
					case GET_ADS_SETTING:
						Gson gson = new Gson();
						// Parses the whole raw reply, not the unwrapped json, because
						// JGetAdsSetting has its own data field. The flag is copied onto the
						// stored current user and saved.
						JGetAdsSetting adsData = gson.fromJson(response, JGetAdsSetting.class);
						MUserItem cui = StorageInfo.getCurrentUser(aActivityContext);
						cui.aDisplayAdvertisements = adsData.data.status;
						StorageInfo.storeOrUpdateCurrentUser(aActivityContext, cui, StorageInfo.EUserUpdateType.GET_ADVERTISEMENT_SETTING);
						break;
					
					case GET_USER_INFO:
							// m_Data is the stored copy of the user that getUserInfo found. It is
							// null when the user was never stored.
							MUserItem previousUserItem = (MUserItem)rd.m_Data;
							Gson userItemGson = new Gson();
							MUserItem userItem = userItemGson.fromJson(json.toString(), MUserItem.class);
							
							//If there is a change in the avatar date
							if(previousUserItem != null)
							{
								//If the avatar date does not exist any more, get it from previous
								if(userItem.avatars_date == 0 && previousUserItem.avatars_date != 0)
								{
									userItem.avatars_date = previousUserItem.avatars_date;
								}
								//If the saved avatar date is not older and the image was already downloaded, keep the saved date
								//Otherwise set the flag that the image should be updated
								else if(previousUserItem.avatars_date != 0 && previousUserItem.avatars_date >= userItem.avatars_date && !previousUserItem.pIfUpdateAvatarImage)
								{
									userItem.avatars_date = previousUserItem.avatars_date;
								}
								else
								{
									userItem.pIfUpdateAvatarImage = true;
								}
								
								// A download still pending from an earlier fetch carries over, so
								// a failed download is retried on the next fetch.
								if(previousUserItem.pIfUpdateAvatarImage)
								{
									userItem.pIfUpdateAvatarImage = true;
								}
							}
							else
							{
								// A user seen for the first time needs a download whenever the
								// server reports any avatar date or picture.
								if(userItem.avatars_date != 0 || StringUtils.isNotEmpty(userItem.avatar_picture))
								{
									userItem.pIfUpdateAvatarImage = true;
								}
							}
							
							if(userItem.pIfUpdateAvatarImage && StringUtils.isNotEmpty(userItem.avatar_picture))
							{
								// Downloads synchronously while this synchronized method holds its
								// lock. The flag is cleared only on success, so a failed download
								// stays pending in storage.
								EOperationStatus avatarStatus = downloadAvatar(null, userItem.getUserId(), userItem.avatar_picture);
								if(avatarStatus == EOperationStatus.OK)
								{
									userItem.pIfUpdateAvatarImage = false;
								}
							}
							
							// The current user goes to its own storage slot, and all other users
							// go to the shared user store.
							if(userItem.getUserId().equals(aCurrentUserItem.getUserId()))
							{
								StorageInfo.storeOrUpdateCurrentUser(aActivityContext, userItem, StorageInfo.EUserUpdateType.GET_USER_INFO); 
							}
							else
							{
								StorageInfo.storeOrUpdateUser(aActivityContext, userItem, StorageInfo.EUserUpdateType.GET_USER_INFO); 
							}
						break;
					case GET_RECORDING:
						// The reply body is base64 text. It is decoded and written to the path
						// keyed by the notification ID, the same path getRecording checks. An
						// empty reply writes nothing and no completion runs.
						if(!StringUtils.isNullOrEmpty(response))
						{
							ANotification notification = (ANotification)rd.m_Data;
							String name = LanreRaUtils.getRecordingFilePath(notification.m_ID);
							File f = new File(name);
							if(!f.exists())
							{
								// Creates missing parent folders so the FileOutputStream below can
								// be opened on a first download.
								f.getParentFile().mkdirs();
							}
							FileOutputStream os = new FileOutputStream(name);
							try
							{
								os.write(StringUtils.string64ToBytes(response));
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							finally
							{
								// The stream is closed whether or not the write threw.
								os.close();
							}
							
							onNotificationDataDownloadCompleted(notification);
							
							
						}
						break;
				}
			}
			
			
		}
		catch (Exception e)
		{
			// Also catches a null json reaching the "data" lookup and failures in parsing or
			// storage. The caller then sees UNKNOWN_ERROR.
			e.printStackTrace();
			return EOperationStatus.UNKNOWN_ERROR;
		}
		
		
		return EOperationStatus.OK;
	}
	
	/**
	 * Returns the inherited array itself, not a copy, so changes by callers show here.
	 */
	public String[] getChannelLanguages()
	{
		return aChannelsLanguages;
	}
	
	/**
	 * Only checks that a location valid for messages is available. Nothing is sent.
	 */
	public synchronized EOperationStatus prePostNewMessage(MMessageThread thread)
	{
		Location l = aLocationProvider.getBestValidLocation(ENotificationType.MESSAGE);
		if (l==null)
		{
			return EOperationStatus.LOCATION_NOT_VALID_FOR_MESSAGE;
		}
		
		return EOperationStatus.OK;
	}
	
	/**
	 * A thread with an ID gets a reply queued as POST_REPLY with the recording stream as the body.
	 * Without one, a new thread is posted. OK means only that the request was queued. The
	 * notification, when given, travels in m_AdditionalData.
	 */
	public synchronized EOperationStatus PostNewMessage(Object handle,MMessageThread threadData,InputStream recordingFile,boolean notifyAboutPlaybackEnded,ANotification notification)
	{
		if (threadData!=null&&threadData.aThreadId!=null)
		{
			RequestData rd = new RequestData();
			rd.m_Data = handle;
			if (notification!=null)
			{
				rd.m_AdditionalData = notification;
			}
			rd.m_Type = EType.POST_REPLY;
			rd.m_URL = AApiUrlCreator.CreatePostMessageURL(threadData.aThreadId);
			m_DataDownloader.AddRequest(LanreRaRequestDownloader.EMethod.POST,rd.m_URL,this,rd,EUploadType.INPUT_STREAM,recordingFile);
			return EOperationStatus.OK;
		}
		else
		{
			if (notification==null)
			{
				return PostNewThread(handle,recordingFile);
			}
			else
			{
				return PostNewThread(handle,recordingFile,notification);
			}
		}
	}
	
	/**
	 * The reply goes to responseListener, not to Response. Names and values are parallel vectors,
	 * so their orders must match: the optional nick, then email, then password. The password is
	 * sent only as the value LanreRaUtils.toSHA1 returns.
	 */
	public void register(IRequestResponseListener responseListener,String nick, String email, String password)
	{
		
		RequestData rd = new RequestData();
		rd.m_Data = null;
		rd.m_Type = EType.REGISTER;
		rd.m_URL = AApiUrlCreator.CreateRegisterURL();
		
		Vector<String> parametersNames = new Vector<String>();
		Vector<String> parametersValues = new Vector<String>();
		
		
		if (nick!=null&&nick.length()!=0)
		{
			parametersNames.add("nick");
			parametersValues.add(nick);
		}
		
		parametersNames.add("email");
		parametersNames.add("password");
		parametersValues.add(email);
		parametersValues.add(LanreRaUtils.toSHA1(password));
		
		// Creates the downloader on demand, bound to aServerDomain, because this can run before
		// any shared downloader exists. Methods that call AddRequest directly skip this check and
		// need it to exist already.
		if (m_DataDownloader==null)
		{
			m_DataDownloader = new LanreRaRequestDownloader();
			m_DataDownloader.SetDomain(aServerDomain);
		}
		
		m_DataDownloader.doAsyncRequest(LanreRaRequestDownloader.EMethod.POST, AApiUrlCreator.CreateRegisterURL(), responseListener, rd, EUploadType.PARAMETERS,null,parametersNames,parametersValues);
		
	}
	
	/**
	 * Sends a synchronous request with this class as listener, so the reply is parsed through
	 * Response's GET_LANGUAGES case. The downloader's status is returned.
	 */
	@Override
	public EOperationStatus getLanguages()
	{
		RequestData rd = new RequestData();
		rd.m_Data = null;
		
		rd.m_Type = EType.GET_LANGUAGES;
		rd.m_URL = AApiUrlCreator.CreateGetLanguagesURL();
		if (m_DataDownloader==null)
		{
			m_DataDownloader = new LanreRaRequestDownloader();
			m_DataDownloader.SetDomain(aServerDomain);
		}
		
		return m_DataDownloader.doSyncRequest(LanreRaRequestDownloader.EMethod.GET,AApiUrlCreator.CreateGetLanguagesURL(),this,rd,EUploadType.NO_INPUT,null,null,null);
		
	}
	
	/**
	 * Runs the synchronous updateLanguage on a new thread, so the caller's thread is not blocked.
	 * The listener is called on that background thread, with newLangType as the handle and an
	 * empty URL.
	 */
	public void updateUserLanguagePref(IRequestResponseListener responseListener, final String newLangType)
	{
		
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				EOperationStatus os = updateLanguage(newLangType);
				responseListener.Response(EType.UPDATE_LANGUAGE,newLangType,"",os);
			}
		});
		t.start();
	}
	
	/**
	 * A null language returns UNKNOWN_ERROR without any request. A successful reply has no data,
	 * and Response turns it into OK.
	 */
	public EOperationStatus updateLanguage(String channelsLanguage)
	{
		RequestData rd = new RequestData();
		rd.m_Data = channelsLanguage;
		rd.m_Type = EType.UPDATE_LANGUAGE;
		rd.m_URL = AApiUrlCreator.createUpdateLanguageURL();
		
		if (m_DataDownloader==null)
		{
			m_DataDownloader = new LanreRaRequestDownloader();
			m_DataDownloader.SetDomain(aServerDomain);
		}
		
		Vector<String> parametersNames = new Vector<String>();
		Vector<String> parametersValues = new Vector<String>();
		
		EOperationStatus status = EOperationStatus.UNKNOWN_ERROR;
		if (channelsLanguage!=null)
		{
			parametersNames.add("lang");
			// Locale.US keeps the lower-casing independent of the device locale, so "PL" always
			// becomes "pl".
			parametersValues.add(channelsLanguage.toLowerCase(Locale.US));
			
			if (m_DataDownloader==null)
			{
				m_DataDownloader = new LanreRaRequestDownloader();
				m_DataDownloader.SetDomain(aServerDomain);
			}
			
			status = m_DataDownloader.doSyncRequest(LanreRaRequestDownloader.EMethod.POST, rd.m_URL, this, rd, EUploadType.PARAMETERS,null,parametersNames,parametersValues);


		}
		return status;
	}
	
	/**
	 * Queues a DELETE to the server recorded in the warning's m_ServedBy. The success or failure
	 * toast comes later from Response.
	 */
	public EOperationStatus DeleteWarningFromServer(MWarning n, Object handle)
	{
		RequestData rd = new RequestData();
		rd.m_Data = handle;
		rd.m_Type = EType.DELETE_WARNING;
		rd.m_URL = AApiUrlCreator.CreateDeleteWarningURL(n.m_ID);
		m_DataDownloader.AddRequest(LanreRaRequestDownloader.EMethod.DELETE,rd.m_URL,n.m_ServedBy,this,rd);
		return EOperationStatus.OK;
	}
	
	/**
	 * Sends a POST to the warning's own URL on the server that served it. The warning rides in
	 * m_AdditionalData, so Response can call onWarningExtendedOnServer on it.
	 */
	public EOperationStatus extendWarningOnServer(MWarning n, Object handle)
	{
		RequestData rd = new RequestData();
		rd.m_Data = handle;
		rd.m_Type = EType.EXTEND_WARNING;
		rd.m_AdditionalData = n;
		rd.m_URL = AApiUrlCreator.CreateGetWarningURL(n.m_ID);
		m_DataDownloader.AddRequest(LanreRaRequestDownloader.EMethod.POST,rd.m_URL,n.m_ServedBy,this,rd);
		return EOperationStatus.OK;
	}
	
	/**
	 * On success, the given warningLocation is overwritten with the current best location. With no
	 * valid location it stays unchanged and LOCATION_NOT_VALID_FOR_WARNING is returned.
	 */
	public EOperationStatus prePostNewWarning(Object handle,MLocation warningLocation)
	{
		Location l = aLocationProvider.getBestValidLocation();
		EOperationStatus result;
		if (l==null)
		{
			result = EOperationStatus.LOCATION_NOT_VALID_FOR_WARNING;
		}
		else
		{
			if(warningLocation!=null)
			{
				warningLocation.aLatitude = l.getLatitude();
				warningLocation.aLongitude = l.getLongitude();
			}
			
			result = EOperationStatus.OK;
		}
		return result;
	}
	
	
	/**
	 * warningLocation must be non-null, because its coordinates go into the URL. Example: latitude
	 * 52.25 becomes "52.25". Call prePostNewWarning first so the coordinates are current.
	 */
	public EOperationStatus PostNewWarning(Object handle,InputStream message, MLocation warningLocation, MWarning warning)
	{
		RequestData rd = new RequestData();
		rd.m_Data = handle;
		if(warning!=null)
		{
			rd.m_AdditionalData = warning;
		}
		rd.m_Type = EType.POST_WARNING;
		rd.m_URL = AApiUrlCreator.CreatePostWarningURL(String.valueOf(warningLocation.aLatitude),String.valueOf(warningLocation.aLongitude));
		m_DataDownloader.AddRequest(LanreRaRequestDownloader.EMethod.POST,rd.m_URL,this,rd,EUploadType.INPUT_STREAM,message,null,null);
		return EOperationStatus.OK;
	}
	
	
	
	/**
	 * The local star flag is set before the URL check, so it remains set even when an empty URL
	 * makes this return CORRUPT_DATA. The message ID is sent as the message_id form field.
	 */
	public synchronized EOperationStatus AssignStarToUserForMessage(MUserItem u,String message_id, IDialogResultListener listener)
	{
	    u.aReceivedStarFromUser = true;
		RequestData star = new RequestData();
		star.m_Type = EType.POST_STAR_TO_USER;
		star.m_Data = u;
		star.m_AdditionalData = listener;
		star.m_URL = AApiUrlCreator.CreateStarUserURL(u);
		if (star.m_URL.length()<1)
		{
			return EOperationStatus.CORRUPT_DATA;
		}
		Vector<String> params = new Vector<String>();
		Vector<String> values = new Vector<String>();
		params.add("message_id");
		values.add(message_id);
		m_DataDownloader.AddRequest(LanreRaRequestDownloader.EMethod.POST,star.m_URL,this,star,params,values);
		return EOperationStatus.OK;
	}
	
	/**
	 * Blocks through the first received notification by this user. Messages send their ID as
	 * message_id and warnings send theirs as warning_id, and other types are skipped. No match
	 * returns CORRUPT_DATA.
	 */
	public EOperationStatus BlockUser(MUserItem u)
	{
		for (ANotification msg : aReceivedNotifications)
		{
			if (!msg.m_Creator.getUserId().equals(u.getUserId()))
			{
				continue;
			}
			
			if(msg instanceof MMessage)
			{
				return BlockUserForMessage(u,msg.m_ID);	
			}
			else if(msg instanceof MWarning)
			{
				return BlockUserForWarning(u,msg.m_ID);
			}
			
			
		}
		return EOperationStatus.CORRUPT_DATA;
	}
	
	/**
	 * The user is marked blocked and stored before the request is queued, so the local block holds
	 * whatever the server replies.
	 */
	public synchronized EOperationStatus BlockUserForMessage(MUserItem u,String message_id)
	{
		u.aBlocked = true;
		StorageInfo.storeUser(aActivityContext, u); // later items of the author are read from storage
		RequestData block = new RequestData();
		block.m_Type = EType.POST_BLOCK_USER;
		block.m_Data = u;
		block.m_URL = AApiUrlCreator.CreateBlockUserURL(u);
		if (block.m_URL.length()<1)
		{
			return EOperationStatus.CORRUPT_DATA;
		}
		Vector<String> params = new Vector<String>();
		Vector<String> values = new Vector<String>();
		params.add("message_id");
		values.add(message_id);
		m_DataDownloader.AddRequest(LanreRaRequestDownloader.EMethod.POST,block.m_URL,this,block,params,values);
		return EOperationStatus.OK;
	}
	
	/**
	 * Same as BlockUserForMessage, but the item ID is sent as warning_id.
	 */
	public synchronized EOperationStatus BlockUserForWarning(MUserItem u,String warning_id)
	{
		u.aBlocked = true;
		StorageInfo.storeUser(aActivityContext, u); // later items of the author are read from storage
		RequestData block = new RequestData();
		block.m_Type = EType.POST_BLOCK_USER;
		block.m_Data = u;
		block.m_URL = AApiUrlCreator.CreateBlockUserURL(u);
		if (block.m_URL.length()<1)
		{
			return EOperationStatus.CORRUPT_DATA;
		}
		
		Vector<String> params = new Vector<String>();
		Vector<String> values = new Vector<String>();
		params.add("warning_id");
		values.add(warning_id);
		m_DataDownloader.AddRequest(LanreRaRequestDownloader.EMethod.POST,block.m_URL,this,block,params,values);
		return EOperationStatus.OK;
	}
	
	
	/**
	 * Both request types are parsed the same way by ParseChannelsData. The listener travels in
	 * m_Data for that parser.
	 */
	public void getChannels(IChannelsListener listener, boolean invokedByClick)
	{
		RequestData channels = new RequestData();
		channels.m_Type = invokedByClick?EType.GET_CHANNELS_CLICK:EType.GET_CHANNELS;
		channels.m_Data = listener;
		channels.m_URL = AApiUrlCreator.CreateGetChannelsURL();
		m_DataDownloader.AddRequest(LanreRaRequestDownloader.EMethod.GET,channels.m_URL,this,channels);
	}
	
	/**
	 * The avatar image and audio bytes are wrapped in MAvatarsData and carried in m_AdditionalData
	 * for the multipart request. The reply goes straight to responseListener.
	 */
	public void updateUserInfo(IRequestResponseListener responseListener, MUserItem currentUserItem, byte[] aImageData, byte[] aAudioData)
	{
		MAvatarsData ad = new MAvatarsData();
		ad.avatarImageData = aImageData;
		ad.avatarAudioData = aAudioData;
		
		RequestData rd = new RequestData();
		rd.m_Data = currentUserItem;
		rd.m_AdditionalData = ad;
		rd.m_Type = EType.POST_UPDATE_USER_INFO;
		rd.m_URL = AApiUrlCreator.getUpdateUserInfoURL(currentUserItem.getUserId());
		
		if (m_DataDownloader==null)
		{
			m_DataDownloader = new LanreRaRequestDownloader();
			m_DataDownloader.SetDomain(aServerDomain);
		}
		
		m_DataDownloader.doAsyncMultipartRequest(EMethod.POST, rd.m_URL, responseListener, rd, EUploadType.NO_INPUT,null,null);
	}
	
	
	
	/**
	 * Sets Finals.RECORDING_GAIN from a downloaded table, keyed by this device's Build.DEVICE. If
	 * the device has no entry, the table's default is used. If the download fails,
	 * DEFAULT_RECORDING_GAIN is used. IS_RECORDING_GAIN_SET is raised after any of these branches.
	 */
	@Override
	public void getIlbcRatios()
	{
		String device = android.os.Build.DEVICE;
		if (m_DataDownloader==null)
		{
			m_DataDownloader = new LanreRaRequestDownloader();
			m_DataDownloader.SetDomain(aServerDomain);
		}
		
		AtomicReference<byte[]> atomicBytes = new AtomicReference<byte[]>();
		EOperationStatus os = m_DataDownloader.doSimpleRequest(Finals.getIlbcRatiosUrl(),null,atomicBytes);
		
		if (os==EOperationStatus.OK)
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(atomicBytes.get());
			Writer writer = new StringWriter();
			try
			{
			    // Decodes the bytes as UTF-8 text in 8192-character chunks before Gson parses
			    // them.
			    Reader reader = new BufferedReader(new InputStreamReader(bais, "UTF-8"));
			    char[] buffer = new char[8192];
			    int n;
			    while ((n = reader.read(buffer)) != -1) {
			        writer.write(buffer, 0, n);
			    }
			}
			catch(Exception e)
			{
			    try
				{
					bais.close();
				}
				catch (Exception e2)
				{
					e2.printStackTrace();
				}
			}
			
			Gson ratiosGson = new Gson();
			JGainRatios gRatios = ratiosGson.fromJson(writer.toString(), JGainRatios.class);
			MGainRatio gainRatio = gRatios.getGainRatio(device);
			if(gainRatio != null)
			{
				Finals.RECORDING_GAIN = gainRatio.gainRatioRecording;
			}
			else
			{
				Finals.RECORDING_GAIN = gRatios.getDefaultRatio();
			}
			
		}
		else
		{
			Finals.RECORDING_GAIN = Finals.DEFAULT_RECORDING_GAIN;
		}
		
		Finals.IS_RECORDING_GAIN_SET = true;
	}
	
	
	public EOperationStatus subscribeToChannel(IRequestResponseListener responseListener,MChannel channel)
	{
		// Same as the three-argument form with an empty login.
		return subscribeToChannel(responseListener,channel,"");
	}
	
	/**
	 * The email address is part of the URL, and no body is sent.
	 */
	public void resendConfirmationLink(IRequestResponseListener responseListener, String email)
	{
		RequestData rd=new RequestData();
		rd.m_Data=null;
		rd.m_Type=EType.RESEND_CONFIRMATION_LINK;
		rd.m_URL=AApiUrlCreator.CreateResendConfirmationLinkURL(email);
		
		
		if (m_DataDownloader==null)
		{
			m_DataDownloader = new LanreRaRequestDownloader();
			m_DataDownloader.SetDomain(aServerDomain);
		}
		
		m_DataDownloader.doAsyncRequest(EMethod.POST,rd.m_URL,responseListener, rd, EUploadType.NO_INPUT,null,null,null);
	}
	
	/**
	 * The email travels in m_Data for the multipart request, and the reply goes to
	 * responseListener.
	 */
	public void remindPassword(IRequestResponseListener responseListener, String email)
	{
		RequestData rd=new RequestData();
		rd.m_Data=email;
		rd.m_Type=EType.POST_PASSWORD_REMIND;
		rd.m_URL=AApiUrlCreator.CreatePasswordReminderURL();
		
		if (m_DataDownloader==null)
		{
			m_DataDownloader=new LanreRaRequestDownloader();
			m_DataDownloader.SetDomain(aServerDomain);
		}
		
		m_DataDownloader.doAsyncMultipartRequest(EMethod.POST, rd.m_URL, responseListener, rd, EUploadType.NO_INPUT, null, null);
	}
	
	/**
	 * Fetches the picture from its full URL synchronously. Only on OK are the bytes stored as the
	 * visual avatar for userId. The status is returned so GET_USER_INFO handling can clear its
	 * pending flag.
	 */
	public EOperationStatus downloadAvatar(IRequestResponseListener responseListener,String userId,String avatarPictureUrl)
	{
		if (m_DataDownloader==null)
		{
			m_DataDownloader = new LanreRaRequestDownloader();
			m_DataDownloader.SetDomain(aServerDomain);
		}

		
		AtomicReference<byte[]> avatarReference = new AtomicReference<byte[]>();
		EOperationStatus returnStatus = m_DataDownloader.doSimpleRequest(avatarPictureUrl,null,avatarReference);
		
		if(returnStatus == EOperationStatus.OK)
		{
			StorageInfo.updateVisualAvatar(userId, avatarReference.get());
		}
		return returnStatus;
	}
	
	/**
	 * Sent synchronously through Response, whose GET_ADS_SETTING case saves the flag on the stored
	 * current user.
	 */
	@Override
	public EOperationStatus getAdsSetting(MUserItem currentUserItem)
	{
		RequestData rd = new RequestData();
        rd.m_Data = currentUserItem;
        rd.m_Type = EType.GET_ADS_SETTING;
        rd.m_URL = AApiUrlCreator.CreateAdsSettingURL(); 
        
        if (m_DataDownloader==null) 
		 { 
			 m_DataDownloader = new LanreRaRequestDownloader(); 
			 m_DataDownloader.SetDomain(aServerDomain); 
		 } 
        
        return m_DataDownloader.doSyncRequest(LanreRaRequestDownloader.EMethod.GET, rd.m_URL, this, rd, EUploadType.NO_INPUT, null, null, null); 
	}
	
	/**
	 * Both actions use the same URL, and the HTTP method carries the choice: POST turns ads on and
	 * DELETE turns them off. Example: ifAdsOn=false sends DELETE.
	 */
	public EOperationStatus updateAdsSetting(boolean ifAdsOn, MUserItem currentUserItem)
	{
		RequestData rd = new RequestData();
        rd.m_Data = currentUserItem;
        rd.m_Type = EType.UPDATE_ADS_SETTING;
        rd.m_URL = AApiUrlCreator.CreateAdsSettingURL(); 
        
        if (m_DataDownloader==null) 
		 { 
			 m_DataDownloader = new LanreRaRequestDownloader(); 
			 m_DataDownloader.SetDomain(aServerDomain); 
		 } 
        
        LanreRaRequestDownloader.EMethod method = LanreRaRequestDownloader.EMethod.POST;
        
        if(!ifAdsOn)
        {
        	method = LanreRaRequestDownloader.EMethod.DELETE;
        }
        
        return m_DataDownloader.doSyncRequest(method, rd.m_URL, this, rd, EUploadType.NO_INPUT, null, null, null); 
	}
	
	/**
	 * The flag picks both the request type and the method. Able to receive sends DELETE to clear
	 * the state, and not able sends POST to set it.
	 */
	public EOperationStatus informServerOfInaccesibilityState(boolean ifAppCanReceiveMessages)
	{
		RequestData rd = new RequestData();
		
		if(ifAppCanReceiveMessages)
			rd.m_Type = EType.DELETE_INACCESIBILITY;
		else rd.m_Type = EType.POST_INACCESIBILITY;
		
		rd.m_URL = AApiUrlCreator.createInaccesibility();
	
		if (m_DataDownloader==null) 
		 { 
			 m_DataDownloader = new LanreRaRequestDownloader(); 
			 m_DataDownloader.SetDomain(aServerDomain); 
		 } 
    
		LanreRaRequestDownloader.EMethod method = LanreRaRequestDownloader.EMethod.DELETE;
    
		if(ifAppCanReceiveMessages)
			method = LanreRaRequestDownloader.EMethod.DELETE;
		else method = LanreRaRequestDownloader.EMethod.POST;
		
		return m_DataDownloader.doSyncRequest(method, rd.m_URL, this, rd, EUploadType.NO_INPUT, null, null, null);
		
		
	}

	@Override
	public void getUserInfo(String userId)
	{
	    // Skip the request if the stored user was modified within the last minute
		MUserItem user = StorageInfo.getUser(aActivityContext, userId, MUserItem.class);
		if(user != null)
		{
			long currentTime = System.currentTimeMillis();
			// Example: with aModifyDate set to now minus half of USER_DATA_UPDATE_MIN_INTERVAL,
			// the method returns without a request and without reporting anything.
			if(user.aModifyDate > (currentTime - Finals.USER_DATA_UPDATE_MIN_INTERVAL))
			{
				return;
			}
		}
		
		RequestData rd = new RequestData();
        // A null stored user is passed on as is, and Response then handles the reply as a first
        // fetch.
        rd.m_Data = user;
        rd.m_Type = EType.GET_USER_INFO;
        rd.m_URL = AApiUrlCreator.getUpdateUserInfoURL(userId); 
        
        if (m_DataDownloader==null) 
		{ 
			 m_DataDownloader = new LanreRaRequestDownloader(); 
			 m_DataDownloader.SetDomain(aServerDomain); 
		} 
        
       
        
        m_DataDownloader.doSyncRequest(LanreRaRequestDownloader.EMethod.GET, rd.m_URL, this, rd, EUploadType.NO_INPUT, null, null, null); 
		
	}
	
	protected synchronized EOperationStatus PostNewThread(Object handle,InputStream message)
	{
		return PostNewThread(handle,message,null);
	}
	
	
	/**
	 * The recording stream is the request body. The optional notification travels in
	 * m_AdditionalData for ParsePostThreadData.
	 */
	protected synchronized EOperationStatus PostNewThread(Object handle,InputStream message,ANotification notification)
	{

		RequestData rd = new RequestData();
		rd.m_Data = handle;
		if (notification!=null)
		{
			rd.m_AdditionalData = notification;
		}
		rd.m_Type = EType.POST_THREAD;
		rd.m_URL = AApiUrlCreator.CreatePostThreadURL();
		m_DataDownloader.AddRequest(LanreRaRequestDownloader.EMethod.POST,rd.m_URL,this,rd,EUploadType.INPUT_STREAM,message);
		return EOperationStatus.OK;
	}
	
	
	
	
	
	
	
	
	@Override
    protected void getRecording(ANotification notification, String recordingUrl)
    {
        // The path is keyed by notification ID and matches the file Response writes for
        // GET_RECORDING.
        String name = LanreRaUtils.getRecordingFilePath(notification.m_ID);;
        File f = new File(name);
        // A cached file skips the download. Completion then runs only when the notification
        // reports a recording length above zero.
        if(f.exists())
        {
        	if(notification.getRecordingLength() > 0)
        		onNotificationDataDownloadCompleted(notification);
        }
        else
        {
        	RequestData rd = new RequestData();
            rd.m_Data = notification;
            rd.m_Type = EType.GET_RECORDING;
            rd.m_URL = recordingUrl;

            
            if (m_DataDownloader==null)
			{
				m_DataDownloader = new LanreRaRequestDownloader();
				m_DataDownloader.SetDomain(aServerDomain);
			}
            
            // The request goes to the host that getHostUrl picks for this notification, not to
            // aServerDomain.
            m_DataDownloader.AddRequest(LanreRaRequestDownloader.EMethod.GET,rd.m_URL,getHostUrl(notification),this,rd, EUploadType.NO_INPUT,null);
        }
    }
	
	/**
	 * Sent asynchronously with the listener as callback. m_Data repeats the listener and
	 * m_AdditionalData holds the channel. The downloader must already exist.
	 */
	protected EOperationStatus subscribeToChannel(IRequestResponseListener responseListener,MChannel channel, String login)
	{
		RequestData rd = new RequestData();
		rd.m_Type = EType.POST_CHANNEL_SUBSCRIBE;
		rd.m_URL = AApiUrlCreator.CreatePostChannelSubscribeURL(channel);
		rd.m_Data = responseListener;
		rd.m_AdditionalData = channel;
		m_DataDownloader.doAsyncRequest(EMethod.POST, rd.m_URL, responseListener, rd, EUploadType.NO_INPUT,null,null,null);
		return EOperationStatus.OK;
	}
	
    /**
     * A null URL returns CORRUPT_DATA. A picture already stored under the advertisement ID returns
     * OK without a request. Otherwise the picture is fetched synchronously and stored only on OK.
     */
    @Override
    protected EOperationStatus downloadAdPicture (IRequestResponseListener responseListener, String pictureUrl, String advertisementId)
    {
        EOperationStatus returnStatus;
        
        if (pictureUrl==null)
        {
            returnStatus=EOperationStatus.CORRUPT_DATA;
        }
        else
        {
            if (m_DataDownloader==null)
            {
               m_DataDownloader=new LanreRaRequestDownloader();
               m_DataDownloader.SetDomain(aServerDomain);
            }
            
            if(!StorageInfo.checkIfVisualAvatarExists(advertisementId))
            {
            	AtomicReference<byte[]> avatarReference = new AtomicReference<byte[]>();
                returnStatus = m_DataDownloader.doSimpleRequest(pictureUrl,null,avatarReference);
                if(returnStatus == EOperationStatus.OK)
                {
                    StorageInfo.updateVisualAvatar(advertisementId, avatarReference.get());
                }
            }
            else
            {
            	returnStatus = EOperationStatus.OK;
            }
        }
        
        return returnStatus;

    }
	
	
	/**
	 * Warnings are added to the collection and broadcast only when no warning with the same ID
	 * exists. Advertisements and every other type, which is cast to MMessage, are broadcast only
	 * when ifNotificationExists is false.
	 */
	private void onNotificationDataDownloadCompleted(ANotification notification)
	{
		if (notification.aNotificationType == ENotificationType.WARNING)
		{
		    MWarning existing = m_WarningsCollection.GetWarning(notification.m_ID);
		    if (existing == null)
		    {
		        m_WarningsCollection.AddWarning((MWarning) notification);
		        BroadcastNewWarningMessageReceived((MWarning) notification);
		    }
		}
		else
		{
		    if(notification.aNotificationType == ENotificationType.ADVERTISEMENT)
		    {
		        if (!ifNotificationExists(notification))
		        {
		            BroadcastNewAdvertisementReceived ((MAdvertisement)notification);
		        }
		    }
		    else
		    {
			    if(!ifNotificationExists(notification))
			    {
			        BroadcastNewMessageReceived((MMessage)notification);
			    }
		    }
		}
	}

}
