/*
 * Maps a connector name to one of four channels. On open with a listener, it starts a background
 * thread that builds the ICAS connection and hands its input and output streams to that listener.
 * Opening again first notifies the previous listener and stops the previous thread. close stops
 * the thread and its connection, then tells the listener. The thread reads the channel and
 * listener from this object's fields, so open sets both before starting it.
 */
package coreservices.vehicle.icas;

import coreservices.vehicle.IVehicleConnectionListener;
import coreservices.vehicle.IVehicleConnector;

import java.io.IOException;

import mitetec.util.Log;

/**
 * VehicleConnectorICAS is responsible for the ICAS connection to the current active channel.
 * It initializes appropriate connection on open-command and links the commands and methods to the connection.
 */
public class VehicleConnectorICAS implements IVehicleConnector {

    public enum ConnectorChannel {
        ARA_COM, BAP, DIAG_ARA, SYS_ICAS
    }

    /**
     * Not final: open replaces it per channel, and the inner thread logs with whatever value it
     * holds at the time.
     */
    private String LOG_TAG = "VehicleConnector";
    private IVehicleConnectionListener mVehicleConnectionListener;
    private Connector mConnector;
    private ConnectorChannel mConnectorChannel;

    /**
     * Open a new connection.
     */
    @Override
    public void open(String aConnectorChannel, final IVehicleConnectionListener aListener) throws IOException {
        // An unknown name throws before the listener or connection is touched.
        if ("ConnectorIcasAraCom".equals(aConnectorChannel)) {
            LOG_TAG = "VehicleConnector.ARA_COM";
            mConnectorChannel = ConnectorChannel.ARA_COM;
        } else if ("ConnectorIcasBap".equals(aConnectorChannel)) {
            LOG_TAG = "VehicleConnector.BAP";
            mConnectorChannel = ConnectorChannel.BAP;
        } else if ("ConnectorIcasDiagAraCom".equals(aConnectorChannel)) {
            LOG_TAG = "VehicleConnector.DIAG_ARA";
            mConnectorChannel = ConnectorChannel.DIAG_ARA;
        } else if ("ConnectorIcasSystem".equals(aConnectorChannel)) {
            LOG_TAG = "VehicleConnector.SYS_ICAS";
            mConnectorChannel = ConnectorChannel.SYS_ICAS;
        } else {
            Log.e(LOG_TAG, "INVALID CHANNEL DEFINED: " + aConnectorChannel);
            throw new IllegalArgumentException("Invalid channel defined: " + aConnectorChannel);
        }

        // With a null listener only the channel and log tag change, and no connection is opened.
        if (aListener != null) {
            if (mVehicleConnectionListener != null) {
                mVehicleConnectionListener.onConnectionClosed();
            }
            mVehicleConnectionListener = aListener;
            if (mConnector != null) {
                mConnector.close();
            }
            mConnector = new Connector();
            mConnector.open();
        }
    }

    /**
     * Close the channel.
     */
    @Override
    public void close() throws IOException {
        // The connection thread is stopped first, then the listener is told and cleared.
        if (mConnector != null) {
            mConnector.close();
            mConnector = null;
        }
        if (mVehicleConnectionListener != null) {
            mVehicleConnectionListener.onConnectionClosed();
            mVehicleConnectionListener = null;
        }
    }

    private class Connector extends Thread {
        private static final int SHUTDOWN_TIMEOUT = 30000;
        private ICASValConnection mSocket;

        public Connector() {
            super(VehicleConnectorICAS.class.getName());
        }

        public void open() throws IOException {
            start();
        }

        public void close() throws IOException {
            // The untimed join waits until run() has returned. Only after that is the connection
            // it created stopped.
            interrupt();
            try {
                join();
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "join was interrupted:", e);
            }
            if (null != mSocket) {
                Log.d(LOG_TAG, "Closing channel");
                mSocket.stop();
                mSocket = null;
                Log.d(LOG_TAG, "Channel has been closed");
            }
            try {
                join(SHUTDOWN_TIMEOUT);
                if (isAlive()) {
                    Log.e(LOG_TAG, "Cannot shutdown VehicleConnector");
                }
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "join(SHUTDOWN_TIMEOUT) was interrupted:", e);
            }
        }

        @Override
        public void run() {
            try {
                // Each attempt creates a new connection. Without a listener, it is stopped and
                // retried after 10 seconds, and an interrupt during that sleep ends the loop. With
                // a listener, the streams are handed over once and the loop ends.
                while (!isInterrupted()) {
                    Log.d(LOG_TAG, "Opening channel " );
                    mSocket = new ICASValConnection(mConnectorChannel);
                    mSocket.start();
                    // A local copy, so the listener cannot become null between the check and the
                    // call.
                    final IVehicleConnectionListener listener = mVehicleConnectionListener;
                    if (listener != null) {
                        try {
                            // After the handover the thread exits while the connection stays
                            // registered in mSocket until close().
                            listener.onConnectionEstablished(mSocket.getInputStream(), mSocket.getOutputStream());
                        } catch (IOException e) {
                            Log.e(LOG_TAG, e.getMessage());
                            Log.d(LOG_TAG, "Closing channel");
                            mSocket.stop();
                            Log.d(LOG_TAG, "Channel has been closed");
                        }
                        break;
                    } else {
                        mSocket.stop();
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            Log.d(LOG_TAG, "Channel has beend closed");
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                // An IOException from starting or stopping the connection ends the thread; it is
                // only logged.
                Log.e(LOG_TAG, "Error in VAL connection", e);
            }
        }
    }
}
