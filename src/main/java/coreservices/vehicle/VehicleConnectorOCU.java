/*
 * Connects the vehicle service to one of two IPC channels, chosen by name, and hands the streams
 * to a listener. open picks the receiver and sender ids, retires any previous listener and
 * Connector, and starts a new Connector thread. That thread builds an OSALIPC with those ids and
 * passes its streams to the listener. close stops the thread and the channel first, then tells the
 * listener the connection is gone.
 */
package coreservices.vehicle;

import java.io.IOException;

import mitetec.util.Log;

public class VehicleConnectorOCU implements IVehicleConnector {
    /**
     * Static, so choosing a channel in open renames the tag for every instance.
     */
    private static String LOG_TAG = "VehicleConnector";

    private Connector mConnector;
    private IVehicleConnectionListener mVehicleConnectionListener;
    private int mReceiver;
    private int mSender;

    @Override
    public void open(String channel, IVehicleConnectionListener listener) throws IOException {
        // The vehicle channel uses receiver 23 and sender 24, and the system channel uses 25 for
        // both. An unknown name is only logged and keeps the ids from the previous call, or 0 on a
        // new instance.
        if ("ConnectorOcuVehicle".equals(channel)) {
            LOG_TAG = "VehicleConnector.VEHICLE";
            mReceiver = 23;
            mSender = 24;
        } else if ("ConnectorOcuSystem".equals(channel)) {
            LOG_TAG = "VehicleConnector.SYSTEM";
            mReceiver = 25;
            mSender = 25;
        } else {
            Log.e(LOG_TAG, "INVALID CHANNEL DEFINED: " + channel);
        }
        // A null listener leaves any existing connection and listener untouched.
        if (listener != null) {
            if (mVehicleConnectionListener != null) {
                // The old listener is told the connection is closing before it is replaced and
                // before its Connector is stopped.
                mVehicleConnectionListener.onConnectionClosed();
            }
            mVehicleConnectionListener = listener;
            if (mConnector != null) {
                mConnector.close();
            }
            mConnector = new Connector();
            mConnector.open();
        }
    }

    @Override
    public void close() throws IOException {
        // The Connector is shut down before the listener is notified and cleared.
        if (mConnector != null) {
            mConnector.close();
            mConnector = null;
        }
        if (mVehicleConnectionListener != null) {
            mVehicleConnectionListener.onConnectionClosed();
            mVehicleConnectionListener = null;
        }
    }

    public void pause() {

    }

    public void resume() {

    }

    private class Connector extends Thread {
        private static final int SHUTDOWN_TIMEOUT = 30000;

        private OSALIPC mSocket;

        public Connector() {
            super(VehicleConnectorOCU.class.getName());
        }

        public void open() throws IOException {
            start();
        }

        /**
         * Interrupts and joins the thread, then stops the channel and calls the static
         * OSALIPC.close. A second join, bounded by 30000 ms, only logs if the thread is still
         * alive.
         */
        public void close() throws IOException {
            interrupt();
            try {
                join();
            } catch (InterruptedException e) {
                Log.d(LOG_TAG, "join was interrupted:" + e.getMessage());
            }
            if (null != mSocket) {
                Log.d(LOG_TAG, "Closing channel");
                mSocket.stop();
                mSocket = null;
                OSALIPC.close();
                Log.d(LOG_TAG, "Channel has been closed");
            }
            try {
                join(SHUTDOWN_TIMEOUT);
                if (isAlive()) {
                    Log.e(LOG_TAG, "Cannot shutdown VehicleConnector");
                }
            } catch (InterruptedException e) {
                Log.d(LOG_TAG, "join(SHUTDOWN_TIMEOUT) was interrupted:" + e.getMessage());
            }
        }

        @Override
        public void run() {
            while (!isInterrupted()) {
                Log.d(LOG_TAG, "Opening channel ");
                mSocket = new OSALIPC(mReceiver, mSender);
                mSocket.start();
                // Copied into a local so that a concurrent close clearing the field cannot make it
                // null between the check and the call.
                IVehicleConnectionListener listener = mVehicleConnectionListener;
                if (listener != null) {
                    try {
                        listener.onConnectionEstablished(mSocket.getInputStream(), mSocket.getOutputStream());
                    } catch (IOException e) {
                        Log.e(LOG_TAG, e.getMessage());
                        Log.d(LOG_TAG, "Closing channel");
                        OSALIPC.close();
                        Log.d(LOG_TAG, "Channel has been closed");
                    }
                    // The loop ends after one handover, whether or not the listener threw.
                    break;
                } else {
                    // With no listener the new channel is stopped, and the loop tries again after
                    // ten seconds.
                    mSocket.stop();
                }
                try {
                    Thread.sleep(10000L);
                } catch (InterruptedException e) {
                    Log.d(LOG_TAG, "Channel has been closed");
                    break;
                }
            }
        }
    }
}
