package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype;

public enum PrivacyGroupType {
    AnonymousData,
    AnonymousDataNoGPS,
    DormantService,
    PersonalGps,
    PersonalUser,
    PersonalVehicle,
    PseudonymousGps
}
