package domain.vehicle.v1.models;

public class CcOperationId {

    private String mOperationIdName;

    public String getOperationIdName() {
        return mOperationIdName;
    }
}
