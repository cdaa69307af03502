package domain.vehicle.v1.models;

public class PearlChain {

    private short mState;
    private Location[] mValue;

    public void setState(short state) {
        mState = state;
    }

    public void setValue(Location[] value) {
        mValue = value;
    }
}
