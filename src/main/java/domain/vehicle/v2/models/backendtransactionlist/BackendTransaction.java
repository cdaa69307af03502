package domain.vehicle.v2.models.backendtransactionlist;

import java.util.List;

public class BackendTransaction {

    private String mTransactionId;
    private boolean mActivationState;
    private String mConnectionState;
    private List<BackendOperation> mBackendOperations;

    public BackendTransaction() {
    }

    public BackendTransaction(String transactionId, boolean activationState, String connectionState, List<BackendOperation> backendOperations) {
        mTransactionId = transactionId;
        mActivationState = activationState;
        mConnectionState = connectionState;
        mBackendOperations = backendOperations;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public boolean getActivationState() {
        return mActivationState;
    }

    public String getConnectionState() {
        return mConnectionState;
    }

    public List<BackendOperation> getBackendOperations() {
        return mBackendOperations;
    }
}
