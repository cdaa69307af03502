package coreservices.vehicle;

/**
 * Class to create a new VehicleConnector (OSAL)
 *
 */
public class VehicleConnectorFactory {

    /**
     * Raw class to instantiate; null until setVehicleConnector() is called.
     */
    private static Class sVehicleConnType;

    /**
     * Returns a new instance per call via the no-argument constructor. Returns null when no class
     * is set or it cannot be instantiated. A class not implementing IVehicleConnector throws
     * ClassCastException.
     */
    public static IVehicleConnector getVehicleConnector() {
        try {
            return (IVehicleConnector) sVehicleConnType.newInstance();
        }
        catch (
                InstantiationException
                        | IllegalAccessException
                        | NullPointerException ex) {
            return null;
        }
    }

    /**
     * Initiates the use of VehicleConnectorTestEnv or VehicleConnectorOCU.
     *
     * VehicleConnectorOCU:
     *     defines the system-communication-path via OSAL IPC
     *     defines the vehicle-communication-path via OSAL IPC
     *
     * VehicleConnectorTestEnv:
     *    defines the system-communication-path via Tcp-Socket
     *    defines the vehicle-communication-path via Tcp-Socket
     *
     * @param vehicleConnType     Defines sVehicleConnType
     */
    public static void setVehicleConnector(Class vehicleConnType) {
        sVehicleConnType = vehicleConnType;
    }
}
