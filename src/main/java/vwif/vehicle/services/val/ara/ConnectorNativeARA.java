/*
 * Bridges the connector interface to the val_ara native library, loaded once when the class
 * initializes. Each public method forwards to a private synchronized native method, so calls on
 * one instance run one at a time.
 */
package vwif.vehicle.services.val.ara;

import java.io.IOException;

import mitetec.util.Log;

import vwif.vehicle.services.val.IValConnectorNative;
import vwif.vehicle.services.val.IValMessageCallback;

public class ConnectorNativeARA implements IValConnectorNative {

    private static final String LOG_TAG = ConnectorNativeARA.class.getSimpleName();

    static {
        // A load failure is only logged, so the class still initializes, but later native calls
        // then throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("val_ara");
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Error loading native library", e);
        }
    }

    @Override
    public void registerListener(IValMessageCallback objListener, int iLogLevel)
            throws IOException {
        try {
            register(objListener, iLogLevel);
        } catch (Exception e) {
            // Any exception from native registration reaches callers as an IOException with the
            // original as cause.
            throw new IOException(e);
        }
    }

    @Override
    public void unregisterListener() {
        unregister();
    }

    @Override
    public void sendMsg(int iAppId, byte[] aData) {
        write(iAppId, aData.length, aData);
    }

    private synchronized native int register(IValMessageCallback objListener, int iLogLevel) throws Exception;

    private synchronized native int unregister();

    private synchronized native int write(int iAppId, int iMsgSize, byte[] aData);
}
