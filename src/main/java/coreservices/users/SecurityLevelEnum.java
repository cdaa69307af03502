/*
 * Maps security levels to a lowercase text description and to the backend SecurityLevelType, with
 * lookups in both directions by linear search over values().
 */
package coreservices.users;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rolesandrightstypes.SecurityLevelType;

//const enumeration type for different security levels
public enum SecurityLevelEnum {
    HG_0("hg0", SecurityLevelType.HG0),
    HG_1("hg1", SecurityLevelType.HG1),
    HG_2a("hg2a", SecurityLevelType.HG2a),
    HG_2b("hg2b", SecurityLevelType.HG2b),
    HG_2c("hg2c", SecurityLevelType.HG2c),
    HG_3("hg3", SecurityLevelType.HG3);

    private final String mDescription;
    private final SecurityLevelType mSecurityLevelType;

    SecurityLevelEnum(String description, SecurityLevelType securityLevelType) {
        mDescription = description;
        mSecurityLevelType = securityLevelType;
    }

    public String getDescription() {
        return mDescription;
    }

    public SecurityLevelType getSecurityLevelBackendType() {
        return mSecurityLevelType;
    }

    /**
     * Returns null, not a default, when no constant matches. A null argument also yields null,
     * because equals is called on each constant's type.
     */
    static SecurityLevelEnum fromSecurityLevelBackendType(SecurityLevelType securityLevelType) {
        for (SecurityLevelEnum sle : SecurityLevelEnum.values()) {
            if (sle.getSecurityLevelBackendType().equals(securityLevelType)) return sle;
        }
        return null;
    }

    /**
     * Matches the exact, case-sensitive description, so "hg2a" gives HG_2a while "HG2A" gives
     * null. No match returns null.
     */
    static SecurityLevelEnum fromString(String securityLevel) {
        for (SecurityLevelEnum sle : SecurityLevelEnum.values()) {
            if (sle.getDescription().equals(securityLevel)) return sle;
        }
        return null;
    }
}
