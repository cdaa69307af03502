package domain.vehicle.v1.models;

public class SocksWanConfiguration {

    private int mWanInterfaceB2C;

    public int getWanInterfaceB2C() {
        return mWanInterfaceB2C;
    }
}
