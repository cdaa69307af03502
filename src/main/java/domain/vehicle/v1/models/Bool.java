package domain.vehicle.v1.models;

public class Bool {

    private boolean mValue;

    public Bool() {
    }

    public Bool(boolean value) {
        mValue = value;
    }

    public boolean getValue() {
        return mValue;
    }

    public void setValue(boolean value) {
        mValue = value;
    }
}
