package domain.javasystem.v1.models;

public class EthermanNetStatusGetRespds {

    private long mNetStatus;

    public long getNetStatus() {
        return mNetStatus;
    }
}
