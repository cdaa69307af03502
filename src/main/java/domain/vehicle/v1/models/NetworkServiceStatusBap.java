package domain.vehicle.v1.models;

public class NetworkServiceStatusBap {

    private long mServiceStateBap;

    public long getServiceStateBap() {
        return mServiceStateBap;
    }
}
