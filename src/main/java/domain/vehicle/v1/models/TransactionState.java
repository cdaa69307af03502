package domain.vehicle.v1.models;

public class TransactionState {

    private short mTransactionIdLength;
    private byte[] mTransactionId;
    private boolean mActivationState;

    public TransactionState() {
    }

    public TransactionState(short transactionIdLength, byte[] transactionId, boolean activationState) {
        mTransactionIdLength = transactionIdLength;
        mTransactionId = transactionId;
        mActivationState = activationState;
    }
}
