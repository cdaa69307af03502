package viwi.privacysetup.v1_6_1.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi PrivacyGroupObject (JSON model).
 */
public class PrivacyGroupObject extends ViwiObject {
    private Boolean mTrackingData;
    private Boolean mLocationData;
    private Boolean mPersonalData;
    private Boolean mAnonymousData;
    private Boolean mConsentData;
    private Boolean mBalancedInterestData;
    private Boolean mDormantData;

    public Boolean getTrackingData() {
        return mTrackingData;
    }

    public void setTrackingData(Boolean trackingData) {
        mTrackingData = trackingData;
    }

    public Boolean getLocationData() {
        return mLocationData;
    }

    public void setLocationData(Boolean locationData) {
        mLocationData = locationData;
    }

    public Boolean getPersonalData() {
        return mPersonalData;
    }

    public void setPersonalData(Boolean personalData) {
        mPersonalData = personalData;
    }

    public Boolean getAnonymousData() {
        return mAnonymousData;
    }

    public void setAnonymousData(Boolean anonymousData) {
        mAnonymousData = anonymousData;
    }

    public Boolean getConsentData() {
        return mConsentData;
    }

    public void setConsentData(Boolean consentData) {
        mConsentData = consentData;
    }

    public Boolean getBalancedInterestData() {
        return mBalancedInterestData;
    }

    public void setBalancedInterestData(Boolean balancedInterestData) {
        mBalancedInterestData = balancedInterestData;
    }

    public Boolean getDormantData() {
        return mDormantData;
    }

    public void setDormantData(Boolean dormantData) {
        mDormantData = dormantData;
    }

    /**
     * Flight mode: no privacy group is enabled.
     *
     * @return null if a privacy group is not set
     */
    public Boolean isFlightMode() {
        Boolean[] groups = {mTrackingData, mLocationData, mPersonalData, mAnonymousData, mConsentData,
                mBalancedInterestData, mDormantData};
        for (Boolean group : groups) {
            if (group == null) {
                return null;
            }
            if (group) {
                return false;
            }
        }
        return true;
    }

    /**
     * Full privacy: the user data groups (personal and anonymous data) are not both enabled.
     *
     * @return null if one of them is not set
     */
    public Boolean isFullPrivacy() {
        if (mPersonalData == null || mAnonymousData == null) {
            return null;
        }
        return !(mPersonalData && mAnonymousData);
    }
}
