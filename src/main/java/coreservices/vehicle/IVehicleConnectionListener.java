package coreservices.vehicle;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface for receiving notifications once the vehicle connection has been established or closed.
 *
 */
public interface IVehicleConnectionListener {

    /**
     * Is called when the vehicle connection was established and streams are ready to write/read.
     *
     * @param inputStream The vehicle's input stream which can be read.
     * @param outputStream The vehicle's output stream which can be written.
     */
    void onConnectionEstablished(InputStream inputStream, OutputStream outputStream);

    /**
     * Is called when the vehicle connection was closed.
     */
    void onConnectionClosed();
}
