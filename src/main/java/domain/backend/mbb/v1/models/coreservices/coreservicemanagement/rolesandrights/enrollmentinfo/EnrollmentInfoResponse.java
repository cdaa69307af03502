package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.enrollmentinfo;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousResponse;

public class EnrollmentInfoResponse extends SynchronousResponse {
    private EnrollmentInfoType mEnrollmentInfo;

    public EnrollmentInfoType getEnrollmentInfo() {
        return mEnrollmentInfo;
    }

    public boolean hasEnrollmentInfo() {
        return null != mEnrollmentInfo;
    }

    public void setEnrollmentInfo(EnrollmentInfoType enrollmentInfo) {
        mEnrollmentInfo = enrollmentInfo;
    }
}
