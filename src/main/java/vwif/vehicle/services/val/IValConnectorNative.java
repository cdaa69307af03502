/*
 * Native message link contract: register a callback, send byte payloads tagged by application id,
 * then unregister.
 */
package vwif.vehicle.services.val;

import java.io.IOException;

public interface IValConnectorNative {

    void registerListener(IValMessageCallback objListener, int iLogLevel) throws IOException;

    void unregisterListener();

    void sendMsg(int iAppId, byte[] aData);
}
