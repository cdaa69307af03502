package domain.javasystem.v1.models;

public class DiagmgrGetAdaptationReqds {

    private long mAdaptationID;
    private long mTransactionID;

    public long getAdaptationID() {
        return mAdaptationID;
    }

    public void setAdaptationID(long adaptationID) {
        mAdaptationID = adaptationID;
    }

    public long getTransactionID() {
        return mTransactionID;
    }

    public void setTransactionID(long transactionID) {
        mTransactionID = transactionID;
    }
}
