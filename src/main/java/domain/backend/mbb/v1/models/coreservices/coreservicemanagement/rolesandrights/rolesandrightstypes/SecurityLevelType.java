package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rolesandrightstypes;

public enum SecurityLevelType {
    HG0,
    HG1,
    HG2a,
    HG2b,
    HG2c,
    HG3;

    public static SecurityLevelType fromString(String value) {
        for (SecurityLevelType securityLevelType : values()) {
            if (securityLevelType.toString().equalsIgnoreCase(value)) {
                return securityLevelType;
            }
        }
        return null;
    }
}
