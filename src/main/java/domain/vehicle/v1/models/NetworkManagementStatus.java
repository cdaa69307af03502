package domain.vehicle.v1.models;

public class NetworkManagementStatus {

    private long mPhysicalState;
    private long mLogicalState;

    public long getPhysicalState() {
        return mPhysicalState;
    }

    public void setPhysicalState(long physicalState) {
        mPhysicalState = physicalState;
    }

    public long getLogicalState() {
        return mLogicalState;
    }

    public void setLogicalState(long logicalState) {
        mLogicalState = logicalState;
    }
}
