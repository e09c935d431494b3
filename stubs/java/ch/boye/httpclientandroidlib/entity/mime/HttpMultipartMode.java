// Stand-in for ch.boye.httpclientandroidlib.entity.mime.HttpMultipartMode (HttpClient for Android 4.3, served by
// no registry): names the served Apache HttpMime 4.5 mode of the same name.
package ch.boye.httpclientandroidlib.entity.mime;

public enum HttpMultipartMode {
	BROWSER_COMPATIBLE
}
