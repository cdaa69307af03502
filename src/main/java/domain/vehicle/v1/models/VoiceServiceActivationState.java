package domain.vehicle.v1.models;

public class VoiceServiceActivationState {

    private boolean mStateEcallEu;
    private boolean mStateEcallGlonass;
    private boolean mStateEcallPrivate;
    private boolean mLicenseExpiredEcallPrivate;
    private boolean mDisableReasonPresentEcallPrivate;
    private boolean mPrivacyConflictEcallPrivate;
    private boolean mStateIcl;
    private boolean mStateRoa;

    public boolean getStateEcallEu() {
        return mStateEcallEu;
    }

    public void setStateEcallEu(boolean stateEcallEu) {
        mStateEcallEu = stateEcallEu;
    }

    public boolean getStateEcallGlonass() {
        return mStateEcallGlonass;
    }

    public void setStateEcallGlonass(boolean stateEcallGlonass) {
        mStateEcallGlonass = stateEcallGlonass;
    }

    public boolean getStateEcallPrivate() {
        return mStateEcallPrivate;
    }

    public void setStateEcallPrivate(boolean stateEcallPrivate) {
        mStateEcallPrivate = stateEcallPrivate;
    }

    public void setLicenseExpiredEcallPrivate(boolean licenseExpiredEcallPrivate) {
        mLicenseExpiredEcallPrivate = licenseExpiredEcallPrivate;
    }

    public void setDisableReasonPresentEcallPrivate(boolean disableReasonPresentEcallPrivate) {
        mDisableReasonPresentEcallPrivate = disableReasonPresentEcallPrivate;
    }

    public void setPrivacyConflictEcallPrivate(boolean privacyConflictEcallPrivate) {
        mPrivacyConflictEcallPrivate = privacyConflictEcallPrivate;
    }

    public void setStateIcl(boolean stateIcl) {
        mStateIcl = stateIcl;
    }

    public void setStateRoa(boolean stateRoa) {
        mStateRoa = stateRoa;
    }
}
