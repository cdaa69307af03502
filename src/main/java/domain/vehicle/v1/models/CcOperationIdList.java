package domain.vehicle.v1.models;

public class CcOperationIdList {

    private CcOperationId[] mOperationIdList;

    public CcOperationId[] getOperationIdList() {
        return mOperationIdList;
    }
}
