package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase;

public enum ExchangeAlgorithmType {
    DH,
    ECDH;

    public static ExchangeAlgorithmType fromString(String value) {
        for (ExchangeAlgorithmType exchangeAlgorithmType : values()) {
            if (exchangeAlgorithmType.toString().equalsIgnoreCase(value)) {
                return exchangeAlgorithmType;
            }
        }
        return null;
    }
}
