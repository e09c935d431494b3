// Stand-in for ch.boye.httpclientandroidlib.HttpResponse (HttpClient for Android 4.3, served by no registry):
// wraps the response of the served Apache HttpClient 4.5.
package ch.boye.httpclientandroidlib;

import org.apache.http.HttpEntity;

public class HttpResponse {

	private final org.apache.http.HttpResponse m_Response;

	public HttpResponse(org.apache.http.HttpResponse response) {
		m_Response = response;
	}

	public HttpEntity getEntity() {
		return m_Response.getEntity();
	}
}
