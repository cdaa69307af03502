package coreservices.viwi.sockets;

import coreservices.viwi.ViwiServiceRegister;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import mitetec.util.Log;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketFrame;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.api.extensions.Frame;
import org.eclipse.jetty.websocket.common.frames.PongFrame;

/**
 * Handles sending ping request to the ServiceRegistration WebSocket,
 * and monitoring whether the Pong responses received from it.
 *
 */
@WebSocket
public class ViwiServiceRegisterSocket {
    private static final String LOG_TAG = ViwiServiceRegisterSocket.class.getSimpleName();
    private String mSocketId;
    private Session mSession = null;
    private Timer mSocketPingTimer = null;
    private TimerTask mSocketPingTimerTask = null;
    /**
     * Goes up per ping sent and down per matching pong. With 5-second pings at 0, 5 and 10 s all
     * unanswered, the count reaches 3, and the tick at 15 s declares the connection dead.
     */
    private final AtomicInteger mMissedPongCounter = new AtomicInteger();
    /**
     * Set by the first caller of stop-and-restart, whether that is onClose, onError or the timer
     * thread; it is cleared only in startPingTimer.
     */
    private volatile boolean mStopPingTimerDone;
    private static final long   DEFAULT_PING_TIMER_SEC = 5;
    private static final int MISSED_PONG_COUNTER = 3;
    private static final String PING_PAYLOAD = "OCU_PING";

    @OnWebSocketConnect
    public void onConnect(Session sess)
    {
        mSession = sess;
        mSocketId = "[" + sess.getLocalAddress().toString() + "]";
        Log.d(LOG_TAG, "MSG VEH VIWI REG SOCKET TO: " + mSocketId + " Connected");
        // Start PING- PONG communication
        startPingTimer();
    }

    @OnWebSocketClose
    public void onClose(int statusCode, String reason)
    {
        Log.d(LOG_TAG, "MSG VEH VIWI REG SOCKET TO: " + mSocketId + " Closed" + " [" + statusCode + "] " + reason);
        stopPingTimerAndRestartRegistration(false);
        // Cleared after the stop so that later sendPing calls see no session.
        mSession = null;
    }

    @OnWebSocketError
    public void onError(Throwable error)
    {
        Log.d(LOG_TAG, "MSG VEH VIWI REG SOCKET TO: " + mSocketId + " Error - " +  error.getMessage());
        stopPingTimerAndRestartRegistration(false);
    }

    @OnWebSocketFrame
    public void onFrame(Frame frame)
    {
        if (frame instanceof PongFrame)
        {
            // Get the Payload of the controlFrame
            String payload = ((PongFrame)frame).getPayloadAsUTF8();
            // Only pongs that echo PING_PAYLOAD reduce the counter; any other pong leaves it
            // unchanged.
            if (PING_PAYLOAD.contentEquals(payload))
            {
                // Valid pong received then decrement the mMissedPongCounter
                int trialCounter = mMissedPongCounter.decrementAndGet();
                Log.d(LOG_TAG, "MSG VEH VIWI REG SOCKET FROM: " + mSocketId + " Recieved Pong message - MissedPong = " + trialCounter );
            }
        }
    }

    /**
     * Start or Restart a new ping timer.
     */
    private void startPingTimer() {
        // Restarting cancels the previous task and timer so that only one ping thread runs.
        if (mSocketPingTimer != null )
        {
            Log.d(LOG_TAG, "REG SOCKET: " + mSocketId + " Restart Ping Timer");
            mSocketPingTimerTask.cancel();
            mSocketPingTimer.cancel();
        }
        // Re-arms the one-shot stop guard for this new timer.
        mStopPingTimerDone = false;
        // Reset ping counter
        mMissedPongCounter.set(0);
        mSocketPingTimer = new Timer();
        mSocketPingTimerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                sendPing();
            }
        };
        // Start ping timer with 5 seconds time period
        mSocketPingTimer.schedule(mSocketPingTimerTask, 0, DEFAULT_PING_TIMER_SEC * 1000);
        Log.d(LOG_TAG, "REG SOCKET: " + mSocketId + " Start Ping Timer with " +
                DEFAULT_PING_TIMER_SEC + "sec period");
    }


    /**
     * Send a PING message to the session. If no Pong response is received
     * from the session (matched on mMissedPongCounter), it assumes that the
     * connection is dead and restart the registration process.
     */
    private void sendPing() {
        if (null != mSession && mSession.isOpen())
        {
            int missedPongs = mMissedPongCounter.get();
            // The check comes before the increment, so death is declared on the tick after the
            // third unanswered ping, not when it is sent.
            if (missedPongs >= MISSED_PONG_COUNTER) {
                Log.d(LOG_TAG, "MSG VEH VIWI REG SOCKET TO: " + mSocketId + " Dead Connection - MissedPong = " + missedPongs );
                // Dead Connection detected, which needs
                // to cancel the socket ping timer and re-register the dead service.
                stopPingTimerAndRestartRegistration(true);
                return;
            }
            int trialCounter = mMissedPongCounter.incrementAndGet();
            try
            {
                // Send Ping frame with short payload.
                ByteBuffer payload = ByteBuffer.wrap(PING_PAYLOAD.getBytes());
                mSession.getRemote().sendPing(payload);
                Log.d(LOG_TAG, "MSG VEH VIWI REG SOCKET TO: " + mSocketId + " Send Ping message - Trials " + trialCounter);
            }
            catch (Exception ex)
            {
                Log.w(LOG_TAG, "MSG VEH VIWI REG SOCKET TO: " + mSocketId + " Send Ping message  - Error reason " + ex.getMessage());
                // A failed send is treated like a dead connection: the session is closed and
                // registration restarts.
                stopPingTimerAndRestartRegistration(true);
            }
        }
        else
        {
            Log.w(LOG_TAG, "MSG VEH VIWI REG SOCKET TO: " + mSocketId + " Send Ping message Fail - Connection closed");
            // The session is already gone, so nothing is closed and only the restart runs.
            stopPingTimerAndRestartRegistration(false);
        }
    }


    /**
     * Stop the Ping Timer task and the timer, and restart the registration to re-establish the registration for the ServiceType.
     * @param bCloseSession whether the open socket session is closed as well
     */
    private void stopPingTimerAndRestartRegistration( boolean bCloseSession ) {
        // Cover race condition by checking the status.
        if (false == mStopPingTimerDone)
        {
            mStopPingTimerDone = true;
            Log.d(LOG_TAG, "REG SOCKET: " + mSocketId + " Stop Timer, Restart Registration");
            if (null != mSocketPingTimerTask) {
                mSocketPingTimerTask.cancel();
                mSocketPingTimerTask = null;
                Log.d(LOG_TAG, "REG SOCKET: " + mSocketId + " Cancel TimerTask");
            }
            // Stop SocketPingTimer
            if (null != mSocketPingTimer) {
                mSocketPingTimer.cancel();
                // Purge drops the cancelled tasks from the timer's queue.
                mSocketPingTimer.purge();
                mSocketPingTimer = null;
                Log.d(LOG_TAG, "REG SOCKET: " + mSocketId + " Cancel SocketPingTimer");
            }
            // If necessary close the socket session.
            if( bCloseSession && null != mSession && mSession.isOpen() ) {
                Log.d(LOG_TAG, "REG SOCKET: " + mSocketId + " close Session");
                // When the resulting close event reaches onClose, the guard is already set, so
                // registration is not restarted twice.
                mSession.close();
            }
            // Restart the Service Registration
            if ( ViwiServiceRegister.getInstance().isMibAwake() ) {
                Log.d(LOG_TAG, "REG SOCKET: " + mSocketId + " restart ServiceRegistration");
                ViwiServiceRegister.getInstance().restartServiceRegistration(null);
            }
        }
    }
}
