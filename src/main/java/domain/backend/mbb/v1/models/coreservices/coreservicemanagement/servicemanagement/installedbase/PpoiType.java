package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase;

public enum PpoiType {
    Full,
    Incremental;

    public static PpoiType fromString(String value) {
        for (PpoiType ppoiType : values()) {
            if (ppoiType.toString().equalsIgnoreCase(value)) {
                return ppoiType;
            }
        }
        return null;
    }
}
