package viwi.servicemanagement.v1_0.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi ServiceListSyncStateObject (JSON model).
 */
public class ServiceListSyncStateObject extends ViwiObject {
    private Boolean mServiceListSynchronisation;

    public Boolean getServiceListSynchronisation() {
        return mServiceListSynchronisation;
    }

    public void setServiceListSynchronisation(Boolean serviceListSynchronisation) {
        mServiceListSynchronisation = serviceListSynchronisation;
    }
}
