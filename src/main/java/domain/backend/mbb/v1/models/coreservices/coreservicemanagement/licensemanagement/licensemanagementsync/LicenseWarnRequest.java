package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.licensemanagementsync;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class LicenseWarnRequest extends SynchronousRequest {

    public LicenseWarnRequest() {
        super("licenseManagementSync_v1_0_0", "POST", "licenseManagementSync_v1_0_0");
    }
}
