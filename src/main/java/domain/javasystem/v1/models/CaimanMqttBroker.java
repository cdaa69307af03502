package domain.javasystem.v1.models;

public class CaimanMqttBroker {

    private CaimanString mMqttBrokerUrl;
    private int mPort;

    public CaimanString getMqttBrokerUrl() {
        return mMqttBrokerUrl;
    }

    public int getPort() {
        return mPort;
    }
}
