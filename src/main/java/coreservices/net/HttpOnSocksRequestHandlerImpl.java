/*
 * Sends HTTP/1.1 requests through a SOCKS proxy on the IPv6 loopback address, port 1080.
 * sendRequest validates the connection parameters into a SocksConnectionInfo, builds the raw
 * request bytes (request line, headers, blank line, body) and hands them to the SOCKS client
 * together with a listener for connection errors. A response returned directly by the client is
 * passed to the HttpResponseListener at once, and a null result is reported as CONNECTION_ERROR.
 * Map bodies are serialized to JSON and sent through the byte-array path. Validation failures are
 * reported through the listener and stop the request.
 */
package coreservices.net;

import coreservices.net.httpparser.HttpResponse;
import coreservices.net.socksclient.ISocksClient;
import coreservices.net.socksclient.ISocksResponseListener;
import coreservices.net.socksclient.SocksClientImpl;
import coreservices.net.socksclient.SocksConnectionInfo;
import coreservices.net.socksclient.SocksErrorStates;
import coreservices.util.ArrayUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import mitetec.util.Log;

import org.eclipse.jetty.util.ajax.JSON;

public class HttpOnSocksRequestHandlerImpl implements HttpRequestHandler {

    private String LOG_TAG = "HttpOnSocksRequestHandlerImpl";

    private static final String PROXY_HOST = "[::1]";
    private static final int PROXY_PORT = 1080; // Proxy server port
    /**
     * The leading space separates the path from the version, e.g. "GET /a" plus this gives "GET /a
     * HTTP/1.1".
     */
    private final String HTTP_VERSION = " HTTP/1.1";
    private static final String HTTP_NEW_LINE = "\r\n";
    /**
     * Substituted for a null password so the value passed to the SOCKS connection is not empty.
     */
    private static final String NON_EMPTY_PASSWORD = "-";
    /**
     * Advertised to the server as Keep-Alive: timeout=60.
     */
    private static final int SOCKET_TTL_SEC = 60;

    private final ISocksClient mSocksClient;


    /**
     * The SOCKS client exists from construction on; start only sets the log tag.
     */
    public HttpOnSocksRequestHandlerImpl() {
        mSocksClient = new SocksClientImpl(PROXY_HOST, PROXY_PORT);
    }

    @Override
    public void start(String LOG_TAG) {
        this.LOG_TAG  = (null != LOG_TAG) ? "HttpOnSocksRequestHandler-" + LOG_TAG : "HttpOnSocksRequestHandler";
        Log.d(this.LOG_TAG, "start()");

    }

    @Override
    public void stop() {
        Log.d(LOG_TAG, "stop()");
        mSocksClient.closeAllConnections();
    }

    @Override
    public void sendRequest(ConnectionParameters connParam, String method, Map<String, String> headers,
                            byte[] body, HttpResponseListener respHandler, int timeOutMs) {

        Log.d(LOG_TAG, "sendRequest: start()");

        // Returns null only after it has already reported the failure to respHandler, so nothing
        // more is done in that case.
        final SocksConnectionInfo connectionInfo = extractAndValidateSocksConnectionInfo(connParam, respHandler);

        if (connectionInfo != null) {
            SocksResponseListener responseListener = new SocksResponseListener(respHandler);


            // The log tag passed to the client has the message id appended, e.g.
            // HttpOnSocksRequestHandler-X-42.
            HttpResponse response = mSocksClient.handleRequest(connectionInfo, constructHttpRequest(method, connectionInfo.getServerHostname(),
                    connectionInfo.getUrlPath(), headers, body), responseListener, LOG_TAG + "-" + connParam.mMsgId);
                    // Immediate response from socks client connection if available
            if (response != null)
                decodeAndPublishResponse(response, respHandler);
            else {
                Log.e(LOG_TAG, "Socks Client not connected");
                // A null result is handled like a SOCKS connection error and reported as
                // CONNECTION_ERROR.
                responseListener.onError(SocksErrorStates.CONNECTION_ERROR);
            }
        } else {
            Log.d(LOG_TAG, "sendRequest: onFailure");

        }
    }

    private SocksConnectionInfo extractAndValidateSocksConnectionInfo(ConnectionParameters connParam, HttpResponseListener respHandler) {
        // The operation id is required because it goes into SocksConnectionInfo; a null id ends
        // with REQUEST_NOT_SUPPORTED.
        if (null == connParam.mOperationId) {
            Log.e(LOG_TAG, "OperationId cannot be null");
            respHandler.onHttpFailure(Failure.REQUEST_NOT_SUPPORTED);
            return null;
        }

        URL url = getUrlFromString(connParam.mUrl);

        if (url == null) {
            Log.e(LOG_TAG, "incorrect url: " + connParam.mUrl);
            respHandler.onHttpFailure(Failure.URL_FORMAT_ERROR);
            return null;
        }

        String password = connParam.mPassword;

        // A null password becomes "-"; an empty one is only logged as a warning and still used.
        if (password == null) {
            password = NON_EMPTY_PASSWORD;
        }
        if (password.isEmpty()) {
            Log.w(LOG_TAG, "Password for SOCKS connection should be at least 1 byte");
        }

        return new SocksConnectionInfo(url.getHost(), url.getPort(), url.getFile(), connParam.mOperationId, password);
    }

    @Override
    public void sendRequest(ConnectionParameters connParam, String method, Map<String, String> headers,
                            Map<String, Object> body, HttpResponseListener respHandler, int timeOutMs) {

        // The JSON text becomes the body through the byte-array overload; a null serialization
        // sends no body.
        String payload = JSON.toString(body);
        if (null != payload)
            sendRequest(connParam, method, headers, payload.getBytes(), respHandler, timeOutMs);
        else
            sendRequest(connParam, method, headers, (byte[]) null, respHandler, timeOutMs);
    }

    @Override
    public HttpRequestHandler.BackendMsgEncoding getBackendMsgEncoding() {
        return BackendMsgEncoding.PROTOBUF;
    }

    @Override
    public MsgBearer getMsgBearer() {
        return MsgBearer.SOCKS;
    }

    private void decodeAndPublishResponse(HttpResponse response, HttpResponseListener respHandler) {
        int statusCode = response.getStatusCode();
        Log.d(LOG_TAG, "HTTP response received" +  new String(response.getBody(), StandardCharsets.UTF_8));
        // For error statuses (400 and up) the body is dropped and only the status and headers are
        // passed on.
        if (statusCode >= 400)
            respHandler.onHttpResponse(statusCode, null, null, response.getHeaders());
        else
            respHandler.onHttpResponse(statusCode, response.getBody(), null, response.getHeaders());
    }

    /**
     * Default headers go into the caller's map via putIfAbsent, so values already supplied win,
     * the map must be mutable, and the caller sees the added entries afterwards.
     */
    private byte[] constructHttpRequest(String method, String urlHost, String urlPath, Map<String, String> headers, byte[] body) {

        headers.putIfAbsent(Http.Header.CONNECTION, Http.HeaderValue.KEEP_ALIVE);
        headers.putIfAbsent(Http.Header.KEEP_ALIVE, Http.HeaderValue.KEEP_ALIVE_TIMEOUT + "=" + SOCKET_TTL_SEC);
        headers.putIfAbsent(Http.Header.HOST, urlHost);

        // Content-Length is the byte count, e.g. a 12-byte body gives 12; with no body the header
        // is not added.
        if (body != null)
            headers.putIfAbsent(Http.Header.CONTENT_LENGTH, Integer.toString(body.length));


        byte[] completeHttpReq = null;
        // The request line plus encoded headers already end with the blank line, so the body is
        // appended directly after it.
        String httReqWithoutBody = method + " " + urlPath + HTTP_VERSION + HTTP_NEW_LINE +
                                    getHeadersEncoded(headers);


        if (body != null) {
            completeHttpReq =  ArrayUtils.concatenate(httReqWithoutBody.getBytes(), body);
        }
        else {
            completeHttpReq = httReqWithoutBody.getBytes();
        }

        Log.d(LOG_TAG, "MSG BE HTTP ON SOCKS TO INFO:" + "Url: " + method + ": " + urlPath + "\n" +
                    "Headers: " + headers + "\n" + "ENDOFMSG");

        return completeHttpReq;
    }

    private String getHeadersEncoded(Map<String, String> headers) {
        StringBuilder stringBuilder = new StringBuilder();
        // Header order follows the map's iteration order; each header is written as Name: value
        // followed by CRLF.
        for (Map.Entry<String,String> entry : headers.entrySet())
            stringBuilder.append(entry.getKey() + ": " + entry.getValue() + HTTP_NEW_LINE);
        // We need a total of 2 new lines at the end. The first one is added after each header
        stringBuilder.append(HTTP_NEW_LINE);
        return stringBuilder.toString();
    }

    private URL getUrlFromString(String inputUrl) {
        boolean isValidUrl = true;

        URL url = null;
        try {
            url = new URL(inputUrl);
        } catch (MalformedURLException e) {
            isValidUrl = false;
        }
        //Validate URL
        if (isValidUrl) {
            String host = url.getHost();

            isValidUrl = (host != null && !host.isEmpty() && url.getPort() != -1);
        }

        return isValidUrl ? url : null;
    }

    /**
     * Turns SOCKS errors into HTTP listener failures; every SOCKS error state maps to
     * CONNECTION_ERROR.
     */
    private class SocksResponseListener implements ISocksResponseListener {

        private final HttpResponseListener httpResponseListener;

        SocksResponseListener(HttpResponseListener httpResponseListener) {
            this.httpResponseListener = httpResponseListener;
        }

        @Override
        public void onError(SocksErrorStates e) {
            Log.e(LOG_TAG, "SocksResponseListener onError :" + e);
            httpResponseListener.onHttpFailure(Failure.CONNECTION_ERROR);
        }
    }
}
