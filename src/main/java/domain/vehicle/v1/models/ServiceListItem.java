package domain.vehicle.v1.models;

public class ServiceListItem {

    private short mPos;
    private String mServiceId;
    private String mServiceName;
    private String mServiceVersion;
    private int mServiceState;
    private short mUserSettings;
    private short mLicenseState;
    private String mLicenseId;
    private String mPeriodOfValidity;
    private String mDateOfExpiry;
    private String mDateOfActivation;
    private short mDisableReasonsOne;
    private short mDisableReasonsTwo;
    private short mDisableReasonsThree;
    private short mServiceType;
    private short mApnType;
    private short mRequiresOne;
    private short mRequiresTwo;
    private String mTokenUuid;

    public void setPos(short pos) {
        mPos = pos;
    }

    public String getServiceId() {
        return mServiceId;
    }

    public void setServiceId(String serviceId) {
        mServiceId = serviceId;
    }

    public void setServiceName(String serviceName) {
        mServiceName = serviceName;
    }

    public void setServiceVersion(String serviceVersion) {
        mServiceVersion = serviceVersion;
    }

    public void setServiceState(int serviceState) {
        mServiceState = serviceState;
    }

    public short getUserSettings() {
        return mUserSettings;
    }

    public void setUserSettings(short userSettings) {
        mUserSettings = userSettings;
    }

    public void setLicenseState(short licenseState) {
        mLicenseState = licenseState;
    }

    public void setLicenseId(String licenseId) {
        mLicenseId = licenseId;
    }

    public void setPeriodOfValidity(String periodOfValidity) {
        mPeriodOfValidity = periodOfValidity;
    }

    public void setDateOfExpiry(String dateOfExpiry) {
        mDateOfExpiry = dateOfExpiry;
    }

    public void setDateOfActivation(String dateOfActivation) {
        mDateOfActivation = dateOfActivation;
    }

    public void setDisableReasonsOne(short disableReasonsOne) {
        mDisableReasonsOne = disableReasonsOne;
    }

    public void setDisableReasonsTwo(short disableReasonsTwo) {
        mDisableReasonsTwo = disableReasonsTwo;
    }

    public void setDisableReasonsThree(short disableReasonsThree) {
        mDisableReasonsThree = disableReasonsThree;
    }

    public void setServiceType(short serviceType) {
        mServiceType = serviceType;
    }

    public void setApnType(short apnType) {
        mApnType = apnType;
    }

    public void setRequiresOne(short requiresOne) {
        mRequiresOne = requiresOne;
    }

    public void setRequiresTwo(short requiresTwo) {
        mRequiresTwo = requiresTwo;
    }

    public void setTokenUuid(String tokenUuid) {
        mTokenUuid = tokenUuid;
    }
}
