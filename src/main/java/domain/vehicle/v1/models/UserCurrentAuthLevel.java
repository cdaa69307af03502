package domain.vehicle.v1.models;

public class UserCurrentAuthLevel {

    private int mUserCarId;
    private short mAuthLevel;
    private boolean mConductedMethodDigitalKey;
    private boolean mConductedMethodFFB;
    private boolean mConductedMethodPassword;
    private boolean mConductedMethodSPIN;
    private boolean mConductedMethodSecMode;

    public void setUserCarId(int userCarId) {
        mUserCarId = userCarId;
    }

    public void setAuthLevel(short authLevel) {
        mAuthLevel = authLevel;
    }

    public void setConductedMethodDigitalKey(boolean conductedMethodDigitalKey) {
        mConductedMethodDigitalKey = conductedMethodDigitalKey;
    }

    public void setConductedMethodFFB(boolean conductedMethodFFB) {
        mConductedMethodFFB = conductedMethodFFB;
    }

    public void setConductedMethodPassword(boolean conductedMethodPassword) {
        mConductedMethodPassword = conductedMethodPassword;
    }

    public void setConductedMethodSPIN(boolean conductedMethodSPIN) {
        mConductedMethodSPIN = conductedMethodSPIN;
    }

    public void setConductedMethodSecMode(boolean conductedMethodSecMode) {
        mConductedMethodSecMode = conductedMethodSecMode;
    }
}
