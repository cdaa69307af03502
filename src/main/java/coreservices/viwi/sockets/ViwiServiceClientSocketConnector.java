/*
 * Binds one Jetty websocket to a ViwiServiceClient. On connect it sets up the session, reports
 * WS_CONNECTED and sends any pending subscriptions. Text frames are split into separate messages
 * and passed to the client one by one. On close it stops the ping task and, if the client is still
 * running, reports the disconnect and starts reconnecting. Pong frames are forwarded to the ping
 * task, which setWebSocketPingTask swaps out.
 */
package coreservices.viwi.sockets;

import coreservices.viwi.ViwiServiceUtil;
import coreservices.viwi.client.ViwiServiceClient;
import coreservices.viwi.client.WebSocketEndpointPingTask;

import java.util.List;

import mitetec.util.Log;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.api.WebSocketFrameListener;
import org.eclipse.jetty.websocket.api.extensions.Frame;

/**
 * ViwiServiceClientSocketConnector provides the Java Socket API for monitoring/maintaining web-socket connectivity.
 * This class is associated with a ViwiServiceClient and notifies it about websocket connect, disconnect, and message receipt.
 */
public class ViwiServiceClientSocketConnector extends WebSocketAdapter implements WebSocketFrameListener {

    private static final int MAX_MESSAGE_TEXT_LENGTH = 256 * 1024; // Allow max text message = 262144 bytes
    private ViwiServiceClient mViwiServiceClient;
    /**
     * Each connector's log tag ends with its service definition, so logs from several clients can
     * be told apart.
     */
    private String mLogTag = ViwiServiceClientSocketConnector.class.getSimpleName();
    private String mSessionId;
    private WebSocketEndpointPingTask mWebSocketEndpointPingTask;

    public ViwiServiceClientSocketConnector(ViwiServiceClient viwiServiceClient) {
        mViwiServiceClient = viwiServiceClient;
        mLogTag += "/" + mViwiServiceClient.getViwiServiceDefinition();
    }

    @Override
    public void onWebSocketConnect(Session session) {
        super.onWebSocketConnect(session);
        // Stays null until a connection is made, so close or error logs written before that show
        // "null".
        mSessionId = "[local: " + session.getLocalAddress() + ", remote: " + session.getRemoteAddress() + ", id: " + session.hashCode() + "]" ;
        Log.d(mLogTag,(mSessionId + " Socket Connected" + " with remote address=" + session.getRemoteAddress()) + "," + mSessionId);
        // A Long.MAX_VALUE idle timeout stops Jetty from closing quiet connections, so liveness
        // depends on the ping task.
        getSession().setIdleTimeout(Long.MAX_VALUE);
        getSession().getPolicy().setMaxTextMessageSize(MAX_MESSAGE_TEXT_LENGTH);
        // The connected status is reported before the pending subscriptions are sent.
        mViwiServiceClient.notifyViwiServiceStatus(ViwiServiceClient.ViwiCommunicationState.WS_CONNECTED, true);
        mViwiServiceClient.subscribeForPendingSubscriptions();
    }

    @Override
    public void onWebSocketText(String message) {
        // Extract each JSON object and process them separately.
        List<String> msgList = ViwiServiceUtil.getViwiMessagesFromConcatination(message);
        // One text frame may hold several concatenated messages, and they are handled in arrival
        // order.
        for (String msg : msgList) {
            mViwiServiceClient.processAndNotifySubscribeResponse(msg);
        }
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        super.onWebSocketClose(statusCode, reason);
        Log.d(mLogTag,mSessionId + " Socket Closed" + " [status=" + statusCode + ", reason=" + reason + "]");
        // Stop pinging
        if (null != mWebSocketEndpointPingTask) {
            mWebSocketEndpointPingTask.stop();
        }
        // reconnect
        if (mViwiServiceClient.isViwiServiceClientRunning()) {
            // Only a running client reconnects, so closing the socket of a stopped client does not
            // start a reconnection loop.
            mViwiServiceClient.notifyViwiServiceStatus(ViwiServiceClient.ViwiCommunicationState.WS_CONNECTED, false);
            mViwiServiceClient.startWebSocketReconnectionTask();
        }
    }

    @Override
    public void onWebSocketError(Throwable error) {
        super.onWebSocketError(error);
        Log.e(mLogTag, mSessionId + " Exception thrown on websocket: " + error.getMessage());
    }

    @Override
    public void onWebSocketFrame(Frame frame) {
        if (frame == null) {
            return;
        }
        // Opcodes 9 and 10 are the RFC 6455 ping and pong control frames. All other frames are
        // ignored here.
        byte opcode = frame.getOpCode();
        switch (opcode) {
            case 9: // PING
                Log.d(mLogTag, "Ping received " + mSessionId);
                // No need to reply (will automatically reply)
                break;
            case 10: // PONG
                if (null != mWebSocketEndpointPingTask) {
                    mWebSocketEndpointPingTask.pongReceived();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The old task is stopped before the new one starts, so at most one task is active per
     * connector. Passing null just stops the current task.
     */
    public void setWebSocketPingTask(WebSocketEndpointPingTask webSocketEndpointPingTask) {
        // Stop and delete old task
        if (null != mWebSocketEndpointPingTask) {
            mWebSocketEndpointPingTask.stop();
        }
        // Set and start new task
        mWebSocketEndpointPingTask = webSocketEndpointPingTask;
        if (null != mWebSocketEndpointPingTask) {
            mWebSocketEndpointPingTask.start();
        }
    }

}
