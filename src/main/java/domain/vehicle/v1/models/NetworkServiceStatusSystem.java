package domain.vehicle.v1.models;

public class NetworkServiceStatusSystem {

    private long mServiceStateSystem;

    public long getServiceStateSystem() {
        return mServiceStateSystem;
    }
}
