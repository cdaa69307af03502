package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.privilegedusers;

public enum VehicleUserType {
    Primary,
    Secondary
}
