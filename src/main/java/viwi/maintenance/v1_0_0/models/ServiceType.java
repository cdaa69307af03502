package viwi.maintenance.v1_0_0.models;

/**
 * ViWi ServiceType; toString() is the JSON value.
 */
public enum ServiceType {
    inspection,
    oil;
}
