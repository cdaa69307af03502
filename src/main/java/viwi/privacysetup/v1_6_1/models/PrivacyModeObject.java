package viwi.privacysetup.v1_6_1.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi PrivacyModeObject (JSON model).
 */
public class PrivacyModeObject extends ViwiObject {
    private Boolean mPermanentFlightMode;
    private Boolean mFullPrivacy;
    private Boolean mDormantMode;

    public Boolean getPermanentFlightMode() {
        return mPermanentFlightMode;
    }

    public void setPermanentFlightMode(Boolean permanentFlightMode) {
        mPermanentFlightMode = permanentFlightMode;
    }

    public Boolean getFullPrivacy() {
        return mFullPrivacy;
    }

    public void setFullPrivacy(Boolean fullPrivacy) {
        mFullPrivacy = fullPrivacy;
    }

    public Boolean getDormantMode() {
        return mDormantMode;
    }

    public void setDormantMode(Boolean dormantMode) {
        mDormantMode = dormantMode;
    }
}
