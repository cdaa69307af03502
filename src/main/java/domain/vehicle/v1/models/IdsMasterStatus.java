package domain.vehicle.v1.models;

public class IdsMasterStatus {

    private short mStatus;

    public IdsMasterStatus() {
    }

    public IdsMasterStatus(short status) {
        mStatus = status;
    }
}
