package domain.javasystem.v1.models;

public class CaimanSetMqttForwardingReqds {

    private int mCount;
    private CaimanString[] mBrokerUrls;

    public CaimanSetMqttForwardingReqds() {
    }

    public CaimanSetMqttForwardingReqds(int count, CaimanString[] brokerUrls) {
        mCount = count;
        mBrokerUrls = brokerUrls;
    }
}
