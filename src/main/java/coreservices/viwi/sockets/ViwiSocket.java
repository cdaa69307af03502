/*
 * Connects one Jetty WebSocket client to the viwi server service. Each text message is parsed as a
 * SUBSCRIBE or UNSUBSCRIBE request, checked, and passed to doRequest together with this socket's
 * ViwiDataListener; results come back through onDataChange, which filters and converts them and
 * queues data or error frames for sending. Open sockets are registered in a static map keyed by a
 * socket id built from local port, user agent and remote address, with a limit of 100.
 * Subscriptions are tracked as socket-id-prefixed event URLs, and resource-level subscriptions
 * that ask for autosubscribe trigger one extra subscription per element id, cached per resource. A
 * ten-second timer closes a socket that sends no valid request, ping timing lets new connections
 * stop silent sockets, and close, error and stop release the remaining subscriptions.
 */
package coreservices.viwi.sockets;

import coreservices.configuration.SystemConfigData;
import coreservices.time.Clock;
import coreservices.util.MultiQueueThreadPoolExecutor;
import coreservices.viwi.IViwiDataListener;
import coreservices.viwi.IViwiServerService;
import coreservices.viwi.ViwiDataListener;
import coreservices.viwi.ViwiRequestResultHandler;
import coreservices.viwi.ViwiServerService;
import coreservices.viwi.ViwiServiceUtil;
import coreservices.viwi.configuration.ViwiSystemConfiguration;
import coreservices.viwi.requests.ViwiRequestFilter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import mitetec.os.ServiceManager;
import mitetec.util.Log;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.util.StringUtil;
import org.eclipse.jetty.util.UrlEncoded;
import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.UpgradeRequest;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.api.WebSocketException;
import org.eclipse.jetty.websocket.api.WebSocketFrameListener;
import org.eclipse.jetty.websocket.api.extensions.Frame;
import org.eclipse.jetty.websocket.common.OpCode;

import viwi.common.v1_0.jsonconverter.DataEventObjectJsonConverter;
import viwi.common.v1_0.jsonconverter.ErrorEventObjectJsonConverter;
import viwi.common.v1_0.jsonconverter.ResponseSubscribeObjectJsonConverter;
import viwi.common.v1_0.jsonconverter.SubscribeEventObjectJsonConverter;
import viwi.common.v1_0.jsonconverter.SubscribeObjectJsonConverter;
import viwi.common.v1_0.models.DataEventObject;
import viwi.common.v1_0.models.ErrorEventObject;
import viwi.common.v1_0.models.ResponseObject;
import viwi.common.v1_0.models.ResponseSubscribeObject;
import viwi.common.v1_0.models.StatusState;
import viwi.common.v1_0.models.SubscribeEventObject;
import viwi.common.v1_0.models.SubscribeObject;
import viwi.common.v1_0.models.TypeState;
import viwi.common.v1_0.models.ViwiObject;

/**
 * An Implementation of a WebSocket.
 */
public class ViwiSocket extends WebSocketAdapter implements IViwiDataListener, WebSocketFrameListener {

    /**
     * The instance hash code is part of the tag, so log lines from concurrent sockets that share
     * an id can still be told apart.
     */
    private final String LOG_TAG = ViwiSocket.class.getSimpleName() + " : " + this.hashCode();

    // Cleanup with EventUrl
    private final List<String> mListOfAutoSubscribedEventUrlWithSocketId =
            Collections.synchronizedList(new ArrayList<String>());
    /**
     * Maps a socket-id-prefixed resource key to the element ids that already have an element-level
     * subscription. Entries are created lazily in handleAutosubscribeForElement, pruned by
     * handleDeletedElements and cleanListOfElementsUnderParticularResource, and removed in
     * doAutoUnsubscribeRequestsForAllElementsAndClearCache. The companion synchronized list above
     * holds the resource keys whose request carried autosubscribe=true; only those keys get
     * element subscriptions.
     */
    private final Map<String, List<String>> mEventUrlWithSocketIdToElementList = new ConcurrentHashMap<>();

    /**
     * Map containing all WebSocket Sessions
     */
    private static final Map<String, ViwiSocket> sSocketMap =
            new ConcurrentHashMap<>();

    /**
     * Assigned only when the upgrade path is accepted in onWebSocketConnect and cleared in
     * onWebSocketClose. Queued sends capture the value passed to them and check isOpen when they
     * run, so a null or closed session only produces a warning.
     */
    private Session mSession = null;
    /**
     * Socket-id-prefixed event URLs that this socket currently holds. onDataChange ignores updates
     * for keys missing here. The copy-on-write list lets sendUnsubscribeMessagesForAllEvents
     * iterate while other threads add or remove entries.
     */
    private final List<String> mSubscribeSocketEventList = new CopyOnWriteArrayList<>();
    /**
     * Filled lazily by getViwiServerService. The lookup is repeated while it is still null.
     */
    private IViwiServerService mViwiServerService = null;
    private final ViwiServiceUtil mViwiServiceUtil = new ViwiServiceUtil();
    private final ErrorEventObjectJsonConverter mErrorConverter = new ErrorEventObjectJsonConverter();
    private final ResponseSubscribeObjectJsonConverter mResponseConverter = new ResponseSubscribeObjectJsonConverter();
    private final DataEventObjectJsonConverter mDataConverter = new DataEventObjectJsonConverter();
    private final SubscribeObjectJsonConverter mSubscribeConverter = new SubscribeObjectJsonConverter();
    private final SubscribeEventObjectJsonConverter mSubscribeEventConverter = new SubscribeEventObjectJsonConverter();
    /**
     * Stays null when a connection is refused at the socket limit, and onWebSocketClose uses that
     * to skip map removal and unsubscribing. Once set, it is the prefix of every subscription key.
     * getEventUrlWithoutSocketId removes it again by plain text replacement.
     */
    private String mSocketId;

    /**
     * Number of the last (incoming: socket->data) client ping
     */
    private int mClientPingCount = 0;
    /**
     * Approximation of the interval between the last and the former client ping
     */
    private long mClientPingInterval = 0;
    /**
     * Timestamp of the last incoming client ping
     */
    private volatile long mClientLastPing = 0;

    /**
     * Used in two ways: every tenth ping is logged, and checkClientPings treats a socket as dead
     * once its silence exceeds ten times the smoothed ping interval.
     */
    private static final int PING_MISSING_THRESHOLD_NUMBER = 10;

    /**
     * The minimum time interval wich is determined between two pings
     */
    private static final int PING_MIN_INTERVAL_MS = 1000;

    /**
     * Procedure for handling incoming messages from Data
     */
    private final ViwiDataListener mDataListener = new ViwiDataListener(this);

    /**
     * The important configuration parameters of ViwiServer
     */
    private final ViwiSystemConfiguration mViwiSystemConfiguration =
            SystemConfigData.getInstance().getViwiSystemConfiguration();

    /**
     * Unknown EVENT for returning an error message if EVENT was NULL
     */
    private static final String EVENT_UNKNOWN = "undefined";
    /**
     * Standard error message
     */
    private static final String SYNTAX_ERROR_MESSAGE = "syntax error";
    /**
     * Url Error message
     */
    private static final String URI_ERROR_MESSAGE = "subscription uri invalid";
    /**
     * Not implemented Error message
     */
    private static final String NOT_IMPLEMENTED_ERROR_MESSAGE = "not implemented";
    /**
     * Json converter error message
     */
    private static final String JSON_ERROR_MESSAGE = "json converter error";
    /**
     * Socket communication denied because port is not authenticated
     */
    private static final String COMMUNICATION_DENIED_MESSAGE =
            "socket communication is not allowed because its connection port is not authenticated";
    public static final String CONFLICT_ERROR_MESSAGE =
    "Dude, the higlander principle applies.. I warned you.";
    public static final String EVENT_CONNECTION_ESTABLISHMENT = "WebSocket Connect Request";

    /**
     * One Timer, and so one timer thread, per accepted connection. It is created in
     * startWebsocketMessageValidationTimer and cancelled and nulled at most once, by
     * stopWebsocketMessageValidationTimer.
     */
    private Timer mWebsocketMsgValidTimer = null;
    private TimerTask mWebsocketMsgValidTimerTask = null;
    /**
     * Starts true. handleWebSocketText sets it false once a message passes the syntax checks, and
     * the validation timer task closes the session only while it is still true.
     */
    private final AtomicBoolean mCloseSocket = new AtomicBoolean(true);
    /**
     * Flag indicating that all SUBSCRIPTIONS have been closed
     */
    private final AtomicBoolean mClosedAllSubscriptions = new AtomicBoolean(false);

    /**
     * Flag indicating that WebSocket Message Validation Timer was stopped
     */
    private final AtomicBoolean mStopValidTimerDone = new AtomicBoolean(false);

    /**
     * Close all websocket connections.
     */
    public static void closeAllWebSocketSessions() {
        // Static, so it acts on every registered socket, not on this instance.
        Log.d(ViwiSocket.class.getSimpleName(),
                "Closing all WebSocket sessions. Size=" + sSocketMap.size());
        // Copy socket map map because during close map will be reduced.
        Map<String, ViwiSocket> socketMapCopy = new HashMap<String, ViwiSocket>(sSocketMap);
        Iterator<Map.Entry<String, ViwiSocket>> itSocketMap = socketMapCopy.entrySet().iterator();
        while (itSocketMap.hasNext()) {
            Map.Entry<String, ViwiSocket> pair = itSocketMap.next();
            // stop() unsubscribes and closes the session. Removal from sSocketMap happens later in
            // onWebSocketClose, which is why the loop walks the copy rather than the live map.
            pair.getValue().stop();
        }
    }

    /**
     * Context for socket instance
     */
    private final MultiQueueThreadPoolExecutor.ExecutionContext mExecutionContext =
            ViwiServerService.VIWI_MESSAGE_SENDER_INSTANCE.createExecutionContext();

    /**
     * Called after the websocket is opened. Check socket limit and required path.
     *
     * @param sess The session of the opened websocket.
     */
    @Override
    public void onWebSocketConnect(Session sess) {

        /* Check socket limit */
        if (sSocketMap.size() >= 100) {
            // mSocketId is not assigned yet at this point, so the log prints null. Because it
            // stays null, onWebSocketClose for this refused session skips the map removal and the
            // unsubscribe pass.
            Log.w(LOG_TAG, mSocketId + " No connection allowed anymore. Maximum of socket connection ("
                    + 100 + ") reached!");
            sess.close(StatusCode.POLICY_VIOLATION, "Maximum of socket connections reached");
            // Close unused sockets so that later connections can be accepted again
            for (ViwiSocket socket : sSocketMap.values()) {
                // checkClientPings returns false only for sockets that sent at least two pings and
                // then stayed silent for more than ten times their interval. Sockets that never
                // ping are kept.
                if (!socket.checkClientPings()) {
                    socket.stop();
                }
            }
            return;
        }

        final UpgradeRequest upgradeRequest = sess.getUpgradeRequest();
        String requestPath = upgradeRequest.getRequestURI().getPath();
        final Integer serverPort = sess.getLocalAddress().getPort();
        final String refererHeader = upgradeRequest.getHeader(HttpHeader.REFERER.toString());
        final String userAgentHeader = upgradeRequest.getHeader(HttpHeader.USER_AGENT.toString());
        final String xSwidHeader = upgradeRequest.getHeader("X-SWID");

        // Workaround for MOD4 WebSocketClient
        final boolean isMod4Internal = (userAgentHeader != null &&
                (userAgentHeader.contains("MOD4CSJAVA") ||
                        userAgentHeader.contains("0019/Jetty/9.3.14")));
        if (isMod4Internal) {
            mSocketId = "[" + serverPort + ":" + userAgentHeader + sess.getRemoteAddress().getAddress().toString() + "]";
        } else {
            mSocketId = "[" + serverPort + ":" + userAgentHeader + sess.getRemoteAddress().toString() + "]";
        }

        // Stays "-1" when no slash follows the version digits. In that case the comparison below
        // fails unless the configured major version is also "-1".
        String majorApiVersionString = "-1";
        final String apiString = "/api/v";
        // Only paths containing "/api/v" are version-checked; all others go straight to the
        // root-path check. For "/api/v1/", the first six characters are cut off, leaving "1/". The
        // text before the first slash, "1", is taken as the major version, and the remaining "/"
        // is what the root check sees.
        if (requestPath.contains(apiString)) {
            requestPath = requestPath.substring(apiString.length());
            int versionIndex = requestPath.indexOf("/");
            if (versionIndex > 0) {
                majorApiVersionString = requestPath.substring(0, versionIndex);
            }
            // A missing configuration skips the comparison, so any version is accepted.
            if (null != mViwiSystemConfiguration &&
                    !majorApiVersionString.equals(mViwiSystemConfiguration.getViwiApiMajorVersion())) {
                String errorMsg = " Viwi API Version Error. Version in request: /api/v" +
                        majorApiVersionString + ", Supported version: /api/v" +
                        mViwiSystemConfiguration.getViwiApiMajorVersion() + "/";
                Log.w(LOG_TAG, mSocketId + " " + errorMsg);
                // BAD_DATA is used for a version mismatch. The session is never stored or
                // registered in that case.
                sess.close(StatusCode.BAD_DATA, errorMsg);
                return;
            }
            requestPath = requestPath.substring(versionIndex);
        }
        // Only the root path is accepted, after any version prefix has been stripped. Example:
        // "/api/v1/foo" leaves "/foo" and is refused.
        if (requestPath.equals("/")) {
            mSession = sess;
            Log.d(LOG_TAG, mSocketId + " Connected to port=" + serverPort +
                    ", remote address=" + mSession.getRemoteAddress() +
                    (xSwidHeader != null ? " X-SWID: " + xSwidHeader : "") +
                    (refererHeader != null ? " REFERER: " + refererHeader : ""));

            // Check, if a ViwiSocket already exist with the same id.
            final ViwiSocket previousSocket = sSocketMap.get(mSocketId);
            // A socket with the same id is stopped before this one is registered, so its
            // subscriptions are released. Its later onWebSocketClose will not remove this socket,
            // because it checks identity before removing.
            if (previousSocket != null) {
                Log.d(LOG_TAG, "ViwiSocket found with the same socketId=" + mSocketId);
                previousSocket.stop();
            }

            // Close unused socket
            for (ViwiSocket socket : sSocketMap.values()) {
                if (!socket.checkClientPings()) {
                    socket.stop();
                }
            }

            // The socket is registered only after the old socket with the same id has been
            // stopped, and the timer starts after registration.
            sSocketMap.put(mSocketId, this);

            // Logged when this connection fills the last slot. The next connection is refused by
            // the check at the top.
            if (sSocketMap.size() == 100) {
                Log.w(LOG_TAG, mSocketId + " Maximum of socket connection reached: " +
                        100);
            }
            Log.d(LOG_TAG, "Report all open WebSocket connections: " + sSocketMap.size());
            startWebsocketMessageValidationTimer(sess);
        } else {
            Log.w(LOG_TAG, mSocketId + " Wrong request path: " + requestPath);
            sess.close(StatusCode.BAD_DATA, "Wrong request path:" + requestPath);
        }
    }

    /**
     * Splits the received text into single Viwi messages and handles each of them.
     *
     * @see WebSocketTextListener#onWebSocketText(String)
     */
    @Override
    public void onWebSocketText(final String message) {
        // One frame can carry several concatenated viwi messages. They are handled one after
        // another, so a malformed message produces an error reply only for itself.
        final List<String> msgList = ViwiServiceUtil.getViwiMessagesFromConcatination(message);

        Log.d(LOG_TAG, "MSG VEH VIWI SOCKET FROM DATA: " + mSocketId + " msg: " + message);

        for (String msg : msgList) {
            handleWebSocketText(msg);
        }
    }

    private void handleWebSocketText(final String message) {

        // Defaults to "undefined", so every error reply has an event field, even when parsing
        // fails before an event is known.
        String eventForSubScription = EVENT_UNKNOWN;
        ViwiRequestResultHandler requestResultHandler;
        requestResultHandler = new ViwiRequestResultHandler();
        try {
            // The same text is parsed twice. The SubscribeObject drives the request, while the
            // SubscribeEventObject is used only to recover the event string for error replies. If
            // either converter throws, the catch block replies with whatever event was found so
            // far.
            final SubscribeObject mSubscribeObject = mSubscribeConverter.fromJsonString(message);
            final SubscribeEventObject mSubscribeEventObject = mSubscribeEventConverter.fromJsonString(message);
            eventForSubScription = (mSubscribeEventObject != null && mSubscribeEventObject.getEvent() != null)
                    ? mSubscribeEventObject.getEvent() :
                    eventForSubScription;

            // A null parse result, a missing event or type, and a type other than SUBSCRIBE or
            // UNSUBSCRIBE all get the same 400 syntax error. None of them clears mCloseSocket.
            if (null == mSubscribeObject) {
                sendJsonErrorMessage(mSession, eventForSubScription, HttpStatus.BAD_REQUEST_400, SYNTAX_ERROR_MESSAGE);
                return;
            }
            if (null == mSubscribeObject.getEvent() ||
        	  		 null == mSubscribeObject.getType()) {
                sendJsonErrorMessage(mSession, eventForSubScription, HttpStatus.BAD_REQUEST_400, SYNTAX_ERROR_MESSAGE);
                return;
            }
            if (!mSubscribeObject.getType().equals(TypeState.SUBSCRIBE) &&
                    !mSubscribeObject.getType().equals(TypeState.UNSUBSCRIBE)) {
                sendJsonErrorMessage(mSession, eventForSubScription, HttpStatus.BAD_REQUEST_400, SYNTAX_ERROR_MESSAGE);
                return;
            }
            // A valid message was received, so the validation timer must not close the socket
            mCloseSocket.set(false);

            // The event is URL-decoded and its outer slashes trimmed before the port filter.
            // Example: "%2Fmedia%2Frenderers%2F" decodes to "/media/renderers/", and
            // "media/renderers" is what isRequestOnResourceLevel's sibling check, the port filter,
            // receives. An invalid percent escape throws out of decodeUrl and ends up in the catch
            // block below.
            String decodeEventUri = decodeUrl(mSubscribeObject.getEvent());
            // Remove / at the beginning and at the end of path
            String path = decodeEventUri.replaceAll("^/+|/+$", "");
            if (!ViwiRequestFilter.isRequestAllowedByPort(path, mSession.getLocalAddress().getPort())) {
                Log.w(LOG_TAG, "Access denied -> Port configuration did not match: port = "
                        + mSession.getLocalAddress().getPort());
                // TODO new error message
                sendJsonErrorMessage(mSession, eventForSubScription, HttpStatus.FORBIDDEN_403, COMMUNICATION_DENIED_MESSAGE);
                return;
            }

            // Split the event url into path and query parameters
            final String eventUrlWithoutSessionUuid = getEventUrlWithoutSessionUuid(decodeEventUri);
            final String pathInfo = getPathInfo(eventUrlWithoutSessionUuid);
            final Map<String, String[]> parameterMap = getQueryParams(eventUrlWithoutSessionUuid);

            // An invalid sort specification is answered with 501, using the raw event rather than
            // the fallback event.
            if (!mViwiServiceUtil.sortParametersValid(parameterMap)) {
                final String errorMsg = "Only one $sortby property supported for this resource";
                Log.w(LOG_TAG, errorMsg);
                sendJsonErrorMessage(mSession, mSubscribeObject.getEvent(),
                        HttpStatus.NOT_IMPLEMENTED_501, errorMsg);
                return;
            }

            final String eventUrlwithSocketId = mSocketId + mSubscribeObject.getEvent();
            Log.d(LOG_TAG, "MSG VEH VIWI SOCKET FROM INFO: " + mSocketId +
                    " " + mSubscribeObject.getType().toString() +
                    " path=" + pathInfo +
                    " autosubscribe=" + mSubscribeObject.getAutosubscribe() +
                    " msg-length " + message.getBytes().length);

            // For SUBSCRIBE, the decoded path without query and the parsed parameters are
            // forwarded. The call blocks while it waits for initial data.
            if (mSubscribeObject.getType().equals(TypeState.SUBSCRIBE)) {
                validateAndHandleSubscribeRequest(requestResultHandler, mSubscribeObject,
                        pathInfo, parameterMap, eventUrlwithSocketId);
            } else if (mSubscribeObject.getType().equals(TypeState.UNSUBSCRIBE)) {
                // UNSUBSCRIBE uses only the key. Path and parameters are derived again from it in
                // sendUnsubscribeMessage.
                handleUnsubscribeRequest(mSubscribeObject, eventUrlwithSocketId);
            }

        } catch (Exception ex) {
            // Any exception is answered as a 400 syntax error, including converter failures,
            // decoding errors and a null session.
            Log.e(LOG_TAG, mSocketId + " onWebSocketMessage syntax error", ex);
            sendJsonErrorMessage(mSession, eventForSubScription, HttpStatus.BAD_REQUEST_400, SYNTAX_ERROR_MESSAGE);
        }
    }

    /**
     * Called after the websocket is closed.
     *
     * @param statusCode The status code for close. See {@link StatusCode}.
     * @param reason     The reason for close.
     */
    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        Log.d(LOG_TAG, "onWebSocketClose");
        // The timer is stopped first, so its task cannot run against a session that is already
        // closed.
        stopWebsocketMessageValidationTimer();
        if (mSocketId != null) {
            Log.w(LOG_TAG, mSocketId + " Closed: [" + statusCode + "] " + reason);
            // Removal only happens when the map still points at this instance. A newer socket with
            // the same id may already have replaced it.
            if (sSocketMap.get(mSocketId) == this) {
                sSocketMap.remove(mSocketId);
            }
            Log.d(LOG_TAG, "Report all open WebSocket connections: " + sSocketMap.size());
            // Sent before the session is cleared, so the port can still be read for the
            // UNSUBSCRIBE requests.
            sendUnsubscribeMessagesForAllEvents(mSession);
            // After this, unsubscribe() refuses to work and any queued sends are dropped with a
            // warning.
            mSession = null;
        }
    }

    /**
     * Called after the websocket can't handle a received frame.
     *
     * @param error The cause of the websocket error.
     */
    @Override
    public void onWebSocketError(Throwable error) {
        // Subscriptions are released here without closing the socket or removing it from the map.
        // When this pass finds subscriptions it sets mClosedAllSubscriptions, so the later call
        // from onWebSocketClose does nothing.
        sendUnsubscribeMessagesForAllEvents(mSession);
        Log.e(LOG_TAG, mSocketId + " Error: " + error.getMessage());
    }

    /**
     * Sends Json Error message
     *
     * @param session WebSocket session object, on which errors have occurred.
     * @param event   URI Event
     * @param erroCode   http error code
     * @param errorMessage   error Message
     */
    private void sendJsonErrorMessage(final Session session, final String event,
                                      final int erroCode, final String errorMessage) {

        // The error text goes into the data field when the configuration selects viwi 1.6.0, and
        // into the message field otherwise. isViwiVersion1_6_0 returns false when there is no
        // configuration.
        final ErrorEventObject errorEventObject = new ErrorEventObject();
        errorEventObject.setType(TypeState.ERROR);
        errorEventObject.setCode(erroCode);
        errorEventObject.setEvent(event);

        if (isViwiVersion1_6_0()) {
            errorEventObject.setData(errorMessage);
        } else {
            errorEventObject.setMessage(errorMessage);
        }
        // Type and event are passed only for the log line. The JSON string is what gets sent.
        sendWebSocketMessage(session,
                errorEventObject.getType().toString(),
                errorEventObject.getEvent(),
                mErrorConverter.toJsonString(errorEventObject));
    }

    /**
     * Builds the status reply for a SUBSCRIBE or UNSUBSCRIBE request, with OK on acceptance and
     * ERROR on rejection.
     */
    private void sendJsonResponseMessage(final Session session, final TypeState type, final String event,
                                         final StatusState status) {
        ResponseSubscribeObject responseSubscribeObject = new ResponseSubscribeObject();
        responseSubscribeObject.setType(type);
        responseSubscribeObject.setEvent(event);
        responseSubscribeObject.setStatus(status);
        sendWebSocketMessage(session,
                responseSubscribeObject.getType().toString(),
                responseSubscribeObject.getEvent(),
                mResponseConverter.toJsonString(responseSubscribeObject));
    }

    @SuppressWarnings("unchecked")
    private void sendJsonDataMessage(final Session session, final String event, final Object data) {

        // Paging and timestamp are set to null explicitly, so the data frame carries only type,
        // event and data.
        final DataEventObject dataEventObject = new DataEventObject();
        dataEventObject.setType(TypeState.DATA);
        dataEventObject.setEvent(event);
        dataEventObject.setData(data);
        dataEventObject.setPaging(null);
        dataEventObject.setTimestamp(null);

        sendWebSocketMessage(session,
                dataEventObject.getType().toString(),
                dataEventObject.getEvent(),
                mDataConverter.toJsonString(dataEventObject)
        );
    }

    /**
     * Send WebSocket Message Asynchronous
     * @param session session to send the message on
     * @param msgType message type, used for logging
     * @param msgEvent message event, used for logging
     * @param message message text to send
     */
    private void sendWebSocketMessage(final Session session, final String msgType,
            final String msgEvent, final String message) {
        // The task is queued on this socket's execution context and the caller returns at once.
        // The session is checked when the task runs, so a session that closed in the meantime only
        // produces a warning.
        mExecutionContext.execute(() -> {
            if (null != session && session.isOpen()) {
                Future<Void> fut = null;
                try {
                    RemoteEndpoint remote = session.getRemote();

                    // send a message in string format - Async
                    fut = remote.sendStringByFuture(message);

                    // The worker waits up to two seconds. On timeout the future is cancelled, and
                    // the message is lost except for the log entry.
                    fut.get(2, TimeUnit.SECONDS); // wait for send to complete.
                } catch (ExecutionException | InterruptedException | WebSocketException ex) {
                    Log.e(LOG_TAG, mSocketId + " sendWebSocketMessage error", ex);
                    // On failure the task returns before the success log, so only delivered
                    // messages are logged as sent.
                    return;
                } catch (TimeoutException ex) {
                    Log.e(LOG_TAG, mSocketId + " sendWebSocketMessage timeout error", ex);
                    if (fut != null) {
                        fut.cancel(true); // cancel the message
                    }
                    return;
                }
                Log.d(LOG_TAG, "MSG VEH VIWI SOCKET TO: " + mSocketId + " "
                        + msgType + " " + msgEvent + " msg-length " + message.getBytes().length);
            } else {
                Log.w(LOG_TAG, mSocketId + " sendWebSocketMessage fail: Connection closed");
            }
        });
    }

    /**
     * Removes the query string from the event url.
     * @param eventUrl eventUrl
     * @return the path part of the event url
     */
    private String getPathInfo(final String eventUrl) {
        // Only the part before the first '?' is kept. Example: "/a/b?x=1" gives "/a/b". An input
        // made only of '?' characters splits into an empty array and is returned unchanged.
        String pathInfo = eventUrl;
        String[] urlParts = eventUrl.split("\\?");
        if (urlParts.length > 0) {
            pathInfo = urlParts[0];
        }
        return pathInfo;
    }

    /**
     * Removes the session uuid (after '#') from the event url.
     * @param eventUrl eventUrl
     * @return the event url without session uuid
     */
    private String getEventUrlWithoutSessionUuid(final String eventUrl) {
        String eventUrlWithoutSessionUuid = eventUrl;
        // Only the part before the first '#' is kept. Example: "/a/b#s1" gives "/a/b". An input
        // made only of '#' characters is returned unchanged.
        String[] urlParts = eventUrl.split("\\#");
        if (urlParts.length > 0) {
            eventUrlWithoutSessionUuid = urlParts[0];
        }
        return eventUrlWithoutSessionUuid;
    }

    /**
     * Remove socketId
     * @param eventUrlwithSocketId event url prefixed with the socket id
     * @return the event url without socket id, or an empty string for null or empty input
     */
    private String getEventUrlWithoutSocketId(final String eventUrlwithSocketId) {
        // Returns an empty string for null or empty input.
        String eventUrl = "";
        if (null != eventUrlwithSocketId && !eventUrlwithSocketId.isEmpty()) {
            if (null != mSocketId && !mSocketId.isEmpty()) {
                // replace removes every occurrence of the socket id, not only the prefix. With a
                // null or empty id, the key is returned as is.
                eventUrl = eventUrlwithSocketId.replace(mSocketId, "");
            } else {
                eventUrl = eventUrlwithSocketId;
            }
        }
        return eventUrl;
    }

    /**
     * Parses the query parameters of the event url.
     * @param eventUrl eventUrl
     * @return the query parameters, or null if there is no query string
     */
    private Map<String, String[]> getQueryParams(final String eventUrl) {
        // Returns null when there is no query string, and callers pass that null on to the utility
        // methods and doRequest.
        Map<String, String[]> params = null;

        UrlEncoded urlEncoded = new UrlEncoded();
        // TODO: getSession.getLocalEncoding()
        String[] urlParts = eventUrl.split("\\?");
        // Only the text between the first and second '?' is decoded, as UTF-8. Repeated names
        // collect several values, so "?$sortby=a&$sortby=b" gives {"$sortby": ["a", "b"]}.
        if (urlParts.length >= 2) {
            String query = urlParts[1];

            urlEncoded.decode(query, StandardCharsets.UTF_8);
            params = urlEncoded.toStringArrayMap();
            urlEncoded.clear();
        }
        return params;
    }

    /**
     * Releases every subscription this socket holds. Called from close, error and stop.
     */
    private void sendUnsubscribeMessagesForAllEvents(final Session session) {

        final IViwiServerService viwiServerService = getViwiServerService();
        // Port 0 is sent when there is no session or no local address.
        int port = 0;
        if (null != session && null != session.getLocalAddress()) {
            port = session.getLocalAddress().getPort();
        }
        // The pass runs at most once per socket, because getAndSet marks it done. If the list is
        // empty or the service is missing, the flag stays unset and a later call may still run the
        // pass.
        if (!mSubscribeSocketEventList.isEmpty() && null != viwiServerService
                && !mClosedAllSubscriptions.getAndSet(true)) {

            Log.d(LOG_TAG, mSocketId + " START INTERN UNSUBSCRIBE");
            for (String eventUrlwithSocketId : mSubscribeSocketEventList) {
                // Path and parameters are derived from the decoded key, with the socket id and
                // session uuid removed, while doRequest still receives the original key. Interval
                // and update limit are sent as 0.
                String decodedEventUrlwithSocketId = decodeUrl(eventUrlwithSocketId);
                String[] urlParts = getEventUrlWithoutSocketId(decodedEventUrlwithSocketId).split("\\#");
                // remove session uuid from eventUrl
                final String eventUrlWithoutSessionUuid = urlParts[0];
                final String pathInfo = getPathInfo(eventUrlWithoutSessionUuid);
                final Map<String, String[]> parameterMap = getQueryParams(eventUrlWithoutSessionUuid);

                ViwiRequestResultHandler viwiRequestResultHandler = new ViwiRequestResultHandler();
                viwiServerService.doRequest(TypeState.UNSUBSCRIBE.toString(),
                        pathInfo,
                        parameterMap,
                        0,
                        0,
                        eventUrlwithSocketId,
                        viwiRequestResultHandler,
                        mDataListener, port, null);

                // Element subscriptions created through autosubscribe for this resource are
                // released too, and their cache entry is dropped.
                doAutoUnsubscribeRequestsForAllElementsAndClearCache(eventUrlwithSocketId);
            }
            // Cleared after the loop, so onDataChange ignores any updates that are still in
            // flight.
            mSubscribeSocketEventList.clear();
            Log.d(LOG_TAG, mSocketId + " STOP INTERN UNSUBSCRIBE");
        }
    }

    /**
     * Returns doRequest's result, or false when the service is unavailable. The local subscription
     * list is left untouched, so callers update it themselves.
     */
    private boolean sendUnsubscribeMessage(String eventUrlwithSocketId) {

        boolean status = false;
        final IViwiServerService viwiServerService = getViwiServerService();
        if (viwiServerService == null) {
           return status;
        }

        final Session session = mSession;
        int port = 0;
        if (null != session && null != session.getLocalAddress()) {
            port = session.getLocalAddress().getPort();
        }

        // Unlike the bulk pass, the key is not URL-decoded before it is split. Example:
        // "[id]/media/renderers/?$limit=5#s1" gives path "/media/renderers/" and parameters
        // {"$limit": ["5"]}.
        final String[] urlParts = getEventUrlWithoutSocketId(eventUrlwithSocketId).split("\\#");
        // remove session uuid from eventUrl
        final String eventUrlWithoutSessionUuid = urlParts[0];
        final String pathInfo = getPathInfo(eventUrlWithoutSessionUuid);
        final Map<String, String[]> parameterMap = getQueryParams(eventUrlWithoutSessionUuid);

        ViwiRequestResultHandler viwiRequestResultHandler = new ViwiRequestResultHandler();
        status = viwiServerService.doRequest(TypeState.UNSUBSCRIBE.toString(),
                pathInfo,
                parameterMap,
                0, 0,
                eventUrlwithSocketId,
                viwiRequestResultHandler,
                mDataListener, port, null);

        return status;
    }

    /**
     * Needs a non-null session. The key is removed from the local list whatever doRequest
     * returned.
     */
    private void unsubscribe(final String eventUrlwithSocketId) {
        if (null != mSession) {
            // Send unsubscribe message
            sendUnsubscribeMessage(eventUrlwithSocketId);
            Log.d(LOG_TAG, mSocketId + " Delete " + eventUrlwithSocketId);
            mSubscribeSocketEventList.remove(eventUrlwithSocketId);
        } else {
            Log.w(LOG_TAG, "Unsubscribe failed because Session is null");
        }
    }

    /**
     * Called by the ViwiDataListener, and directly by validateAndHandleSubscribeRequest for
     * initial data. sendEmptyData is true on those direct calls, so the client always gets a first
     * data frame.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onDataChange(final String eventUrlwithSocketId, final Map<String, String[]> parameterMap, final Object oData,
            final boolean sendEmptyData) {
        Log.d(LOG_TAG, mSocketId + " onDataChange: " + eventUrlwithSocketId);

        // Replies use the key without the socket id, still undecoded and still carrying query and
        // session uuid.
        final String eventUrl = getEventUrlWithoutSocketId(eventUrlwithSocketId);

        // Updates for keys that were already unsubscribed or never accepted are dropped here.
        if (!mSubscribeSocketEventList.contains(eventUrlwithSocketId)) {
            Log.w(LOG_TAG, mSocketId + " " + eventUrlwithSocketId + " id not inside SubscribeSocketEventList");
            return;
        }

        // A closed but non-null session triggers an unsubscribe. Processing still goes on, and its
        // sends are then dropped by sendWebSocketMessage.
        if (mSession != null && !mSession.isOpen()) {
            Log.d(LOG_TAG, mSocketId + " Connection is closed!");
            unsubscribe(eventUrlwithSocketId);
        }

        if (oData != null) {
            try {
                // An error object with a non-null message is forwarded to the client, the element
                // id is removed from the caches, and the subscription is ended. With a null
                // message, nothing is sent and the subscription is kept.
                if (oData instanceof ErrorEventObject) {
                    final ErrorEventObject error = ((ErrorEventObject) oData);
                    Object errorMessage = null;
                    if (isViwiVersion1_6_0()) {
                        errorMessage = error.getData();
                    } else {
                        errorMessage = error.getMessage();
                    }
                    if (null != errorMessage) {
                        sendJsonErrorMessage(mSession, eventUrl, error.getCode(), errorMessage.toString());
                        final String eventUrlWithoutSessionUuid = getEventUrlWithoutSessionUuid(eventUrlwithSocketId);
                        final String eventUrlWithoutSessionUuidAndSocketId = getEventUrlWithoutSocketId(eventUrlWithoutSessionUuid);
                        final String elementUUID = ViwiServiceUtil
                                .getElementUUID(eventUrlWithoutSessionUuidAndSocketId);
                        if (!elementUUID.isEmpty()) {
                            // Everything up to and including the last slash of the key is used.
                            // Every cached resource whose key contains that prefix loses this
                            // element id.
                            final String elementURL = getElementURL(eventUrlWithoutSessionUuid);
                            cleanListOfElementsUnderParticularResource(elementURL, elementUUID);
                        }
                        unsubscribe(eventUrlwithSocketId);
                    }
                    return;
                }

                // Items are sorted and converted according to the parameters first, then filtered
                // one by one. A null filter result drops the item without affecting the others.
                if (oData instanceof List) {
                    final List<Object> dataObjectList = (List<Object>) oData;
                    final List<Map<String, Object>> listOfDataJsonMaps = new ArrayList<>();

                    if (!dataObjectList.isEmpty()) { // If data list is empty there is no filtration and sorting needed
                        // convert data set to sorted json property map collection

                        final List<Map<String, Object>> listOfPropertyMaps =
                                mViwiServiceUtil.convertToSortedJsonMapCollection(dataObjectList, parameterMap);

                        for (Map<String, Object> dataObjectPropertyMap : listOfPropertyMaps) {
                            final Map<String, Object> dataJsonMap =
                                    mViwiServiceUtil.getFilteredJsonMapFromViwiObject(parameterMap, dataObjectPropertyMap);
                            if (dataJsonMap != null) {
                                // The marker key stops processing: a 501 error is sent, the
                                // subscription is ended, no data frame is sent and the cache is
                                // not pruned.
                                if (dataJsonMap.containsKey("NOT_IMPLEMENTED_ERROR")) {
                                    sendJsonErrorMessage(mSession, eventUrl,
                                            HttpStatus.NOT_IMPLEMENTED_501,
                                            (String) dataJsonMap.get("NOT_IMPLEMENTED_ERROR"));
                                    Log.d(LOG_TAG, eventUrl + ", method: SUBSCRIBE, HttpStatus: "
                                            + HttpStatus.NOT_IMPLEMENTED_501 + ", "
                                            + dataJsonMap.get("NOT_IMPLEMENTED_ERROR"));
                                    unsubscribe(eventUrlwithSocketId);
                                    return;
                                }
                                listOfDataJsonMaps.add(dataJsonMap);
                                // The unfiltered property map is used here, so the element id is
                                // still available even when the filter removed the "id" property.
                                handleAutosubscribeForElement(eventUrlwithSocketId, dataObjectPropertyMap);
                            }
                        }
                        // Send data if there is any, or if empty data is explicitly requested
                        if (!listOfDataJsonMaps.isEmpty() || sendEmptyData ) {                         
                            sendJsonDataMessage(mSession, eventUrl, listOfDataJsonMaps);
                        }
                    } else {
                        // An empty source list always produces an empty data array, whatever
                        // sendEmptyData is.
                        sendJsonDataMessage(mSession, eventUrl, listOfDataJsonMaps);
                    }

                    // remove elements from the cache which do not exist after new data.
                    handleDeletedElements(eventUrlwithSocketId, dataObjectList);
                } else {
                    // convert data in json property map -> object is not set
                    final Map<String, Object> jsonPropertyMap =
                            mViwiServiceUtil.convertToViwiJsonPropertyMap(parameterMap, oData);

                    final Map<String, Object> dataJsonMap =
                            mViwiServiceUtil.getFilteredJsonMapFromViwiObject(parameterMap, jsonPropertyMap);

                    // For a single object, a 501 marker is reported but the subscription is kept.
                    // A null filter result is sent as null data only when sendEmptyData is set.
                    if (dataJsonMap != null && dataJsonMap.containsKey("NOT_IMPLEMENTED_ERROR")) {
                        sendJsonErrorMessage(mSession, eventUrl, HttpStatus.NOT_IMPLEMENTED_501,
                                (String) dataJsonMap.get("NOT_IMPLEMENTED_ERROR"));
                        Log.d(LOG_TAG, eventUrl + ", method: SUBSCRIBE, HttpStatus:"
                                + HttpStatus.NOT_IMPLEMENTED_501 + ", "
                                + dataJsonMap.get("NOT_IMPLEMENTED_ERROR"));
                    } else if (dataJsonMap != null || sendEmptyData) {
                        sendJsonDataMessage(mSession, eventUrl, dataJsonMap);
                    }
                }

            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
                // Conversion failures are answered with 500, and the subscription is ended.
                Log.e(LOG_TAG, mSocketId + " Json converter error", ex);
                sendJsonErrorMessage(mSession, eventUrl,
                        HttpStatus.INTERNAL_SERVER_ERROR_500, JSON_ERROR_MESSAGE);
                unsubscribe(eventUrlwithSocketId);
            }
        } else {
            // Null data is treated as a timeout: 503, then unsubscribe. This also happens after
            // the 35-second initial wait in validateAndHandleSubscribeRequest.
            Log.e(LOG_TAG, mSocketId + " onDataChangeEvent: Data is NULL");
            sendJsonErrorMessage(mSession, eventUrl, HttpStatus.SERVICE_UNAVAILABLE_503,
                    "Timeout with no data");
            unsubscribe(eventUrlwithSocketId);
        }
    }

    /**
     * Matching is by substring on the keys, so one element URL can clear the id from several
     * cached resources.
     */
    private void cleanListOfElementsUnderParticularResource(final String elementURL, final String elementUUID) {
        final Set<Map.Entry<String, List<String>>> entries = mEventUrlWithSocketIdToElementList.entrySet();

        for (Map.Entry<String, List<String>> entry : entries) {
            String eventUrl = entry.getKey();
            if (eventUrl.contains(elementURL)) {
                entry.getValue().remove(elementUUID);
            }
        }
    }

    /**
     * Returns the prefix up to and including the last slash. Example: "/a/b/c" gives "/a/b/".
     * Without any slash, an empty string is returned, which every key contains.
     */
    private String getElementURL(String eventURL) {
        int lastIndex = eventURL.lastIndexOf("/");
        String elementURL = "";
        if (lastIndex != -1 && lastIndex != eventURL.length()) {
            elementURL = eventURL.substring(0, lastIndex + 1);
        }
        return elementURL;
    }

    /**
     * Cached element ids missing from the new list are removed from the cache only; no UNSUBSCRIBE
     * is sent for them here. If they show up again later, they are subscribed again.
     */
    private void handleDeletedElements(final String eventUrlwithSocketId, final List<Object> dataObjectList) {
        List<String> viwiObjectUuidListFromCache = mEventUrlWithSocketIdToElementList.get(eventUrlwithSocketId);
        if (viwiObjectUuidListFromCache != null) {
            final Iterator<String> iterator = viwiObjectUuidListFromCache.iterator();
            while (iterator.hasNext()) {
                if (!isDataListContainingElementFromCache(dataObjectList, iterator.next())) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Linear search comparing cached ids with ViwiObject.getId.
     */
    private boolean isDataListContainingElementFromCache(final List<Object> dataObjectList, final String viwiObjectId) {
        for (Object dataObject : dataObjectList) {
            String dataObjectId = ((ViwiObject) dataObject).getId();
            if (viwiObjectId.equals(dataObjectId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs once per filtered item of a list update, and only for keys flagged for autosubscribe.
     */
    @SuppressWarnings("unchecked")
    private void handleAutosubscribeForElement(final String eventUrlwithSocketId, final Map<String, Object> dataObject) {
        final boolean isAutosubscribtionEnabledForParticularResource = mListOfAutoSubscribedEventUrlWithSocketId.contains(eventUrlwithSocketId);
        if (!isAutosubscribtionEnabledForParticularResource) {
            return;
        }

        Log.d(LOG_TAG, "Autoubscribe for eventUrlwithSocketId=" + eventUrlwithSocketId);

        // The per-resource id list is created lazily, on the first item of a flagged resource.
        List<String> elementUuidListFromCache = mEventUrlWithSocketIdToElementList.get(eventUrlwithSocketId);
        if (elementUuidListFromCache == null) {
            elementUuidListFromCache = new ArrayList<>();
            mEventUrlWithSocketIdToElementList.put(eventUrlwithSocketId, elementUuidListFromCache);
        }

        if (dataObject != null && dataObject.containsKey("id")) {
            final String elementUuidFromDataObject = (String) dataObject.get("id");

            // Element ids already in the cache are skipped, so every update subscribes only new
            // elements.
            if (!elementUuidListFromCache.contains(elementUuidFromDataObject)) {

                // Example: key "[id]/media/renderers/?$limit=5#s1" with element "u7" gives path
                // "/media/renderers/u7", event "/media/renderers/u7#s1" and key
                // "[id]/media/renderers/u7#s1". The resource query is dropped, and the element
                // subscription gets an empty parameter map.
                final String eventUrl = decodeUrl(eventUrlwithSocketId);
                final String[] urlParts = getEventUrlWithoutSocketId(eventUrl).split("#");
                final Map<String, String[]> parameterMap = Collections.emptyMap();
                // remove query string from eventUrl
                String eventUrlWithoutSessionUuid = urlParts[0].split("\\?")[0];

                String pathInfo = eventUrlWithoutSessionUuid
                        + (eventUrlWithoutSessionUuid.endsWith("/") ? "" : "/")
                        + elementUuidFromDataObject;

                // add session uuid to eventUrl
                String elementEventUrlWithSessionUuid = pathInfo;
                if (urlParts.length == 2) {
                    String viwiClientSessionId = urlParts[1];
                    if (!viwiClientSessionId.isEmpty()) {
                        elementEventUrlWithSessionUuid = elementEventUrlWithSessionUuid + "#" + viwiClientSessionId;
                    }
                }

                final SubscribeObject subscribeObject = new SubscribeObject();
                subscribeObject.setEvent(elementEventUrlWithSessionUuid);
                subscribeObject.setType(TypeState.SUBSCRIBE);
                final ViwiRequestResultHandler requestResultHandler = new ViwiRequestResultHandler();
                Log.d(LOG_TAG, "Handling autosubscribe for eventUrl :" + elementEventUrlWithSessionUuid);
                // This is a nested call to the full subscribe flow. It sends the client an OK
                // reply for the element event and waits for the element's initial data on the
                // thread that delivered the resource update.
                boolean isElementLevelRequestSuccessfull = validateAndHandleSubscribeRequest(requestResultHandler, subscribeObject,
                        pathInfo, parameterMap, mSocketId + elementEventUrlWithSessionUuid);

                // The id is cached only when the element request was accepted, so a rejected
                // element is tried again on the next update.
                if (isElementLevelRequestSuccessfull) {
                    elementUuidListFromCache.add(elementUuidFromDataObject);
                }
            }
        }
    }

    /**
     * Returns whether doRequest accepted the subscription. Returns false without sending anything
     * when the service is missing, the type is not SUBSCRIBE, or the session is closed.
     */
    private boolean validateAndHandleSubscribeRequest(final ViwiRequestResultHandler requestResultHandler,
            final SubscribeObject subscribeObject, final String pathInfo, final Map<String, String[]> parameterMap,
            final String eventUrlwithSocketId) {
        boolean status;
        final IViwiServerService viwiServerService = getViwiServerService();

        if (viwiServerService == null) {
            Log.w(LOG_TAG, "ViwiServerService object is null. Can't do SUBSCRIBE for "
                    + eventUrlwithSocketId);
            return false;
        }

        if (!subscribeObject.getType().equals(TypeState.SUBSCRIBE)) {
            Log.w(LOG_TAG, "TypeState is not SUBSCRIBE");
            return false;
        }

        if (null != mSession && mSession.isOpen()) {

            // Interval and update limit come from the request. The port is 0 when the session has
            // no local address.
            status = viwiServerService.doRequest(subscribeObject.getType().toString(), pathInfo, parameterMap,
                    subscribeObject.getInterval(), subscribeObject.getUpdatelimit(),
                    eventUrlwithSocketId, requestResultHandler, mDataListener,
                    (mSession.getLocalAddress() != null ? mSession.getLocalAddress().getPort() : 0), null);
            // The key is added before any data is handled, because onDataChange drops keys that
            // are not in the list.
            if (status) {
                // Update locale subscribe list
                updateSubscribtionEventListForEventUrlWithSocketId(subscribeObject.getType(), eventUrlwithSocketId);

                // Autosubscribe applies only to resource-level paths, and only when the flag is
                // explicitly true.
                if (isRequestOnResourceLevel(pathInfo)
                        && (subscribeObject.getAutosubscribe() != null && subscribeObject.getAutosubscribe())) {
                    mListOfAutoSubscribedEventUrlWithSocketId.add(eventUrlwithSocketId);
                    Log.d(LOG_TAG, "Add autosubscription pathInfo=" + pathInfo + ", subscribeObject=" + subscribeObject);
                }
                // Send Ok response
                sendJsonResponseMessage(mSession, subscribeObject.getType(), subscribeObject.getEvent(), StatusState.OK);
                // The OK reply is already queued before this wait. The log message reports the 5
                // as seconds.
                Object dataObject = requestResultHandler.get(5L);
                // If nothing arrives, an empty array is sent at once, then the thread waits up to
                // 30 more. The later result, possibly null, goes through onDataChange, where null
                // becomes a 503 and an unsubscribe.
                if (dataObject == null) {
                    Log.w(LOG_TAG, mSocketId
                            + " onDataChangeEvent: No data response after a timeout of " + 5
                            + " seconds. Empty data array is send!");
                    // Send empty data while waiting longer for the real data
                    sendJsonDataMessage(mSession, subscribeObject.getEvent(), Collections.emptyList());
                    dataObject = requestResultHandler.get(30L);
                    onDataChange(eventUrlwithSocketId, parameterMap, dataObject, true);
                } else if (dataObject instanceof ErrorEventObject) {
                    final ErrorEventObject error = (ErrorEventObject) dataObject;

                    Object errorMessage = null;
                    if (isViwiVersion1_6_0()) {
                        errorMessage = error.getData();
                    } else {
                        errorMessage = error.getMessage();
                    }
                    if (null != errorMessage) {
                        sendJsonErrorMessage(mSession, subscribeObject.getEvent(),
                                error.getCode(), errorMessage.toString());
                    } else {
                        sendJsonErrorMessage(mSession, subscribeObject.getEvent(),
                                error.getCode(), NOT_IMPLEMENTED_ERROR_MESSAGE);
                    }
                    sendUnsubscribeMessage(eventUrlwithSocketId);
                    if (mSubscribeSocketEventList.contains(eventUrlwithSocketId)) {
                        Log.d(LOG_TAG, mSocketId + " Delete " + eventUrlwithSocketId);
                        mSubscribeSocketEventList.remove(eventUrlwithSocketId);
                    }
                } else {
                    onDataChange(eventUrlwithSocketId, parameterMap, dataObject, true);
                }
            } else {
                // Rejection path. The reason is waited for up to 1, with 404 and "subscription uri
                // invalid" as defaults. A ResponseObject overrides them only when its status is
                // ERROR, while an ErrorEventObject always overrides them.
                Object dataObject = requestResultHandler.get(1L);
                int errorCode = HttpStatus.NOT_FOUND_404;
                String errorMsg = URI_ERROR_MESSAGE;

                if (dataObject instanceof ResponseObject) {
                    ResponseObject responseObject = (ResponseObject) dataObject;
                    if (responseObject.getStatus() == StatusState.ERROR) {
                        errorCode = responseObject.getCode();
                        errorMsg = responseObject.getMessage();
                    }
                } else if (dataObject instanceof ErrorEventObject) {
                    ErrorEventObject errorEventObject = (ErrorEventObject) dataObject;
                    errorCode = errorEventObject.getCode();
                    errorMsg = errorEventObject.getMessage();
                }
                // Send could not be performed response
                sendJsonResponseMessage(mSession, subscribeObject.getType(), subscribeObject.getEvent(), StatusState.ERROR);
                // Send error event object
                sendJsonErrorMessage(mSession, subscribeObject.getEvent(), errorCode, errorMsg);
                // Send unsubscribe message
                sendUnsubscribeMessage(eventUrlwithSocketId);

                // The key is removed from the local list only if the earlier UNSUBSCRIBE left it
                // there. The client has already received an ERROR reply and an error event.
                if (mSubscribeSocketEventList.contains(eventUrlwithSocketId)) {
                    Log.d(LOG_TAG, mSocketId + " Delete " + eventUrlwithSocketId);
                    mSubscribeSocketEventList.remove(eventUrlwithSocketId);
                }
            }
        } else {
            // Socket is already closed
            Log.w(LOG_TAG, "Socket is already closed. Can't do SUBSCRIBE for "
                    + eventUrlwithSocketId);
            return false;
        }
        return status;
    }

    /**
     * The local list, the OK reply and the element cleanup depend on doRequest accepting the
     * UNSUBSCRIBE. When it is refused, the client gets no reply.
     */
    private void handleUnsubscribeRequest(SubscribeObject mSubscribeObject, String eventUrlwithSocketId) {
        if (sendUnsubscribeMessage(eventUrlwithSocketId)) {
            // Update local subscribe list
            updateSubscribtionEventListForEventUrlWithSocketId(mSubscribeObject.getType(), eventUrlwithSocketId);
            // Send OK response
            sendJsonResponseMessage(mSession, mSubscribeObject.getType(),
                    mSubscribeObject.getEvent(), StatusState.OK);
            if (mListOfAutoSubscribedEventUrlWithSocketId.contains(eventUrlwithSocketId)) {
                doAutoUnsubscribeRequestsForAllElementsAndClearCache(eventUrlwithSocketId);
            }
        }
    }

    private void doAutoUnsubscribeRequestsForAllElementsAndClearCache(String eventUrlwithSocketId) {
        Log.d(LOG_TAG, "Performing AUTO UNSUBSCRIBE for all elements of resource : "
                + eventUrlwithSocketId);
        if (mEventUrlWithSocketIdToElementList != null) {
            List<String> elements = mEventUrlWithSocketIdToElementList.get(eventUrlwithSocketId);
            if (elements != null) {
                // The base URL is rebuilt the same way as in handleAutosubscribeForElement: the
                // decoded key without socket id, session uuid and query, ending in '/'. The
                // session uuid is appended again when it is not empty.
                final String eventUrl = decodeUrl(eventUrlwithSocketId);
                final String[] urlParts = getEventUrlWithoutSocketId(eventUrl).split("#");
                String eventUrlWithoutSessionUuid = urlParts[0].split("\\?")[0];
                eventUrlWithoutSessionUuid = eventUrlWithoutSessionUuid
                        + (eventUrlWithoutSessionUuid.endsWith("/") ? "" : "/");
                String viwiClientSessionId = null;
                boolean isClientSession = false;
                if (urlParts.length == 2) {
                    viwiClientSessionId = urlParts[1];
                    if (!viwiClientSessionId.isEmpty()) {
                        isClientSession = true;
                    }
                }
                // Each cached element gets one UNSUBSCRIBE, with a key that matches the one
                // created in handleAutosubscribeForElement. Example: base "/media/renderers/",
                // element "u7" and session "s1" give "[id]/media/renderers/u7#s1".
                for (final String elementUuid : elements) {
                    if (elementUuid != null) {
                        String eventUrlWithSessionUuid = eventUrlWithoutSessionUuid + elementUuid;

                        if (isClientSession) {
                            eventUrlWithSessionUuid = eventUrlWithSessionUuid
                                    + "#"
                                    + viwiClientSessionId;
                        }
                       
                        // element subscriptions are keyed with the socket id prefix
                        sendUnsubscribeMessage(mSocketId + eventUrlWithSessionUuid);
                    }
                }
            } else {
                Log.e(LOG_TAG, "No elements for eventUrlwithSocketId = " + eventUrlwithSocketId);
            }

            // Cache entry and autosubscribe flag are cleared even when no elements were cached.
            mEventUrlWithSocketIdToElementList.remove(eventUrlwithSocketId);
            mListOfAutoSubscribedEventUrlWithSocketId.remove(eventUrlwithSocketId);

        } else {
            Log.e(LOG_TAG,
                    "Unexpected exit from method  doAutoUnsubscribeRequestsForAllElementsAndClearCache"
                            + " where eventUrlwithSocketId = " + eventUrlwithSocketId);
        }
    }

    /**
     * Adds or removes the event url in the local subscription list according to the type.
     * @param typeState SUBSCRIBE or UNSUBSCRIBE
     * @param eventUrlwithSocketId event url prefixed with the socket id
     */
    private void updateSubscribtionEventListForEventUrlWithSocketId(final TypeState typeState, final String eventUrlwithSocketId) {
        if (TypeState.SUBSCRIBE.equals(typeState)) {
            if (mSubscribeSocketEventList.contains(eventUrlwithSocketId)) {
                int index = mSubscribeSocketEventList.indexOf(eventUrlwithSocketId);
                mSubscribeSocketEventList.set(index, eventUrlwithSocketId);
            } else {
                mSubscribeSocketEventList.add(eventUrlwithSocketId);
            }
        } else if (TypeState.UNSUBSCRIBE.equals(typeState) && mSubscribeSocketEventList.contains(eventUrlwithSocketId)) {
            mSubscribeSocketEventList.remove(eventUrlwithSocketId);
        }
        Log.d(LOG_TAG, mSocketId + " SocketSubscribe count: " + mSubscribeSocketEventList.size());
    }

    /**
     * True only for exactly two non-blank path segments after a leading slash. "/media/renderers"
     * and "/media/renderers/" qualify, because trailing empty parts are dropped by split.
     * "/media/renderers/u7" gives four parts and "media/renderers" gives two, so both are false.
     */
    private boolean isRequestOnResourceLevel(final String eventUrl) {
        if (eventUrl != null && !"".equals(eventUrl)) {
            final String[] splittedUrl = eventUrl.split("/");
            if (splittedUrl.length == 3 && StringUtil.isNotBlank(splittedUrl[1]) && StringUtil.isNotBlank(splittedUrl[2])) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * URLDecoder turns %xx escapes into characters and '+' into a space. Null input is logged and
     * returns an empty string. An invalid escape throws IllegalArgumentException, which is not
     * caught here.
     */
    private String decodeUrl(String eventUrl) {
        try {
            eventUrl = URLDecoder.decode(eventUrl, StandardCharsets.UTF_8.name());

        } catch (UnsupportedEncodingException e) {
            Log.w(LOG_TAG, " eventURL was not encoded" + eventUrl);
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, " Event URL is null: " + eventUrl + " " + e.getMessage());
            return "";
        }
        return eventUrl;
    }

    /**
     * The service is looked up by the name "viwiServerService" and cached once found. While it is
     * still null, every call looks it up again.
     */
    private IViwiServerService getViwiServerService() {
        if (mViwiServerService == null) {
            mViwiServerService = (IViwiServerService) ServiceManager.getSystemServiceInterface("viwiServerService");
        }
        return mViwiServerService;
    }

    /**
     * Returns false when the configuration is missing, so error text then goes into the message
     * field.
     */
    private boolean isViwiVersion1_6_0() {
        boolean isViwiVersion160 = false;
        if (mViwiSystemConfiguration != null) {
            isViwiVersion160 = mViwiSystemConfiguration.isViwiVersion1_6_0();
        } else {
            Log.e(LOG_TAG, "getViwiSystemConfiguration() was null");
        }
        return isViwiVersion160;
    }

    /**
     * Starts a timeout message for validating receiving a websocket message from the
     * MIB within a given time range. Closes the websocket if no message was received.
     * @param sess session to validate
     */
    private void startWebsocketMessageValidationTimer(final Session sess) {
        // Without a session, no timer is created, and the socket is never closed for inactivity.
        if (null == sess) {
            Log.w(LOG_TAG, mSocketId + " No session for SubscribeMessageValidationTimer");
            return;
        }

        // The task checks the flag once, ten seconds after the connection, and then stops the
        // timer, whether or not it closed the session.
        mWebsocketMsgValidTimer = new Timer();
        mWebsocketMsgValidTimerTask = new TimerTask() {
            @Override
            public void run() {
                // no websocket message received?
                if (mCloseSocket.get() && sess.isOpen()) {
                    Log.w(LOG_TAG, mSocketId + " No websocket message from MIB received -> Close Socket");
                    sess.close();
                }
                stopWebsocketMessageValidationTimer();
            }
        };
        Log.d(LOG_TAG, mSocketId + " Start validation timer for websocket messages: Timeout = "
                + 10L + " sec");
        mWebsocketMsgValidTimer.schedule(mWebsocketMsgValidTimerTask,
                10000L);
    }

    /**
     * Stops the websocket message validation timer.
     */
    private void stopWebsocketMessageValidationTimer() {
        // Cancel timer if defined
        if (mStopValidTimerDone.get()) {
            return;
        }
        if (mStopValidTimerDone.compareAndSet(false, true)) {
            Log.d(LOG_TAG, mSocketId + " WebsocketMessageValidationTimer is stopped");
            if (null != mWebsocketMsgValidTimerTask) {
                mWebsocketMsgValidTimerTask.cancel();
                mWebsocketMsgValidTimerTask =  null;
            }
    
            if (null != mWebsocketMsgValidTimer) {
                mWebsocketMsgValidTimer.cancel();
                mWebsocketMsgValidTimer.purge();
                mWebsocketMsgValidTimer = null;
            }
        }
    }

    /**
     * Subscriptions are released while the session is still usable, then the session is closed
     * with NO_CLOSE. Map removal and clearing of the session follow in onWebSocketClose.
     */
    public void stop() {
        Log.d(LOG_TAG, "Stoping socket=" + mSocketId);

        Session session = mSession;

        sendUnsubscribeMessagesForAllEvents(session);

        if (null != session) {
            session.close(StatusCode.NO_CLOSE, "ViwiServer closed session");
        }
        Log.d(LOG_TAG, "Stoped socket=" + mSocketId);
    }

    /**
     * Method called when receiving any Frame from the connected remote peer.
     * @param frame The frame received.  This can be a raw reused instance (see WebSocketPolicy), so make a copy if needed.
     * @see WebSocketFrameListener#onWebSocketFrame(Frame)
     */
    @Override
    public void onWebSocketFrame(Frame frame) {

        // Only PING frames are used here, to time client liveness. Text payloads still reach
        // onWebSocketText.
        if (null == frame) {
            return;
        }

        byte opcode = frame.getOpCode();

        switch (opcode) {
            case OpCode.PING:
                handleClientPing();
                break;
            default:
                break; // ignore
        }
    }

    /**
     * Handle client ping and calculate ping interval. If a ping is missing the socket connection is closed: {@link #checkClientPings()}.
     */
    private synchronized void handleClientPing() {
        // The first ping only records its timestamp. Later pings update the interval when the
        // clock has moved forward; an equal or earlier time is only recorded.
        long now = Clock.getSystemClock().getTime();
        if (mClientLastPing > 0 && now > mClientLastPing) {
            // The measured gap is raised to at least 1000 ms.
            long pingInterval = Math.max(now - mClientLastPing, PING_MIN_INTERVAL_MS);
            // Allow to fall back to smaller interval using formula newVal = oldVal * a + newMeasure * (1-a)
            // with a = 0,9
            mClientPingInterval = Math.max(pingInterval, mClientPingInterval * 9 / 10);
            if (mClientPingCount % PING_MISSING_THRESHOLD_NUMBER == 0) {
                Log.d(LOG_TAG, "Ping received, interval: " + mClientPingInterval);
            }
            mClientPingCount++;
        }

        mClientLastPing = now;
    }

    /**
     * Check for missed pings. If the number of missed pings is greater that the specified threshold the socket connection is closed.
     * @return <code>false</code> if the number of missed pings is greater than the specified threshold.
     */
    private synchronized boolean checkClientPings() {
        // Synchronized with handleClientPing, because it is called from other sockets' connect
        // threads. Until two pings have set an interval, it returns true.
        boolean ret = true;
        if (mClientPingInterval > 0) {
            long lastPingDelay = Clock.getSystemClock().getTime() - mClientLastPing;
            // Example: with a 1000 ms interval, the socket counts as dead after more than 10000 ms
            // without a ping.
            if (lastPingDelay > (PING_MISSING_THRESHOLD_NUMBER * mClientPingInterval)) {
                ret = false;
                Log.d(LOG_TAG, "Ping not received for: " + lastPingDelay + ", interval: "
                        + mClientPingInterval + " for: " + mSocketId);
            }
        }

        return ret;
    }

}
