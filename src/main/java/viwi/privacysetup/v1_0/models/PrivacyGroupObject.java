package viwi.privacysetup.v1_0.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi PrivacyGroupObject (JSON model).
 */
public class PrivacyGroupObject extends ViwiObject {
    private Boolean mPersonalVehicle;
    private Boolean mPseudonymousGps;
    private Boolean mBasedOnBalancedInterestData;
    private Boolean mBasedOnConsentData;
    private Boolean mPersonalUser;
    private Boolean mPersonalGps;
    private Boolean mDormantService;
    private Boolean mPermanentFlightMode;

    public Boolean getPersonalVehicle() {
        return mPersonalVehicle;
    }

    public void setPersonalVehicle(Boolean personalVehicle) {
        mPersonalVehicle = personalVehicle;
    }

    public Boolean getPseudonymousGps() {
        return mPseudonymousGps;
    }

    public void setPseudonymousGps(Boolean pseudonymousGps) {
        mPseudonymousGps = pseudonymousGps;
    }

    public Boolean getBasedOnBalancedInterestData() {
        return mBasedOnBalancedInterestData;
    }

    public void setBasedOnBalancedInterestData(Boolean basedOnBalancedInterestData) {
        mBasedOnBalancedInterestData = basedOnBalancedInterestData;
    }

    public Boolean getBasedOnConsentData() {
        return mBasedOnConsentData;
    }

    public void setBasedOnConsentData(Boolean basedOnConsentData) {
        mBasedOnConsentData = basedOnConsentData;
    }

    public Boolean getPersonalUser() {
        return mPersonalUser;
    }

    public void setPersonalUser(Boolean personalUser) {
        mPersonalUser = personalUser;
    }

    public Boolean getPersonalGps() {
        return mPersonalGps;
    }

    public void setPersonalGps(Boolean personalGps) {
        mPersonalGps = personalGps;
    }

    public Boolean getDormantService() {
        return mDormantService;
    }

    public void setDormantService(Boolean dormantService) {
        mDormantService = dormantService;
    }

    public Boolean getPermanentFlightMode() {
        return mPermanentFlightMode;
    }

    public void setPermanentFlightMode(Boolean permanentFlightMode) {
        mPermanentFlightMode = permanentFlightMode;
    }
}
