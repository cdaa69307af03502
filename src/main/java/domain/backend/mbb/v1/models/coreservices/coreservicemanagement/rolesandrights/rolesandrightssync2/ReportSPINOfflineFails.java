package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rolesandrightssync2;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class ReportSPINOfflineFails extends SynchronousRequest {

    public ReportSPINOfflineFails() {
        super("rolesAndRightsSync2_v1_0_0", "POST", "rolesAndRightsSync2_v1_0_0");
    }
}
