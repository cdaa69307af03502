package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement;

public enum CodedServiceState {
    Coded,
    NotCoded;

    public static CodedServiceState fromString(String value) {
        for (CodedServiceState codedServiceState : values()) {
            if (codedServiceState.toString().equalsIgnoreCase(value)) {
                return codedServiceState;
            }
        }
        return null;
    }
}
