package domain.vehicle.v1.models;

public class DTCStatus {

    private int mRecordId;
    private int mStatus;

    public DTCStatus() {
    }

    public DTCStatus(int recordId, int status) {
        mRecordId = recordId;
        mStatus = status;
    }
}
