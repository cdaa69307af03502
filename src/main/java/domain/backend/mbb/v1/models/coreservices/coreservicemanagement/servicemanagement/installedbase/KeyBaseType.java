package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase;

public enum KeyBaseType {
    PSK,
    PKI;

    public static KeyBaseType fromString(String value) {
        for (KeyBaseType keyBaseType : values()) {
            if (keyBaseType.toString().equalsIgnoreCase(value)) {
                return keyBaseType;
            }
        }
        return null;
    }
}
