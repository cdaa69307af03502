package domain.vehicle.v1.models;

public class MQTTBroker {

    private String mBrokerId;
    private boolean mConnectionStatus;

    public String getBrokerId() {
        return mBrokerId;
    }

    public boolean getConnectionStatus() {
        return mConnectionStatus;
    }
}
