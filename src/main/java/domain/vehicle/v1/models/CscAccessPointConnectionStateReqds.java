package domain.vehicle.v1.models;

public class CscAccessPointConnectionStateReqds {

    private int mData;

    public int getData() {
        return mData;
    }
}
