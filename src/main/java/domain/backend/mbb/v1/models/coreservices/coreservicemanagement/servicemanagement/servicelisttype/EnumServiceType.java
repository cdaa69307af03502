package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype;

public enum EnumServiceType {
    App,
    External,
    Mbb,
    MbbEssential,
    MbbInternal,
    VehicleOnly,
    WebApp
}
