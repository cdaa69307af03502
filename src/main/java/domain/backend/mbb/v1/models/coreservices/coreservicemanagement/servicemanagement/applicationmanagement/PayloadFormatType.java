package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement;

public enum PayloadFormatType {
    EXI,
    XMLgz,
    ProtoBuf3;

    public static PayloadFormatType fromString(String value) {
        for (PayloadFormatType payloadFormatType : values()) {
            if (payloadFormatType.toString().equalsIgnoreCase(value)) {
                return payloadFormatType;
            }
        }
        return null;
    }
}
