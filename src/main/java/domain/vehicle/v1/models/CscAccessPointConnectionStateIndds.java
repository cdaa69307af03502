package domain.vehicle.v1.models;

public class CscAccessPointConnectionStateIndds {

    private int mWanInterface;
    private int mConnectionState;
    private String mIpv4_Primary;
    private String mIpv4_Secondary;
    private String mIpv6_Primary;
    private String mIpv6_Secondary;

    public void setWanInterface(int wanInterface) {
        mWanInterface = wanInterface;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public void setConnectionState(int connectionState) {
        mConnectionState = connectionState;
    }

    public String getIpv4_Primary() {
        return mIpv4_Primary;
    }

    public void setIpv4_Primary(String ipv4_Primary) {
        mIpv4_Primary = ipv4_Primary;
    }

    public String getIpv4_Secondary() {
        return mIpv4_Secondary;
    }

    public void setIpv4_Secondary(String ipv4_Secondary) {
        mIpv4_Secondary = ipv4_Secondary;
    }

    public String getIpv6_Primary() {
        return mIpv6_Primary;
    }

    public void setIpv6_Primary(String ipv6_Primary) {
        mIpv6_Primary = ipv6_Primary;
    }

    public String getIpv6_Secondary() {
        return mIpv6_Secondary;
    }

    public void setIpv6_Secondary(String ipv6_Secondary) {
        mIpv6_Secondary = ipv6_Secondary;
    }
}
