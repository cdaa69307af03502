package domain.vehicle.v2.models.remotebatterycharging.chargingmanagementcore;

/**
 * Builds an empty {@link ImmediateActions}, published when the ViWi service holds no data for it.
 */
public class ImmediateActionsBuilder {

    private ImmediateActionsBuilder() {
    }

    public static ImmediateActionsBuilder anImmediateActions() {
        return new ImmediateActionsBuilder();
    }

    public ImmediateActions build() {
        return new ImmediateActions();
    }
}
