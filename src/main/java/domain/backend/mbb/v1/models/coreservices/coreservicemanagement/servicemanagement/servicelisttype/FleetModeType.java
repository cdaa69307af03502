package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype;

import domain.backend.mbb.v1.models.ModelObject;

public class FleetModeType extends ModelObject {
    private FleetModeStatusType mFleetModeStatus;

    public FleetModeStatusType getFleetModeStatus() {
        return mFleetModeStatus;
    }

    public boolean hasFleetModeStatus() {
        return null != mFleetModeStatus;
    }
}
