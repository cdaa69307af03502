package domain.javasystem.v1.models;

public class DiagmgrGetDatasetRespds {

    private long mDatasetId;
    private int mSegmentId;
    private boolean mIsLastSegment;
    private int mLength;
    private short[] mDataBlock;

    public long getDatasetId() {
        return mDatasetId;
    }

    public int getSegmentId() {
        return mSegmentId;
    }

    public boolean getIsLastSegment() {
        return mIsLastSegment;
    }

    public int getLength() {
        return mLength;
    }

    public short[] getDataBlock() {
        return mDataBlock;
    }
}
