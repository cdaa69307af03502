package viwi.servicemanagement.v1_0.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi LicenseObject (JSON model).
 */
public class LicenseObject extends ViwiObject {
    private String mLicenseId;
    private State mState;
    private String mValidFrom;
    private String mValidUntil;
    private String mDuration;
    private Boolean mLicenseExpiryWarningConfirmationNeeded;
    private Boolean mConfirmLicenseExpiryWarning;

    public String getLicenseId() {
        return mLicenseId;
    }

    public void setLicenseId(String licenseId) {
        mLicenseId = licenseId;
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
    }

    public String getValidFrom() {
        return mValidFrom;
    }

    public void setValidFrom(String validFrom) {
        mValidFrom = validFrom;
    }

    public String getValidUntil() {
        return mValidUntil;
    }

    public void setValidUntil(String validUntil) {
        mValidUntil = validUntil;
    }

    public String getDuration() {
        return mDuration;
    }

    public void setDuration(String duration) {
        mDuration = duration;
    }

    public Boolean getLicenseExpiryWarningConfirmationNeeded() {
        return mLicenseExpiryWarningConfirmationNeeded;
    }

    public void setLicenseExpiryWarningConfirmationNeeded(Boolean licenseExpiryWarningConfirmationNeeded) {
        mLicenseExpiryWarningConfirmationNeeded = licenseExpiryWarningConfirmationNeeded;
    }

    public Boolean getConfirmLicenseExpiryWarning() {
        return mConfirmLicenseExpiryWarning;
    }

    public void setConfirmLicenseExpiryWarning(Boolean confirmLicenseExpiryWarning) {
        mConfirmLicenseExpiryWarning = confirmLicenseExpiryWarning;
    }
}
