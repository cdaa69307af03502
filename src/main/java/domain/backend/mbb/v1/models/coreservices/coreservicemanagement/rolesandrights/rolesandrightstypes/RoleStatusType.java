package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rolesandrightstypes;

public enum RoleStatusType {
    ENABLED,
    DISABLEDHMI,
    DISABLEDSPIN,
    PRELIMINARYDEACTIVATED;

    public static RoleStatusType fromString(String value) {
        for (RoleStatusType roleStatusType : values()) {
            if (roleStatusType.toString().equalsIgnoreCase(value)) {
                return roleStatusType;
            }
        }
        return null;
    }
}
