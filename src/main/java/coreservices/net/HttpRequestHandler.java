/*
 * Common contract for request transports (plain HTTP, MQTT, SOCKS): callers start a handler, send
 * requests with raw or map bodies and receive results through an HttpResponseListener. Each
 * handler reports the message encoding it expects and its bearer, which defaults to HTTP.
 */
package coreservices.net;

import java.util.Map;

public interface HttpRequestHandler {

    enum Failure {
        URL_FORMAT_ERROR,
        CONNECTION_ERROR,
        REQUEST_TIMEOUT,
        PROXY_PORT_ROUTING,
        REQUEST_NOT_SUPPORTED,
        RESPONSE_NOT_SUPPORTED,
        UNKNOWN
    }

    enum BackendMsgEncoding {
        EXI,
        XML,
        JSON,
        PROTOBUF
    }

    enum MsgBearer {
        HTTP,
        MQTT,
        SOCKS
    }

    /**
     * Fields are package-private so handlers in this package read them directly; each constructor
     * leaves the fields it does not take at null or 0, e.g. the url-only form has no operation id,
     * which the SOCKS handler rejects.
     */
    class ConnectionParameters {
        String mUrl;
        String mServiceId;
        String mOperationId;
        String mPassword;
        int mMsgId;

        public ConnectionParameters(String url, String serviceId, String operationId, String password, int msgId) {
            mUrl = url;
            mServiceId = serviceId;
            mOperationId = operationId;
            mPassword = password;
            mMsgId = msgId;
        }

        public ConnectionParameters(String url, int msgId) {
            mUrl = url;
            mMsgId = msgId;
        }

        public ConnectionParameters (String serviceId, String operationId, String password, int msgId) {
            mServiceId = serviceId;
            mOperationId = operationId;
            mPassword = password;
            mMsgId = msgId;
        }
    }

    void start(final String LOG_TAG);
    void stop();
    void sendRequest(ConnectionParameters connParam, String method, Map<String, String> headers, byte[] body, HttpResponseListener respHandler, int timeOutMs);
    void sendRequest(ConnectionParameters connectionParameters, String method, Map<String, String> headers, Map<String, Object> body, HttpResponseListener respHandler, int timeOutMs);
    BackendMsgEncoding getBackendMsgEncoding();
    default MsgBearer getMsgBearer() { return MsgBearer.HTTP; };

}
