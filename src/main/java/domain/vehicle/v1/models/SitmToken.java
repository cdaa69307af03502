package domain.vehicle.v1.models;

public class SitmToken {

    private short mResult;
    private String mSitmToken;

    public short getResult() {
        return mResult;
    }

    public String getSitmToken() {
        return mSitmToken;
    }
}
