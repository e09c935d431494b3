// Stand-in for ch.boye.httpclientandroidlib.client.methods.HttpPost (HttpClient for Android 4.3, served by no
// registry): the served Apache HttpClient 4.5 HttpPost under the old name.
package ch.boye.httpclientandroidlib.client.methods;

public class HttpPost extends org.apache.http.client.methods.HttpPost {

	public HttpPost(String uri) {
		super(uri);
	}
}
