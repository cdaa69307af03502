package domain.vehicle.v1.models;

public class DiagnosticsResponse {

    private int mRequestId;
    private int mTotalLength;
    private int mOffset;
    private int mLength;
    private int mDataLength;
    private byte[] mData;

    public void setRequestId(int requestId) {
        mRequestId = requestId;
    }

    public void setTotalLength(int totalLength) {
        mTotalLength = totalLength;
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }

    public void setLength(int length) {
        mLength = length;
    }

    public void setDataLength(int dataLength) {
        mDataLength = dataLength;
    }

    public void setData(byte[] data) {
        mData = data;
    }
}
