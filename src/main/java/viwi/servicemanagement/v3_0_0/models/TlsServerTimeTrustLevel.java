package viwi.servicemanagement.v3_0_0.models;

/**
 * ViWi TlsServerTimeTrustLevel; toString() is the JSON value.
 */
public enum TlsServerTimeTrustLevel {
    unauthentic,
    authentic;
}
