package domain.javasystem.v1.models;

public class EthermanNetStatusIndds {

    private long mNetStatus;

    public long getNetStatus() {
        return mNetStatus;
    }
}
