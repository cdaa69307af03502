package domain.javasystem.v1.models;

public class DiagmgrSetEventds {

    private short[] mData;

    public void setData(short[] data) {
        mData = data;
    }
}
