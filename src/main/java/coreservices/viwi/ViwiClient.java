/*
 * Wraps a Jetty HttpClient whose worker threads come from a QueuedThreadPool named after the log
 * tag, so threads can be told apart per client. Callers construct it, call start before sending
 * through getHttpClient, and call stop when done; a failed start leaves a fresh, unstarted client
 * in place, so isHttpClientRunning then reports false.
 */
package coreservices.viwi;

import mitetec.util.Log;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class ViwiClient {

    private static final int MAX_CONNECTIONS_PER_DESTINATION_DEFAULT = 64;
    private final String LOG_TAG;

    /**
     * Http Client. It is created to send or receive data from client
     */
    private HttpClient mHttpClient;

    public ViwiClient(String logName) {
        // Defaults to 64 connections per destination; an idle timeout of 0 keeps Jetty's own idle
        // timeout because the value is only applied when positive.
        this(logName, MAX_CONNECTIONS_PER_DESTINATION_DEFAULT, 0);
    }

    public ViwiClient(String logName, int maxConnectionsPerDestination, int connectionIdleTimeout) {
        // For example, logName "push" gives the tag and thread-pool name ViwiClient-push.
        LOG_TAG = ViwiClient.class.getSimpleName() +  "-" + logName;

        mHttpClient = new HttpClient();
        QueuedThreadPool queuedThreadPool = new QueuedThreadPool();
        queuedThreadPool.setName(LOG_TAG);
        mHttpClient.setExecutor(queuedThreadPool);
        if (connectionIdleTimeout > 0) {
            mHttpClient.setIdleTimeout(connectionIdleTimeout);
        }
        mHttpClient.setMaxConnectionsPerDestination(maxConnectionsPerDestination);
    }

    public void start() {
        try {
            Log.d(LOG_TAG, "Starting Http Client");
            mHttpClient.start();
        } catch (Exception e) {
            Log.wtf(LOG_TAG, "Failed to start the Jetty client", e);
            // crash is avoided; the failed client is replaced by a new, not yet started instance
            mHttpClient.destroy();
            mHttpClient = new HttpClient();
        }
    }

    /**
     * Returns immediately; the client may still report running until the background thread has
     * finished stopping it.
     */
    public void stop() {
        // stop is time consuming, so it is done asynchronously
        new Thread("StopHttpClient") {
            @Override
            public void run() {
                try {
                    Log.d(LOG_TAG, "Stop Http Client");
                    mHttpClient.stop();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Failed to stop the Http Client", e);
                }
            }
        }.start();
    }

    public HttpClient getHttpClient() {
        return mHttpClient;
    }

    public boolean isHttpClientRunning() {
        return mHttpClient.isRunning();
    }
}
