package domain.backend.atc.v1_0.models.data;

public class DataNotification {
    private String mTid;
    private DataStatus mStatus;

    public void setTid(String tid) {
        mTid = tid;
    }

    public void setStatus(DataStatus status) {
        mStatus = status;
    }

    public enum DataStatus {
        off,
        idle,
        scanning,
        connecting,
        authenticating,
        connected,
        disconnected,
        disconnecting,
        failed,
        unavailable,
        unknown
    }
}
