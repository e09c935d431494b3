/*
 * Runs ConnectionUtils requests and WeltarixUtils.checkAppStatus against a real HttpServer bound
 * to a loopback port, started before each test and stopped after it. The server answers four paths
 * with fixed bodies and everything else with 404 and no body. Each test can therefore check both
 * the EOperationStatus and what was stored. Asynchronous calls report through callbacks that count
 * down a latch, and the test waits up to five seconds on it. checkAppStatus calls are also
 * followed by a main-looper idle, so any dialog is shown before the asserts.
 */
package com.zalnotor.tokulibraryandroid.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zalnotor.tokulibraryandroid.enums.EOperationStatus;
import com.zalnotor.tokulibraryandroid.utils.WeltarixUtils;
import com.zalnotor.tokulibraryandroid.utils.WeltarixUtils.AppStatusParams;
import com.zalnotor.tokulibraryandroid.utils.WeltarixUtils.JAppStatus;
import com.zalnotor.tokulibraryandroid.views.InfoUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * ConnectionUtils and WeltarixUtils.checkAppStatus against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionUtilsTest {

	/**
	 * Body served at /inactive. The dialog test expects its messageTitle and messageContent as the
	 * dialog's title and message.
	 */
	private static final String INACTIVE = "{\"isActive\":false,\"messageTitle\":\"Closed\",\"messageContent\":\"Update the app\"}";

	private HttpServer m_Server;
	private String m_Host;
	private Context m_Context;

	@Before
	public void setUp() throws Exception {
		m_Context = RuntimeEnvironment.getApplication();
		// The connectivity checks need this permission; connectivityChecks revokes it at the end
		// to see the failure.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		// Port 0 lets the system pick a free port, and m_Host is built from the port actually
		// bound.
		m_Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		m_Server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// /echo answers with the request's Content-Type, a space, then the request body, so a
			// test can see how a POST was encoded.
			String answer = path.equals("/text") ? "zażółć\nok"
					: path.equals("/active") ? "{\"isActive\":true}"
					: path.equals("/inactive") ? INACTIVE
					: path.equals("/echo") ? exchange.getRequestHeaders().getFirst("Content-Type") + " " + body
					: null;
			byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
			// For HttpServer a length of -1 means no body, which is used for the 404. A length of
			// 0 would instead mean a chunked body of unknown size.
			exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		m_Server.start();
		m_Host = "http://" + m_Server.getAddress().getAddress().getHostAddress() + ":" + m_Server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		m_Server.stop(0);
	}

	@Test
	public void getReadsTheBodyAsUtf8() {
		AtomicReference<String> text = new AtomicReference<>();
		// The body holds non-ASCII letters and a newline, so equality shows it was decoded as
		// UTF-8 and kept whole.
		assertEquals(EOperationStatus.OK, ConnectionUtils.getStringFromUrl(m_Host + "/text", text));
		assertEquals("zażółć\nok", text.get());

		AtomicReference<byte[]> bytes = new AtomicReference<>();
		// doSimpleGetRequest takes the path and the host as separate arguments and stores the raw
		// bytes.
		assertEquals(EOperationStatus.OK, ConnectionUtils.doSimpleGetRequest("/text", m_Host, bytes));
		assertEquals("zażółć\nok", new String(bytes.get(), StandardCharsets.UTF_8));
	}

	@Test
	public void jsonFromUrlSyncAndAsync() throws Exception {
		AtomicReference<JAppStatus> status = new AtomicReference<>();
		assertEquals(EOperationStatus.OK, ConnectionUtils.getJsonFromUrl(m_Host + "/inactive", status, JAppStatus.class));
		assertEquals("Update the app", status.get().messageContent);

		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<JAppStatus> async = new AtomicReference<>();
		ConnectionUtils.getJsonFromUrlAsync(m_Host + "/active", JAppStatus.class, (result, json) -> {
			async.set(json);
			done.countDown();
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertTrue(async.get().isActive);
	}

	@Test
	public void postSendsAnUrlEncodedForm() throws Exception {
		AtomicReference<String> response = new AtomicReference<>();
		assertEquals(EOperationStatus.OK, ConnectionUtils.doPostRequest(m_Host + "/echo",
				Arrays.<NameValuePair>asList(new BasicNameValuePair("a", "x y"), new BasicNameValuePair("b", "ł")), response));
		// Form encoding turns the space into + and the letter ł into its two UTF-8 bytes, %C5%82.
		assertEquals("application/x-www-form-urlencoded a=x+y&b=%C5%82", response.get());

		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<String> async = new AtomicReference<>();
		ConnectionUtils.doPostRequestAsync(m_Host + "/echo", null, new BasicNameValuePair("c", "1"), (result, text, tag) -> {
			async.set(text);
			done.countDown();
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals("application/x-www-form-urlencoded c=1", async.get());
	}

	@Test
	public void failedRequestsReportTheirStatusAndStoreNothing() throws Exception {
		AtomicReference<String> text = new AtomicReference<>("before");
		assertEquals(EOperationStatus.GENERAL_NETWORK_PROBLEM, ConnectionUtils.getStringFromUrl(m_Host + "/missing", text));
		// A 404 counts as a general network problem and a string without a scheme as a wrong URL
		// format. In both cases, and for the failed POST, the reference keeps its earlier value.
		assertEquals(EOperationStatus.WRONG_URL_FORMAT, ConnectionUtils.getStringFromUrl("no scheme", text));
		assertEquals(EOperationStatus.GENERAL_NETWORK_PROBLEM, ConnectionUtils.doPostRequest(m_Host + "/missing",
				Arrays.<NameValuePair>asList(new BasicNameValuePair("a", "1")), text));
		assertEquals("before", text.get());

		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<EOperationStatus> status = new AtomicReference<>();
		ConnectionUtils.getStringFromUrlAsync(m_Host + "/missing", (result, body, tag) -> {
			status.set(result);
			text.set(body);
			done.countDown();
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(EOperationStatus.GENERAL_NETWORK_PROBLEM, status.get());
		// The asynchronous failure hands the callback a null body, which the callback stores over
		// the earlier value.
		assertNull(text.get());
	}

	@Test
	public void connectivityChecks() {
		ConnectivityManager manager = (ConnectivityManager) m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network counts both as internet access and as Wi-Fi, while a connected
		// mobile network is not Wi-Fi.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(ConnectionUtils.hasInternetAccess(m_Context));
		assertTrue(ConnectionUtils.hasInternetThroughWifi(m_Context));

		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertFalse(ConnectionUtils.hasInternetThroughWifi(m_Context));

		shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(ConnectionUtils.hasInternetAccess(m_Context));
		// A null context gives false rather than an exception.
		assertFalse(ConnectionUtils.hasInternetAccess(null));

		// Without ACCESS_NETWORK_STATE, the check throws IllegalStateException.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		try {
			ConnectionUtils.hasInternetAccess(m_Context);
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	//--- WeltarixUtils.checkAppStatus

	private AtomicReference<Object[]> checkStatus(Activity activity, String url) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<Object[]> result = new AtomicReference<>();
		// Dialog handling is switched on and an InfoUtils for the activity is supplied, so an
		// inactive status can show the server's message.
		WeltarixUtils.checkAppStatus(new AppStatusParams.Builder(activity, (status, json) -> {
			result.set(new Object[]{status, json});
			done.countDown();
		}, url).setShouldHandleDialogs(true).setInfoUtils(new InfoUtils(activity)).build());
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// The latch only shows the callback ran. Idling the main looper lets any dialog work
		// queued there run before the caller's asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	@Test
	public void anActiveAppOnlyGetsTheResult() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Object[] result = checkStatus(activity, m_Host + "/active").get();
		assertEquals(EOperationStatus.OK, result[0]);
		assertTrue(((JAppStatus) result[1]).isActive);
		// An active status shows no dialog and leaves the activity running.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void anInactiveAppShowsTheServersMessageAndClosingItEndsTheActivity() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Object[] result = checkStatus(activity, m_Host + "/inactive").get();
		assertFalse(((JAppStatus) result[1]).isActive);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Closed", shadowOf(dialog).getTitle().toString());
		assertEquals("Update the app", shadowOf(dialog).getMessage().toString());
		// Pressing the dialog's neutral button leads to the activity finishing.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void appStatusErrors() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Object[] result = checkStatus(activity, m_Host + "/missing").get();
		assertEquals(EOperationStatus.GENERAL_NETWORK_PROBLEM, result[0]);
		assertNull(result[1]);

		try {
			// An empty URL is refused with IllegalArgumentException; the callback must not run.
			WeltarixUtils.checkAppStatus(new AppStatusParams.Builder(activity, (status, json) -> fail(), "").build());
			fail();
		} catch (IllegalArgumentException expected) {
		}

		ConnectivityManager manager = (ConnectivityManager) m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(null);
		AtomicReference<EOperationStatus> offline = new AtomicReference<>();
		// This result is asserted right after the call, without a latch, so NO_INTERNET_CONNECTION
		// is delivered before checkAppStatus returns.
		WeltarixUtils.checkAppStatus(new AppStatusParams.Builder(activity, (status, json) -> offline.set(status), m_Host + "/active").build());
		assertEquals(EOperationStatus.NO_INTERNET_CONNECTION, offline.get());
	}
}
