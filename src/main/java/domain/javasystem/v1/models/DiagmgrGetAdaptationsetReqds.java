package domain.javasystem.v1.models;

public class DiagmgrGetAdaptationsetReqds {

    private int mCount;
    private long mTransactionID;
    private long[] mAdaptationIDs;

    public DiagmgrGetAdaptationsetReqds() {
    }

    public DiagmgrGetAdaptationsetReqds(int count, long transactionID, long[] adaptationIDs) {
        mCount = count;
        mTransactionID = transactionID;
        mAdaptationIDs = adaptationIDs;
    }
}
