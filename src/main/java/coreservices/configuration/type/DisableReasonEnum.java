/*
 * Maps disable reasons between the MBB StatusReasonType and the VIWI DisableReasons. Each constant
 * pairs one of each, and either side is null where a reason has no counterpart. convertFromOsam
 * turns a backend ServiceStatusType's reason list into an EnumSet through
 * getValueOf(StatusReasonType). convertToViwiDisableReasons turns such a set into a VIWI list and
 * leaves out constants without a VIWI value. Both getValueOf overloads scan values() in
 * declaration order and return the first match or null.
 */
package coreservices.configuration.type;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.enabledisableservicestate.ServiceStatusType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.enabledisableservicestate.StatusReasonType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import viwi.servicemanagement.v1_0.models.DisableReasons;

public enum DisableReasonEnum {
    // MBB Reason <> VIWI Reason
    TERMS_AND_CONDITIONS_NOT_ACCEPTED(StatusReasonType.TermsAndConditionsNotAccepted, DisableReasons.TERMS_AND_CONDITIONS_NOT_ACCEPTED),
    PRIMARY_USER_NOT_VERIFIED(StatusReasonType.PrimaryUserNotVerified, DisableReasons.PRIMARY_USER_NOT_VERIFIED),
    NO_ACTIVE_LICENSE(StatusReasonType.NoActiveLicense, DisableReasons.NO_ACTIVE_LICENSE),
    INITIALLY_DISABLED(StatusReasonType.InitiallyDisabled, DisableReasons.INITIALLY_DISABLED),
    NOT_CONFIGURED(StatusReasonType.NotConfigured, null),
    SWITCHED_OFF(StatusReasonType.SwitchedOff, DisableReasons.SWITCHED_OFF),
    DEACTIVATED(StatusReasonType.Deactivated, DisableReasons.DEACTIVATED),
    LOCAL_VEHICLE_DISABLED(StatusReasonType.LocalVehicleDisabled, DisableReasons.LOCAL_VEHICLE_DISABLED),
    DISABLED_BY_FLEET_ADMIN(StatusReasonType.DisabledByFleetAdmin, null),
    PRIVACY_CONFLICT(null, DisableReasons.PRIVACY_CONFLICT);

    private StatusReasonType mbbDisableReason;
    private DisableReasons viwiDisableReason;

    private DisableReasonEnum(StatusReasonType mbbDisableReason, DisableReasons viwiDisableReason) {
        this.mbbDisableReason = mbbDisableReason;
        this.viwiDisableReason = viwiDisableReason;
    }

    public static EnumSet<DisableReasonEnum> convertFromOsam(ServiceStatusType serviceStatus) {
        // The EnumSet drops duplicate reasons. A null status or a null reason list gives an empty
        // set, never null.
        EnumSet<DisableReasonEnum> ret = EnumSet.noneOf(DisableReasonEnum.class);
        if (serviceStatus != null && serviceStatus.getReason() != null) {
            for (StatusReasonType reason : serviceStatus.getReason()) {
                // Reasons that are null or match no constant's MBB side are skipped silently.
                DisableReasonEnum enumReason = getValueOf(reason);
                if (enumReason != null) {
                    ret.add(enumReason);
                }
            }
            return ret;
        } else {
            return ret;
        }
    }

    /**
     * A null set throws NullPointerException. The output follows declaration order, not insertion
     * order: {PRIVACY_CONFLICT, SWITCHED_OFF, NOT_CONFIGURED} gives [SWITCHED_OFF,
     * PRIVACY_CONFLICT], because NOT_CONFIGURED has no VIWI value.
     */
    public static List<DisableReasons> convertToViwiDisableReasons(EnumSet<DisableReasonEnum> disableReasons) {
        List<DisableReasons> disableReasonsList = new ArrayList<>();
        for (DisableReasonEnum disableReason : disableReasons) {
            DisableReasons viwiDisableReason = disableReason.getViwiDisableReason();
            if (viwiDisableReason != null) {
                disableReasonsList.add(disableReason.getViwiDisableReason());
            }
        }
        return disableReasonsList;
    }

    public StatusReasonType getMbbDisableReason() {
        return mbbDisableReason;
    }

    public DisableReasons getViwiDisableReason() {
        return viwiDisableReason;
    }

    public static DisableReasonEnum getValueOf(StatusReasonType statusReason) {
        if (statusReason == null) {
            return null;
        }
        for (DisableReasonEnum disableReasonEnum : DisableReasonEnum.values()) {
            StatusReasonType currentMbbReason = disableReasonEnum.getMbbDisableReason();
            // Matching compares string forms rather than using equals. PRIVACY_CONFLICT has a null
            // MBB side, so it can never be returned from here.
            if (currentMbbReason != null && currentMbbReason.toString().equals(statusReason.toString())) {
                return disableReasonEnum;
            }
        }
        return null;
    }

    /**
     * The argument is the receiver of equals, so a constant's null VIWI side compares false
     * without its own check. NOT_CONFIGURED and DISABLED_BY_FLEET_ADMIN are never returned.
     */
    public static DisableReasonEnum getValueOf(DisableReasons viwiDisableReason) {
        if (viwiDisableReason == null) {
            return null;
        }
        for (DisableReasonEnum disableReasonEnum : DisableReasonEnum.values()) {
            // some constants have no VIWI reason
            if (viwiDisableReason.equals(disableReasonEnum.getViwiDisableReason())) {
                return disableReasonEnum;
            }
        }
        return null;
    }
}
