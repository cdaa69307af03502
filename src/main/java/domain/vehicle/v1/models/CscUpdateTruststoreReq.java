package domain.vehicle.v1.models;

public class CscUpdateTruststoreReq {

    private int mRenewalReason;
    private String mOperationId;

    public int getRenewalReason() {
        return mRenewalReason;
    }

    public String getOperationId() {
        return mOperationId;
    }
}
