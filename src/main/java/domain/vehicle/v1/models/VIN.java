package domain.vehicle.v1.models;

public class VIN {

    private String mValue;
    private int mState;

    public VIN() {
    }

    public VIN(String value, int state) {
        mValue = value;
        mState = state;
    }

    public String getValue() {
        return mValue;
    }

    public int getState() {
        return mState;
    }
}
