// Stand-in for ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient (HttpClient for Android 4.3, served by
// no registry): hands each request on to a client of the served Apache HttpClient 4.5. It speaks plain http only
// (all the app's hosts are http://): Android, and Robolectric's android-all, put their own old
// org.apache.http.conn.ssl classes first, which break HttpClient's default https socket factory.
package ch.boye.httpclientandroidlib.impl.client;

import java.io.IOException;

import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;

public class DefaultHttpClient implements HttpClient {

	private final org.apache.http.client.HttpClient m_Client = HttpClients.custom()
			.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
			.build();

	@Override
	public HttpResponse execute(HttpPost request) throws IOException, ClientProtocolException {
		try {
			return new HttpResponse(m_Client.execute(request));
		}
		catch (org.apache.http.client.ClientProtocolException e) {
			throw new ClientProtocolException(e);
		}
	}
}
