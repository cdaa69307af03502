package domain.vehicle.v2.models.remotebatterycharging.chargingmanagementcore;

/**
 * Builds an empty {@link ImmediateChargingOptions}, published when the ViWi service holds no data for it.
 */
public class ImmediateChargingOptionsBuilder {

    private ImmediateChargingOptionsBuilder() {
    }

    public static ImmediateChargingOptionsBuilder anImmediateChargingOptions() {
        return new ImmediateChargingOptionsBuilder();
    }

    public ImmediateChargingOptions build() {
        return new ImmediateChargingOptions();
    }
}
