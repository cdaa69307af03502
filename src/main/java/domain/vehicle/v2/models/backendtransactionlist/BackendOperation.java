package domain.vehicle.v2.models.backendtransactionlist;

public class BackendOperation {

    private String mOperationId;

    public BackendOperation() {
    }

    public BackendOperation(String operationId) {
        mOperationId = operationId;
    }

    public String getOperationId() {
        return mOperationId;
    }
}
