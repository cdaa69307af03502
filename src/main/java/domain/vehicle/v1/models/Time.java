package domain.vehicle.v1.models;

public class Time {

    private short mUtcConfidence;

    public short getUtcConfidence() {
        return mUtcConfidence;
    }
}
