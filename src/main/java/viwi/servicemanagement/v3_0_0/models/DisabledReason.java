package viwi.servicemanagement.v3_0_0.models;

/**
 * ViWi DisabledReason; toString() is the JSON value.
 */
public enum DisabledReason {
    productNoActiveProduct,
    productMandatoryCommandDisabled,
    productInsufficentRights,
    productNoLicense,
    productLicenseExpired,
    productLicenseRevoked,
    productDisabledByPrimaryUser,
    productNoConsent,
    productConsentRevoked,
    productDisabledByVW,
    productVehicleNotEnrolled,
    productNotDefined,
    commandMissingRequiredPrNr,
    commandNotDefined,
    blockedByOru,
    privacyConflict,
    insufficentPower,
    permanentlyDeactivated;
}
