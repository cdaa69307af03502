package coreservices.viwi.sockets;

import mitetec.util.Log;

import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * ViwiSocketClient manages life-cycle of Jetty Web Socket Client.
 * Mainly it's used for
 *     using the client when creating/subscription a new service client,
 *     stopping the client when removing the service client.
 *
 *   A single WebSocketClient instance is shared across the connections.
 */
public class ViwiSocketClient {

    private final String LOG_TAG = ViwiSocketClient.class.getSimpleName();
    private WebSocketClient mWebSocketClient;

    /**
     * ViwiSocketClient Class Constructor
     */
    public ViwiSocketClient(){
        // The client is only created here; start() must be called before it is used.
        mWebSocketClient = new WebSocketClient();
    }

    /**
     * Starts the Web Socket client; on failure it is destroyed and replaced by a new one.
     */
    public void start() {
        try
        {
            Log.d(LOG_TAG, "Starting WebSocketClient Client");
            mWebSocketClient.start();
        }
        catch (Exception ex)
        {
            Log.wtf(LOG_TAG, "Failed to start the Jetty WebSocket client", ex);
            // After a failed start, the old instance is destroyed and replaced, so any reference
            // obtained earlier from get() is stale; call get() again.
            mWebSocketClient.destroy();
            mWebSocketClient = new WebSocketClient();
        }
    }

    /**
     * Stops the Web Socket client on a separate thread.
     */
    public void stop() {
        // Stopping runs on its own thread, so the caller never blocks on Jetty shutdown; stop()
        // returns before the client has stopped, and failures are only logged.
        new Thread("StopWebSocketClient")
        {
            @Override
            public void run()
            {
                try
                {
                    Log.d(LOG_TAG, "Stop WebSocket Client");
                    // The field is read when the thread runs, so a client swapped in by start() in
                    // the meantime is the one stopped.
                    mWebSocketClient.stop();
                }
                catch (Exception ex)
                {
                    Log.e(LOG_TAG, "Failed to stop the WebSocket Client", ex);
                }
            }
        }.start();
    }

    /**
     * Returns the web socket client.
     */
    public WebSocketClient get() {
        return mWebSocketClient;
    }
}
