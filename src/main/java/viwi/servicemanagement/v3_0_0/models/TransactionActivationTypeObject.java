package viwi.servicemanagement.v3_0_0.models;

import java.util.EnumSet;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi TransactionActivationTypeObject (JSON model).
 */
public class TransactionActivationTypeObject extends ViwiObject {
    private EnumSet<DisabledReason> mDisabledReason;

    public EnumSet<DisabledReason> getDisabledReason() {
        return mDisabledReason;
    }

    public void setDisabledReason(EnumSet<DisabledReason> disabledReason) {
        mDisabledReason = disabledReason;
    }
}
