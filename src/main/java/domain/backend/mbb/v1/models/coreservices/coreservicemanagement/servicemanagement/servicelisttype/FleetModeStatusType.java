package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype;

public enum FleetModeStatusType {
    Enabled,
    Disabled
}
