package domain.vehicle.v1.models;

public class PowerStateTrigger {

    private int mValue;
    private int mSequenceNumber;

    public int getValue() {
        return mValue;
    }

    public int getSequenceNumber() {
        return mSequenceNumber;
    }
}
