package viwi.servicemanagement.v3_0_0.models;

/**
 * ViWi VehicleIntegrationTlsMode; toString() is the JSON value.
 */
public enum VehicleIntegrationTlsMode {
    vehicleIntegrationTlsModeServersideOnly,
    vehicleIntegrationTlsModeMutual,
    vehicleIntegrationTlsModeNone;
}
