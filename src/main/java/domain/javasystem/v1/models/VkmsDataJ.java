package domain.javasystem.v1.models;

public class VkmsDataJ {

    private short mErrorCode;
    private int mDataLength;
    private byte[] mData;

    public short getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(short errorCode) {
        mErrorCode = errorCode;
    }

    public void setDataLength(int dataLength) {
        mDataLength = dataLength;
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        mData = data;
    }
}
