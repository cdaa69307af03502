package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.enabledisableservicestate;

public enum StatusReasonType {
    Deactivated,
    DisabledByFleetAdmin,
    InitiallyDisabled,
    LocalVehicleDisabled,
    NoActiveLicense,
    NotConfigured,
    PrimaryUserNotVerified,
    SwitchedOff,
    TermsAndConditionsNotAccepted
}
