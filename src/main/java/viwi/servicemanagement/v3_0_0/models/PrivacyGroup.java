package viwi.servicemanagement.v3_0_0.models;

/**
 * ViWi PrivacyGroup; toString() is the JSON value.
 */
public enum PrivacyGroup {
    trackingData,
    locationData,
    personalData,
    anonymousData,
    consentData,
    interestConsiderationData,
    dormantData;
}
