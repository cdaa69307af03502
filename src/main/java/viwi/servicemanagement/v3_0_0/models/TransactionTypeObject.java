package viwi.servicemanagement.v3_0_0.models;

import java.util.EnumSet;
import java.util.List;

import viwi.common.v1_0.models.ViwiObject;
import viwi.common.v1_0.models.ViwiReference;

/**
 * ViWi TransactionTypeObject (JSON model).
 */
public class TransactionTypeObject extends ViwiObject {
    private List<ViwiReference<ViwiObject>> mAttachedOperations;
    private EnumSet<PrivacyGroup> mPrivacyGroups;
    private ViwiReference<TransactionActivationTypeObject> mTransactionActivationType;
    private ViwiReference<ConnectionStateObject> mConnectionState;

    public List<ViwiReference<ViwiObject>> getAttachedOperations() {
        return mAttachedOperations;
    }

    public void setAttachedOperations(List<ViwiReference<ViwiObject>> attachedOperations) {
        mAttachedOperations = attachedOperations;
    }

    public EnumSet<PrivacyGroup> getPrivacyGroups() {
        return mPrivacyGroups;
    }

    public void setPrivacyGroups(EnumSet<PrivacyGroup> privacyGroups) {
        mPrivacyGroups = privacyGroups;
    }

    public ViwiReference<TransactionActivationTypeObject> getTransactionActivationType() {
        return mTransactionActivationType;
    }

    public void setTransactionActivationType(ViwiReference<TransactionActivationTypeObject> transactionActivationType) {
        mTransactionActivationType = transactionActivationType;
    }

    public ViwiReference<ConnectionStateObject> getConnectionState() {
        return mConnectionState;
    }

    public void setConnectionState(ViwiReference<ConnectionStateObject> connectionState) {
        mConnectionState = connectionState;
    }
}
