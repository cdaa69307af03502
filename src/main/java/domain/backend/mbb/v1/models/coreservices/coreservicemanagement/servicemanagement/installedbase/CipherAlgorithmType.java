package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase;

public enum CipherAlgorithmType {
    AES128,
    AES256;

    public static CipherAlgorithmType fromString(String value) {
        for (CipherAlgorithmType cipherAlgorithmType : values()) {
            if (cipherAlgorithmType.toString().equalsIgnoreCase(value)) {
                return cipherAlgorithmType;
            }
        }
        return null;
    }
}
