package viwi.servicemanagement.v3_0_0.models;

/**
 * ViWi TlsClientKeyIdType; toString() is the JSON value.
 */
public enum TlsClientKeyIdType {
    clientKeyIdMos,
    clientKeyIdBase;
}
