package viwi.servicemanagement.v3_0_0.models;

/**
 * ViWi AuthorizationLevel; toString() is the JSON value.
 */
public enum AuthorizationLevel {
    vehicle,
    personalised;
}
