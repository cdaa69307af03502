package domain.vehicle.v1.models;

public class TransactionStateListIndds {

    private int mCount;
    private TransactionState[] mTransactionStates;

    public TransactionStateListIndds() {
    }

    public TransactionStateListIndds(int count, TransactionState[] transactionStates) {
        mCount = count;
        mTransactionStates = transactionStates;
    }
}
