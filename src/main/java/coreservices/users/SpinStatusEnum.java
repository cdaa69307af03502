/*
 * Maps spin statuses to a text description, a backend SpinStatusType and a short status value.
 * Each reverse lookup falls back to NONE when nothing matches.
 */
package coreservices.users;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.userdata.SpinStatusType;

//const enumeration type for different spin statuses
public enum SpinStatusEnum {
    DEFINED("defined", SpinStatusType.DEFINED, (short) 2),
    /**
     * LOCKED_ONLINE and LOCKED_OFFLINE share the backend type LOCKED, so only their short values,
     * 5 and 4, tell them apart.
     */
    LOCKED_ONLINE("lockedOnline", SpinStatusType.LOCKED, (short) 5),
    LOCKED_OFFLINE("lockedOffline", SpinStatusType.LOCKED, (short) 4),
    NONE("none", SpinStatusType.NONE, (short) 1);

    private final String mDescription;
    private final SpinStatusType mSpinStatusType;
    private final short mUserSpinStatus;

    SpinStatusEnum(String description, SpinStatusType spinStatusType, short userSpinStatus) {
        mDescription = description;
        mSpinStatusType = spinStatusType;
        mUserSpinStatus = userSpinStatus;
    }

    public String getDescription() {
        return mDescription;
    }

    public SpinStatusType getBackendSpinStatusType() {
        return mSpinStatusType;
    }

    public short getUserSpinVALStatus() {
        return mUserSpinStatus;
    }

    /**
     * Returns the first constant in declaration order with an equal type, so LOCKED always maps to
     * LOCKED_ONLINE. Unknown types yield NONE.
     */
    static SpinStatusEnum fromBackendSpinStatusType(SpinStatusType spinStatusType) {
        for (SpinStatusEnum sse : SpinStatusEnum.values()) {
            if (sse.getBackendSpinStatusType().equals(spinStatusType)) return sse;
        }
        return NONE;
    }

    /**
     * This lookup separates both locked states: 4 gives LOCKED_OFFLINE, 5 gives LOCKED_ONLINE, and
     * an unlisted value such as 3 gives NONE.
     */
    static SpinStatusEnum fromUserSpinVALStatus(short userSpinStatus) {
        for (SpinStatusEnum sse : SpinStatusEnum.values()) {
            if (sse.getUserSpinVALStatus() == userSpinStatus) return sse;
        }
        return NONE;
    }

    static SpinStatusEnum fromString(String spinStatus) {
        for (SpinStatusEnum sse : SpinStatusEnum.values()) {
            if (sse.getDescription().equals(spinStatus)) return sse;
        }
        return NONE;
    }
}
