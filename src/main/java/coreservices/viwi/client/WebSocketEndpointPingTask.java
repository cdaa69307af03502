/*
 * Keeps a WebSocket session checked: run sends a ping every pingDelay ms through the handler and
 * counts the pings since the last pong, and pongReceived sets the count back to zero. Once at
 * least one pong has arrived, the fourth ping in a row without a pong closes the session and stops
 * rescheduling. Until the first pong, pings go on without limit. start resets the state and begins
 * the cycle, and stop cancels it.
 */
package coreservices.viwi.client;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import mitetec.os.Handler;
import mitetec.util.Log;

import org.eclipse.jetty.websocket.api.Session;

public class WebSocketEndpointPingTask implements Runnable {
  private static final String PING_PAYLOAD = "MOD_JAVA_PING";
  private static final int MAX_PING_ATTEMPTS_IN_ROW = 3;
  
  private String mLogTag = "WebSocketPing-";
  private final String mSessionId;
  private final ViwiServiceClient mServiceClient;
  /**
   * Counts pings since the last pong. It is written both by run on the handler thread and by
   * pongReceived, hence the atomic type.
   */
  private final AtomicInteger mMissedPongCounter = new AtomicInteger();
  private final Handler mHandler;
  private final Session mSession;
  private final long mPingDelay;
  /**
   * These flags are volatile because start, stop and pongReceived may set them from other threads
   * while run reads them.
   */
  private volatile boolean mFirstPongReceived = false;
  private volatile boolean mRunning = false;
  
  public WebSocketEndpointPingTask(ViwiServiceClient serviceClient, Handler handler,
      Session session, long pingDelay) {
    mServiceClient = serviceClient;
    mHandler = handler;
    mSession = session;
    mPingDelay = pingDelay;
    mLogTag += serviceClient.getViwiServiceDefinition();
    // Used only in log lines; the hashCode tells apart sessions that share the same addresses.
    mSessionId = "[local: " + session.getLocalAddress() + ", remote: " + session.getRemoteAddress()
        + ", id: " + session.hashCode() + "]";
  }
  
  @Override
  public void run() {
    if (mRunning) {
      try {
        int missedPongCounterValue = mMissedPongCounter.incrementAndGet();
        
        byte[] pingBytes = PING_PAYLOAD.getBytes();
        ByteBuffer payload = ByteBuffer.wrap(pingBytes);
        mSession.getRemote().sendPing(payload);
        
        // Example after a first pong: pings one to three without a reply give counts 1, 2 and 3
        // and keep rescheduling; the fourth gives 4 > 3 and closes the session.
        if (missedPongCounterValue > MAX_PING_ATTEMPTS_IN_ROW && mFirstPongReceived) {
          Log.w(mLogTag, "[WS]: Restarting connection. Ping attempts without pong: "
              + missedPongCounterValue + " " + mSessionId);
          mRunning = false;
          mSession.close();
          Log.w(mLogTag, "[WS]: Session.close() called. Reconnect will start onWebSocketClose. "
              + mSessionId);
        } else if (!mFirstPongReceived) {
          Log.d(mLogTag, "[WS]: Ping sent, no pong response yet " + mSessionId);
          mHandler.postDelayed(this, mPingDelay);
        } else {
          mHandler.postDelayed(this, mPingDelay);
        }
      } catch (Exception ex) {
        // A ping that failed to send still counts as missed, since the counter rose before
        // sendPing, and the cycle goes on.
        Log.w(mLogTag, "[WS]: Ping sent failed. Reason: " + ex.getMessage() + " " + mSessionId);
        mHandler.postDelayed(this, mPingDelay);
      }
    }
  }
  
  public void start() {
    mMissedPongCounter.set(0);
    mRunning = true;
    mFirstPongReceived = false;
    // Clears any pending run first, so calling start again does not leave two ping chains running.
    mHandler.removeCallbacks(this);
    mHandler.post(this);
  }
  
  public void stop() {
    mRunning = false;
    mHandler.removeCallbacks(this);
  }
  
  public void pongReceived() {
    // getAndSet both resets the count and returns the number of pings sent since the previous
    // pong, which is then logged.
    int counterValue = mMissedPongCounter.getAndSet(0);
    mFirstPongReceived = true;
    Log.d(mLogTag, "[WS]: Pong received " + counterValue + " " + mSessionId);
  }
  
}
