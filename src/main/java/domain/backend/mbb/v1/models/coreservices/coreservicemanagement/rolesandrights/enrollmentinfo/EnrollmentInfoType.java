package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.enrollmentinfo;

import domain.backend.mbb.v1.models.ModelObject;

public class EnrollmentInfoType extends ModelObject {
    private EnrollmentStatusType mEnrollmentStatus;
    private String mChallenge;
    private Long mNumberOfKeys;
    private Long mTimeOutInSeconds;

    public EnrollmentStatusType getEnrollmentStatus() {
        return mEnrollmentStatus;
    }

    public boolean hasEnrollmentStatus() {
        return null != mEnrollmentStatus;
    }

    public void setEnrollmentStatus(EnrollmentStatusType enrollmentStatus) {
        mEnrollmentStatus = enrollmentStatus;
    }

    public String getChallenge() {
        return mChallenge;
    }

    public boolean hasChallenge() {
        return null != mChallenge;
    }

    public void setChallenge(String challenge) {
        mChallenge = challenge;
    }

    public long getNumberOfKeys() {
        return null != mNumberOfKeys ? mNumberOfKeys : 0L;
    }

    public boolean hasNumberOfKeys() {
        return null != mNumberOfKeys;
    }

    public void setNumberOfKeys(long numberOfKeys) {
        mNumberOfKeys = numberOfKeys;
    }

    public long getTimeOutInSeconds() {
        return null != mTimeOutInSeconds ? mTimeOutInSeconds : 0L;
    }

    public boolean hasTimeOutInSeconds() {
        return null != mTimeOutInSeconds;
    }

    public void setTimeOutInSeconds(long timeOutInSeconds) {
        mTimeOutInSeconds = timeOutInSeconds;
    }
}
