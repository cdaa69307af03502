package domain.vehicle.v1.models;

public class NetworkServiceStatusDiag {

    private long mServiceStateDiag;

    public long getServiceStateDiag() {
        return mServiceStateDiag;
    }
}
