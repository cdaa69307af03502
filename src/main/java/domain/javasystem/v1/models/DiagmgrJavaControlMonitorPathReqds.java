package domain.javasystem.v1.models;

public class DiagmgrJavaControlMonitorPathReqds {

    private long mComponentId;
    private long mTransactionId;

    public void setComponentId(long componentId) {
        mComponentId = componentId;
    }

    public void setTransactionId(long transactionId) {
        mTransactionId = transactionId;
    }
}
