package domain.vehicle.v2.models.remotebatterycharging.chargingmanagementcore;

/**
 * Builds an empty {@link ChargingProcessInformation}, published when the ViWi service holds no data for it.
 */
public class ChargingProcessInformationBuilder {

    private ChargingProcessInformationBuilder() {
    }

    public static ChargingProcessInformationBuilder aChargingProcessInformation() {
        return new ChargingProcessInformationBuilder();
    }

    public ChargingProcessInformation build() {
        return new ChargingProcessInformation();
    }
}
