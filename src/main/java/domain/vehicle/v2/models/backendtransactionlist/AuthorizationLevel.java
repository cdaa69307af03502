package domain.vehicle.v2.models.backendtransactionlist;

public enum AuthorizationLevel {
    VEHICLE,
    PERSONALISED
}
