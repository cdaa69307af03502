/*
 * Sends asynchronous HTTP requests through Jetty clients and reports each outcome to a caller's
 * HttpResponseListener. start must run before sendRequest, because sendRequest uses the internal
 * client that start creates; the external client, which goes through a local proxy on port 8090,
 * is created on first use. Each https URL is rewritten to plain http: in the integration
 * environment it points at a local relay and carries a Forwarded header, and otherwise it goes
 * through a local proxy. The nested ResponseListener learns from each completed response whether a
 * host belongs on the internal or the external route. It records that in two shared host lists
 * that later sendRequest calls consult.
 */
package coreservices.net;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import mitetec.util.Log;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.ProxyConfiguration;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.BufferingResponseListener;
import org.eclipse.jetty.client.util.BytesContentProvider;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.ajax.JSON;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * This class is used to send the Https request and to receive corresponding https response.
 */
public class HttpRequestHandlerImpl implements HttpRequestHandler {

    /**
     * Not final because start replaces it with a tag that includes the observer type.
     */
    private String LOG_TAG = "HttpRequestHandler";
    private static final String PROXY_HOST = "127.0.0.1";
    private static final int PROXY_PORT_INTERNAL = 8080;
    private static final int PROXY_PORT_EXTERNAL = 8090;
    /**
     * A 502 whose Server header starts with one of the two prefixes checked in onComplete is taken
     * to mean the host must be reached over the other proxy route.
     */
    private final int NGINX_TLS_ERROR_CODE = 502;
    private static final String INT_ENV = "IntegrationTest";
    private static final long HTTP_CONNECTION_TIMEOUT = 60000;

    /**
     * Set by start, and true only when ExecutionEnvironment equals IntegrationTest; in that case
     * requests go to the local relay on port 8383 and the internal client gets no proxy.
     */
    private boolean mUseIntProxy = true;
    private final BackendMsgEncoding mMsgEncoding;
    private HttpClient mHttpClientInternal = null;
    private HttpClient mHttpClientExternal = null;
    /**
     * Shared between sendRequest, which reads them, and response callbacks, which update them,
     * hence the synchronized wrappers; a host in neither list is sent on the internal route.
     */
    private final List<String> mExternalHosts;
    private final List<String> mInternalHosts;

    public HttpRequestHandlerImpl(BackendMsgEncoding msgEncoding) {
        mMsgEncoding = msgEncoding;
        mExternalHosts = Collections.synchronizedList(new ArrayList<String>());
        mInternalHosts = Collections.synchronizedList(new ArrayList<String>());
    }

    /**
     * This method is used to start the http client.
     *
     * @param observerType - (optional) Used to customize the LOG_TAG
     */
    @Override
    public void start(String observerType) {
        LOG_TAG = null != observerType ? "HttpRequestHandler-" + observerType : "HttpRequestHandler";
        // System.getenv returns null when the variable is unset, and calling equals on the
        // constant keeps that case false instead of throwing.
        mUseIntProxy = INT_ENV.equals(System.getenv("ExecutionEnvironment"));
        mHttpClientInternal = new HttpClient();

        // Outside the integration environment every internal request goes through the local proxy
        // on port 8080.
        if(!mUseIntProxy) {
            ProxyConfiguration proxyConfig = mHttpClientInternal.getProxyConfiguration();
            proxyConfig.getProxies().add(new HttpProxy(PROXY_HOST, PROXY_PORT_INTERNAL));
        }
        try {
            mHttpClientInternal.setFollowRedirects(false);
            mHttpClientInternal.start();
        } catch (Exception ex) {
            // A failed start is only logged, so later requests fail through the listener rather
            // than here.
            Log.e(LOG_TAG, "Exception caught while stating Http Client " + ex);
        }
    }

    @Override
    public void stop() {
        try {
            // The state checks skip a client that was never created or is already stopping or
            // stopped, so calling stop twice or before start does nothing further.
            if(null != mHttpClientInternal &&
                    !mHttpClientInternal.isStopping() &&
                    !mHttpClientInternal.isStopped() &&
                    mHttpClientInternal.isRunning()) {
                mHttpClientInternal.stop();
                Log.e(LOG_TAG, "Http Client internal is stopped");
            }

            if(null != mHttpClientExternal &&
                    !mHttpClientExternal.isStopping() &&
                    !mHttpClientExternal.isStopped() &&
                    mHttpClientExternal.isRunning()) {
                mHttpClientExternal.stop();
                Log.e(LOG_TAG, "Http Client external is stopped");
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Http client could not be stopped", ex);
        }
    }

    /**
     * Converts the https URL, picks a client by host, copies headers, body and timeout onto a
     * Jetty request and sends it without blocking; the outcome arrives later in
     * ResponseListener.onComplete. Only a URL problem is reported synchronously, as
     * URL_FORMAT_ERROR.
     */
    @Override
    public void sendRequest(ConnectionParameters connParam,
                            String method,
                            Map<String, String> headers,
                            byte[] body,
                            HttpResponseListener respHandler,
                            int timeOutMs) {
        boolean isTargetHostRequired = false;
        String targetHost = null;
        int targetport = 0;
        try {
            String urlString = connParam.mUrl;

            // Only https URLs are accepted, even though the request itself always goes out as
            // plain http after rewriting.
            if (!urlString.startsWith("https://")) {
                throw new URISyntaxException(urlString, "https required");
            }

            if (mUseIntProxy) {
                isTargetHostRequired = true;
                Log.d(LOG_TAG, "Target Url is : "+urlString);
                URI originalURI = new URI(urlString);
                targetHost = originalURI.getHost();
                targetport = originalURI.getPort();
                URI newURI = new URI("http", originalURI.getUserInfo(), "localhost", 8383, originalURI.getPath(), originalURI.getQuery(),originalURI.getFragment());
                urlString = newURI.toString();
                Log.d(LOG_TAG, "Url to proxy server: "+urlString);
            } else {
                urlString = "http" + urlString.substring(urlString.indexOf("://"));
            }

            URI uri = new URI(urlString);
            // In the integration environment this is always localhost, so the host lists then hold
            // localhost rather than the real target.
            String hostName = uri.getHost();

            ResponseListener listener;
            // HEAD responses get an Integer.MAX_VALUE buffer limit; other methods use the
            // buffering listener's default limit.
            if (HttpMethod.HEAD.asString().equals(method)){
                listener = new ResponseListener(respHandler, Integer.MAX_VALUE);
            }  else {
                listener = new ResponseListener(respHandler);
            }

            Request request;
            // Internal membership is checked first, so a host present in both lists is sent on the
            // internal route.
            if (mInternalHosts.contains(hostName)) {
                request  = mHttpClientInternal.newRequest(uri);
            } else if (mExternalHosts.contains(hostName)){
                request  = getExternalHttpClient().newRequest(uri);
                // Marks the listener so that onComplete knows which route this response came back
                // on.
                listener.setIsExternal();
            } else {
                request  = mHttpClientInternal.newRequest(uri);
            }

            request.method(HttpMethod.fromString(method));
            /* set the given header values */
            headers.forEach((name,value)-> {
                if(null != value && value.length() != 0) {
                    // Jetty HTTP client adds its own headers in all the request types. So to prevent the same header
                    // from coming twice, this will ensure fresh headers are added
                    request.header(name,null);
                    request.header(name,value);
                }
            });

            if (null != body) {
                request.content(new BytesContentProvider(new byte[][] { body }));
            }
            // A timeout of 0 falls back to 60000 ms.
            request.timeout(timeOutMs != 0 ? timeOutMs : HTTP_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);

            if (isTargetHostRequired) {
                // URI.getPort returns -1 when the URL names no port, so in that case only the host
                // is forwarded.
                if (targetport > 0) {
                    request.header(HttpHeader.FORWARDED, targetHost + ":" + targetport);
                } else {
                    request.header(HttpHeader.FORWARDED, targetHost);
                }
            }

            request.send(listener);
        } catch (URISyntaxException ex) {
            Log.e(LOG_TAG, "Wrongly formatted URL detected: " + ex);
            respHandler.onHttpFailure(Failure.URL_FORMAT_ERROR);
        }
    }

    @Override
    public void sendRequest(ConnectionParameters connParam, String method, Map<String, String> headers,
                            Map<String, Object> body, HttpResponseListener respListener, int timeOutMs) {
        // Serialises the map to JSON and sends it as bytes in the platform default charset; a null
        // map sends no body at all.
        String payload = JSON.toString(body);
        if (null != payload && body != null) {
            sendRequest(connParam, method, headers, payload.getBytes(), respListener, timeOutMs);
        } else {
            sendRequest(connParam, method, headers, (byte[])null, respListener, timeOutMs);
        }
    }

    @Override
    public BackendMsgEncoding getBackendMsgEncoding() {
        return mMsgEncoding;
    }

    /**
     * Creates, configures and starts the external client on the first call and returns the same
     * instance afterwards; a start failure is only logged and the client is still returned.
     */
    private HttpClient getExternalHttpClient() {
        if (null == mHttpClientExternal) {
            mHttpClientExternal = new HttpClient();
            ProxyConfiguration proxyConfig = mHttpClientExternal.getProxyConfiguration();
            proxyConfig.getProxies().add(new HttpProxy(PROXY_HOST, PROXY_PORT_EXTERNAL));
            try {
                Log.d(LOG_TAG, "Setting Http External Client Redirect to false");
                mHttpClientExternal.setFollowRedirects(false);
                mHttpClientExternal.start();
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Exception caught while starting Http Client " + ex);
            }
        }
        return mHttpClientExternal;
    }

    /**
     * Buffers the response body and, on completion, updates the shared host lists before passing
     * the result on to the caller's listener. mIsExternal stays false unless sendRequest routed
     * the request through the external client.
     */
    private class ResponseListener extends BufferingResponseListener {
        private final HttpResponseListener mListener;
        private boolean mIsExternal = false;

        ResponseListener(HttpResponseListener listener) {
            mListener = listener;
        }

        ResponseListener(HttpResponseListener listener, int maxLength) {
            super(maxLength);
            mListener = listener;
        }

        @Override
        public void onComplete(Result result) {
            HashMap<String, String> headerMap = new HashMap<String, String>();
            // Jetty reports success when the exchange finished without a transport failure, so
            // HTTP error statuses such as 404 also take the success branch.
            boolean success = result.isSucceeded();
            int statusCode = 0;

            // statusCode stays 0 when no response was received.
            Response response = result.getResponse();
            if (null != response) {
                statusCode = response.getStatus();
                HttpFields headers = response.getHeaders();
                if(null != headers) {
                    for (HttpField field : headers) {
                        // Repeated header names collapse to the last value seen.
                        headerMap.put(field.getName(), field.getValue());
                    }
                }
            }

            if (success) {
                String host = result.getRequest().getHost();

                if (NGINX_TLS_ERROR_CODE == statusCode && null != headerMap.get("Server") &&
                        (headerMap.get("Server").startsWith("nginx-ocu") || headerMap.get("Server").startsWith("tls-sandbox-ocu")) ) {
                    // The first such 502 on the internal route moves the host to the external list
                    // and reports PROXY_PORT_ROUTING instead of a response. The caller can then
                    // resend, and that request goes through the external client.
                    if(!mIsExternal && !mInternalHosts.contains(host)) {
                        Log.e(LOG_TAG, "MSG BE HTTP FROM INFO: Adding host as external: "+ host + "headers " + headerMap + " content:\n" + getContentAsString() + "ENDOFMSG");
                        mExternalHosts.add(host);
                        mListener.onHttpFailure(Failure.PROXY_PORT_ROUTING);
                        return;

                    } else if (mIsExternal && mExternalHosts.contains(host)) {
                        // The same 502 on the external route removes the host again, so the next
                        // request goes back to the internal route; this response is still
                        // delivered to the caller below.
                        Log.e(LOG_TAG, "MSG BE HTTP FROM INFO: Removing host from external: "+ host + "headers " + headerMap + " content:\n" + getContentAsString() + "ENDOFMSG");
                        mExternalHosts.remove(host);
                    }
                } else {
                    // Any other response confirms the route that was used, so the host is recorded
                    // in that route's list if it is not already there.
                    if(!mIsExternal && !mInternalHosts.contains(host)) {
                        mInternalHosts.add(host);
                    } else if (mIsExternal && !mExternalHosts.contains(host)) {
                        mExternalHosts.add(host);
                    }
                }

                // The third argument is always null; headers are passed only as the flattened
                // string map.
                mListener.onHttpResponse(statusCode, getContent(), null, headerMap);
            } else {
                Throwable t = result.getFailure();
                Failure f = mapHttpException(t);

                Log.e(LOG_TAG, "Http request or response failed: " + statusCode + ", f: " + f, t);

                // A failure that still carries an HTTP error status is delivered as a response, so
                // the caller sees the status and body; otherwise the cause is mapped to a Failure
                // code.
                if(statusCode >= 400) {
                    mListener.onHttpResponse(statusCode, getContent(), null, headerMap);
                } else {
                    mListener.onHttpFailure(f);
                }
            }
        }

        private void setIsExternal() {
            mIsExternal = true;
        }
    }

    /**
     * Replaces the internal client with a TLS-capable one built by configureSSL and starts it;
     * unlike start, it adds no proxy.
     */
    public void configureAndStartHttpsClient(){
        configureSSL();
        Log.d(LOG_TAG, "Configuration Complete.Starting Client!");
        try {
            mHttpClientInternal.start();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Http client could not be started", ex);
        }
    }

    /**
     * TimeoutException is not an IOException, so the order of the checks does not change the
     * result; any other throwable, including null, maps to UNKNOWN.
     */
    private Failure mapHttpException(Throwable t) {
        if (t instanceof TimeoutException) return Failure.REQUEST_TIMEOUT;
        if (t instanceof IOException) return Failure.CONNECTION_ERROR;
        if (t instanceof URISyntaxException) return Failure.URL_FORMAT_ERROR;
        return Failure.UNKNOWN;
    }

    /* Configures the HTTPS client and sets basic parameters */
    private void configureSSL() {
        // Instantiate the SslContextFactory
        SslContextFactory sslContextFactory = new SslContextFactory();

        // Create and configure the HTTPS Client
        mHttpClientInternal = new HttpClient(sslContextFactory);
        // Redirects are not followed, as with the other two clients, so a 3xx status reaches the
        // listener unchanged.
        mHttpClientInternal.setFollowRedirects(false);
        // Sets the maximum number of connections per destination
        mHttpClientInternal.setMaxConnectionsPerDestination(2);
        // Sets the connection timeout (resolving the domain, establishing the TCP connection, etc.)
        mHttpClientInternal.setConnectTimeout(HTTP_CONNECTION_TIMEOUT);
    }
}
