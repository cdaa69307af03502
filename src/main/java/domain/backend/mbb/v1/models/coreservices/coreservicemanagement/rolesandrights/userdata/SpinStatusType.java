package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.userdata;

public enum SpinStatusType {
    NONE,
    DEFINED,
    LOCKED;

    public static SpinStatusType fromString(String value) {
        for (SpinStatusType spinStatusType : values()) {
            if (spinStatusType.toString().equalsIgnoreCase(value)) {
                return spinStatusType;
            }
        }
        return null;
    }
}
