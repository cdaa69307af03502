package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf;

public enum APNAuthTypeType {
    NONE,
    PAP,
    CHAP
}
