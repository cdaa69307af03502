/*
 * Bridges the connector interface to the val_sys native library, loaded when the class
 * initializes. Each public method forwards to a private synchronized native method, serializing
 * calls per instance.
 */
package vwif.vehicle.services.val.sys;

import java.io.IOException;

import vwif.vehicle.services.val.IValConnectorNative;
import vwif.vehicle.services.val.IValMessageCallback;

public class ConnectorNativeSYS implements IValConnectorNative {

    static {
        // This load is not guarded, so a failure aborts class initialization and the class cannot
        // be used.
        System.loadLibrary("val_sys");
    }

    @Override
    public void registerListener(IValMessageCallback objListener, int iLogLevel)
            throws IOException {
        try {
            register(objListener, iLogLevel);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public void unregisterListener() {
        unregister();
    }

    @Override
    public void sendMsg(int iAppId, byte[] aData) {
        // Sends the whole array, passing its length as message size; aData must not be null.
        write(iAppId, aData.length, aData);
    }

    private synchronized native int register(IValMessageCallback objListener, int iLogLevel) throws Exception;

    private synchronized native int unregister();

    private synchronized native int write(int iAppId, int iMsgSize, byte[] aData);
}
