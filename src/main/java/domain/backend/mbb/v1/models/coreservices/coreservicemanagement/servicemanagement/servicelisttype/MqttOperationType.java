package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype;

public class MqttOperationType extends AbstractOperationType {
    private String mBrokerId;
    private String mBaseTopic;
    private String mTopic;
    private String mQos;
    private String mPermission;

    public String getBrokerId() {
        return mBrokerId;
    }

    public String getBaseTopic() {
        return mBaseTopic;
    }

    public String getTopic() {
        return mTopic;
    }

    public String getQos() {
        return mQos;
    }

    public String getPermission() {
        return mPermission;
    }
}
