/*
 * Maps user statuses between description strings and backend status types. Unlike UserRoleEnum,
 * both lookups return null instead of a default when nothing matches.
 */
package coreservices.users;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rolesandrightstypes.RoleStatusType;

public enum UserStatusEnum {

    DISABLED_HMI("disabledHMI", RoleStatusType.DISABLEDHMI),
    DISABLED_SPIN("disabledSPIN", RoleStatusType.DISABLEDSPIN),
    ENABLED("enabled", RoleStatusType.ENABLED),
    PRELIMINARY_DEACTIVATED("preliminaryDeactivated", RoleStatusType.PRELIMINARYDEACTIVATED),
    /**
     * Has no backend type, so fromBackendUserStatusType never returns it. Its description is upper
     * case, unlike the others, and fromString matches it only exactly as written.
     */
    DEACTIVATED("DEACTIVATED", null);

    private final String mDescription;
    private final RoleStatusType mStatusType;

    private UserStatusEnum(String description, RoleStatusType statusType) {
        this.mDescription = description;
        this.mStatusType = statusType;
    }

    public String getDescription() {
        return mDescription;
    }

    public RoleStatusType getBackendUserStatusType() {
        return mStatusType;
    }

    static UserStatusEnum fromBackendUserStatusType(RoleStatusType statusType) {
        for (UserStatusEnum sse : UserStatusEnum.values()) {
            // Skips constants with a null type, so a null argument also yields null.
            if ((null != sse.getBackendUserStatusType()) && (sse.getBackendUserStatusType().equals(statusType))) {
                return sse;
            }
        }
        return null;
    }

    public static UserStatusEnum fromString(String status) {
        for (UserStatusEnum sse : UserStatusEnum.values()) {
            // Case-sensitive; a null status returns null because equals(null) is false.
            if (sse.getDescription().equals(status)) {
                return sse;
            }
        }

        return null;
    }
}
