package viwi.maintenance.v1_0_0.models;

import viwi.common.v1_0.models.ViwiObject;
import viwi.common.v1_0.models.ViwiReference;

/**
 * ViWi ServiceObject (JSON model).
 */
public class ServiceObject extends ViwiObject {
    private ServiceType mServiceType;
    private ViwiReference<ValueIndicationObject> mDueInDistance;
    private ViwiReference<ValueIndicationObject> mDueInTime;

    public ServiceType getServiceType() {
        return mServiceType;
    }

    public void setServiceType(ServiceType serviceType) {
        mServiceType = serviceType;
    }

    public ViwiReference<ValueIndicationObject> getDueInDistance() {
        return mDueInDistance;
    }

    public void setDueInDistance(ViwiReference<ValueIndicationObject> dueInDistance) {
        mDueInDistance = dueInDistance;
    }

    public ViwiReference<ValueIndicationObject> getDueInTime() {
        return mDueInTime;
    }

    public void setDueInTime(ViwiReference<ValueIndicationObject> dueInTime) {
        mDueInTime = dueInTime;
    }
}
