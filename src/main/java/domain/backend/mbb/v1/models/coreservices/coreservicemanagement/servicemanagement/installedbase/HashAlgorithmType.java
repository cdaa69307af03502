package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase;

public enum HashAlgorithmType {
    SHA1,
    SHA256;

    public static HashAlgorithmType fromString(String value) {
        for (HashAlgorithmType hashAlgorithmType : values()) {
            if (hashAlgorithmType.toString().equalsIgnoreCase(value)) {
                return hashAlgorithmType;
            }
        }
        return null;
    }
}
