package domain.vehicle.v1.models;

public class ModTestMessage {

    private String mData;

    public String getData() {
        return mData;
    }
}
