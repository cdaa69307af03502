package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.licensemanagementsync;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class LicenseExpiredRequest extends SynchronousRequest {

    public LicenseExpiredRequest() {
        super("licenseManagementSync_v1_0_0", "POST", "licenseManagementSync_v1_0_0");
    }
}
