package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.powermanagementconf.powermanagementconfsync;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.powermanagementconf.announcestopmoderequest.AnnounceStopModeRequestType;

public class AnnounceStopModeRequest extends SynchronousRequest {
    private AnnounceStopModeRequestType mAnnounceStopModeRequest;

    public AnnounceStopModeRequest() {
        super("powerManagementConfSync_v1_0_0", "POST", "powerManagementConfSync_v1_0_0");
    }

    public void setAnnounceStopModeRequest(AnnounceStopModeRequestType announceStopModeRequest) {
        mAnnounceStopModeRequest = announceStopModeRequest;
    }
}
