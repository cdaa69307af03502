package domain.vehicle.v1.models;

public class NetworkServiceStatusAra {

    private long mServiceStateAra;

    public long getServiceStateAra() {
        return mServiceStateAra;
    }
}
