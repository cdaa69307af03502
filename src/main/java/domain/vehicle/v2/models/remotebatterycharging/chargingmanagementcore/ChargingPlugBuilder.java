package domain.vehicle.v2.models.remotebatterycharging.chargingmanagementcore;

/**
 * Builds an empty {@link ChargingPlug}, published when the ViWi service holds no data for it.
 */
public class ChargingPlugBuilder {

    private ChargingPlugBuilder() {
    }

    public static ChargingPlugBuilder aChargingPlug() {
        return new ChargingPlugBuilder();
    }

    public ChargingPlug build() {
        return new ChargingPlug();
    }
}
