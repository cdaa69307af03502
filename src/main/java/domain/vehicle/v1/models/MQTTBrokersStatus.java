package domain.vehicle.v1.models;

public class MQTTBrokersStatus {

    private MQTTBroker[] mMqttBrokerList;

    public MQTTBroker[] getMqttBrokerList() {
        return mMqttBrokerList;
    }
}
