package com.zalnotor.tokulibraryandroid.connection;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalnotor.tokulibraryandroid.enums.EOperationStatus;
import com.zalnotor.tokulibraryandroid.interfaces.ICallbackEmpty;
import com.zalnotor.tokulibraryandroid.utils.JsonUtils;
import com.zalnotor.tokulibraryandroid.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.NameValuePair;

/**
 * Class with utility methods for connections
 */
public final class ConnectionUtils implements IConnection {

    /**
     * Static helpers only; the private constructor keeps the class from being instantiated.
     */
    private ConnectionUtils(){}

    /**
     * Checks if should be possible to establish new connection
     * This does not certify that the connection will be successful. It checks as if there is any connectivity available
     * @param appContext not null application context
     * @return true if there is any connectivity available to establish new connection. false otherwise
     */
    public static boolean hasInternetAccess(Context appContext) {
        boolean hasInternetConn = false;

        if (appContext != null) {

            // A missing ACCESS_NETWORK_STATE permission throws instead of returning false, while a
            // null context simply yields false.
            int permission_network_state_result = appContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);
            if (permission_network_state_result == PackageManager.PERMISSION_DENIED) {
                throw new IllegalStateException("Permision ACCESS_NETWORK_STATE was not added to the manifest");
            }

            ConnectivityManager connMgr = (ConnectivityManager)
                    appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Null when no network is active; both that and a not-yet-connected network count as
            // no access.
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                hasInternetConn = true;
            }
        }
        return hasInternetConn;
    }

    /**
     * Checks if should be possible to establish new connection via Wifi
     * This does not certify that the connection will be successful. It checks as if there is any any connectivity available
     * @param appContext
     * @return true is there is Wifi connectivity free
     */
    public static boolean hasInternetThroughWifi(Context appContext) {
        boolean hasInternetThroughWifi = false;
        // Only continues when hasInternetAccess found a connected active network, so a null
        // context returns false here without further calls.
        if(hasInternetAccess(appContext)) {
            ConnectivityManager connMgr = (ConnectivityManager)
                    appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            int type = networkInfo.getType();
            if(type == ConnectivityManager.TYPE_WIFI) {
                hasInternetThroughWifi = true;
            }
        }
        return hasInternetThroughWifi;
    }

    /**
     * Do request with GET method in the given URL
     * This is a very simple implementation so use it only for very simple tasks
     * @param url
     * @param atomicString not null reference where the response text will be stored
     * @return Operation status
     */
    public static EOperationStatus getStringFromUrl(String url, AtomicReference<String> atomicString) {
        // Checked before the request so no network call is made when the result could not be
        // stored.
        if(atomicString == null) {
            throw new NullPointerException("outObject reference cannot be null as in this object will be stored return value");
        }

        EOperationStatus requestStatus;
        AtomicReference<byte[]> atomicBytes = new AtomicReference<>();
        // The body is decoded as UTF-8 whatever charset the server declares.
        requestStatus = ConnectionUtils.doSimpleGetRequest(url, atomicBytes);
        if(requestStatus == EOperationStatus.OK) {
            ByteArrayInputStream bais = new ByteArrayInputStream(atomicBytes.get());
            Writer writer = new StringWriter();
            try {
                Reader reader = new BufferedReader(new InputStreamReader(bais, "UTF-8"));
                char[] buffer = new char[8192];
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } catch (Exception e) {
                try {
                    bais.close();
                } catch (Exception closeException) {
                    closeException.printStackTrace();
                }
                // On a decoding failure atomicString is left untouched.
                return EOperationStatus.GENERAL_ERROR;
            }
            atomicString.set(writer.toString());
        }
        // For any status other than OK atomicString keeps its previous value.
        return requestStatus;
    }

    /**
     * Do a simple get request and returns the value as String. Use only for very simple tasks
     * @param url
     * @param responseListener
     * @return
     */
    public static EOperationStatus getStringFromUrlAsync(String url, final IRequestResponseListener responseListener) {
        return getStringFromUrlAsync(url, null, responseListener);
    }

    /**
     * Do a simple get request in async way and returns the value as String. Use only for very simple tasks
     * @param url
     * @param atomicString
     * @param responseListener
     * @return
     */
    @Deprecated
    public static EOperationStatus getStringFromUrlAsync(final String url, final AtomicReference<String> atomicString, final IRequestResponseListener responseListener) {
        // The listener runs on this worker thread, not the caller's thread; the returned OK only
        // means the thread was started.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The caller's reference receives the text when one was passed.
                AtomicReference<String> atomicReponse = atomicString != null ? atomicString : new AtomicReference<String>();
                EOperationStatus requestStatus = ConnectionUtils.getStringFromUrl(url, atomicReponse);
                if(responseListener != null) {
                    // The reference is only set on success, so after a failure the text is null, or
                    // what the caller's reference held before.
                    responseListener.onResponse(requestStatus, atomicReponse == null ? null : atomicReponse.get(), null);
                }
            }},
                "AsyncRequest");
        thread.start();

        return EOperationStatus.OK;
    }

    /**
     * atomicJson is written only when the download succeeds; a null reference there throws only in
     * that case.
     */
    public static <T> EOperationStatus getJsonFromUrl(String url, AtomicReference<T> atomicJson, Class<T> classOfJson) {
        EOperationStatus requestStatus;
        AtomicReference<String> atomicString = new AtomicReference<>();
        requestStatus = ConnectionUtils.getStringFromUrl(url, atomicString);

        if(requestStatus == EOperationStatus.OK) {
            T json = JsonUtils.parseJson(atomicString.get(), classOfJson);
            atomicJson.set(json);
        }
        return requestStatus;
    }

    public static <T> EOperationStatus getJsonFromUrlAsync(String url, final Class<T> classOfJson, final ICallbackEmpty.ICallbackDouble<EOperationStatus, T> responseListener) {

        // The returned status only reports that the worker thread started; the request result
        // arrives through the listener.
        return ConnectionUtils.getStringFromUrlAsync(url, new IRequestResponseListener() {
            @Override
            public void onResponse(EOperationStatus eRequestStatus, String text, Object tag) {
                T json = null;
                if (eRequestStatus == EOperationStatus.OK) {
                    json = JsonUtils.parseJson(text, classOfJson);
                }

                // Called unconditionally on the worker thread, so responseListener must not be
                // null; json is null unless the status is OK.
                responseListener.onCalledBack(eRequestStatus, json);
            }
        });
    }

    /**
     * Do a very simple get request in async way where you can change the base host (it is prepend into stringUrl)
     * @param stringUrl
     * @return
     */
    public static EOperationStatus doSimpleGetRequestAsync(final String stringUrl, final String host, final IRequestResponseListener responseListener) {

        // The raw response bytes are delivered through the tag argument and text is always null.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AtomicReference<byte[]> atomicReponse = new AtomicReference<>();
                EOperationStatus requestStatus = ConnectionUtils.doSimpleGetRequest(stringUrl, host, atomicReponse);
                if(responseListener != null) {
                    responseListener.onResponse(requestStatus, null, atomicReponse == null ? null : atomicReponse.get());
                }
            }},
                "SimpleGetAsyncRequest");
        thread.start();

        return EOperationStatus.OK;
    }

    /**
     * Do a very simple get request without change the base host
     * @param stringUrl
     * @return
     */
    public static EOperationStatus doSimpleGetRequest(String stringUrl, AtomicReference<byte[]> atomicResponse) {
        // With no host, stringUrl must be a complete URL on its own.
        return doSimpleGetRequest(stringUrl, null, atomicResponse);
    }

    /**
     * Do a very simple get request where you can change the base host (it is prepend into stringUrl)
     * @param stringUrl
     * @return Operation status; the byte array of the response is stored in atomicResponse
     */
    public static EOperationStatus doSimpleGetRequest(String stringUrl, String host, AtomicReference<byte[]> atomicResponse) {

        EOperationStatus requestStatus;
        HttpURLConnection conn = null;

        try {
            if(host == null) {
                host = "";
            }
            // Plain concatenation with no separator added, so exactly one of host and stringUrl
            // should supply the slash between them.
            URL url = new URL(host + stringUrl);
            conn = (HttpURLConnection) url.openConnection();
            // HttpURLConnection throws IOException here for error status codes (400 and above), so
            // such responses end as GENERAL_NETWORK_PROBLEM with nothing stored.
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = null;
            try{
                bis = new BufferedInputStream(is);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] b = new byte[1024];

                int bytesRead;
                // Reads directly from is; bis exists so the finally block closes the underlying
                // stream.
                while ((bytesRead = is.read(b)) != -1) {
                    baos.write(b, 0, bytesRead);
                }
                byte[] responseContent = baos.toByteArray();
                // Set only after the whole body was read; on failure atomicResponse is untouched.
                // A null atomicResponse is caught below and reported as a network problem.
                atomicResponse.set(responseContent);
                requestStatus = EOperationStatus.OK;
            }catch(Exception e) {
                requestStatus = EOperationStatus.GENERAL_NETWORK_PROBLEM;
            }finally {
                try {
                    if(bis != null) {
                        bis.close();
                    }
                } catch (IOException e) {
                    // A failed close overrides an otherwise OK status.
                    requestStatus = EOperationStatus.GENERAL_NETWORK_PROBLEM;
                }
            }
        } catch (MalformedURLException e) {
            requestStatus = EOperationStatus.WRONG_URL_FORMAT;
        } catch (IOException e) {
            requestStatus = EOperationStatus.GENERAL_NETWORK_PROBLEM;
        } finally {
            if(conn != null) {
                // Runs on every path, including URL and read failures.
                conn.disconnect();
            }
        }

        return requestStatus;
    }

    public static EOperationStatus doPostRequestAsync(
            String url,
            NameValuePair nameValuePairOne,
            IRequestResponseListener responseListener
    ) {
        return doPostRequestAsync(
                url,
                nameValuePairOne,
                null,
                null,
                null,
                null,
                responseListener
        );
    }

    public static EOperationStatus doPostRequestAsync(
            String url,
            NameValuePair nameValuePairOne,
            NameValuePair nameValuePairTwo,
            IRequestResponseListener responseListener
    ) {
        return doPostRequestAsync(
                url,
                nameValuePairOne,
                nameValuePairTwo,
                null,
                null,
                null,
                responseListener
        );
    }

    public static EOperationStatus doPostRequestAsync(
            String url,
            NameValuePair nameValuePairOne,
            NameValuePair nameValuePairTwo,
            NameValuePair nameValuePairThree,
            IRequestResponseListener responseListener
    ) {
        return doPostRequestAsync(
                url,
                nameValuePairOne,
                nameValuePairTwo,
                nameValuePairThree,
                null,
                null,
                responseListener
        );
    }

    public static EOperationStatus doPostRequestAsync(
            String url,
            NameValuePair nameValuePairOne,
            NameValuePair nameValuePairTwo,
            NameValuePair nameValuePairThree,
            NameValuePair nameValuePairFour,
            IRequestResponseListener responseListener
    ) {
        return doPostRequestAsync(
                url,
                nameValuePairOne,
                nameValuePairTwo,
                nameValuePairThree,
                nameValuePairFour,
                null,
                responseListener
        );
    }

    public static EOperationStatus doPostRequestAsync(
            String url,
            NameValuePair nameValuePairOne,
            NameValuePair nameValuePairTwo,
            NameValuePair nameValuePairThree,
            NameValuePair nameValuePairFour,
            NameValuePair nameValuePairFive,
            IRequestResponseListener responseListener
    ) {
        // Null pairs are skipped and the order is kept, so a null in any slot just shifts the
        // later pairs forward.
        List<NameValuePair> nameValuePairs = new ArrayList<>();

        if(nameValuePairOne != null) {
            nameValuePairs.add(nameValuePairOne);
        }

        if(nameValuePairTwo != null) {
            nameValuePairs.add(nameValuePairTwo);
        }

        if(nameValuePairThree != null) {
            nameValuePairs.add(nameValuePairThree);
        }

        if(nameValuePairFour != null) {
            nameValuePairs.add(nameValuePairFour);
        }

        if(nameValuePairFive != null) {
            nameValuePairs.add(nameValuePairFive);
        }

        return doPostRequestAsync(
                url,
                nameValuePairs,
                responseListener
        );
    }

    public static EOperationStatus doPostRequestAsync(
            String url,
            List<NameValuePair> formValues,
            IRequestResponseListener responseListener
    ) {
        // Same threading as the GET variants: the listener runs on this thread, and the OK
        // returned below only means it was started.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AtomicReference<String> atomicReponse = new AtomicReference<>();
                EOperationStatus requestStatus = doPostRequest(url, formValues, atomicReponse);
                if(responseListener != null) {
                    responseListener.onResponse(requestStatus, atomicReponse == null ? null : atomicReponse.get(), null);
                }
            }},
                "PostRequestAsync");
        thread.start();

        return EOperationStatus.OK;
    }

    /**
     * Do post request with form as parameter (Content-Type: application/x-www-form-urlencoded)
     * @param url
     * @param formValues List of NameValuePair (keys and values)
     * @param atomicResponse Object where response will be stored
     * @return Operation status
     */
    public static EOperationStatus doPostRequest(String url, List<NameValuePair> formValues, AtomicReference<String> atomicResponse) {
        // Builds the form body; for example the pairs (a, "x y") and (b, "1") give "a=x+y&b=1".
        final StringBuilder stringBuilder = new StringBuilder();

        // Start url-encode pairs
        for (NameValuePair valuePair : formValues) {
            try {
                stringBuilder.append(URLEncoder.encode(valuePair.getName(), "UTF-8"));
                stringBuilder.append("=");
                stringBuilder.append(URLEncoder.encode(valuePair.getValue(), "UTF-8"));
                stringBuilder.append('&');
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this is not reached in
                // practice.
                e.printStackTrace();
            }
        }
        // Remove the trailing '&'
        if (stringBuilder.length() > 0) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }

        // Do post request
        AtomicReference<byte[]> atomicBytes = new AtomicReference<>();
        EOperationStatus eStatus = ConnectionUtils.doRequest(
                ConnectionUtils.ERequestMethod.POST,
                ConnectionUtils.EContentType.APPLICATION_FORM_URLENCODED.getStringRepresentation(),
                url,
                null,
                stringBuilder.toString().getBytes(),
                atomicBytes);
        // Only a successful request has a body to parse; on failure atomicResponse is untouched.
        if (eStatus == EOperationStatus.OK) {
            atomicResponse.set(StringUtils.parseBytes(atomicBytes.get()));
        }

        return eStatus;
    }

    /**
     * Do an http request
     * @param requestMethod HTTP request method as specified in ERequestMethod
     * @param contentTypeStr content type string, e.g. from EContentType
     * @param stringUrl
     * @param host
     * @param postContent
     * @return
     */
    public static EOperationStatus doRequest(
            ERequestMethod requestMethod,
            String contentTypeStr,
            String stringUrl,
            String host,
            byte[] postContent,
            AtomicReference<byte[]> atomicResponse
    ) {

        EOperationStatus requestStatus;
        HttpURLConnection conn = null;

        try {
            if(host == null) {
                host = "";
            }
            URL url = new URL(host + stringUrl);
            conn = (HttpURLConnection) url.openConnection();


            // All request properties must be set before getOutputStream() opens the connection,
            // hence headers in this switch and the body write in the next.
            switch (requestMethod) {
                case POST:
                    conn.setRequestMethod("POST");
                    // A null or empty body sends neither Content-Length nor Content-Type and opens
                    // no output stream.
                    if(postContent != null && postContent.length > 0) {
                        conn.setDoOutput(true);
                        // Byte count of the body, e.g. "a=1&b=2" gives "7".
                        conn.setRequestProperty("Content-Length", Integer
                                .toString(postContent.length));
                        if(!StringUtils.isNullOrEmpty(contentTypeStr)) {
                            conn.setRequestProperty("Content-Type", contentTypeStr);
                        }
                    }
                    break;
                default:
                    break;
            }

            switch (requestMethod) {
                case POST:
                    if(postContent != null && postContent.length > 0) {
                        DataOutputStream wr = new DataOutputStream(
                                conn.getOutputStream());
                        wr.write(postContent);
                        // The body must be fully written and closed before the response is read
                        // below.
                        wr.close();
                    }
                    break;
                default:
                    break;
            }

            // Error status codes (400 and above) make this throw, ending in
            // GENERAL_NETWORK_PROBLEM with no body stored.
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = null;
            try{

                bis = new BufferedInputStream(is);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] b = new byte[1024];

                int bytesRead;
                while ((bytesRead = is.read(b)) != -1) {
                    baos.write(b, 0, bytesRead);
                }
                byte[] responseContent = baos.toByteArray();

                atomicResponse.set(responseContent);
                requestStatus = EOperationStatus.OK;
            }catch(Exception e) {
                requestStatus = EOperationStatus.GENERAL_NETWORK_PROBLEM;
            }finally {
                try {
                    if(bis != null) {
                        bis.close();
                    }
                } catch (IOException e) {
                    requestStatus = EOperationStatus.GENERAL_NETWORK_PROBLEM;
                }
            }
        } catch (MalformedURLException e) {
            requestStatus = EOperationStatus.WRONG_URL_FORMAT;
        } catch (UnknownHostException uhe) {
            uhe.printStackTrace();
            requestStatus = EOperationStatus.UNKNOWN_HOST;
        } catch (IOException e) {
            requestStatus = EOperationStatus.GENERAL_NETWORK_PROBLEM;
        } finally {
            if(conn != null) {
                conn.disconnect();
            }
        }

        return requestStatus;
    }

    /*
    * ---------------------------------------------------------
    * ENUMS
    * ---------------------------------------------------------
    */

    /**
     * Enumerate that contains available content types
     */
    public enum EContentType {
        TEXT_PLAIN_UTF8,
        APPLICATION_JSON,
        APPLICATION_FORM_URLENCODED;

        /**
         *
         * @return String representation of the Content-Type (RFC2616)
         */
        public String getStringRepresentation() {
            // Null is returned only for a constant without a case below.
            String strRepresentation = null;
            switch (this) {
                case TEXT_PLAIN_UTF8:
                    strRepresentation = "text/plain; charset=utf-8";
                    break;
                case APPLICATION_JSON:
                    strRepresentation = "application/json";
                    break;
                case APPLICATION_FORM_URLENCODED:
                    strRepresentation = "application/x-www-form-urlencoded";
                    break;
                default:
                    break;
            }
            return strRepresentation;
        }
    }

    /**
     * Enumerate that contains available request methods
     */
    public enum ERequestMethod {
        /**
         * doRequest takes no action for GET, so the connection's default method applies and
         * postContent is ignored.
         */
        GET,
        POST
    }
}
