package domain.vehicle.v1.models;

public class UserIndentifiedUserChanged {

    private int mIdentifiedUserCarId;

    public int getIdentifiedUserCarId() {
        return mIdentifiedUserCarId;
    }
}
