package domain.vehicle.v1.models;

public class OruStatus {

    private short mOruStatus;

    public short getOruStatus() {
        return mOruStatus;
    }
}
