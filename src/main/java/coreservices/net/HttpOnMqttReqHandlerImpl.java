/*
 * Carries requests over MQTT instead of HTTP: only the map-body request is supported, and it is
 * published through the system MQTT service as an ATC message keyed by service id, operation id
 * and message id. start must run before any request, since it looks up the service and creates the
 * handler thread on which publishing is posted; after stop, requests fail with UNKNOWN. The result
 * comes back through an observer that checks the message id and turns success and error reports
 * into HttpResponseListener calls.
 */
package coreservices.net;

import coreservices.mqtt.IMqttService;
import coreservices.pubsub.IMessageObserver;

import java.util.Map;

import mitetec.os.Handler;
import mitetec.os.HandlerThread;
import mitetec.os.ServiceManager;
import mitetec.util.Log;

import org.eclipse.jetty.http.HttpStatus;

import pubsub.PublicationReport;

public class HttpOnMqttReqHandlerImpl implements HttpRequestHandler {

    private String LOG_TAG = "HttpOnMqttReqHandlerImpl";

    /**
     * Used when the caller passes a timeout of 0 ms.
     */
    private static final int HTTP_CONNECTION_TIMEOUT = 60 * 1000; // 60s
    IMqttService mMqttService;
    HandlerThread mHandlerThread;
    Handler mHander;

    @Override
    public void start(String logTag) {
        // A null tag keeps the bare class name; otherwise the tag is appended after a hyphen.
        LOG_TAG = (null != logTag) ? "HttpOnMqttReqHandlerImpl-" + logTag : "HttpOnMqttReqHandlerImpl";

        mMqttService = (IMqttService) ServiceManager.getSystemServiceInterfaceEx("mqttService");
        mHandlerThread = new HandlerThread("HttpOnMqttReqHandlerImpl");
        mHandlerThread.start();
        mHander = new Handler(mHandlerThread.getLooper());
    }

    @Override
    public void stop() {
        // Clearing the handler first makes later sendRequest calls take the UNKNOWN failure path
        // instead of posting to a quit thread.
        mHander = null;
        mHandlerThread.quit();
        mMqttService = null;
    }

    @Override
    public void sendRequest(ConnectionParameters connectionParameters, String method,
                            Map<String, String> headers, byte[] body, HttpResponseListener respHandler, int timeOutMs) {
        // Raw byte bodies cannot be sent this way; the caller is told at once, without touching
        // MQTT.
        respHandler.onHttpFailure(Failure.REQUEST_NOT_SUPPORTED);
    }

    @Override
    public void sendRequest(ConnectionParameters connectionParameters, String method,
                            Map<String, String> headers, Map<String, Object> body, HttpResponseListener respHandler, int timeOutMs) {
        IMessageObserver observer = new IMessageObserver() {
            // The expected message id; a report with any other id is rejected as CONNECTION_ERROR.
            int mId = connectionParameters.mMsgId;

            @Override
            public void onSuccess(int id, PublicationReport report) {
                try {
                    if (report != null && id == mId) {
                        // A map response is passed on with the report's error code as the status;
                        // any other response becomes an empty 204 No Content.
                        if (report.getResponse() instanceof Map) {
                            respHandler.onHttpResponse(report.getErrorCode(), null, (Map<String, Object>) (report.getResponse()), null);
                        } else {
                            respHandler.onHttpResponse(HttpStatus.NO_CONTENT_204, null, null, null);
                        }
                    } else {
                        Log.e(LOG_TAG, "Response message id " + id + ((report != null) ? " is not matching the expected " + mId : ", report null"));
                        respHandler.onHttpFailure(Failure.CONNECTION_ERROR);
                    }
                } catch (ClassCastException ex) {
                    // Any ClassCastException raised while handling the report is reported as
                    // RESPONSE_NOT_SUPPORTED.
                    respHandler.onHttpFailure(Failure.RESPONSE_NOT_SUPPORTED);
                }
            }

            @Override
            public void onError(int id, PublicationReport error) {
                if (id == mId) {
                    // An error report carrying a code is delivered as an ordinary response with
                    // that status and no body; without a code it is treated as an unsupported
                    // operation.
                    if (error != null && error.hasErrorCode())
                        respHandler.onHttpResponse(error.getErrorCode(), null, null, null);
                    else {
                        Log.e(LOG_TAG, "operation Id and service Id are not supported by http on mqtt request handler");
                        respHandler.onHttpFailure(Failure.REQUEST_NOT_SUPPORTED);
                    }
                } else {
                    Log.e(LOG_TAG, "Response message id " + id + " is not matching the expected " + mId);
                    respHandler.onHttpFailure(Failure.CONNECTION_ERROR);
                }
            }

            // Do not call
            @Override
            public void onSuccess(int id, coreservices.pubsub.PublicationReport report) {
                throw new UnsupportedOperationException("This function must never be called in this context");
            }

            // Do not call
            @Override
            public void onError(int id, coreservices.pubsub.PublicationReport error) {
                throw new UnsupportedOperationException("This function must never be called in this context");
            }
        };
        // Publishing runs on the handler thread, so this method returns before the message is sent
        // and the listener is called later; a timeout of 0 is sent as 60000 ms.
        if (null != mHander) {
            mHander.post(() -> mMqttService.publishAtcMessage(connectionParameters.mServiceId,
                    connectionParameters.mOperationId,
                    body,
                    connectionParameters.mMsgId,
                    timeOutMs != 0 ? timeOutMs : HTTP_CONNECTION_TIMEOUT,
                    observer));
        } else {
            respHandler.onHttpFailure(Failure.UNKNOWN);
        }
    }

    @Override
    public BackendMsgEncoding getBackendMsgEncoding() {
        return BackendMsgEncoding.JSON;
    }

    @Override
    public MsgBearer getMsgBearer() {
        return MsgBearer.MQTT;
    }

}
