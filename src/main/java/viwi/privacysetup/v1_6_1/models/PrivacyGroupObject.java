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
        return noneEnabled(mTrackingData, mLocationData, mPersonalData, mAnonymousData, mConsentData,
                mBalancedInterestData, mDormantData);
    }

    /**
     * Full privacy: no privacy group is enabled except the dormant data (as ConfigurationManagerMod4Service has it).
     *
     * @return null if one of them is not set
     */
    public Boolean isFullPrivacy() {
        return noneEnabled(mTrackingData, mLocationData, mPersonalData, mAnonymousData, mConsentData,
                mBalancedInterestData);
    }

    private static Boolean noneEnabled(Boolean... groups) {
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
}
