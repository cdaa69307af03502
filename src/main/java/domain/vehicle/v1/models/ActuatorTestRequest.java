package domain.vehicle.v1.models;

public class ActuatorTestRequest {

    private int mType;

    public int getType() {
        return mType;
    }
}
