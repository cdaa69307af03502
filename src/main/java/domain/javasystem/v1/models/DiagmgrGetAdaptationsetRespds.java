package domain.javasystem.v1.models;

public class DiagmgrGetAdaptationsetRespds {

    private int mLength;
    private short[] mData;

    public int getLength() {
        return mLength;
    }

    public short[] getData() {
        return mData;
    }
}
