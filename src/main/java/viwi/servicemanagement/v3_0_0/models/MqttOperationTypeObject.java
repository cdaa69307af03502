package viwi.servicemanagement.v3_0_0.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi MqttOperationTypeObject (JSON model).
 */
public class MqttOperationTypeObject extends ViwiObject {
    private Boolean mIsAlwaysOnOperation;

    public Boolean getIsAlwaysOnOperation() {
        return mIsAlwaysOnOperation;
    }

    public void setIsAlwaysOnOperation(Boolean isAlwaysOnOperation) {
        mIsAlwaysOnOperation = isAlwaysOnOperation;
    }
}
