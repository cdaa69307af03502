package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class InstalledBasePutRequest extends SynchronousRequest {
    private InstalledBaseCollectionType mInstalledBaseCollection;

    public InstalledBasePutRequest() {
        super("installedBase_v1_0_0", "PUT", "installedBase_v1_0_0");
    }

    public void setInstalledBaseCollection(InstalledBaseCollectionType installedBaseCollection) {
        mInstalledBaseCollection = installedBaseCollection;
    }
}
