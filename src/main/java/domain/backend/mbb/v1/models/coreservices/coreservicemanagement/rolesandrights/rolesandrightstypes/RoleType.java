package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rolesandrightstypes;

public enum RoleType {
    PRIMARYUSER,
    SECONDARYUSER,
    GUESTUSER,
    ANONYMOUSUSER;

    public static RoleType fromString(String value) {
        for (RoleType roleType : values()) {
            if (roleType.toString().equalsIgnoreCase(value)) {
                return roleType;
            }
        }
        return null;
    }
}
