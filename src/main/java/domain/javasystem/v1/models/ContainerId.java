package domain.javasystem.v1.models;

public class ContainerId {

    private int mStatus;
    private String mContainerId;

    public int getStatus() {
        return mStatus;
    }

    public String getContainerId() {
        return mContainerId;
    }
}
