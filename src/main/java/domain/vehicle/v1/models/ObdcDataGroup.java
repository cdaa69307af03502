package domain.vehicle.v1.models;

public class ObdcDataGroup {

    private short mServiceId;
    private int mDataGroup;
    private byte[] mData;

    public void setServiceId(short serviceId) {
        mServiceId = serviceId;
    }

    public void setDataGroup(int dataGroup) {
        mDataGroup = dataGroup;
    }

    public void setData(byte[] data) {
        mData = data;
    }
}
