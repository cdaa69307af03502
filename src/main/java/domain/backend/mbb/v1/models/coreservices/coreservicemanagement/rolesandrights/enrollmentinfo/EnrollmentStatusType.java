package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.enrollmentinfo;

public enum EnrollmentStatusType {
    INACTIVE,
    UNENROLLED,
    INPROCESS,
    ENROLLMENTCOMPLETE
}
