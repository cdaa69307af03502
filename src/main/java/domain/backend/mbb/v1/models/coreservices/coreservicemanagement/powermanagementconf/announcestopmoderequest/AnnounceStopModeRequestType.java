package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.powermanagementconf.announcestopmoderequest;

import domain.backend.mbb.v1.models.ModelObject;

public class AnnounceStopModeRequestType extends ModelObject {
    private StopModeReasonType mStopModeReason;

    public void setStopModeReason(StopModeReasonType stopModeReason) {
        mStopModeReason = stopModeReason;
    }
}
