/*
 * Maps user roles between a description string, a short numeric value and two backend role types,
 * with a lookup from each. Every lookup scans the constants in declaration order and returns the
 * first match. When nothing matches, or a nullable input is null, it logs and falls back to
 * GUEST_USER.
 */
package coreservices.users;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rolesandrightstypes.RoleType;
import domain.backend.proto.UserProfile.Role;

import mitetec.util.Log;

public enum UserRoleEnum {
    /**
     * Constants with a null backend type or role can never be found by fromBackendRoleType or
     * fromBackendRole, because both methods skip null input.
     */
    PRIMARY("primaryUser", (short) 1, RoleType.PRIMARYUSER, Role.ROLE_PRIMARY_USER),
    SECONDARY("secondaryUser", (short) 2, RoleType.SECONDARYUSER, null),
    GUEST_USER("guestUserOnline", (short) 3, RoleType.GUESTUSER, Role.ROLE_GUEST_USER),
    ANONYMOUS_GUEST("anonymousGuestUser", (short) 4, RoleType.ANONYMOUSUSER, null),
    OFFLINE_USER("offlineUser", (short) 5, null, null),
    GUEST_USER_PRELIMINARY_SUSPENDED("guestUserPreliminarySuspended", (short) 6, null, null),
    /**
     * Shares value 3 with GUEST_USER, so fromVal(3) returns GUEST_USER, which is declared first;
     * this constant is never returned by fromVal.
     */
    PRIMARY_USER_PRELIMINARY_SUSPENDED("primaryUserPreliminarySuspended", (short) 3, null, null);

    private static final String LOG_TAG = "UserRoleEnum";

    private final String mDescription;
    private final short mUserRoleVal;
    private final RoleType mRoleType;
    private final Role mRole;

    UserRoleEnum(String description, short userRoleVal, RoleType roleType, Role role) {
        this.mDescription = description;
        this.mUserRoleVal = userRoleVal;
        this.mRoleType = roleType;
        this.mRole = role;
    }

    public String getDescription() {
        return mDescription;
    }

    public short getUserRoleVal() {
        return mUserRoleVal;
    }

    public RoleType getBackendRoleType() {
        return mRoleType;
    }

    public Role getBackendRole() {
        return mRole;
    }

    /**
     * True for every role except OFFLINE_USER and ANONYMOUS_GUEST, including both suspended roles.
     */
    boolean isOnlineUser() {
        return OFFLINE_USER != this && ANONYMOUS_GUEST != this;
    }

    static UserRoleEnum fromBackendRoleType(RoleType roleType) {
        if(null != roleType){
            for (UserRoleEnum ure : UserRoleEnum.values()) {
                // Calling equals on the argument avoids dereferencing the constants whose type is
                // null.
                if (roleType.equals(ure.getBackendRoleType())) {
                    return ure;
                }
            }
        }
        Log.d(LOG_TAG, "At fromBackendRoleType - unexpected role: " + roleType);
        return getDefaultUserRole();
    }

    public static UserRoleEnum fromBackendRole(Role role) {
        if(null != role){
            for (UserRoleEnum ure : UserRoleEnum.values()) {
                // Compares by reference; null input is excluded above, so constants without a role
                // never match.
                if (ure.getBackendRole() == role) {
                    return ure;
                }
            }
        }

        Log.d(LOG_TAG, "At fromBackendRole - unexpected role: " + role);
        return getDefaultUserRole();
    }

    public static UserRoleEnum fromString(String roleType) {
        if(null != roleType){
            for (UserRoleEnum ure : UserRoleEnum.values()) {
                // Matching is case-sensitive. Example: "guestUserOnline" gives GUEST_USER, while
                // "GuestUserOnline" falls back to the default, which is also GUEST_USER.
                if (ure.getDescription().equals(roleType)) {
                    return ure;
                }
            }
        }
        Log.d(LOG_TAG, "At fromString - unexpected role: " + roleType);
        return getDefaultUserRole();
    }

    static UserRoleEnum fromVal(short userRoleVal) {
        for (UserRoleEnum ure : UserRoleEnum.values()) {
            if (ure.getUserRoleVal() == userRoleVal) {
                return ure;
            }
        }

        Log.d(LOG_TAG, "At fromVal - unexpected role: " + userRoleVal);
        return getDefaultUserRole();
    }

    /**
     * Every failed lookup returns this, so callers cannot tell an unknown input from a genuine
     * guest role.
     */
    static UserRoleEnum getDefaultUserRole() {
        return GUEST_USER;
    }
}
