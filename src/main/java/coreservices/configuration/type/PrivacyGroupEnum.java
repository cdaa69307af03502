/*
 * Links each backend PrivacyGroupType (the osam value) to an integer val value, and by string form
 * to a PrivacyGroup from coreservices.configuration. Static getValueOf overloads find a constant
 * from a backend name, an integer or a PrivacyGroup, each scanning values() and returning the
 * first match or null. convertFromOsamPrivacyGroups turns a backend PrivacyGroupsType into an
 * EnumSet. The public lists name fixed subsets of constants.
 */
package coreservices.configuration.type;

import coreservices.configuration.PrivacyGroup;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.PrivacyGroupType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.PrivacyGroupsType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

public enum PrivacyGroupEnum {
    // MBB Privacy Groups <> VAL Privacy Groups
    ANONYMOUS_CONSENT_DATA((PrivacyGroupType.AnonymousData), 0x10),
    ANONYMOUS_INTEREST_DATA((PrivacyGroupType.AnonymousDataNoGPS), 0x20),
    DORMANT_DATA((PrivacyGroupType.DormantService), 0x40),
    TRACKING_DATA((PrivacyGroupType.PersonalGps), 0x1),
    PERSONAL_DATA((PrivacyGroupType.PersonalUser), 0x4),
    ANONYMOUS_DATA((PrivacyGroupType.PersonalVehicle), 0x8),
    LOCATION_DATA((PrivacyGroupType.PseudonymousGps), 0x2);

    /**
     * Arrays.asList lists are fixed-size and shared by every caller: set changes them for
     * everyone, while add and remove throw UnsupportedOperationException. The tracking list
     * contains the location list, and the location list contains the user list.
     */
    public static final List<PrivacyGroupEnum> PRIVACY_GROUPS_TRACKING_DATA =
            Arrays.asList(TRACKING_DATA, LOCATION_DATA, PERSONAL_DATA, ANONYMOUS_DATA);
    public static final List<PrivacyGroupEnum> PRIVACY_GROUPS_LOCATION_DATA =
            Arrays.asList(LOCATION_DATA, PERSONAL_DATA, ANONYMOUS_DATA);
    public static final List<PrivacyGroupEnum> PRIVACY_GROUPS_USER_DATA =
            Arrays.asList(PERSONAL_DATA, ANONYMOUS_DATA);
    public static final List<PrivacyGroupEnum> PRIVACY_GROUPS_DC_INTEREST_CONSIDERATION =
            Arrays.asList(ANONYMOUS_INTEREST_DATA);
    public static final List<PrivacyGroupEnum> PRIVACY_GROUPS_DC_CONSENT =
            Arrays.asList(ANONYMOUS_CONSENT_DATA);
    /**
     * The union of PRIVACY_GROUPS_DC_CONSENT and PRIVACY_GROUPS_DC_INTEREST_CONSIDERATION.
     */
    public static final List<PrivacyGroupEnum> PRIVACY_GROUPS_DC_FULL =
            Arrays.asList(ANONYMOUS_CONSENT_DATA, ANONYMOUS_INTEREST_DATA);

    private PrivacyGroupType osamValue;
    /**
     * Every constant has a different valValue, so getValueOf(int) maps each value to at most one
     * constant.
     */
    private int valValue;

    private PrivacyGroupEnum(PrivacyGroupType osamValue, int valValue) {
        this.osamValue = osamValue;
        this.valValue = valValue;
    }

    public PrivacyGroupType getOsamValue() {
        return osamValue;
    }

    public int getValValue() {
        return valValue;
    }

    /**
     * Matches this constant's osam value against PrivacyGroup.ALL_GROUPS by string form and
     * returns null when no group prints the same.
     */
    public PrivacyGroup getPrivacyValue() {
        for (PrivacyGroup privacyGroup : PrivacyGroup.ALL_GROUPS) {
            if (getOsamValue().toString().equals(privacyGroup.toString())) {
                return privacyGroup;
            }
        }
        return null;
    }


    /**
     * A null or unknown name returns null, because equals(null) is false for every constant.
     */
    public static PrivacyGroupEnum getValueOf(String osamValue) {
        for (PrivacyGroupEnum privacyGroupEnum : PrivacyGroupEnum.values()) {
            if (privacyGroupEnum.getOsamValue().toString().equals(osamValue)) {
                return privacyGroupEnum;
            }
        }
        return null;
    }

    public static PrivacyGroupEnum getValueOf(int valValue) {
        for (PrivacyGroupEnum privacyGroupEnum : PrivacyGroupEnum.values()) {
            // Uses exact equality, so an int that combines two constants' values, such as 0x1 |
            // 0x2, matches nothing and returns null.
            if (privacyGroupEnum.getValValue() == valValue) {
                return privacyGroupEnum;
            }
        }
        return null;
    }

    /**
     * A null privacyGroup throws NullPointerException when toString() is called on it.
     */
    public static PrivacyGroupEnum getValueOf(PrivacyGroup privacyGroup) {
        for (PrivacyGroupEnum privacyGroupEnum : PrivacyGroupEnum.values()) {
            if (privacyGroupEnum.getOsamValue().toString().equals(privacyGroup.toString())) {
                return privacyGroupEnum;
            }
        }
        return null;
    }

    public static EnumSet<PrivacyGroupEnum> convertFromOsamPrivacyGroups(PrivacyGroupsType privacyGroupsType) {
        EnumSet<PrivacyGroupEnum> retEnumSet = EnumSet.noneOf(PrivacyGroupEnum.class);
        if (privacyGroupsType != null) {
            List<PrivacyGroupType> backendPrivacyGroups = privacyGroupsType.getPrivacyGroup();
            if (backendPrivacyGroups != null) {
                for (PrivacyGroupType pg : backendPrivacyGroups) {
                    // Looked up by string form. Unknown backend groups are skipped, and the
                    // EnumSet removes duplicates and iterates in declaration order.
                    PrivacyGroupEnum privacyGroup = getValueOf(pg.toString());
                    if (privacyGroup != null) {
                        retEnumSet.add(privacyGroup);
                    }
                }
            }
        }

        return retEnumSet;
    }
}
