/*
 * Pairs the MBB ExtAuthType with the VIWI ExternalAuth for each external authentication kind, and
 * resolves a constant from an MBB value by comparing toString() results.
 */
package coreservices.configuration.type;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rolesandrightstypes.ExtAuthType;

import viwi.servicemanagement.v1_0.models.ExternalAuth;

public enum ExtAuthEnum {
    // MBB External Auth <> VIWI External Auth
    SPIN(ExtAuthType.SPIN, ExternalAuth.SPIN_V2),
    VTAN(ExtAuthType.VTAN, ExternalAuth.VTAN_V1);

    private ExtAuthType mbbValue;
    private ExternalAuth viwiValue;

    private ExtAuthEnum(ExtAuthType mbbValue, ExternalAuth viwiValue) {
        this.mbbValue = mbbValue;
        this.viwiValue = viwiValue;
    }

    public ExtAuthType getMbbValue() {
        return mbbValue;
    }

    /**
     * Enum constants are single shared instances, so this setter, and setViwiValue, change the
     * value every user of the constant sees for the rest of the run.
     */
    public void setMbbValue(ExtAuthType mbbValue) {
        this.mbbValue = mbbValue;
    }

    public ExternalAuth getViwiValue() {
        return viwiValue;
    }

    public void setViwiValue(ExternalAuth viwiValue) {
        this.viwiValue = viwiValue;
    }

    public static ExtAuthEnum fromMbbValue(ExtAuthType mbbValue) {
        if (mbbValue != null) {
            for (ExtAuthEnum extAuthEnum : values()) {
                if (extAuthEnum.getMbbValue().toString().equals(mbbValue.toString())) {
                    return extAuthEnum;
                }
            }
        }
        // A null value or one that matches nothing falls back to SPIN instead of null. For
        // example, fromMbbValue(null) returns SPIN, so callers never get null.
        return SPIN;
    }
}
