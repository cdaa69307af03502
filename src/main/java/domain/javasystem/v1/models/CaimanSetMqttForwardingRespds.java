package domain.javasystem.v1.models;

public class CaimanSetMqttForwardingRespds {

    private CaimanMqttBroker[] mMqttBrokers;

    public CaimanMqttBroker[] getMqttBrokers() {
        return mMqttBrokers;
    }
}
