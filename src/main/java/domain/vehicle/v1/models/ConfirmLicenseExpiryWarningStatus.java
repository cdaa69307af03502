package domain.vehicle.v1.models;

public class ConfirmLicenseExpiryWarningStatus {

    private short mStatus;
    private short mErrorCode;

    public ConfirmLicenseExpiryWarningStatus() {
    }

    public ConfirmLicenseExpiryWarningStatus(short status, short errorCode) {
        mStatus = status;
        mErrorCode = errorCode;
    }
}
