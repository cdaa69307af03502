/*
 * Pairs one native connector, chosen by channel, with the input and output stream adapters built
 * around it. start registers the input stream as the connector's message listener, so incoming
 * messages become readable bytes. Frames written to the output stream go out through the
 * connector's sendMsg. stop unregisters the listener. Both streams are created once in the
 * constructor and returned as they are.
 */
package coreservices.vehicle.icas;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mitetec.util.Log;

import vwif.vehicle.services.val.IValConnectorNative;
import vwif.vehicle.services.val.ara.ConnectorNativeARA;
import vwif.vehicle.services.val.bap.ConnectorNativeBAP;
import vwif.vehicle.services.val.diagara.ConnectorNativeDiagARA;
import vwif.vehicle.services.val.sys.ConnectorNativeSYS;

public class ICASValConnection {

    private final IValConnectorNative mConnector;
    private final ICASOutputStream mOutputStream;
    private final ICASInputStream mInputStream;

    public ICASValConnection(VehicleConnectorICAS.ConnectorChannel connectorChannel) {
        switch (connectorChannel) {
            case ARA_COM:
                mConnector = new ConnectorNativeARA();
                break;
            case BAP:
                mConnector = new ConnectorNativeBAP();
                break;
            case DIAG_ARA:
                mConnector = new ConnectorNativeDiagARA();
                break;
            case SYS_ICAS:
                mConnector = new ConnectorNativeSYS();
                break;
            default:
                // Reached only by an enum value that has no case above.
                throw new RuntimeException("Unknown channel: " + connectorChannel);
        }

        mInputStream = new ICASInputStream(connectorChannel);
        mOutputStream = new ICASOutputStream(mConnector);
    }

    public void start() throws IOException {
        // The second argument is 4 in debug builds and 1 otherwise.
        mConnector.registerListener(mInputStream,
                // Enable Verbose logging for debug builds
                (Log.isDebug()) ? 4 : 1);
    }

    public void stop() throws IOException {
        mConnector.unregisterListener();
    }

    public InputStream getInputStream() throws IOException {
        return mInputStream;
    }

    public OutputStream getOutputStream() throws IOException {
        return mOutputStream;
    }
}
