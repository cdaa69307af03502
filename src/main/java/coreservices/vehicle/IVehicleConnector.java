package coreservices.vehicle;

import java.io.IOException;

/**
 * Interface for establishing a vehicle-specific connection using a single string identifier,
 * but without providing information neither about the connection type or the connection details.
 */
public interface IVehicleConnector {

    /**
     * Names to pass as the connectorName argument of open. The interface gives no connection type
     * or details, so each name alone selects the connector.
     */
    String CONNECTOR_OCU_VEHICLE = "ConnectorOcuVehicle";

    String CONNECTOR_OCU_SYSTEM = "ConnectorOcuSystem";

    String CONNECTOR_ICAS_ARA_COM = "ConnectorIcasAraCom";

    String CONNECTOR_ICAS_BAP = "ConnectorIcasBap";

    String CONNECTOR_ICAS_DIAG_ARA_COM = "ConnectorIcasDiagAraCom";

    String CONNECTOR_ICAS_SYSTEM = "ConnectorIcasSystem";

    /**
     * Opens a new connection to the vehicle using the given connector identifier.
     *
     * @param connectorName
     *        The connector's string identifier.
     * @param listener
     *        A listener to be notified as soon as a connection has been established or closed.
     * @throws IOException
     *        If opening the connector failed.
     */
    void open(String connectorName, IVehicleConnectionListener listener) throws IOException;

    /**
     * Closes the current vehicle connection if a connection was established using {@link #open}.
     *
     * @throws IOException
     *         If the vehicle connection could not be closed.
     */
    void close() throws IOException;
}
