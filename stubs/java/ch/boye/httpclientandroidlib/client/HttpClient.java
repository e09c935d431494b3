// Stand-in for ch.boye.httpclientandroidlib.client.HttpClient (HttpClient for Android 4.3, served by no registry).
package ch.boye.httpclientandroidlib.client;

import java.io.IOException;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;

public interface HttpClient {

	HttpResponse execute(HttpPost request) throws IOException, ClientProtocolException;
}
