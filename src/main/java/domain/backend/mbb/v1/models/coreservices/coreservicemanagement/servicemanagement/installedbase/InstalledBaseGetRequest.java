package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class InstalledBaseGetRequest extends SynchronousRequest {

    public InstalledBaseGetRequest() {
        super("installedBase_v1_0_0", "GET", "installedBase_v1_0_0");
    }
}
