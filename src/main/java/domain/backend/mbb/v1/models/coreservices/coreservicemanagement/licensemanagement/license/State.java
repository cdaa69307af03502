package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license;

public enum State {
    Activated,
    Expired,
    NotActivated,
    NotLicensed,
    Offered;

    public static State fromString(String value) {
        for (State state : values()) {
            if (state.toString().equalsIgnoreCase(value)) {
                return state;
            }
        }
        return null;
    }
}
