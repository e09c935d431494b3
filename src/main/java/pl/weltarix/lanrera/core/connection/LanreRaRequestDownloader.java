/*
 * Sends HTTP requests to the API server in several styles. A FIFO queue is drained by one worker
 * thread; blocking calls run on the caller's thread; one-off background threads are started per
 * call; multipart POSTs go through the bundled HttpClient; and a plain raw-byte download is
 * available. The AddRequest overloads build queued requests, add them under the queue's monitor
 * and signal with notifyAll. run() peeks at the head, performs it while holding the connection
 * mutex, and removes it only once it is handled, so failed requests stay at the head and are
 * retried. The expected call order is construct, SetAuthorizationData, Start, then AddRequest,
 * with Die to stop the worker. The default host is shared by every style, and the session cookie
 * by all except the raw-byte download.
 */
package pl.weltarix.lanrera.core.connection;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.entity.mime.HttpMultipartMode;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;
import ch.boye.httpclientandroidlib.entity.mime.content.ByteArrayBody;
import ch.boye.httpclientandroidlib.entity.mime.content.StringBody;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.google.gson.Gson;
import com.zalnotor.tokulibraryandroid.utils.StreamUtils;
import com.zalnotor.tokulibraryandroid.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.enums.EOperationStatus;
import pl.weltarix.lanrera.enums.EUploadType;
import pl.weltarix.lanrera.helpers.LanreRaUtils;
import pl.weltarix.lanrera.interfaces.IMultiRequestDownloaderCallbacks;
import pl.weltarix.lanrera.listeners.IRequestResponseListener;
import pl.weltarix.lanrera.model.MAvatarsData;
import pl.weltarix.lanrera.model.MUserItem;
import pl.weltarix.lanrera.model.json.JBaseServerResponse;

/**
 * Implements Runnable so that Start() can hand this instance to the worker thread, whose body is
 * run().
 */
public class LanreRaRequestDownloader implements Runnable {

	/**
	 * One queued or in-flight call: where to send it, which verb to use, what body to upload and
	 * whom to report to. The AddRequest and do* methods fill instances in, and the code that
	 * performs them only reads them, except for the host prefix.
	 */
	protected static class Request
	{	
		public String host;
		/**
		 * Opaque handle given back unchanged to the callback. The worker casts any non-null handle
		 * to LanreRaDataLink.RequestData to check for GET_RECORDING. The coalescing AddRequest
		 * casts it unconditionally, and the async methods cast it whenever a listener is given.
		 */
		public Object m_Handle;
		public EUploadType m_UploadType;
		public String m_URI;
		public EMethod m_Method;
		public IMultiRequestDownloaderCallbacks m_Callback;
		public InputStream m_InputStream;
		/**
		 * Parallel to m_ExtraPOSTParameterValues: entry i of each forms the pair name=value, so
		 * the values vector needs at least as many entries as the names vector. The default empty
		 * vectors remain only when an AddRequest overload does not replace them.
		 */
		public Vector<String> m_ExtraPOSTParameterNames = new Vector<String>();
		public Vector<String> m_ExtraPOSTParameterValues = new Vector<String>();
		/**
		 * The queued overloads set this for POST and PUT, while the sync and async paths set it
		 * from uploadType != NO_INPUT. When it is false no body is written, whatever the upload
		 * type.
		 */
		public boolean m_PerformUpload = false;
	}
	
	public enum EMethod {
		GET,
		POST,
		PUT,
		DELETE
	}
	
	/**
	 * Worker created by Start() and cleared by Die(); IsRunning() checks whether it is alive.
	 */
	protected Thread aQueueThread;
	/**
	 * FIFO of pending requests, and also the monitor used for wait/notifyAll between producers and
	 * the worker. The head stays in the list while it is being performed.
	 */
	protected LinkedList<Request> aQueueRequests;
	/**
	 * True while the worker holds the connection mutex for a request. It is reset at the top of
	 * each loop pass and in the worker's finally.
	 */
	protected boolean aDownloaderIsBusy = false;
	/**
	 * Stop flag set by Die(). The worker checks it before and after waiting, and again when a
	 * RuntimeException escapes.
	 */
	protected boolean aCommitSeppuku;
	/**
	 * Created by Start() before the worker starts, since run() synchronizes on it for every
	 * request; Die() sets it to null.
	 */
	protected Object aConnectionMutex;
	/**
	 * Supplies the Cookie header. The worker reads m_SSID without a null check, so this must be
	 * set before the first queued request runs; the other paths skip the header when it is absent.
	 */
	protected LanreRaAuthorizationData aAuthorizationData;
	
	/**
	 * Default host used whenever a caller passes a null or empty host. It starts from
	 * Finals.getApiHost() and can be replaced through SetDomain.
	 */
	protected String aServerDomain;
	
	/**
	 * Connection of the request the worker is performing, kept in a field so that Die() can
	 * disconnect it from another thread.
	 */
	protected HttpURLConnection aQueueThreadConn;
	
	/**
	 * Creates the queue and holds its lock while setting the default host and clearing the stop
	 * flag. The notifyAll in finally runs while the monitor is held, which notifyAll requires. No
	 * thread exists yet, so Start() must still be called.
	 */
	public LanreRaRequestDownloader() {
		synchronized (aQueueRequests = new LinkedList<Request>()) {
			try
			{
                aServerDomain = Finals.getApiHost();
				aCommitSeppuku = false;
			}
			finally {
				if (aQueueRequests != null)
					aQueueRequests.notifyAll();
			}
		}
	}
	
	/**
	 * Worker loop: waits for a request, performs the head of the queue, decodes the reply and
	 * reports it through the request's callback. The head is removed only after a success, an
	 * empty GET_RECORDING reply or a recognised server message. Upload failures, connection
	 * exceptions and unrecognised server errors leave it queued for another attempt.
	 */
	public void run() {
		
		// Tracks whether the last request taken finished. It starts true, so the first pass flips
		// it to false without pausing, and a success sets it back to true. If a pass ends without
		// success it stays false, and the next pass sleeps 1000 ms before peeking, spacing out
		// retries of the same head.
		boolean wasPreviousUploadSuccesful = true;
		while (!aCommitSeppuku)
			try
			{
				// Cleared before waiting so that the flag reads false while the queue is empty.
				aDownloaderIsBusy = false;
				Request peekedRequest;
				synchronized (aQueueRequests) {
					// Loops rather than waiting once, so a notifyAll with nothing queued, such as
					// the one from Start(), goes back to waiting. Die() interrupts the thread; the
					// InterruptedException is swallowed and the loop exits on the stop flag.
					while (aQueueRequests.isEmpty() && (!aCommitSeppuku))
						try
						{
							aQueueRequests.wait();
						}
						catch (Exception E) {}
					// Checked after waking because Die() both sets the flag and clears the queue;
					// returning here ends the thread.
					if (aCommitSeppuku)
						return;
					// The retry pause runs while the queue monitor is held, so AddRequest callers
					// block for up to that second.
					if (!wasPreviousUploadSuccesful)
						try 
						{ 
							Thread.sleep(1000); 
						} 
						catch (InterruptedException e1) 
						{ 
							e1.printStackTrace(); 
						}
					else
						wasPreviousUploadSuccesful = false;
						
					// Only peeked, not polled: the request stays first until it is explicitly
					// removed below.
					peekedRequest = aQueueRequests.peek();
				}
				// Held for the whole request. It is a separate lock from the queue, so producers
				// can enqueue while the network call is in progress.
				synchronized (aConnectionMutex) {
					aDownloaderIsBusy = true;
					/////////////////////////////////////
					/////// Perform request
					/////////////////////////////////////
					OutputStream outstream = null;
					OutputStreamWriter uploadWriter = null;					
					try
					{
						if (!peekedRequest.host.startsWith("http") && !peekedRequest.m_URI.startsWith("http"))
							peekedRequest.host = "http://" + peekedRequest.host;
						
						aQueueThreadConn = (HttpURLConnection)new URL(peekedRequest.host + peekedRequest.m_URI).openConnection();
						switch (peekedRequest.m_Method)
						{
							case GET:
								aQueueThreadConn.setRequestMethod ("GET");
								break;
							case PUT:
								aQueueThreadConn.setRequestMethod ("PUT");
								break;								
							case POST:
								aQueueThreadConn.setRequestMethod ("POST");
								break;
							case DELETE:
								aQueueThreadConn.setRequestMethod ("DELETE");
								break;	
						}

						aQueueThreadConn.setDoInput (true);
						
						// Headers must be set before getOutputStream() or getInputStream() opens
						// the connection, so the body format is configured here and the body is
						// written further down.
						if (peekedRequest.m_PerformUpload)
						{
							aQueueThreadConn.setDoOutput (true);	
							switch (peekedRequest.m_UploadType)
							{
								case PARAMETERS:
									aQueueThreadConn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
									// Content-Length counts characters, which equals the bytes
									// sent because the body is later encoded as US-ASCII, one byte
									// per character. Example: names a, bb and values 1, 22 give
									// (1+1+1+1)+(2+1+2+1) = 10, minus the trailing separator = 9,
									// the length of "a=1&bb=22".
									int cLen = 0;
									String mainBoundary = "&";
									{
										for(int i = 0; i < peekedRequest.m_ExtraPOSTParameterNames.size(); ++i) {
											cLen += peekedRequest.m_ExtraPOSTParameterNames.get(i).length() + 1 +
													peekedRequest.m_ExtraPOSTParameterValues.get(i).length() + 
													mainBoundary.getBytes().length;
										}
										// n pairs need only n-1 separators, so the one counted
										// after the last pair is taken back off.
										cLen -= mainBoundary.getBytes().length;
									}
									
									aQueueThreadConn.addRequestProperty("Content-Length", String.valueOf(cLen));
									break;
								case INPUT_STREAM:
									// Streams of unknown length are sent with chunked transfer
									// encoding in 256-byte chunks, so no Content-Length is needed.
									aQueueThreadConn.setChunkedStreamingMode(256);								
									break;	
							}
						}
						
						aQueueThreadConn.setConnectTimeout(Finals.DOWNLOADER_CONNECT_TIMEOUT);
						aQueueThreadConn.setReadTimeout(Finals.DOWNLOADER_READ_TIMEOUT);
						// Sends the stored session id verbatim as the Cookie header.
						aQueueThreadConn.addRequestProperty("Cookie", aAuthorizationData.m_SSID);
						
						if (peekedRequest.m_PerformUpload)
						{
							switch(peekedRequest.m_UploadType)
							{
								case PARAMETERS:								
									try
									{
										// Names and values are joined as given, without URL
										// encoding, so callers must pass text that is already
										// encoded.
										StringBuffer sb = new StringBuffer();
										// concat extra parameters
										if (peekedRequest.m_ExtraPOSTParameterNames.size() > 0)
										{
											for (int i = 0; i < peekedRequest.m_ExtraPOSTParameterNames.size(); ++i)
											{
												if (i != 0)
													sb.append("&");
												sb.append(peekedRequest.m_ExtraPOSTParameterNames.get(i) + "=" + peekedRequest.m_ExtraPOSTParameterValues.get(i));
											}
										}
										outstream = aQueueThreadConn.getOutputStream();
										uploadWriter = new OutputStreamWriter(outstream, "US-ASCII");
										uploadWriter.write(sb.toString());
										uploadWriter.flush();
									}
									catch (Exception E) {
										// upload failed: the request stays queued and is retried on the next pass
										continue;
									}							
									break;
								case INPUT_STREAM:
									// Copies the caller's stream in 64 KiB reads until read
									// returns 0 or -1. A failed write stops the copy, and the code
									// goes on to read the response.
									outstream = aQueueThreadConn.getOutputStream();									
									byte[] buffer = new byte[65536];
									int bytes;
									while ((bytes = peekedRequest.m_InputStream.read(buffer, 0, 65536)) > 0) {
										try
										{
											outstream.write(buffer, 0, bytes);
										}
										catch (Exception E1) {
											break;
										}
									}								
									break;
							}
						}
						// getInputStream() sends the request if needed and throws on HTTP error
						// statuses. That lands in the outer catch and is reported as
						// NETWORK_PROBLEM.
						BufferedInputStream is = new BufferedInputStream(aQueueThreadConn.getInputStream());
						EOperationStatus operationStatus = null;
						String written_response;
						// Recording downloads are binary: the bytes are converted by
						// StringUtils.bytesToString64 and handed to the callback as text instead
						// of being parsed as JSON.
						if (peekedRequest.m_Handle != null &&
							((LanreRaDataLink.RequestData)peekedRequest.m_Handle).m_Type == 
							LanreRaDataLink.RequestData.EType.GET_RECORDING)
						{
							byte[] responseData = StreamUtils.inputStreamToBytes(is);
							written_response = StringUtils.bytesToString64(responseData);
							// An empty recording is dropped from the queue without calling the
							// callback. The continue still runs the finally below, which
							// disconnects and clears the busy flag.
							if (StringUtils.isNullOrEmpty(written_response))
							{
								wasPreviousUploadSuccesful = true;
								aQueueRequests.removeFirst();
								continue;
							} 
						}
						else
						{
							// Reads the whole body as UTF-8 into a string before parsing. A
							// failure mid-read leaves the request queued for another attempt.
							Writer writer = new StringWriter();
							Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
							char[] buffer = new char[8192];
			                
							try {
			                	int n;
			                    while ((n = reader.read(buffer)) != -1) {
			                        writer.write(buffer, 0, n);
			                    }
			                } catch (Exception e) {
			                	try
			                	{
			                		is.close();
			                	}
			                	catch (Exception E1)
			                	{
			                		E1.printStackTrace();
			                	}
			                	continue;
			                }
							
							written_response = writer.toString();
							
							// Only the status and message of the envelope are inspected here; the
							// full text goes to the callback unchanged.
							Gson gson = new Gson();
							JBaseServerResponse baseResponse = gson.fromJson(written_response, JBaseServerResponse.class);
							
							boolean errorOccured = false;
							// Reduces to: the reply parsed, status is "error" and message is
							// non-empty. A status of "ok", a null parse result or any other status
							// skips the switch, and the reply is reported as OK.
							if (baseResponse != null && (StringUtils.isNullOrEmpty(baseResponse.status) || !baseResponse.status.equals("ok")) 
									&&
									(!StringUtils.isNullOrEmpty(baseResponse.status) && baseResponse.status.equals("error") &&
									StringUtils.isNotEmpty(baseResponse.message)))
							{
								// Three known server messages become specific statuses and still
								// count as handled, so the request is removed and reported
								// normally. Any other error message is treated as an ended
								// session.
								switch (baseResponse.message)
								{
									case Finals.PlusAlreadyAwardedMessage:
										operationStatus = EOperationStatus.PLUS_ALREADY_AWARDED;
										break;
									case Finals.MinusAlreadyAwardedMessage:
										operationStatus = EOperationStatus.MINUS_ALREADY_AWARDED;
										break;
									case Finals.CannotDeleteWarning:
										operationStatus = EOperationStatus.CANNOT_DELETE_WARNING;
										break;
									default:
										errorOccured = true;
								}
							}
							
							// The callback hears SESSION_ENDED, and the worker then waits on the
							// queue monitor without removing the request. The next notifyAll, from
							// any AddRequest or Start, wakes it, and the same head is retried
							// after the one-second pause.
							if (errorOccured)
							{								
								peekedRequest.m_Callback.Response(peekedRequest.m_Handle, written_response, EOperationStatus.SESSION_ENDED);
								synchronized(aQueueRequests)
								{
									aQueueRequests.wait();
								}
								continue;
							}
						}						
						wasPreviousUploadSuccesful = true;
						
						// Removes by identity rather than by position, so it still finds this
						// request if the coalescing AddRequest has inserted others ahead of it
						// meanwhile.
						aQueueRequests.remove(peekedRequest);
						if (operationStatus == null)
							operationStatus = EOperationStatus.OK;
						// Called while the connection mutex is held, so a slow callback delays the
						// next queued request.
						peekedRequest.m_Callback.Response(peekedRequest.m_Handle, written_response, operationStatus);
					} 
					catch (Exception e) {						
						peekedRequest.m_Callback.Response(peekedRequest.m_Handle, null, EOperationStatus.NETWORK_PROBLEM);
						e.printStackTrace();
					}
					finally {
						// Runs on every exit from the try, including the continue statements
						// above.
						if (aQueueThreadConn != null) 
							aQueueThreadConn.disconnect();
						
                        try
                        {
                            if (uploadWriter != null)
                                uploadWriter.close();
                            if (outstream != null)
                                outstream.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }

						aDownloaderIsBusy = false;
					}
				}
			}
			catch (RuntimeException E) {
				if (aCommitSeppuku)
					return;
				else
					throw E;
			}
	}
	
	/**
	 * Creates the connection mutex before starting the worker, because run() locks it for each
	 * request.
	 */
	public void Start() {
		try
		{
			aConnectionMutex = new Object();
			aQueueThread = new Thread(this, "HttpQueueDownloader");
			aQueueThread.start();
		}
		finally {
			if (aQueueRequests != null)
				synchronized (aQueueRequests) {
					aQueueRequests.notifyAll();
				}
		}
	}
	
	/**
	 * Stops the worker. The flag makes run() return at its next check, the interrupt breaks a wait
	 * or sleep, and disconnect aborts the current request. Clearing the queue discards pending
	 * work without calling its callbacks. Each step is guarded because the fields may already be
	 * null, for example when Start() was never called.
	 */
	public void Die() {
		aCommitSeppuku = true;
		try {
			aQueueThread.interrupt();
		}
		catch (Exception E1)
		{
			// Intentional
		}
		try
		{
			aQueueThreadConn.disconnect();
		}
		catch (Exception E2) {}
		try
		{
			aQueueRequests.clear();
		}
		catch (Exception E) {}
		aQueueThreadConn = null;
		aConnectionMutex = null;
		aQueueThread = null;
	}
	
	/**
	 * Stored by reference and read for each request, so later changes to its m_SSID reach the
	 * requests that follow.
	 */
	public void SetAuthorizationData(LanreRaAuthorizationData authorizationData)
	{
		aAuthorizationData = authorizationData;
	}
	
	/**
	 * Affects only requests built afterwards, because each Request copies its host when it is
	 * created.
	 */
	public void SetDomain(String domain)
	{
		aServerDomain = domain;
	}
	
	/**
	 * Form-parameter request sent to the default host.
	 */
	public void AddRequest(EMethod method, String uri, IMultiRequestDownloaderCallbacks callback, Object stub, 
			Vector<String> extraPOSTParameterNames,
			Vector<String> extraPOSTParameterValues) {
		AddRequest(method, uri, aServerDomain, callback, stub, extraPOSTParameterNames, extraPOSTParameterValues);
	}
	
	/**
	 * Queues a form-encoded request. With GET or DELETE no body is written even if parameters are
	 * given, because m_PerformUpload stays false.
	 */
	public void AddRequest(EMethod method, String uri, String host, IMultiRequestDownloaderCallbacks callback, Object stub, 
			Vector<String> extraPOSTParameterNames,
			Vector<String> extraPOSTParameterValues) {
		try
		{
            Request r = new Request();
            r.m_Method = method;
            r.m_URI = uri;
            // A null or empty host falls back to the default domain.
            r.host = (host == null || host.equals("") ? aServerDomain : host);
            r.m_Callback = callback;
            r.m_Handle = stub;

            r.m_PerformUpload = method == EMethod.POST || method == EMethod.PUT;
            r.m_UploadType = EUploadType.PARAMETERS;
            r.m_ExtraPOSTParameterNames = extraPOSTParameterNames;
            r.m_ExtraPOSTParameterValues = extraPOSTParameterValues;
            // Appended at the tail under the queue monitor. The finally then wakes the worker,
            // even if building the request threw.
            synchronized (aQueueRequests) {
                aQueueRequests.add (r);
            }
		}
		finally {
			if (aQueueRequests != null)
				synchronized (aQueueRequests) {
					aQueueRequests.notifyAll();
				}
		}
	}

    /**
     * Same as the next overload, using the default host.
     */
    public void AddRequest(EMethod method, String uri, IMultiRequestDownloaderCallbacks callback, Object stub, EUploadType uploadType, 
            InputStream contents,
            Vector<String> extraParameterNames,
            Vector<String> extraParameterValues) {
		AddRequest (method, uri, aServerDomain, callback, stub, uploadType, contents, extraParameterNames, extraParameterValues);
	}
	
    /**
     * Queues a request whose body is either the form parameters or the given stream, chosen by
     * uploadType. The worker reads the stream later, so it must stay readable until the request is
     * performed.
     */
    public void AddRequest(EMethod method, String uri, String host, IMultiRequestDownloaderCallbacks callback, Object stub, EUploadType uploadType, 
            InputStream contents,
            Vector<String> extraParameterNames,
            Vector<String> extraParameterValues) {
		try
		{
			Request r = new Request();
			r.m_Method = method;
			r.m_URI = uri;
			r.host = (host == null || host.equals("") ? aServerDomain : host);
			r.m_Callback = callback;
			r.m_Handle = stub;
			
			r.m_PerformUpload = method == EMethod.POST || method == EMethod.PUT;
			r.m_UploadType = uploadType;
			r.m_InputStream = contents;
            r.m_ExtraPOSTParameterNames = extraParameterNames;
            r.m_ExtraPOSTParameterValues = extraParameterValues;
			synchronized (aQueueRequests) {
			    aQueueRequests.add (r);
			}
		}
		finally {
			if (aQueueRequests != null)
				synchronized (aQueueRequests) {
					aQueueRequests.notifyAll();
				}
		}
	}	
	
    /**
     * Stream upload to the default host.
     */
    public void AddRequest(EMethod method, String uri, IMultiRequestDownloaderCallbacks callback, Object stub, EUploadType uploadType, 
            InputStream contents) {
		AddRequest (method, uri, aServerDomain, callback, stub, uploadType, contents);
	}
	
    /**
     * Stream upload without form parameters; the Request keeps its default empty vectors.
     */
    public void AddRequest(EMethod method, String uri, String host, IMultiRequestDownloaderCallbacks callback, Object stub, EUploadType uploadType, 
            InputStream contents) 
	{
		try
		{
			Request r = new Request();
			r.m_Method = method;
			r.m_URI = uri;
			r.host = (host == null || host.equals("") ? aServerDomain : host);
			r.m_Callback = callback;
			r.m_Handle = stub;
			
			r.m_PerformUpload = method == EMethod.POST || method == EMethod.PUT;
			r.m_UploadType = uploadType;
			r.m_InputStream = contents;
			
			synchronized (aQueueRequests) {
			    aQueueRequests.add (r);
			}
		}
		finally {
			if (aQueueRequests != null)
				synchronized (aQueueRequests) {
					aQueueRequests.notifyAll();
				}
		}
	}
	
	/**
	 * Request with no body, sent to the default host; stub must be a LanreRaDataLink.RequestData.
	 */
	public void AddRequest(EMethod method, String uri, IMultiRequestDownloaderCallbacks callback, Object stub) {
		AddRequest(method, uri, aServerDomain, callback, stub);
	}
	
	/**
	 * Queues a request with no body. For the four coalesced types, any queued request of the same
	 * type is removed and the new one goes to the front; other types are appended. Example: two
	 * WHO_AM_I calls in a row leave a single WHO_AM_I at the head.
	 */
	public void AddRequest(EMethod method, String uri, String host, IMultiRequestDownloaderCallbacks callback, Object stub) {
		try {
            // drop already queued requests of the same type, the new one replaces them
            {
                // The cast is unchecked: stub must be a RequestData, and for the coalesced types
                // so must the handle of every queued request the loop inspects.
                LanreRaDataLink.RequestData.EType requestType = ((LanreRaDataLink.RequestData) stub).m_Type;
                switch (requestType) {
                    case GET_CHANNELS:
                    case GET_CHANNELS_CLICK:
                    case WHO_AM_I:
                    case UPDATE_LOCATION:
                    synchronized (aQueueRequests) {
                        // Matches are collected first and removed afterwards, because removing
                        // from a LinkedList while iterating it with for-each throws
                        // ConcurrentModificationException.
                        List<Request> itemsToRemove = new LinkedList<>();
                        for (Request request : aQueueRequests) {
                            if (((LanreRaDataLink.RequestData) request.m_Handle).m_Type == requestType) {
                                itemsToRemove.add(request);
                            }
                        }

                        for (Request request : itemsToRemove) {
                            aQueueRequests.remove(request);
                        }
                    }
                }
            }

			Request r = new Request();
			r.m_Method = method;
			r.m_URI = uri;
			r.host = (host == null || host.equals("") ? aServerDomain : host);
			r.m_Callback = callback;
			r.m_Handle = stub;
            // NO_INPUT matches no upload case in the worker, so a POST queued here sends no body
            // even though output is enabled.
            r.m_UploadType = EUploadType.NO_INPUT;
			r.m_PerformUpload = method == EMethod.POST || method == EMethod.PUT;
			
			synchronized (aQueueRequests) {
                switch (((LanreRaDataLink.RequestData) stub).m_Type) {
                    case GET_CHANNELS:
                    case GET_CHANNELS_CLICK:
                    case WHO_AM_I:
                    case UPDATE_LOCATION:
                        // Coalesced types go in with add(0, ...), so they run before anything
                        // already waiting.
                        aQueueRequests.add(0, r);
                        break;
                    default:
                        aQueueRequests.add (r);
                    break;
                }
			}
		}
		finally {
			if (aQueueRequests != null)
				synchronized (aQueueRequests) {
					aQueueRequests.notifyAll();
				}
		}
	}

	/**
	 * False before Start() and after Die(), because both leave the thread reference null; also
	 * false once the worker has returned.
	 */
	public boolean IsRunning() {
		return aQueueThread == null ? false : aQueueThread.isAlive();
	}
	
	public EOperationStatus doSyncRequest(EMethod method, String uri, IMultiRequestDownloaderCallbacks callback, Object stub, EUploadType uploadType,
			InputStream  contents, 
			Vector<String> extraParameterNames, 
			Vector<String> extraParameterValues) {
		return doSyncRequest(method, uri, aServerDomain, callback, stub, uploadType, contents, extraParameterNames, extraParameterValues);
	}
	
	/**
	 * Performs one request on the calling thread, bypassing the queue and the connection mutex,
	 * and returns its status. On success the callback's own return value becomes the result; on
	 * failure the callback hears UNKNOWN_ERROR with a null body. Unlike the worker, it returns the
	 * body raw without parsing the JSON envelope. Whether a body is uploaded depends on
	 * uploadType, not on the method.
	 */
	public EOperationStatus doSyncRequest(EMethod method, String uri, String host, IMultiRequestDownloaderCallbacks callback, Object stub, EUploadType uploadType,
			InputStream  contents, 
			Vector<String> extraParameterNames, 
			Vector<String> extraParameterValues) {

		Request r = new Request();
		r.m_Method = method;
		r.m_URI = uri;
		r.host = (host == null || host.equals("") ? aServerDomain : host);
		r.m_Callback = callback;
		r.m_Handle = stub;
		
		r.m_PerformUpload = uploadType == EUploadType.NO_INPUT ? 
				false : true;
		r.m_UploadType = uploadType;
		r.m_InputStream = contents;
        r.m_ExtraPOSTParameterNames = extraParameterNames;
        r.m_ExtraPOSTParameterValues = extraParameterValues;
		
		OutputStream outstream = null; 
		OutputStreamWriter uploadWriter = null;
		HttpURLConnection conn = null;
		
		try
		{
			if (!r.host.startsWith("http") && !r.m_URI.startsWith("http"))
				r.host = "http://" + r.host;
			
			conn = (HttpURLConnection)new URL(r.host + r.m_URI).openConnection();
			switch (r.m_Method)
			{
				case GET:
					conn.setRequestMethod ("GET");
					break;
				case PUT:
					conn.setRequestMethod ("PUT");
					break;								
				case POST:
					conn.setRequestMethod ("POST");
					break;
				case DELETE:
					conn.setRequestMethod ("DELETE");
					break;	
			}

			conn.setDoInput (true);
			
			if (r.m_PerformUpload)
			{
				conn.setDoOutput (true);	
				switch (r.m_UploadType)
				{
					case PARAMETERS:
						conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						int cLen = 0;
						String mainBoundary = "&";
						{
							// Counts UTF-8 bytes to match the UTF-8 writer below. Example: name
							// "zł" (3 bytes) and value "5" give 3+1+1+1 = 6, minus the separator =
							// 5, the byte length of "zł=5".
							for(int i = 0; i < r.m_ExtraPOSTParameterNames.size(); ++i) {
								cLen += r.m_ExtraPOSTParameterNames.get(i).getBytes("UTF-8").length + 1 +
										r.m_ExtraPOSTParameterValues.get(i).getBytes("UTF-8").length + 
										mainBoundary.getBytes().length;
							}
							cLen -= mainBoundary.getBytes().length;
						}
						
						conn.addRequestProperty("Content-Length", String.valueOf(cLen));
						conn.setReadTimeout(Finals.DOWNLOADER_READ_TIMEOUT);
						break;
					case INPUT_STREAM:
						conn.setChunkedStreamingMode(256);								
						break;	
				}
			}
			
			conn.setConnectTimeout(Finals.DOWNLOADER_CONNECT_TIMEOUT);
			conn.setReadTimeout(Finals.DOWNLOADER_READ_TIMEOUT);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setUseCaches(false);
			// The cookie is optional here, unlike in the worker.
			if (aAuthorizationData != null && aAuthorizationData.m_SSID != null)
				conn.addRequestProperty("Cookie", aAuthorizationData.m_SSID);
			
			if (r.m_PerformUpload)
			{

				switch(r.m_UploadType)
				{
					case PARAMETERS:
						try
						{
							StringBuffer sb = new StringBuffer();
							if (r.m_ExtraPOSTParameterNames.size() > 0)
							{
								for (int i = 0; i < r.m_ExtraPOSTParameterNames.size(); ++i)
								{
									if (i != 0)
										sb.append("&");
									sb.append(r.m_ExtraPOSTParameterNames.get(i) + "=" + r.m_ExtraPOSTParameterValues.get(i));
								}
							}
							outstream = conn.getOutputStream();
							uploadWriter = new OutputStreamWriter(outstream, "UTF-8");
							uploadWriter.write(sb.toString());
							uploadWriter.flush();
						}
						catch (Exception E) {
							// Returns without calling the callback; the finally still disconnects
							// and closes the streams.
							return EOperationStatus.UPLOADING_ERROR;
						}
						break;
						
					case INPUT_STREAM:
						outstream = conn.getOutputStream();									
						byte[] buffer = new byte[65536];
						int bytes;
						while ((bytes = r.m_InputStream.read(buffer, 0, 65536)) > 0) {
							try
							{
								outstream.write(buffer, 0, bytes);
							}
							catch (Exception E) {
								return EOperationStatus.UPLOADING_ERROR;
							}
						}
						// Closing the output stream ends the chunked body before the response is
						// read.
						outstream.close();
						break;
				}
			}
			
			// An HTTP error status makes getInputStream() throw, and the generic catch below turns
			// that into UNKNOWN_ERROR.
			BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
			Writer writer = new StringWriter();				
			Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));					
			char[] buffer = new char[8192];
            
			try {
            	int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } catch (Exception e) {
            	try
            	{
            		is.close();
            	}
            	catch (Exception E1)
            	{
            		E1.printStackTrace();
            	}
            	return EOperationStatus.SERVER_ERROR; // the response was cut off
            }
			
			String written_response = writer.toString();
			
			if (r.m_Callback != null)
				return r.m_Callback.Response(stub, written_response, EOperationStatus.OK);
			return EOperationStatus.OK;
		}
		catch (NullPointerException E) {
			
			throw E;
		}
		catch (Exception E) {		
			if (r.m_Callback != null)
				r.m_Callback.Response(stub, null, EOperationStatus.UNKNOWN_ERROR);
			E.printStackTrace();
			return EOperationStatus.UNKNOWN_ERROR;
		}
		finally {
			if (conn != null) 
				conn.disconnect();
			
            try
            {
                if (uploadWriter != null)
                    uploadWriter.close();
                if (outstream != null)
                    outstream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
		}
	}	
	
	public void doAsyncRequest(EMethod method, String uri, IRequestResponseListener callback, Object stub, EUploadType uploadType,
			InputStream  contents, 
			Vector<String> extraParameterNames, 
			Vector<String> extraParameterValues) {
		
		doAsyncRequest(method, uri, aServerDomain, callback, stub, uploadType, contents, extraParameterNames, extraParameterValues);
	}
	
	/**
	 * Same request flow as doSyncRequest, but on a new thread named "AsyncRequest" for each call.
	 * It reports to an IRequestResponseListener that also receives the RequestData type. Nothing
	 * is returned or queued, so calls run concurrently and can finish in any order. Whenever a
	 * listener is given, stub must be a LanreRaDataLink.RequestData, because each report casts it.
	 */
	public void doAsyncRequest(final EMethod method, final String uri, final String host, final IRequestResponseListener callback, final Object stub, final EUploadType uploadType,
			final InputStream  contents, 
			final Vector<String> extraParameterNames, 
			final Vector<String> extraParameterValues) {

		Thread thread = new Thread(new Runnable(){
			
			@Override
			public void run() {
				Request r = new Request();
				r.m_Method = method;
				r.m_URI = uri;
				r.host = (host == null || host.equals("") ? aServerDomain : host);
				// The Request's callback is left null; results go only to the listener.
				r.m_Callback = null;
				r.m_Handle = stub;
				
				r.m_PerformUpload = uploadType == EUploadType.NO_INPUT ? 
						false : true;
				r.m_UploadType = uploadType;
				r.m_InputStream = contents;
				r.m_ExtraPOSTParameterNames = extraParameterNames;
				r.m_ExtraPOSTParameterValues = extraParameterValues;
				
				OutputStream outstream = null; 
				OutputStreamWriter uploadWriter = null;
				HttpURLConnection conn = null;
				
				try
				{
					if (!r.host.startsWith("http") && !r.m_URI.startsWith("http"))
						r.host = "http://" + r.host;
					
					conn = (HttpURLConnection)new URL(r.host + r.m_URI).openConnection();
					switch (r.m_Method)
					{
						case GET:
							conn.setRequestMethod ("GET");
							break;
						case PUT:
							conn.setRequestMethod ("PUT");
							break;								
						case POST:
							conn.setRequestMethod ("POST");
							break;
						case DELETE:
							conn.setRequestMethod ("DELETE");
							break;	
					}

					conn.setDoInput (true);
					
					if (r.m_PerformUpload)
					{
						conn.setDoOutput (true);	
						switch (r.m_UploadType)
						{
							case PARAMETERS:
								conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
								int cLen = 0;
								String mainBoundary = "&";
								{
									for(int i = 0; i < r.m_ExtraPOSTParameterNames.size(); ++i) {
										cLen += r.m_ExtraPOSTParameterNames.get(i).getBytes("UTF-8").length + 1 +
												r.m_ExtraPOSTParameterValues.get(i).getBytes("UTF-8").length + 
												mainBoundary.getBytes().length;
									}
									cLen -= mainBoundary.getBytes().length;
								}
								
								conn.addRequestProperty("Content-Length", String.valueOf(cLen));
								conn.setReadTimeout(Finals.DOWNLOADER_READ_TIMEOUT);
								break;
							case INPUT_STREAM:
								conn.setChunkedStreamingMode(256);								
								break;	
						}
					}
					
					conn.setConnectTimeout(Finals.DOWNLOADER_CONNECT_TIMEOUT);
					conn.setReadTimeout(Finals.DOWNLOADER_READ_TIMEOUT);
					conn.setRequestProperty("Connection", "Keep-Alive");
					conn.setUseCaches(false);
					if (aAuthorizationData != null && aAuthorizationData.m_SSID != null)
						conn.addRequestProperty("Cookie", aAuthorizationData.m_SSID);
					
					if (r.m_PerformUpload)
					{

						switch(r.m_UploadType)
						{
							case PARAMETERS:
								try
								{
									StringBuffer sb = new StringBuffer();
									if (r.m_ExtraPOSTParameterNames.size() > 0)
									{
										for (int i = 0; i < r.m_ExtraPOSTParameterNames.size(); ++i)
										{
											if (i != 0)
												sb.append("&");
											sb.append(r.m_ExtraPOSTParameterNames.get(i) + "=" + r.m_ExtraPOSTParameterValues.get(i));
										}
									}
									outstream = conn.getOutputStream();
									uploadWriter = new OutputStreamWriter(outstream, "UTF-8");
									uploadWriter.write(sb.toString());
									uploadWriter.flush();
								}
								catch (Exception E) {
									// Upload failures are reported with a fixed description string
									// as the body and UPLOADING_ERROR, and then the thread ends.
									if (callback != null)
										callback.Response(((LanreRaDataLink.RequestData)r.m_Handle).m_Type, r.m_Handle, "Exception while sending to socket", EOperationStatus.UPLOADING_ERROR);
									return;
								}
								break;
								
							case INPUT_STREAM:
								try
								{
									outstream = conn.getOutputStream();									
									byte[] buffer = new byte[65536];
									int bytes;
									while ((bytes = r.m_InputStream.read(buffer, 0, 65536)) > 0) {
										try
										{
											outstream.write(buffer, 0, bytes);
										}
										catch (Exception E) {
											if (callback != null)
												callback.Response(((LanreRaDataLink.RequestData)r.m_Handle).m_Type, r.m_Handle, "Exception while writing to output stream", EOperationStatus.UPLOADING_ERROR);
											return;
										}
									}
								}
								finally
								{
									outstream.close();
								}
								break;
						}
					}
					
					// HTTP error statuses make getInputStream() throw, which reaches the catch
					// below.
					BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
					Writer writer = new StringWriter();				
					Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));					
					char[] buffer = new char[8192];
		            
					try {
		            	int n;
		                while ((n = reader.read(buffer)) != -1) {
		                    writer.write(buffer, 0, n);
		                }
		            } catch (Exception e) {
		            	try
		            	{
		            		is.close();	                		
		            	}
		            	catch (Exception E1)
		            	{
		            		E1.printStackTrace();
		            	}
		            	if (callback != null)
		            		callback.Response(((LanreRaDataLink.RequestData)r.m_Handle).m_Type, r.m_Handle, "", EOperationStatus.SERVER_ERROR); // the response was cut off
		            	return;
		            }
					
					String written_response = writer.toString();
					
					if (callback != null)
						callback.Response(((LanreRaDataLink.RequestData)r.m_Handle).m_Type, r.m_Handle, written_response, EOperationStatus.OK);
				}
				catch (Exception e)
				{
					if (conn != null) {
						try {
						
							InputStream iStream = conn.getErrorStream();
							if (iStream != null) {
								
								
								Writer writer2 = new StringWriter();				
								Reader reader2 = new BufferedReader(new InputStreamReader(iStream, "UTF-8"));					
								char[] buffer2 = new char[8192];
					            
								try {
					            	int n2;
					                while ((n2 = reader2.read(buffer2)) != -1) {
					                    writer2.write(buffer2, 0, n2);
					                }
					            } catch (Exception e2) {}
							}
						} catch (UnsupportedEncodingException e1) {}
					}
						
					e.printStackTrace();
					if (callback != null)
						callback.Response(((LanreRaDataLink.RequestData)r.m_Handle).m_Type, r.m_Handle, "", EOperationStatus.UNKNOWN_ERROR);
				}				
				finally {
					if (conn != null) 
						conn.disconnect();
					
		            try
		            {
		                if (uploadWriter != null)
		                    uploadWriter.close();
		                if (outstream != null)
		                    outstream.close();
		            }
		            catch (IOException e)
		            {
		                e.printStackTrace();
		            }
				}
			}
		}, "AsyncRequest");
		
		thread.start();
	}
	
	public EOperationStatus doSyncMultipartRequest(EMethod method, String uri, IMultiRequestDownloaderCallbacks callback, Object stub, EUploadType uploadType,
			Vector<String> extraPOSTParameterNames, 
			Vector<String> extraPOSTParameterValues) {
		return doSyncMultipartRequest(method, uri, aServerDomain, callback, stub, uploadType, extraPOSTParameterNames, extraPOSTParameterValues);
	}
	
	/**
	 * Builds a multipart/form-data POST with HttpClient and runs it on the calling thread. The
	 * method argument does not change the verb: the request is always a POST. Only
	 * POST_UPDATE_USER_INFO adds parts; for other types an empty multipart body is sent.
	 */
	public EOperationStatus doSyncMultipartRequest(EMethod method, String uri, String host, IMultiRequestDownloaderCallbacks callback, Object stub, EUploadType uploadType,
			Vector<String> extraPOSTParameterNames, 
			Vector<String> extraPOSTParameterValues) {
		 
		URL url = null;
		try {
			host = host == null || host.equals("") ? aServerDomain : host;
			if (!host.startsWith("http") && !uri.startsWith("http"))
				host = "http://" + host;
			
			url = new URL(host + uri);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
	    HttpClient httpClient = new DefaultHttpClient();
	    HttpPost postRequest = new HttpPost(url.toString());
	    MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	    
	    LanreRaDataLink.RequestData stubx = (LanreRaDataLink.RequestData)stub;
	    switch (stubx.m_Type) {
	    	case POST_UPDATE_USER_INFO:
		    	// For this type, m_Data must hold the MUserItem and m_AdditionalData the
		    	// MAvatarsData. A wrong type throws ClassCastException, which is not caught in
		    	// this method.
		    	final MUserItem userItem = (MUserItem)stubx.m_Data;
		    	final MAvatarsData avatarsData = (MAvatarsData) stubx.m_AdditionalData;
		    	try
		    	{
			    	reqEntity.addPart("nick", new StringBody(userItem.nick));
			    	reqEntity.addPart("car", new StringBody(userItem.car));
					// The password part is omitted entirely when the password is empty.
					if (StringUtils.isNotEmpty(userItem.aPassword))
						reqEntity.addPart("password", new StringBody(LanreRaUtils.toSHA1(userItem.aPassword))); // hashed, as the asynchronous update sends it
			    		
			    	// The avatar is optional. When present, its raw bytes are attached as a file
			    	// part named picture with the file name avatar.bmp.
			    	if (avatarsData.avatarImageData != null)
			    	{
			    		ByteArrayBody bab = new ByteArrayBody(avatarsData.avatarImageData, "avatar.bmp");
			    		reqEntity.addPart("picture", bab);
			    	}
		    	}
		    	catch (UnsupportedEncodingException e) 
		    	{
		    		e.printStackTrace();
		    	}
		    	
		    	break;
	    }
	    postRequest.setEntity(reqEntity);
	    
	    // Uses setHeader, so the session cookie replaces any existing Cookie header rather than
	    // adding a second one.
	    if (aAuthorizationData != null && aAuthorizationData.m_SSID != null)
	    	postRequest.setHeader("Cookie", aAuthorizationData.m_SSID);
	    
	    String response_string = null;
	    try
	    {
	    	HttpResponse response = httpClient.execute(postRequest);
	    	// EntityUtils.toString reads the whole body into a string. The status code is not
	    	// checked, so the reply body is passed on with OK whatever its status.
	    	response_string = EntityUtils.toString(response.getEntity());
	    }
	    catch (ClientProtocolException E) {
	    	if (callback != null)
				callback.Response(stub, null, EOperationStatus.SERVER_ERROR);
	    	E.printStackTrace();
	    	return EOperationStatus.SERVER_ERROR;
	    }
	    catch (IOException E) {
	    	if (callback != null)
				callback.Response(stub, null, EOperationStatus.SERVER_ERROR);
	    	E.printStackTrace();
	    	return EOperationStatus.SERVER_ERROR;
	    }
	    
	    // If the callback throws, it is called a second time with a null body and UNKNOWN_ERROR.
	    try {
			if (callback != null)
				callback.Response(stub, response_string, EOperationStatus.OK);
			return EOperationStatus.OK;
		}
		catch (Exception e) {
			if (callback != null)
				callback.Response(stub, null, EOperationStatus.UNKNOWN_ERROR);
			e.printStackTrace();
			return EOperationStatus.UNKNOWN_ERROR;
		}
	}
	
	public void doAsyncMultipartRequest(EMethod method, String uri, IRequestResponseListener callback, Object stub, EUploadType uploadType,
			Vector<String> extraPOSTParameterNames, 
			Vector<String> extraPOSTParameterValues) {
		doAsyncMultipartRequest(method, uri, aServerDomain, callback, stub, uploadType, extraPOSTParameterNames, extraPOSTParameterValues);
	}
	
	public void doAsyncMultipartRequest(final EMethod method, final String uri, final String host, final IRequestResponseListener callback, final Object stub, final EUploadType uploadType,
			final Vector<String> extraPOSTParameterNames, 
			final Vector<String> extraPOSTParameterValues) {
	
		// Same multipart POST as doSyncMultipartRequest, run on a new "AsyncMultipartRequest"
		// thread. It also supports POST_PASSWORD_REMIND, which sends m_Data as a single email
		// part. Results go to the listener along with the request type; nothing is returned.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				URL url = null;
				try {
					
					String serverDomain = host == null || host.equals("") ? aServerDomain : host;
					if (!serverDomain.startsWith("http") && !uri.startsWith("http"))
						serverDomain = "http://" + serverDomain;
					url = new URL(serverDomain + uri);
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				}
			    HttpClient httpClient = new DefaultHttpClient();
			    HttpPost postRequest = new HttpPost(url.toString());
			    MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			    
			    LanreRaDataLink.RequestData stubx = (LanreRaDataLink.RequestData)stub;
			    switch (stubx.m_Type) {
			    	case POST_UPDATE_USER_INFO:
			    	
				    	final MUserItem userItem = (MUserItem)stubx.m_Data;
				    	final MAvatarsData avatarsData = (MAvatarsData) stubx.m_AdditionalData;
				    	try
				    	{
				    		reqEntity.addPart("nick", new StringBody(userItem.nick));
					    	reqEntity.addPart("car", new StringBody(userItem.car));
					    	if (StringUtils.isNotEmpty(userItem.aPassword))
					    	{
					    		String sha1 = LanreRaUtils.toSHA1(userItem.aPassword);
					    		reqEntity.addPart("password", new StringBody(sha1));
					    	}
				    		
					    	if (avatarsData.avatarImageData != null)
					    	{
					    		ByteArrayBody bab = new ByteArrayBody(avatarsData.avatarImageData, "avatar.bmp");
					    		reqEntity.addPart("picture", bab);
					    	}
				    	}
				    	catch (UnsupportedEncodingException e) 
				    	{
				    		e.printStackTrace();
				    	}
				    	
				    	break;
				    	
			    	case POST_PASSWORD_REMIND:
			    		// For this type m_Data must be a String.
			    		final String email = (String)stubx.m_Data;
			    		try
			    		{
			    			reqEntity.addPart("email", new StringBody(email));
			    		}
			    		catch (UnsupportedEncodingException UEE) {
			    			UEE.printStackTrace();
			    		}
			    		
			    		break;
			    }
			    postRequest.setEntity(reqEntity);
			    if (aAuthorizationData != null && aAuthorizationData.m_SSID != null)
			    	postRequest.setHeader("Cookie", aAuthorizationData.m_SSID);
					
			    String response_string = "";
			    try
			    {
				    HttpResponse response = httpClient.execute(postRequest);
				    response_string = EntityUtils.toString(response.getEntity());
			    }
			    catch (ClientProtocolException E) {
			    	if (callback != null)
						callback.Response(stubx.m_Type, stub, null, EOperationStatus.SERVER_ERROR);
			    	E.printStackTrace();
			    	return;
			    }
			    catch (IOException E) {
			    	if (callback != null)
						callback.Response(stubx.m_Type, stub, null, EOperationStatus.SERVER_ERROR);
			    	E.printStackTrace();
			    	return;
			    }
			    
			    // A listener that throws is called again with a null body and UNKNOWN_ERROR.
			    try {
					if (callback != null)
						callback.Response(stubx.m_Type, stub, response_string, EOperationStatus.OK);
				}
				catch (Exception e) {
					if (callback != null)
						callback.Response(stubx.m_Type, stub, null, EOperationStatus.UNKNOWN_ERROR);
					e.printStackTrace();
				}
			}
		}, "AsyncMultipartRequest");
		thread.start();
	}
	
	public EOperationStatus doSimpleRequest(String stringUrl, AtomicReference<byte[]> responseBytes) {
		return doSimpleRequest(stringUrl, aServerDomain, responseBytes);
	}
	
	public EOperationStatus doSimpleRequest(String stringUrl, String host, AtomicReference<byte[]> responseBytes) {
		
		HttpURLConnection conn = null;
		try {
			host = (host == null ? "" : host);
			if (!host.startsWith("http") && !stringUrl.startsWith("http"))
				host = "http://" + host;
			
			URL url = new URL(host + stringUrl);
			conn = (HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(Finals.DOWNLOADER_CONNECT_TIMEOUT);
			conn.setReadTimeout(Finals.DOWNLOADER_READ_TIMEOUT);
				
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = null;
			try {
				bis = new BufferedInputStream(is);
				
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int                   nRead;
				// Copies in 1 KiB reads into a growing in-memory buffer, so the whole reply is
				// held in memory at once.
				byte[]                data = new byte[1024];
				while ((nRead = is.read(data)) != -1) 
					buffer.write(data, 0, nRead);

				byte[] responseContent = buffer.toByteArray(); 
				// The AtomicReference serves as the output parameter; on failure it keeps its
				// previous value.
				responseBytes.set(responseContent);
				return EOperationStatus.OK;
				
			} catch (Exception ex) {
				return EOperationStatus.NETWORK_PROBLEM;
			} finally {
				try {
					if(is != null) is.close();
					if(bis != null) bis.close();
				} catch (IOException e) {
					return EOperationStatus.NETWORK_PROBLEM;
				}
			}			
		} catch (MalformedURLException e) {
			return EOperationStatus.UNKNOWN_ERROR;
		} catch (IOException e) {
			return EOperationStatus.NETWORK_PROBLEM;
		} finally {
			// The disconnect runs after the inner finally has closed the streams.
			if (conn != null)
				conn.disconnect();
		}
		
	}
}
