/*
 * Logs a user in with one HTTP POST, then keeps that connection's response stream open and reads
 * it line by line on a background thread, passing each non-empty line to the registered callbacks.
 * Start builds the sign-in path from the domain and the user item, so SetDomain and SetCredentials
 * must be called first. Start stores the session cookie, checks the envelope version in the first
 * response line and copies the returned account fields into the user item before it starts the
 * reader thread. Die sets the stop flag that run checks, then closes the connection, the reader
 * and the thread from a separate thread.
 */
package pl.weltarix.lanrera.core.connection;

import android.location.Location;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;

import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.enums.EOperationStatus;
import pl.weltarix.lanrera.helpers.LanreRaUtils;
import pl.weltarix.lanrera.interfaces.IPushChannelCallbacks;
import pl.weltarix.lanrera.model.MUserItem;
import pl.weltarix.lanrera.model.json.JPortalInformation;
import pl.weltarix.lanrera.model.json.MChannel;

/**
 * Klasa zajmująca sie nawiazywaniem polaczenia oraz wymiana informacji miedzy Serwerem LanreRa vue. 
 * 
 */
public class LanreRaPushChannel implements Runnable
{
	/**
	 * Reader thread created by Start; Die passes it to the clean-up thread and clears this field.
	 */
	protected Thread aPushChannelThread;
	protected InputStreamReader aPushChannelStreamReader;

	protected IPushChannelCallbacks aPushChannelListener;
	/**
	 * Stop flag shared with run: Die sets it true and Start resets it. While it is true, run's
	 * loop ends and no ConnectionBroken callback is made.
	 */
	protected boolean aCommitSeppuku = false;
	/**
	 * Holds the session id cut from the Set-Cookie header; each Start that receives that header
	 * replaces it.
	 */
	protected LanreRaAuthorizationData aAuthotizationData;
	protected String aDomain;
	protected MUserItem aCurrentUserItem;
	private HttpURLConnection aHttpConn;

	@Override
	public void run() 
	{
		// Stays null when the stream simply ends (ReadLine returns null), so ConnectionBroken gets
		// null for an end of stream and the exception otherwise.
		Exception error = null;
		
		try
		{
			boolean aContinue = true;
			while ((!aCommitSeppuku) && aContinue)
			{
				String aLine = ReadLine(aPushChannelStreamReader);
				if (aLine == null)
					aContinue = false;
				else
				{
					// An empty line, that is a bare newline, only makes the loop wait one second;
					// the listener is not told about it.
					if (aLine.length() == 0)
						Thread.sleep(1000);
					else
					if (aPushChannelListener != null)
						aPushChannelListener.onPushEventReceived(aLine);
				}
			}
		}
		catch (Exception e)
		{
			error = e;
			e.printStackTrace();
		}
		finally
		{
			// Runs on end of stream or any exception, but is skipped after Die, so a requested
			// shutdown is not reported as a broken connection.
			if ((!aCommitSeppuku) && (aPushChannelListener != null))
				aPushChannelListener.ConnectionBroken(error);
		}
	}

	public EOperationStatus Start(JPortalInformation.EPortalType type, Location loc)	
	{
		return Start(null, type, Finals.DEFAULT_CHANNELS_LANGUAGE, loc);
	}
	
	public EOperationStatus Start(String channel, JPortalInformation.EPortalType type, String lang, Location loc)	
	{
		aCommitSeppuku = false;
		try
		{
			System.setProperty("http.keepAlive", "true");
			URL url = null;
			// The portal type picks the sign-in path; FACEBOOK uses the token from the user item
			// instead of email and password.
			switch(type) {
			case LANRERA_SERVER:
				url = new URL(aDomain + CreateLoginURL(loc));
				break;
			case FACEBOOK:		
				url = new URL(aDomain + CreateFacebookLoginURL(aCurrentUserItem.aToken, loc));
				break;
			default:
				break;
			}
			aHttpConn = (HttpURLConnection)url.openConnection();
			aHttpConn.setDoInput(true);
			aHttpConn.setUseCaches(false);
			aHttpConn.setRequestMethod("POST");
			aHttpConn.setConnectTimeout(Finals.PUSH_CHANNEL_CONNECT_TIMEOUT);
			aHttpConn.setReadTimeout(Finals.PUSH_CHANNEL_READ_TIMEOUT);
			aHttpConn.setRequestProperty("Connection", "Keep-Alive");
			OutputStream aSendStream = null;
			OutputStreamWriter aSendWriter = null;
			// A request body is opened only when there is something to send, and setDoOutput has
			// to come before getOutputStream.
			if ((channel != null) || (lang != null))
			{				
				aHttpConn.setDoOutput(true);
				aSendStream = aHttpConn.getOutputStream();    	
				aSendWriter = new OutputStreamWriter(aSendStream, "UTF-8");
			}
			if (channel != null)
			{
				aSendWriter.write("channel_id=" + channel);
				aSendWriter.flush();
			}
			if (lang != null)
			{
				if (channel != null)
					aSendWriter.write("&");

				// lang only decides whether this field is sent. Its value always comes from the
				// user item, lower-cased with Locale.US so the device locale has no effect.
				// Example: channel "5" and a stored language "PL" give the body
				// channel_id=5&lang=pl.
				aSendWriter.write("lang=" + aCurrentUserItem.getChannelsLanguage().toLowerCase(Locale.US));
				aSendWriter.flush();
			}
			if (aSendWriter != null)
				aSendWriter.close();
			if (aSendStream != null)
				aSendStream.close();
			
			// Reading a header sends the request and waits for the response headers. Example:
			// "SSID=abc; path=/" leaves "SSID=abc"; a header without ';' makes substring throw,
			// and the outer catch returns NETWORK_PROBLEM.
			String aSessionSetHeader = aHttpConn.getHeaderField("Set-Cookie");
			if (aSessionSetHeader != null)
			{
				aAuthotizationData = new LanreRaAuthorizationData();
				aAuthotizationData.m_SSID = aSessionSetHeader.substring(0, aSessionSetHeader.indexOf(';'));
				aPushChannelStreamReader = new InputStreamReader(aHttpConn.getInputStream());
				// Only the first line is the login response. The reader stays open so that run can
				// read the push events that follow on the same stream.
				String response_string = ReadLine(aPushChannelStreamReader);
				if (aHttpConn.getResponseCode() != HttpURLConnection.HTTP_OK)
					return EOperationStatus.NETWORK_PROBLEM;
				
				JSONObject response = (JSONObject) new JSONTokener(response_string).nextValue();
				if (response == null)
					return EOperationStatus.CORRUPT_DATA;
	        	if (!PerformVersionCheck(response.getString("envelope")))
	        		return EOperationStatus.BAD_VERSION;
	        	
	        	String status = response.getString("status");
	        	if ("ok".equals(status))
	        	{
					try
					{
			        	String aLogin = response.getJSONObject("data").getString("login");
			        	String email = null;
			        	
			        	// Email is read only for non-Facebook logins, so it is set to null on the
			        	// user item after a Facebook login.
			        	if(type != JPortalInformation.EPortalType.FACEBOOK)
			        		email = response.getJSONObject("data").getString("email");

			        	boolean aSubscriptionActive = response.getJSONObject("data").getBoolean("premium");
			        	// A null lang keeps the language already stored in the user item.
			        	String aChannelsLanguage = response.getJSONObject("data").isNull("lang")?aCurrentUserItem.getChannelsLanguage():response.getJSONObject("data").getString("lang");
			        	if (!response.getJSONObject("data").isNull("modify_date"))
			        	{
			        		aCurrentUserItem.aModifyDate = response.getJSONObject("data").getLong("modify_date");
			        	}
			        	if (!response.getJSONObject("data").isNull("avatars_date"))
			        	{
							long avatars_date_value = response.getJSONObject("data").getLong("avatars_date");
							// Flags an avatar refresh when no date was stored yet (0) or the
							// server's date is newer; the new date is stored in both cases.
							if ((aCurrentUserItem.avatars_date==0) || (aCurrentUserItem.avatars_date<avatars_date_value))
								aCurrentUserItem.pIfUpdateAvatarImage = true;
							
							aCurrentUserItem.avatars_date = avatars_date_value;
			        	}
			        	if(response.getJSONObject("data").has("nick") && type == JPortalInformation.EPortalType.LANRERA_SERVER) {
			        		aCurrentUserItem.nick = response.getJSONObject("data").getString("nick");
			        	}			        	
			        	
			        	// If a required field (login, premium, channel_id, or email for
			        	// non-Facebook logins) is missing, the read throws and the catch returns
			        	// CORRUPT_DATA; fields written before the throw keep their new values.
			        	aCurrentUserItem.email = email;
			        	aCurrentUserItem.premium = aSubscriptionActive;
			        	aCurrentUserItem.setChannelsLanguage(aChannelsLanguage);
			        	aCurrentUserItem.setUserId(aLogin);
			        	
			        	aCurrentUserItem.aSelectedChannel = new MChannel(response.getJSONObject("data").getString("channel_id"), -1);
					}
					catch (Exception e)
					{
						return EOperationStatus.CORRUPT_DATA;
					}
	
					// The reader thread starts only after a fully parsed login, so run begins
					// reading just after the response line.
					aPushChannelThread = new Thread(this, "PushChannelThread");
					aPushChannelThread.start();
					return EOperationStatus.OK;
	        	}
	        	else
	        	{
	        		// Known error messages map to specific statuses; any other message or status
	        		// value ends as CORRUPT_DATA.
	        		if ("error".equals(status))
	        		{
	        			String error_cause = response.getString("message");
	        			if (Finals.LoginInvalidCredentials.equals(error_cause))
	        				return EOperationStatus.BAD_CREDENTIALS;
	        			else
	        			if ("user_has_another_session_already_open".equals(error_cause))
	        				return EOperationStatus.USER_IS_ALREADY_LOGGED_IN;
	        			else if (error_cause.equals(Finals.LoginAccountNotActivated))
	        				return EOperationStatus.ACCOUNT_NOT_VERIFIED;
	        			else if (error_cause.equals("facebook_no_email_field"))
	        				return EOperationStatus.NO_EMAIL_PERMISION;
	        			else if (error_cause.equals(Finals.LoginFacebookAuthError))
	        				return EOperationStatus.TOKEN_INVALID;
	        		}
	
	        		return EOperationStatus.CORRUPT_DATA;
	        	}				
			}
			else
				return EOperationStatus.CORRUPT_DATA;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Also reached when the first line is not a JSON object, for example when the stream
			// ends before any line arrives.
			return EOperationStatus.NETWORK_PROBLEM;
		}
	}
	
	public void Die()
	{
		Die(false, null);
	}
	
	public void Die(boolean ordered_to, IPushChannelCallbacks sender)
	{
		// Set before the clean-up starts, so when run's blocked read fails after the disconnect it
		// skips ConnectionBroken.
		aCommitSeppuku = true;
		if ((aPushChannelListener != null) && (aPushChannelListener != sender))
		{
		}
    	
		if ((aHttpConn != null) || (aPushChannelStreamReader != null))
		{
			// The fields are copied and cleared at once, so a later Start can store new ones while
			// the old connection is closed; the closing runs on its own thread and the caller does
			// not wait for it.
			final Thread pushChannelThread = aPushChannelThread;
			final InputStreamReader pushChannelStreamReader = aPushChannelStreamReader;
			final HttpURLConnection httpConn = aHttpConn;
			
			aPushChannelThread = null;
			aPushChannelStreamReader = null;
			aHttpConn = null;
	
	    	Thread aCleanUpThread = new Thread(new Runnable()
	    	{
				@Override
				public void run()
				{
					try
					{
						if (httpConn != null)
							httpConn.disconnect();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					try
					{
						if (pushChannelThread != null)
							pushChannelThread.interrupt();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					try
					{
						if (pushChannelStreamReader != null)
							pushChannelStreamReader.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
	    	});
	    	aCleanUpThread.start();
		}
	}

	public void SetCallbacks(IPushChannelCallbacks callbacks)
	{
		aPushChannelListener = callbacks;
	}
	
	public LanreRaAuthorizationData GetAuthorizationData()
	{
		return aAuthotizationData;
	}
	
	public void SetDomain(String domain)
	{
		aDomain = domain;
	}
	
	public String CreateLoginURL(Location loc)
	{
		String password = LanreRaUtils.toSHA1(aCurrentUserItem.aPassword);
		return "/user/" + EncodeLogin(aCurrentUserItem.email)+"/signin/" + password + "/" + loc.getLongitude()+"/"+loc.getLatitude() +"/";
	}
	
	public String CreateFacebookLoginURL(String token, Location loc)
	{		
		return "/user/" + token + "/facebook/" + loc.getLongitude() + "/" + loc.getLatitude() +"/";
	}
	
	public void SetCredentials(MUserItem credentials)
	{
		aCurrentUserItem = credentials;
	}	
	
	/**
	 * Reads one character at a time up to '\n', which is dropped while a '\r' stays in the line.
	 * It returns null only when the stream ends with nothing read, so a last line without a
	 * newline is still returned.
	 */
	public String ReadLine(InputStreamReader aInputReader) throws Exception
	{
		StringBuilder aLineBuffer = new StringBuilder();
		int aChar = 0;
		try
		{
			while (((aChar = aInputReader.read()) >= 0) && (aChar != '\n'))
				aLineBuffer.append((char)aChar);
		}
		catch (Exception e)
		{
			throw e;
		}
		if (aChar < 0)
		{
			if (aLineBuffer.length() < 1)
				return null;
		}

		return aLineBuffer.toString();
	}

    /**
     * Accepts the server envelope only when release and major are equal and the server's minor is
     * at least the client's. Example: client 1.2.3 accepts 1.2.3 and 1.2.7 but rejects 1.2.2 and
     * 1.3.0.
     */
    protected boolean PerformVersionCheck(String env)
    {
    	int aMyVersionTable[] = GetVersionFromString(Finals.ENVELOPE_VERSION);
    	int aServerVersionTable[] = GetVersionFromString(env);
    	if ((aMyVersionTable[0] == aServerVersionTable[0]) && 
    		(aMyVersionTable[1] == aServerVersionTable[1]) && 
    		(aMyVersionTable[2] <= aServerVersionTable[2]))
    		return true;
    	else
    		return false;
    }
    
    /**
     * Splits "release.major.minor" at the first two dots. Fewer than two dots or a part that is
     * not a number throws, and inside Start that ends as NETWORK_PROBLEM.
     */
    protected int[] GetVersionFromString(String aBuffer)
    {
    	int aDotPos = aBuffer.indexOf('.', 0);
    	int aSecondDotPos = aBuffer.indexOf('.', aDotPos+1);
    	String aReleaseStr = aBuffer.substring(0, aDotPos);
    	String aMajorStr = aBuffer.substring(aDotPos+1, aSecondDotPos);
    	String aMinorStr = aBuffer.substring(aSecondDotPos+1);
    	return new int[] {Integer.valueOf(aReleaseStr), Integer.valueOf(aMajorStr), Integer.valueOf(aMinorStr)};
    }
    
    protected String EncodeLogin(String aNonEncodedLogin)
    {
    	// Only '@' is percent-encoded; every other character goes into the path unchanged.
    	return aNonEncodedLogin.replace("@", "%40");
    }

}
