/*
 * Connects to a local TCP port for vehicle-side or system-side channel names through a
 * SocketConnector, which passes the socket's streams to the listener. Ports come from environment
 * variables when those are set, otherwise from the defaults here. open drops any earlier listener
 * and connector before starting a new one. close stops the connector before notifying and clearing
 * the listener.
 */
package coreservices.vehicle;

import java.io.IOException;

import mitetec.util.Log;

/**
 * Acts as a Connector for Socket-communication
 *    * Socket Communication (local host)
 */
public class VehicleConnectorTestEnv implements IVehicleConnector {
    private static final String DEFAULT_VEHICLE_CONNECTOR_ADDRESS = "127.0.0.1";
    private static final String DEFAULT_SYSTEM_CONNECTOR_ADDRESS = "127.0.0.1";
    private static final String DEFAULT_VEHICLE_CONNECTOR_PORT = "14042";
    private static final String DEFAULT_SYSTEM_CONNECTOR_PORT = "14043";
    private String LOG_TAG = "VehicleConnectorTestEnv";

    private SocketConnector mConnector;
    private IVehicleConnectionListener mVehicleConnectionListener;
    private String mConnAddr = DEFAULT_VEHICLE_CONNECTOR_ADDRESS + ":" + DEFAULT_VEHICLE_CONNECTOR_PORT;

    @Override
    public void open(String channel, IVehicleConnectionListener listener) throws IOException {
        String vConnPort;
        String sConnPort;
        if (null == channel) {
            Log.e(LOG_TAG, "INVALID CHANNEL DEFINED: " + channel);
        } else {
            // Several names share one address: the four vehicle-side names map to the vehicle port
            // and the two system-side names to the system port.
            switch (channel) {

                case "ConnectorOcuVehicle":
                case "ConnectorIcasAraCom":
                case "ConnectorIcasBap":
                case "ConnectorIcasDiagAraCom":
                {
                    LOG_TAG = "VehicleConnector.VEHICLE";
                    // When set, ValConnectorPort replaces the default vehicle port 14042.
                    vConnPort = System.getenv("ValConnectorPort");
                    if (vConnPort != null) {
                        mConnAddr = DEFAULT_VEHICLE_CONNECTOR_ADDRESS + ":" + vConnPort;
                    } else {
                        mConnAddr = DEFAULT_VEHICLE_CONNECTOR_ADDRESS + ":" + DEFAULT_VEHICLE_CONNECTOR_PORT;
                    }
                    break;
                }

                case "ConnectorIcasSystem":
                case "ConnectorOcuSystem":
                {
                    LOG_TAG = "VehicleConnector.SYSTEM";
                    // When set, SysCompConnectorPort replaces the default system port 14043.
                    sConnPort = System.getenv("SysCompConnectorPort");
                    if (sConnPort != null) {
                        mConnAddr = DEFAULT_SYSTEM_CONNECTOR_ADDRESS + ":" + sConnPort;
                    } else {
                        mConnAddr = DEFAULT_SYSTEM_CONNECTOR_ADDRESS + ":" + DEFAULT_SYSTEM_CONNECTOR_PORT;
                    }
                    break;
                }
                // An unknown name keeps the address from the previous call, which at first is the
                // vehicle default.
                default: {
                    Log.e(LOG_TAG, "INVALID CHANNEL DEFINED: " + channel);
                    break;
                }
            }
        }
        // A null listener skips the connect step, so only the log tag and address may have
        // changed.
        if (listener != null) {
            if (mVehicleConnectionListener != null) {
                mVehicleConnectionListener.onConnectionClosed();
            }
            mVehicleConnectionListener = listener;
            if (mConnector != null) {
                mConnector.close();
            }
            // The connector receives the listener directly and calls it from its own thread once
            // the socket opens.
            mConnector = new SocketConnector(LOG_TAG, mConnAddr, mVehicleConnectionListener);
            mConnector.open();
        }
    }

    @Override
    public void close() throws IOException {
        // The socket is closed before the listener hears onConnectionClosed.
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
}
