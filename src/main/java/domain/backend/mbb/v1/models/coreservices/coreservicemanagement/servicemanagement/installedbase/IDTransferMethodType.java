package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase;

public enum IDTransferMethodType {
    SMS,
    HTTP;

    public static IDTransferMethodType fromString(String value) {
        for (IDTransferMethodType iDTransferMethodType : values()) {
            if (iDTransferMethodType.toString().equalsIgnoreCase(value)) {
                return iDTransferMethodType;
            }
        }
        return null;
    }
}
