package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype;

public enum AuthLevelType {
    T1x,
    T2x
}
