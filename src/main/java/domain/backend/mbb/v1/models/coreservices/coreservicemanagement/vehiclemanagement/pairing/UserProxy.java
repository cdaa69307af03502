package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.vehiclemanagement.pairing;

public enum UserProxy {
    INTERN
}
