package domain.javasystem.v1.models;

public class DiagmgrGetDatasetVersionReqds {

    private long mDatasetId;
    private long mTransactionId;

    public void setDatasetId(long datasetId) {
        mDatasetId = datasetId;
    }

    public void setTransactionId(long transactionId) {
        mTransactionId = transactionId;
    }
}
