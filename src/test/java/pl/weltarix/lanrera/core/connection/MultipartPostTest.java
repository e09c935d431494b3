/*
 * Runs a local com.sun HttpServer on a free loopback port. Its one handler records each request's
 * method, path, Content-Type and body in m_Requests, then answers with m_Answer, or with half of
 * it and a dropped connection when m_Cut is set. Tests send profile saves and password reminders
 * through LanreRaDataLink, and synchronous, asynchronous and queued requests through a fresh
 * LanreRaRequestDownloader. They then check what arrived and which status reached the listener
 * through m_Responses. The queues and the volatile answer fields are shared with the server's
 * threads, and part() pulls single fields out of a recorded multipart body.
 */
package pl.weltarix.lanrera.core.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import pl.weltarix.lanrera.core.connection.LanreRaRequestDownloader.EMethod;
import pl.weltarix.lanrera.enums.EOperationStatus;
import pl.weltarix.lanrera.enums.EUploadType;
import pl.weltarix.lanrera.helpers.LanreRaUtils;
import pl.weltarix.lanrera.listeners.IRequestResponseListener;
import pl.weltarix.lanrera.model.MAvatarsData;
import pl.weltarix.lanrera.model.MUserItem;
import pl.weltarix.lanrera.model.json.JPortalInformation;

/**
 * Profile save and password reminder go out through the HTTP client stand-in (stubs/java ch.boye...) as
 * multipart POSTs, and the server's answer comes back to the listener; the downloader's other requests
 * against the same server.
 */
@RunWith(RobolectricTestRunner.class)
public class MultipartPostTest {

	/**
	 * 34 bytes of JSON with status ok; assertResponse expects the listener to be handed this exact
	 * text.
	 */
	private static final String ANSWER = "{\"envelope\":\"0.3.1\",\"status\":\"ok\"}";

	private HttpServer m_Server;
	/**
	 * Capacity 4 covers one test's traffic; add throws IllegalStateException once a queue is full,
	 * which in the handler would fail the exchange.
	 */
	private final BlockingQueue<String[]> m_Requests = new ArrayBlockingQueue<String[]>(4);
	private final BlockingQueue<Object[]> m_Responses = new ArrayBlockingQueue<Object[]>(4);
	private LanreRaDataLink m_DataLink;
	/**
	 * Volatile because the tests change these fields while the server's handler thread reads them.
	 */
	private volatile String m_Answer = ANSWER;
	private volatile boolean m_Cut; // the connection drops halfway through the answer
	/**
	 * Keeps the type, the response text and the status of each callback; the second argument is
	 * not recorded.
	 */
	private final IRequestResponseListener m_Listener = (type, response, text, status) -> m_Responses.add(new Object[] { type, text, status });

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, and backlog 0 takes the system default; the
		// chosen port is read back for SetDomain.
		m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_Server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The whole body is read before anything is queued or answered, so a request is
			// recorded only once all of it has arrived.
			for (int n; (n = in.read(buffer)) > 0; )
				body.write(buffer, 0, n);
			m_Requests.add(new String[] { exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
					exchange.getRequestHeaders().getFirst("Content-Type"), body.toString("ISO-8859-1") });
			byte[] answer = m_Answer.getBytes(StandardCharsets.UTF_8);
			if (m_Cut) {
				// Length 0 starts a chunked answer of unknown length; writing half of it, e.g. 17
				// of the 34 bytes of ANSWER, and then throwing aborts the exchange, so the client
				// sees the stream end mid-answer.
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(answer, 0, answer.length / 2);
				exchange.getResponseBody().flush();
				throw new IOException("connection dropped");
			}
			// A known length lets the client see the answer end normally.
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		m_Server.start();
		m_DataLink = new LanreRaDataLink();
		m_DataLink.SetDomain("http://127.0.0.1:" + m_Server.getAddress().getPort());
	}

	@After
	public void tearDown() {
		m_Server.stop(0);
	}

	@Test
	public void profileSaveSendsNickCarHashedPasswordAndAvatar() throws Exception {
		MUserItem user = new MUserItem(new JPortalInformation());
		user.setUserId("u42");
		user.nick = "Bob";
		user.car = "Fiat 126p";
		user.aPassword = "secret1";
		byte[] avatar = { 1, 2, 3, (byte) 0xff, 0 };

		m_DataLink.updateUserInfo((type, response, text, status) -> m_Responses.add(new Object[] { type, text, status }),
				user, avatar, null);

		// poll returns null after 30 s without a request, so a request that never arrives fails
		// with a NullPointerException on the next line.
		String[] request = m_Requests.poll(30, TimeUnit.SECONDS);
		assertEquals("POST", request[0]);
		assertEquals("/user/u42/", request[1]);
		assertTrue(request[2], request[2].startsWith("multipart/form-data; boundary="));
		assertEquals("Bob", part(request, "nick"));
		assertEquals("Fiat 126p", part(request, "car"));
		// The password goes out as toSHA1 of "secret1", not as the plain text.
		assertEquals(LanreRaUtils.toSHA1("secret1"), part(request, "password"));
		assertTrue(request[3].contains("name=\"picture\"; filename=\"avatar.bmp\""));
		// The avatar comes back byte for byte, including 0xff and the trailing 0, through the
		// ISO-8859-1 round trip.
		assertArrayEquals(avatar, part(request, "picture").getBytes("ISO-8859-1"));
		assertResponse(LanreRaDataLink.RequestData.EType.POST_UPDATE_USER_INFO);
	}

	@Test
	public void passwordReminderSendsTheEmail() throws Exception {
		m_DataLink.remindPassword((type, response, text, status) -> m_Responses.add(new Object[] { type, text, status }),
				"bob@example.com");

		String[] request = m_Requests.poll(30, TimeUnit.SECONDS);
		assertEquals("POST", request[0]);
		assertEquals("/user/password/reminder/", request[1]);
		assertTrue(request[2], request[2].startsWith("multipart/form-data; boundary="));
		assertEquals("bob@example.com", part(request, "email"));
		assertResponse(LanreRaDataLink.RequestData.EType.POST_PASSWORD_REMIND);
	}

	@Test
	public void unreachableServerIsReportedAsServerError() throws Exception {
		// Nothing listens on the port now; the reminder must still reach the listener, with null
		// text and SERVER_ERROR.
		m_Server.stop(0);

		m_DataLink.remindPassword((type, response, text, status) -> m_Responses.add(new Object[] { type, text, status }),
				"bob@example.com");

		Object[] response = m_Responses.poll(30, TimeUnit.SECONDS);
		assertEquals(LanreRaDataLink.RequestData.EType.POST_PASSWORD_REMIND, response[0]);
		assertEquals(null, response[1]);
		assertEquals(EOperationStatus.SERVER_ERROR, response[2]);
	}

	@Test
	public void profileSavedSynchronouslySendsTheHashedPassword() throws Exception {
		// The synchronous multipart call is given the user in m_Data and an empty MAvatarsData in
		// m_AdditionalData.
		LanreRaDataLink.RequestData rd = handle(LanreRaDataLink.RequestData.EType.POST_UPDATE_USER_INFO);
		MUserItem user = new MUserItem(new JPortalInformation());
		user.nick = "Bob";
		user.car = "Fiat 126p";
		user.aPassword = "secret1";
		rd.m_Data = user;
		rd.m_AdditionalData = new MAvatarsData();

		assertEquals(EOperationStatus.OK, downloader().doSyncMultipartRequest(EMethod.POST, "/user/u42/", null, rd, EUploadType.PARAMETERS, null, null));
		assertEquals(LanreRaUtils.toSHA1("secret1"), part(m_Requests.poll(30, TimeUnit.SECONDS), "password"));
	}

	@Test
	public void streamUploadsLargerThanOneBufferArriveWhole() throws Exception {
		// 150000 zero bytes, far more than the server's 4096-byte read buffer; the same stream
		// upload goes first through doSyncRequest, then through doAsyncRequest.
		byte[] audio = new byte[150000];

		assertEquals(EOperationStatus.OK, downloader().doSyncRequest(EMethod.POST, "/thread/", null, null, EUploadType.INPUT_STREAM,
				new ByteArrayInputStream(audio), null, null));
		// The recorded body is an ISO-8859-1 string, so its length is the number of bytes that
		// arrived.
		assertEquals(audio.length, m_Requests.poll(30, TimeUnit.SECONDS)[3].length());
		downloader().doAsyncRequest(EMethod.POST, "/thread/", m_Listener, handle(LanreRaDataLink.RequestData.EType.POST_THREAD),
				EUploadType.INPUT_STREAM, new ByteArrayInputStream(audio), null, null);
		// The handler queues the request before it answers, so once the listener has its OK the
		// request is already waiting in m_Requests.
		assertEquals(EOperationStatus.OK, m_Responses.poll(30, TimeUnit.SECONDS)[2]);
		assertEquals(audio.length, m_Requests.poll(30, TimeUnit.SECONDS)[3].length());
	}

	@Test
	public void answerCutOffHalfwayIsAnErrorNotAPartialSuccess() throws Exception {
		// Every answer now stops halfway; both the synchronous GET and the asynchronous one must
		// report SERVER_ERROR rather than OK with partial text.
		m_Cut = true;

		assertEquals(EOperationStatus.SERVER_ERROR, downloader().doSyncRequest(EMethod.GET, "/language/", null, null, EUploadType.NO_INPUT, null, null, null));
		downloader().doAsyncRequest(EMethod.GET, "/channel/", m_Listener, handle(LanreRaDataLink.RequestData.EType.GET_CHANNELS),
				EUploadType.NO_INPUT, null, null, null);
		assertEquals(EOperationStatus.SERVER_ERROR, m_Responses.poll(30, TimeUnit.SECONDS)[2]);
	}

	@Test
	public void queuedRequestAnsweredWithoutStatusIsDone() throws Exception {
		// An answer with only the envelope and no status field; the queued path must still report
		// OK.
		m_Answer = "{\"envelope\":\"0.3.1\"}";
		BlockingQueue<EOperationStatus> statuses = new ArrayBlockingQueue<EOperationStatus>(50);
		LanreRaRequestDownloader downloader = downloader();
		// Start runs the downloader's queue before AddRequest, and Die ends it after the status
		// has been seen.
		downloader.Start();

		// The callback records the status it receives and hands the same status back.
		downloader.AddRequest(EMethod.GET, "/channel/", (handle, response, status) -> { statuses.add(status); return status; },
				handle(LanreRaDataLink.RequestData.EType.GET_CHANNELS));

		assertEquals(EOperationStatus.OK, statuses.poll(30, TimeUnit.SECONDS));
		downloader.Die();
	}

	/**
	 * Each call builds a new downloader aimed at the current server port, with a session whose
	 * m_SSID is fixed to "sid=1".
	 */
	private LanreRaRequestDownloader downloader() {
		LanreRaRequestDownloader downloader = new LanreRaRequestDownloader();
		downloader.SetDomain("http://127.0.0.1:" + m_Server.getAddress().getPort());
		LanreRaAuthorizationData session = new LanreRaAuthorizationData();
		session.m_SSID = "sid=1";
		downloader.SetAuthorizationData(session);
		return downloader;
	}

	/**
	 * Only m_Type is set; the other fields keep their defaults.
	 */
	private static LanreRaDataLink.RequestData handle(LanreRaDataLink.RequestData.EType type) {
		LanreRaDataLink.RequestData rd = new LanreRaDataLink.RequestData();
		rd.m_Type = type;
		return rd;
	}

	private void assertResponse(LanreRaDataLink.RequestData.EType type) throws InterruptedException {
		// Waits up to 30 s for one listener callback and expects the given type, ANSWER as the
		// text and OK.
		Object[] response = m_Responses.poll(30, TimeUnit.SECONDS);
		assertEquals(type, response[0]);
		assertEquals(ANSWER, response[1]);
		assertEquals(EOperationStatus.OK, response[2]);
	}

	/** The content of the named part of a multipart body. */
	private static String part(String[] request, String name) {
		// The boundary is taken from Content-Type and prefixed with "--", as each delimiter in the
		// body is written; e.g. "boundary=xyz" splits the body on "--xyz".
		String boundary = "--" + request[2].replaceAll(".*boundary=([^;]+).*", "$1");
		for (String part : request[3].split(Pattern.quote(boundary))) {
			// The closing quote in the pattern keeps name="nick" from matching a longer name that
			// starts with it.
			int header = part.indexOf("name=\"" + name + "\"");
			if (header >= 0) {
				// The value starts after the blank line that ends the part's headers and stops
				// before the CRLF ahead of the next delimiter, e.g. name="nick" CRLF CRLF Bob CRLF
				// gives Bob.
				int start = part.indexOf("\r\n\r\n", header) + 4;
				return part.substring(start, part.length() - 2);
			}
		}
		// Null when no part has that name.
		return null;
	}
}
