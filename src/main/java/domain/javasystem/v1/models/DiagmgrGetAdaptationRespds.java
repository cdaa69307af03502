package domain.javasystem.v1.models;

public class DiagmgrGetAdaptationRespds {

    private long mAdaptationID;
    private long mTransactionID;
    private int mLength;
    private short[] mData;

    public DiagmgrGetAdaptationRespds() {
    }

    public DiagmgrGetAdaptationRespds(long adaptationID, long transactionID, int length, short[] data) {
        mAdaptationID = adaptationID;
        mTransactionID = transactionID;
        mLength = length;
        mData = data;
    }

    public long getAdaptationID() {
        return mAdaptationID;
    }

    public short[] getData() {
        return mData;
    }
}
