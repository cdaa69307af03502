package domain.vehicle.v1.models;

public class ActivationState {

    private int mValue;

    public int getValue() {
        return mValue;
    }
}
