/*
 * Bridges the connector interface to the val_bap native library, loaded once at class
 * initialization. Registration, unregistration and sending each go to a private synchronized
 * native method, so they are serialized per instance.
 */
package vwif.vehicle.services.val.bap;

import java.io.IOException;

import mitetec.util.Log;

import vwif.vehicle.services.val.IValConnectorNative;
import vwif.vehicle.services.val.IValMessageCallback;

public class ConnectorNativeBAP implements IValConnectorNative {

    private static final String LOG_TAG = ConnectorNativeBAP.class.getSimpleName();

    static {
        // Catching Throwable keeps class initialization alive when loading fails; the failure is
        // only logged.
        try {
            System.loadLibrary("val_bap");
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Error loading native library", e);
        }
    }

    @Override
    public void registerListener(IValMessageCallback objListener, int iLogLevel) throws IOException {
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
    public void sendMsg(int iId, byte[] aData) {
        // The size passed is the full array length, e.g. 16 for a 16-byte array, so aData must not
        // be null.
        write(iId, aData.length, aData);
    }

    private synchronized native int register(IValMessageCallback listener, int logLevel) throws Exception;

    private synchronized native int unregister();

    private synchronized native int write(int appId, int length, byte[] buffer);
}
