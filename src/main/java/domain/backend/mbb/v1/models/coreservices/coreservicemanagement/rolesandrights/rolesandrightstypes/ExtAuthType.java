package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rolesandrightstypes;

public enum ExtAuthType {
    SPIN,
    VTAN
}
