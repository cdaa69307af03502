package domain.vehicle.v1.models;

public class UserSetSecurityModeReq {

    private int mUserCarId;
    private boolean mSecModeActive;

    public int getUserCarId() {
        return mUserCarId;
    }

    public boolean getSecModeActive() {
        return mSecModeActive;
    }
}
